/*
 * Tests the home menu through MainActivity: which screen or outside app each card opens, and which
 * events reach the exam server. It also checks the user picture, the once-a-day login record and
 * the ads shown on each resume. iniciar resets the shared state every test reads: the server and
 * its registros list, Picasso's provider, and the static Facebook token and profile. Clicks go
 * through tocar, which returns the intent that was started. Server events are awaited with
 * llegaEvento, because requests finish on the main looper.
 */
package com.lantavan.examendemanejo.fragments;

import static com.lantavan.examendemanejo.Esperas.esperar;
import static com.lantavan.examendemanejo.Esperas.reloj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldelio.adsmanejasv.AdsCaldeLio;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lantavan.examendemanejo.R;
import com.lantavan.examendemanejo.examendemanejosv.DescripcionActivity;
import com.lantavan.examendemanejo.examendemanejosv.LoginActivity;
import com.lantavan.examendemanejo.examendemanejosv.MainActivity;
import com.lantavan.examendemanejo.examendemanejosv.PerfilActivity;
import com.lantavan.examendemanejo.examendemanejosv.PreguntasFrecuentesActivity;
import com.lantavan.examendemanejo.examendemanejosv.PruebaLibre;
import com.lantavan.examendemanejo.init.ExamenSingleton;
import com.lantavan.examendemanejo.preferences.Opciones;
import com.lantavan.examendemanejo.utils.DateUtils;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import servidor.ServidorExamen;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void iniciar() throws Exception {
        ServidorExamen.iniciar();
        // Cleared so that contains and frequency checks see only this test's requests.
        ServidorExamen.registros.clear();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The token is static, so a sign-in from an earlier test would otherwise carry over.
        AccessToken.setCurrentAccessToken(null);
        if (Profile.getCurrentProfile() != null) { // trackers are all stopped then
            Profile.setCurrentProfile(null);
        }
    }

    private static ActivityController<MainActivity> abrir() {
        // setup runs create, start and resume, so each call opens a new MainActivity with its menu
        // in place.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Intent tocar(Activity activity, int id) {
        // performClick returns true only when a click listener ran.
        assertTrue(activity.findViewById(id).performClick());
        // This is null when the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String pantalla(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static boolean llegaEvento(String descripcion) throws InterruptedException {
        // Waits up to five seconds for the server to record the event at level info.
        return esperar(5000, () -> ServidorExamen.registros.contains(
                "insertarLog.php {descripcion=" + descripcion + ", nivel=info}"));
    }

    /** An app of that package whose activity takes the filter's intents. */
    private void instalar(String paquete, IntentFilter filtro) {
        // The activity is named after the package plus .Inicio, which the psychological test card
        // is expected to start.
        ComponentName actividad = new ComponentName(paquete, paquete + ".Inicio");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(actividad);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(actividad, filtro);
    }

    private static IntentFilter ver(String... esquemas) {
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without it
        // would never match.
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        for (String esquema : esquemas) {
            filtro.addDataScheme(esquema);
        }
        return filtro;
    }

    @Test
    public void tarjetasAbrenSuPantallaYEnvianSuEvento() throws Exception {
        MainActivity activity = abrir().get();
        int[] pruebas = {R.id.btnPruebaLibre, R.id.btnPruebaSenalizacion, R.id.btnPruebaLeyDeTransporte,
                R.id.btnPruebaReglamento, R.id.btnPruebaVMT};
        String[] eventos = {"Inicio prueba libre", "Inicio prueba señalizacion", "Inicio prueba ley",
                "Inicio prueba reglamento", "Inicio prueba vmt"};
        for (int i = 0; i < pruebas.length; i++) {
            Intent prueba = tocar(activity, pruebas[i]);
            assertEquals(PruebaLibre.class.getName(), pantalla(prueba));
            // The five test cards map in order onto TIPO_PRUEBA's values, and all of them open
            // PruebaLibre.
            assertEquals(HomeFragment.TIPO_PRUEBA.values()[i], prueba.getSerializableExtra("TipoExamen"));
            assertTrue(llegaEvento(eventos[i]));
        }
        assertEquals(DescripcionActivity.class.getName(), pantalla(tocar(activity, R.id.btnSiTeEquivocasPierdes)));
        assertTrue(llegaEvento("Inicio si te equivocas pierdes"));
        // Options opens its screen, and no event is checked for it.
        assertEquals(Opciones.class.getName(), pantalla(tocar(activity, R.id.btnOpciones)));
        assertEquals(PreguntasFrecuentesActivity.class.getName(), pantalla(tocar(activity, R.id.btnPreguntasFrecuentes)));
        assertTrue(llegaEvento("Ingreso a FAQ"));
    }

    @Test
    public void redesAbrenLaAppInstaladaOSuWeb() throws Exception {
        // With checkActivities on, starting an intent that nothing resolves throws, so a browser
        // taking http and https is installed before any click.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        instalar("com.android.browser", ver("http", "https"));
        MainActivity activity = abrir().get();
        // With only the browser installed, each network opens its web address, and TikTok's intent
        // names no package.
        assertEquals("https://www.facebook.com/CuentaEjemplo", tocar(activity, R.id.btnFB).getDataString());
        Intent tiktok = tocar(activity, R.id.btnTikTok);
        assertNull(tiktok.getPackage());
        assertEquals("https://www.tiktok.com/@cuentaejemplo", tiktok.getDataString());
        assertEquals("http://instagram.com/CuentaEjemplo", tocar(activity, R.id.btnInstagram).getDataString());
        assertTrue(tocar(activity, R.id.btnPsicologico).getDataString().startsWith("https://appgallery.huawei.com/"));
        assertTrue(llegaEvento("Ingreso a Fan Page") && llegaEvento("Ingreso a tiktok") && llegaEvento("Ingreso a instagram"));

        // Installing each network's app switches its card to the app. Facebook gets an fb link,
        // the TikTok and Instagram intents get a package, and the psychological test card gets its
        // launcher activity.
        instalar("com.facebook.katana", ver("fb"));
        instalar("com.zhiliaoapp.musically", ver("https"));
        instalar("com.instagram.android", ver("http"));
        IntentFilter lanzador = new IntentFilter(Intent.ACTION_MAIN);
        lanzador.addCategory(Intent.CATEGORY_LAUNCHER);
        instalar("com.caldelio.pruebapsicolgicavmt", lanzador);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/CuentaEjemplo",
                tocar(activity, R.id.btnFB).getDataString());
        assertEquals("com.zhiliaoapp.musically", tocar(activity, R.id.btnTikTok).getPackage());
        Intent instagram = tocar(activity, R.id.btnInstagram);
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("http://instagram.com/_u/CuentaEjemplo", instagram.getDataString());
        assertEquals("com.caldelio.pruebapsicolgicavmt.Inicio", pantalla(tocar(activity, R.id.btnPsicologico)));
    }

    @Test
    public void fotoDelUsuarioAbreLoginOPerfil() throws Exception {
        MainActivity fuera = abrir().get();
        assertEquals(LoginActivity.class.getName(), pantalla(tocar(fuera, R.id.imgUser)));
        // Leaving for login or profile closes the home activity.
        assertTrue(fuera.isFinishing());

        // Any non-null current token counts as signed in.
        AccessToken.setCurrentAccessToken(new AccessToken());
        MainActivity dentro = abrir().get();
        Intent perfil = tocar(dentro, R.id.imgUser);
        assertEquals(PerfilActivity.class.getName(), pantalla(perfil));
        // The profile screen gets the extra telling it that the home menu opened it.
        assertEquals(HomeFragment.fromActivity, perfil.getStringExtra("fromActivity"));
        assertTrue(dentro.isFinishing());
        assertTrue(llegaEvento("Ingreso a perfil"));
    }

    @Test
    public void conSesionCargaLaFotoYRegistraElIngresoUnaVezAlDia() throws Exception {
        File png = File.createTempFile("perfil", ".png");
        // A new TYPE_INT_RGB image has all pixels zero, so once loaded it is opaque black.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        AccessToken.setCurrentAccessToken(new AccessToken());
        // the profile arrives after the screen opened: the tracker hands its picture on
        MainActivity activity = abrir().get();
        // Setting the profile notifies the fragment's active tracker, which loads the picture.
        Profile.setCurrentProfile(new Profile("1234", Uri.fromFile(png)));
        ImageView imgUser = activity.findViewById(R.id.imgUser);
        // Waits until Picasso has put the transformed bitmap in the view.
        assertTrue(esperar(5000, () -> imgUser.getDrawable() instanceof BitmapDrawable));
        Bitmap foto = ((BitmapDrawable) imgUser.getDrawable()).getBitmap();
        // Pixel (1, 1) lies about 26.9 from the centre (20, 20), outside the radius of 20, so it
        // is transparent.
        assertEquals(0, foto.getPixel(1, 1)); // the corner is cut away
        // The centre lies inside the circle and keeps the source's opaque black.
        assertEquals(0xFF000000, foto.getPixel(20, 20));

        // the day's first start with the profile loaded registers the login and its Firebase token
        String token = ExamenSingleton.getSingleton().getTokenFireBase();
        // The singleton already holds the Firebase token by the time the screen is up.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), token);
        // A second start, now with the profile loaded, sends the login with its id and token.
        abrir();
        String ingreso = "insertarLoginUser.php {id=1234, tokenFirebase=" + token + "}";
        assertTrue(esperar(5000, () -> ServidorExamen.registros.contains(ingreso)));
        // The day is kept in fechaSesion, in DateUtils' dd/MM/yyyy form.
        assertEquals(DateUtils.obtenerFechaActual(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("fechaSesion", null));
        abrir();
        // A third start on the same day finds today's date stored and sends no second login.
        assertFalse(esperar(1000, () -> Collections.frequency(ServidorExamen.registros, ingreso) > 1));
    }

    @Test
    public void cadaResumeCargaElAnuncioYAvisa() throws Exception {
        List<Intent> avisos = new ArrayList<>();
        // Collects each NEW_NOTIFICATION local broadcast the home screen sends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent);
            }
        }, new IntentFilter("NEW_NOTIFICATION"));
        ActivityController<MainActivity> controller = abrir();
        AdsCaldeLio propio = controller.get().findViewById(R.id.AdsCaldeLioPrincipal);
        // Waits for the house ad in the layout to load a web link.
        assertTrue(esperar(5000, () -> String.valueOf(shadowOf(propio).getLastLoadedUrl()).startsWith("https://")));
        String link = shadowOf(propio).getLastLoadedUrl();
        // One notice per resume: this is the first.
        assertEquals(1, avisos.size());
        controller.pause().resume();
        // A pause and a resume bring a second notice.
        assertTrue(esperar(1000, () -> avisos.size() == 2));
        controller.pause().stop();
        reloj(Duration.ofSeconds(120));
        // The stopped ad still shows the same link two minutes later.
        assertFalse(esperar(1000, () -> !link.equals(shadowOf(propio).getLastLoadedUrl())));

        // the house ad fails when the server can't be reached: AdMob's banner shows instead
        ServidorExamen.detener();
        // The try/finally restarts the server so that later tests find it.
        try {
            MainActivity activity = abrir().get();
            // Waits for adsPrincipal to show, then checks that the house ad is gone and the AdView
            // is visible.
            assertTrue(esperar(5000, () -> activity.findViewById(R.id.adsPrincipal).getVisibility() == View.VISIBLE));
            assertEquals(View.GONE, activity.findViewById(R.id.AdsCaldeLioPrincipal).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        } finally {
            ServidorExamen.iniciar();
        }
    }
}

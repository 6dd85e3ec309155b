/*
 * Builds the app's home screen, where each card opens an exam, a help or options screen, or an
 * external page. onCreateView asks Firebase for the instance token, which arrives later and is
 * stored in ExamenSingleton. It then binds the views in init, attaches click handlers in
 * eventoBotones and sets the ad fallback listener, in that order, because those steps read fields
 * that init assigns. Ads start in onResume: the AdsCaldeLio banner loads first, and if it fails
 * the AdMob banner is shown instead. With a Facebook session, updateUI loads the round profile
 * picture and, once per day, registers the login, tracking the last day in shared preferences.
 */
package com.lantavan.examendemanejo.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.lantavan.examendemanejo.R;
import com.lantavan.examendemanejo.dto.LogExamen;
import com.lantavan.examendemanejo.dto.UsuarioDTO;
import com.lantavan.examendemanejo.examendemanejosv.DescripcionActivity;
import com.lantavan.examendemanejo.examendemanejosv.LoginActivity;
import com.lantavan.examendemanejo.examendemanejosv.PerfilActivity;
import com.lantavan.examendemanejo.examendemanejosv.PreguntasFrecuentesActivity;
import com.lantavan.examendemanejo.examendemanejosv.PruebaLibre;
import com.lantavan.examendemanejo.init.ExamenSingleton;
import com.lantavan.examendemanejo.preferences.Opciones;
import com.lantavan.examendemanejo.utils.CircleTransform;
import com.lantavan.examendemanejo.utils.DateUtils;
import com.lantavan.examendemanejo.utils.Utils;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.caldelio.adsmanejasv.AdsCaldeLio;
import com.caldelio.adsmanejasv.interfaces.AdsListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HomeFragment extends Fragment {
    private CardView btnPruebaLibre;
    private CardView btnSiTeEquivocasPierdes;
    private CardView btnPruebaLeyTransporte;
    private CardView btnPruebaReglamentoGnrl;
    private CardView btnPruebaSenalizacion;
    private CardView btnExamenVMT;
    private ImageView imgUser;
    /**
     * Assigned only when a session exists but the profile has not loaded yet, so it stays null
     * otherwise, which is why onDestroy checks it.
     */
    private ProfileTracker mProfileTracker;
    private CardView btnOpcionesMenu;
    private CardView btnPreguntas;
    private CardView btnFacebook;
    private CardView btnTikTok;
    private CardView btnInstagram;
    private CardView btnPsicologico;
    private TextView txtVersion;
    /**
     * Default shared preferences; "fechaSesion" keeps the dd/MM/yyyy date of the last login sent
     * by updateUI.
     */
    private SharedPreferences pref;
    private AdView mAdView;
    /**
     * Container whose visibility the AdMob listener switches: visible when the fallback banner
     * loads, gone when it fails.
     */
    private LinearLayout adsPrincipal;
    /**
     * Sent as the "fromActivity" extra to PerfilActivity, so the profile screen receives this
     * identifier of its caller.
     */
    public static final String fromActivity = "com.lantavan.examendemanejo.examendemanejosv.MAIN";
    private AdsCaldeLio adsCaldeLio;

    /**
     * Each constant is sent as the Serializable extra "TipoExamen" to PruebaLibre, so renaming or
     * removing one changes what that screen receives. Five cards use it; the SiTeEquivocasPierdes
     * card opens a different screen with no extra.
     */
    public enum TIPO_PRUEBA {
        Libre,
        Senalizacion,
        LeyDeTransporte,
        Reglamento,
        Vmt
    }

    public HomeFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Trasa","3 OnCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.activity_main, container,false);
        final ExamenSingleton singleton = ExamenSingleton.getSingleton();
        try {
            // The token comes back asynchronously, so when updateUI runs below during this same
            // call, the singleton may not hold the token yet.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String newToken = instanceIdResult.getToken();
                            singleton.setTokenFireBase(newToken);
                        }
                    });
        }catch (Exception e){
            Log.i("LANTAVAN",e.getMessage() != null ? e.getMessage(): "Error detectado en onCreateView de HomeFragent");
        }
        // init must run before eventoBotones and before the listener below, because both use views
        // that are null until init binds them.
        init(v);
        eventoBotones();
        mAdView = v.findViewById(R.id.adView);
        // If the AdsCaldeLio ad fails, it is hidden and the AdMob banner is loaded instead. The
        // adsPrincipal container becomes visible only once that banner loads, and is hidden again
        // if it fails.
        adsCaldeLio.setFailLoadListener(new AdsListener() {
            @Override
            public void onFailLoad() {
                Log.e("ERROR","No se pudo cargar el add");
                adsCaldeLio.setVisibility(View.GONE);
                mAdView.setVisibility(View.VISIBLE);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adsPrincipal.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        adsPrincipal.setVisibility(View.GONE);
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("Trasa","6 OnResume");
        // Loads the custom banner on every resume; if it fails, the listener from onCreateView
        // switches to the AdMob banner.
        adsCaldeLio.loadAd(AdsCaldeLio.BANNER_350_50);
        // Sends an in-app "NEW_NOTIFICATION" broadcast on every resume, heard only by receivers
        // registered with LocalBroadcastManager.
        Intent intent = new Intent("NEW_NOTIFICATION");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("Trasa","8 OnStop");
        adsCaldeLio.onStop();
    }

    /**
     * Binds every view field. pref is taken from btnPruebaLibre's context, so that view must be
     * found first, and updateUI runs last because it needs imgUser and pref.
     */
    private void init(View view){
        btnPruebaLibre = view.findViewById(R.id.btnPruebaLibre);
        btnPruebaLeyTransporte = view.findViewById(R.id.btnPruebaLeyDeTransporte);
        btnPruebaReglamentoGnrl = view.findViewById(R.id.btnPruebaReglamento);
        btnPruebaSenalizacion = view.findViewById(R.id.btnPruebaSenalizacion);
        btnExamenVMT = view.findViewById(R.id.btnPruebaVMT);
        adsPrincipal = view.findViewById(R.id.adsPrincipal);
        imgUser = view.findViewById(R.id.imgUser);
        btnOpcionesMenu = view.findViewById(R.id.btnOpciones);
        btnPreguntas = view.findViewById(R.id.btnPreguntasFrecuentes);
        btnFacebook = view.findViewById(R.id.btnFB);
        btnTikTok = view.findViewById(R.id.btnTikTok);
        btnInstagram = view.findViewById(R.id.btnInstagram);
        btnPsicologico = view.findViewById(R.id.btnPsicologico);
        btnSiTeEquivocasPierdes = view.findViewById(R.id.btnSiTeEquivocasPierdes);
        txtVersion = view.findViewById(R.id.txtVersion);
        // The version label is fixed text, not read from the package.
        txtVersion.setText("Versión: 6.0.0");
        adsCaldeLio = view.findViewById(R.id.AdsCaldeLioPrincipal);
        pref = PreferenceManager.getDefaultSharedPreferences(btnPruebaLibre.getContext());
        updateUI();
    }

    private void eventoBotones(){
        imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An existing Facebook access token decides the target: with one, the profile
                // screen opens and the visit is logged; without one, the login screen opens.
                // Either way the host activity is finished.
                if (AccessToken.getCurrentAccessToken() != null) {
                    Intent intent = new Intent(getContext(), PerfilActivity.class);
                    intent.putExtra("fromActivity", fromActivity);
                    startActivity(intent);
                    // getActivity() can be null once the fragment is detached; the exception is
                    // caught and ignored, so the new screen still opens.
                    try {
                        getActivity().finish();
                    }catch (Exception e){

                    }
                    LogExamen logExamen = new LogExamen("Ingreso a perfil","info");
                    Utils.insertarLogWs(logExamen,getContext());
                } else {
                    startActivity(new Intent(getContext(), LoginActivity.class));
                    try {
                        getActivity().finish();
                    }catch (Exception e){

                    }
                }
            }
        });

        btnPruebaLibre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exam cards share one pattern: build the intent with its exam type, log the
                // start through Utils.insertarLogWs, then open the screen.
                Intent nuevaPantalla = new Intent(getContext(), PruebaLibre.class);
                nuevaPantalla.putExtra("TipoExamen",TIPO_PRUEBA.Libre);
                LogExamen logExamen = new LogExamen("Inicio prueba libre","info");
                Utils.insertarLogWs(logExamen,getContext());
                startActivity(nuevaPantalla);
            }
        });
        btnSiTeEquivocasPierdes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This card opens DescripcionActivity and sends no TipoExamen extra.
                Intent nuevaPantalla = new Intent(getContext(), DescripcionActivity.class);
                LogExamen logExamen = new LogExamen("Inicio si te equivocas pierdes","info");
                Utils.insertarLogWs(logExamen,getContext());
                startActivity(nuevaPantalla);
            }
        });

        btnPruebaSenalizacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nuevaPantalla = new Intent(getContext(), PruebaLibre.class);
                nuevaPantalla.putExtra("TipoExamen",TIPO_PRUEBA.Senalizacion);
                LogExamen logExamen = new LogExamen("Inicio prueba señalizacion","info");
                Utils.insertarLogWs(logExamen,getContext());
                startActivity(nuevaPantalla);
            }
        });

        btnPruebaLeyTransporte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nuevaPantalla = new Intent(getContext(), PruebaLibre.class);
                nuevaPantalla.putExtra("TipoExamen",TIPO_PRUEBA.LeyDeTransporte);
                LogExamen logExamen = new LogExamen("Inicio prueba ley","info");
                Utils.insertarLogWs(logExamen,getContext());
                startActivity(nuevaPantalla);
            }
        });

        btnPruebaReglamentoGnrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nuevaPantalla = new Intent(getContext(), PruebaLibre.class);
                nuevaPantalla.putExtra("TipoExamen",TIPO_PRUEBA.Reglamento);
                LogExamen logExamen = new LogExamen("Inicio prueba reglamento","info");
                Utils.insertarLogWs(logExamen,getContext());
                startActivity(nuevaPantalla);
            }
        });

        btnExamenVMT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nuevaPantalla = new Intent(getContext(), PruebaLibre.class);
                nuevaPantalla.putExtra("TipoExamen",TIPO_PRUEBA.Vmt);
                LogExamen logExamen = new LogExamen("Inicio prueba vmt","info");
                Utils.insertarLogWs(logExamen,getContext());
                startActivity(nuevaPantalla);
            }
        });

        btnOpcionesMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The options screen opens without writing a log entry.
                startActivity(new Intent(getContext(),Opciones.class));
            }
        });

        btnPreguntas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(),PreguntasFrecuentesActivity.class));
                LogExamen logExamen = new LogExamen("Ingreso a FAQ","info");
                Utils.insertarLogWs(logExamen,getContext());
            }
        });

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils.getFacebookPageURL builds the page address from the context; this handler
                // catches nothing if no activity can open it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getFacebookPageURL(getContext())));
                LogExamen logExamen = new LogExamen("Ingreso a Fan Page","info");
                Utils.insertarLogWs(logExamen,getContext());
                startActivity(browserIntent);
            }
        });

        btnTikTok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pinning the package targets the installed app. If it is missing, startActivity
                // throws, and the catch reopens the same address with no package so any browser
                // can take it. The log is written after either path.
                try {
                    Uri uri = Uri.parse("https://www.tiktok.com/@cuentaejemplo");
                    Intent intentApp = new Intent(Intent.ACTION_VIEW, uri);
                    intentApp.setPackage("com.zhiliaoapp.musically");
                    startActivity(intentApp);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tiktok.com/@cuentaejemplo")));
                }
                LogExamen logExamen = new LogExamen("Ingreso a tiktok","info");
                Utils.insertarLogWs(logExamen,getContext());
            }
        });

        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "_u" form of the address is for the app; the fallback below uses the plain
                // web form. Only ActivityNotFoundException is caught here.
                Uri uri = Uri.parse("http://instagram.com/_u/CuentaEjemplo");
                Intent intentApp = new Intent(Intent.ACTION_VIEW, uri);

                intentApp.setPackage("com.instagram.android");

                try {
                    startActivity(intentApp);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/CuentaEjemplo")));
                }
                LogExamen logExamen = new LogExamen("Ingreso a instagram","info");
                Utils.insertarLogWs(logExamen,getContext());
            }
        });


        btnPsicologico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The store page opens in three cases: the app is not installed, it has no
                    // launch intent, or any exception is thrown while checking or launching.
                    String packageName = "com.caldelio.pruebapsicolgicavmt";
                    if (Utils.estaInstaladaAplicacion(packageName,requireContext())){
                        // getLaunchIntentForPackage returns null when the package has no launcher
                        // activity, which is why the null case falls back to the store page.
                        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                             startActivity(intent);
                        }else{
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://appgallery.huawei.com/#/app/APPGALLERY_APP_ID?locale=es_US&source=appshare&subsource=APPGALLERY_APP_ID")));
                        }
                    }else{
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://appgallery.huawei.com/#/app/APPGALLERY_APP_ID?locale=es_US&source=appshare&subsource=APPGALLERY_APP_ID")));
                    }
                }catch (Exception e){
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://appgallery.huawei.com/#/app/APPGALLERY_APP_ID?locale=es_US&source=appshare&subsource=APPGALLERY_APP_ID")));
                }
            }
        });
    }

    /**
     * Does nothing without a Facebook access token, so logged-out users keep the default image and
     * register no login.
     */
    private void updateUI(){
        if(AccessToken.getCurrentAccessToken() !=null){
            // Spinning drawable used as Picasso's placeholder while the picture downloads;
            // ic_person_black replaces it if loading fails.
            final CircularProgressDrawable circular = new CircularProgressDrawable(imgUser.getContext());
            circular.setStrokeWidth(5f);
            circular.setCenterRadius(30f);
            circular.start();
            // The SDK may not have loaded the profile yet. The tracker starts listening when
            // constructed and stops after its first change or at onDestroy, so the picture loads once.
            if(Profile.getCurrentProfile() == null){
                mProfileTracker = new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                        // Asks for a 512 by 512 picture; CircleTransform crops it to a circle
                        // before it is shown in imgUser.
                        Uri uri = currentProfile.getProfilePictureUri(512, 512);
                        Profile.getCurrentProfile().getId();
                        try {
                            Picasso.get().load(uri)
                                    .placeholder(circular)
                                    .error(R.drawable.ic_person_black)
                                    .transform(new CircleTransform())
                                    .into(imgUser);
                        }catch (Exception e){
                            imgUser.setImageResource(R.drawable.ic_person_black);
                        }
                        mProfileTracker.stopTracking();
                    }
                };
            }
            else{
                // The profile is already cached, so the picture loads at once with the same
                // placeholder, error image and circle crop.
                Uri uri = Profile.getCurrentProfile().getProfilePictureUri(512, 512);
                try {
                    Picasso.get().load(uri)
                            .transform(new CircleTransform())
                            .placeholder(circular)
                            .error(R.drawable.ic_person_black)
                            .into(imgUser);
                }catch (Exception e){
                    imgUser.setImageResource(R.drawable.ic_person_black);
                }
            }
            try{
                // The 1999 default is earlier than any current date, so on first use the
                // comparison below is negative and the login is registered.
                String fechaSesion = pref.getString("fechaSesion", "01/01/1999");

                // Today's date comes from DateUtils as a string and is parsed in the same pattern,
                // so both values are midnight of their day and only the day is compared.
                Date date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(DateUtils.obtenerFechaActual());
                // Registers the login at most once per day
                if(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(fechaSesion).compareTo(date)<0){
                    UsuarioDTO usuarioDTO = new UsuarioDTO();
                    // If the profile is still null here, getId throws and the catch logs it,
                    // leaving fechaSesion unchanged, so a later call tries again.
                    usuarioDTO.setId(Profile.getCurrentProfile().getId());
                    usuarioDTO.setTokenFirebase(ExamenSingleton.getSingleton().getTokenFireBase());
                    Utils.insertarLoginUser(usuarioDTO,imgUser.getContext());
                    // The date is saved only after the login call, so a throw before this line
                    // makes the next updateUI retry on the same day.
                    pref.edit().putString("fechaSesion", DateUtils.obtenerFechaActual()).apply();
                }
            }catch (Exception e){
                // Any parse or call failure in this block is logged as an "error" entry.
                Utils.insertarLogWs(new LogExamen(e.getMessage(),"error"),getContext());
            }
        }
    }

    @Override
    public void onDestroy() {
        // mAdView is set only in onCreateView, so the null check covers a fragment destroyed
        // before its view was created.
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Stops the tracker if no profile change ever arrived, so it does not keep listening after
        // the fragment is gone.
        if (mProfileTracker != null) {
            mProfileTracker.stopTracking();
        }
        Log.i("Trasa","10 OnDestroy");
        super.onDestroy();
    }
}

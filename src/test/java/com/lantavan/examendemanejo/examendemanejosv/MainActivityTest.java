/*
 * Launches MainActivity on a tall screen and renders the decor view to a PNG. It then checks the
 * home menu's card labels, the version text and that the user picture is drawn. The exam server
 * and Picasso's provider are set up first, so the images and requests the home screen starts can
 * complete.
 */
package com.lantavan.examendemanejo.examendemanejosv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavan.examendemanejo.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

import servidor.ServidorExamen;

/** The app's start: launches MainActivity and saves the home screen to target/home.png. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    @Config(qualifiers = "h1000dp") // tall enough to show the whole menu
    public void muestraElMenuPrincipal() throws Exception {
        ServidorExamen.iniciar();
        // Registering PicassoProvider gives Picasso its context before the fragment loads
        // pictures.
        Robolectric.setupContentProvider(PicassoProvider.class);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // Runs the posted main-looper work so the layout and the picture are in place before
            // drawing.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor's own size, so the whole window is captured.
            Bitmap pantalla = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(pantalla));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                pantalla.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            // Cards and labels pair by index; each card's first child is the TextView holding its
            // label.
            int[] tarjetas = {R.id.btnPruebaLibre, R.id.btnPruebaSenalizacion, R.id.btnPruebaLeyDeTransporte,
                    R.id.btnPruebaReglamento, R.id.btnPruebaVMT, R.id.btnSiTeEquivocasPierdes, R.id.btnOpciones,
                    R.id.btnPreguntasFrecuentes, R.id.btnFB, R.id.btnTikTok, R.id.btnInstagram, R.id.btnPsicologico};
            String[] palabras = {"Prueba libre", "Señalización", "Ley de transporte", "Reglamento", "Prueba VMT",
                    "Si te equivocas pierdes", "Opciones", "Preguntas frecuentes", "Facebook", "TikTok", "Instagram",
                    "Prueba psicológica"};
            for (int i = 0; i < tarjetas.length; i++) {
                ViewGroup tarjeta = activity.findViewById(tarjetas[i]);
                assertEquals(palabras[i], ((TextView) tarjeta.getChildAt(0)).getText().toString());
            }
            assertEquals("Versión: 6.0.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
            ImageView imgUser = activity.findViewById(R.id.imgUser);
            assertNotNull(imgUser.getDrawable());
            // the person picture's solid centre is drawn on screen
            int[] xy = new int[2];
            imgUser.getLocationInWindow(xy);
            // getLocationInWindow gives the view's top-left in decor coordinates, which are the
            // bitmap's, so adding half the size lands on the picture's centre pixel.
            assertEquals(0xFF424242, pantalla.getPixel(xy[0] + imgUser.getWidth() / 2, xy[1] + imgUser.getHeight() / 2));
        }
    }
}

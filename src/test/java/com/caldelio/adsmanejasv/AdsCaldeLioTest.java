/*
 * Drives AdsCaldeLio views against the local exam server and checks the links they load, when they
 * renew and each path to the fail listener. Each test starts the server in iniciar and makes its
 * ads through anuncio, which counts failures into fallas. The tests advance the main looper with
 * esperar and reloj, since answers arrive on it. One test stops the server and must restart it
 * before it ends.
 */
package com.caldelio.adsmanejasv;

import static com.lantavan.examendemanejo.Esperas.esperar;
import static com.lantavan.examendemanejo.Esperas.reloj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import servidor.ServidorExamen;

@RunWith(RobolectricTestRunner.class)
public class AdsCaldeLioTest {
    private static final String ANUNCIOS = "https://example.com/anuncios/";
    private Activity activity;
    /**
     * Counts the failures of every ad in one test; JUnit makes a new instance per test, so it
     * starts at 0.
     */
    private int fallas;

    @Before
    public void iniciar() throws IOException {
        ServidorExamen.iniciar();
        activity = Robolectric.setupActivity(Activity.class);
    }

    private AdsCaldeLio anuncio(int tipo) {
        AdsCaldeLio ad = new AdsCaldeLio(activity);
        // The listener is set before loadAd so that a failure reported during loading is still
        // counted.
        ad.setFailLoadListener(() -> fallas++);
        ad.loadAd(tipo);
        return ad;
    }

    private static String link(AdsCaldeLio ad) {
        // String.valueOf turns a missing link into the text null, so startsWith checks fail
        // instead of throwing.
        return String.valueOf(shadowOf(ad).getLastLoadedUrl());
    }

    @Test
    public void cargaUnAnuncioDeCadaTipo() throws Exception {
        AdsCaldeLio banner50 = anuncio(AdsCaldeLio.BANNER_350_50);
        AdsCaldeLio banner100 = anuncio(AdsCaldeLio.BANNER_350_100);
        assertTrue(esperar(5000, () -> link(banner50).startsWith(ANUNCIOS) && link(banner100).startsWith(ANUNCIOS)));
        // Each banner type draws from its own pair of pages, so a mixed-up type fails here.
        assertTrue(List.of(ANUNCIOS + "curso-manejo.html", ANUNCIOS + "seguro-auto.html").contains(link(banner50)));
        assertTrue(List.of(ANUNCIOS + "escuela-conduccion.html", ANUNCIOS + "repuestos.html").contains(link(banner100)));
        assertEquals(0, fallas);
    }

    @Test
    public void renuevaAlAcabarSuTiempoHastaOnStop() throws Exception {
        AdsCaldeLio ad = anuncio(AdsCaldeLio.BANNER_350_50);
        assertTrue(esperar(5000, () -> link(ad).startsWith(ANUNCIOS)));
        String primero = link(ad);
        // the ad's time is in seconds: a second on, it still shows
        reloj(Duration.ofSeconds(1));
        // esperar returning false means the link stayed the same for a whole second of waiting.
        assertFalse(esperar(1000, () -> !primero.equals(link(ad))));
        // Sixty seconds moves the looper clock far enough that the ad asks for a new one.
        reloj(Duration.ofSeconds(60));
        assertTrue(esperar(5000, () -> !primero.equals(link(ad))));
        String segundo = link(ad);
        // After onStop, even two minutes bring no new link.
        ad.onStop();
        reloj(Duration.ofSeconds(120));
        assertFalse(esperar(1000, () -> !segundo.equals(link(ad))));
        // after a success, loadAd restarts the timer rather than asking at once
        ad.loadAd(AdsCaldeLio.BANNER_350_50);
        assertFalse(esperar(1000, () -> !segundo.equals(link(ad))));
        reloj(Duration.ofSeconds(60));
        assertTrue(esperar(5000, () -> !segundo.equals(link(ad))));
    }

    @Test
    public void sinAnuncioLlamaAOnFailLoad() throws Exception {
        anuncio(2); // the server has no ad of type 2: exito false
        assertTrue(esperar(5000, () -> fallas == 1));
        ServidorExamen.detener();
        HttpServer otro = null;
        try {
            anuncio(AdsCaldeLio.BANNER_350_50); // nothing listens
            assertTrue(esperar(5000, () -> fallas == 2));
            // A second server on the same port answers every path with a body the ad can't read as
            // its JSON.
            otro = HttpServer.create(new InetSocketAddress("127.0.0.1", ServidorExamen.PUERTO), 0);
            otro.createContext("/", ex -> {
                // The length 6 is the byte count of the body written on the next line.
                ex.sendResponseHeaders(200, 6);
                ex.getResponseBody().write("<html>".getBytes());
                ex.close();
            });
            otro.start();
            anuncio(AdsCaldeLio.BANNER_350_50); // not the expected JSON
            assertTrue(esperar(5000, () -> fallas == 3));
        } finally {
            if (otro != null) {
                otro.stop(0);
            }
            // Restarted in finally so that later steps and tests still find the exam server.
            ServidorExamen.iniciar();
        }
        AdsCaldeLio ad = anuncio(AdsCaldeLio.BANNER_350_50);
        assertTrue(esperar(5000, () -> link(ad).startsWith(ANUNCIOS)));
        // A proxy WebResourceRequest whose getUrl gives the ad's own link; every other method
        // answers true, so it reads as a main-frame request.
        WebResourceRequest pagina = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, metodo, args) -> metodo.getName().equals("getUrl") ? Uri.parse(link(ad)) : true); // main frame
        shadowOf(ad).getWebViewClient().onReceivedError(ad, pagina, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        // The error counts as soon as it is reported, with no looper wait: this is the fourth
        // failure.
        assertEquals(4, fallas);
    }

    @Test
    public void enlacesWebAbrenFueraYLosDemasDentro() {
        // Built from attributes and never loaded, so only its WebViewClient is exercised.
        AdsCaldeLio ad = new AdsCaldeLio(activity, Robolectric.buildAttributeSet().build());
        WebViewClient cliente = shadowOf(ad).getWebViewClient();
        for (String url : new String[] {"http://example.com/a", "https://example.com/b"}) {
            // True means the WebView doesn't load the link itself; an ACTION_VIEW intent carrying
            // the link is started instead.
            assertTrue(cliente.shouldOverrideUrlLoading(ad, url));
            Intent abierto = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, abierto.getAction());
            assertEquals(url, abierto.getDataString());
        }
        // Other schemes, such as a file in the assets, stay in the view and start nothing.
        assertFalse(cliente.shouldOverrideUrlLoading(ad, "file:///android_asset/anuncio.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Shows a server-chosen ad page inside a WebView and refreshes it on a timer. loadAd stores the ad
 * type and then either restarts the existing timer or posts a Volley request. A successful reply
 * loads the ad link and starts a PublicidadTask, and when that timer finishes it triggers the next
 * request, so fetching and timing form a loop. The fields task, publicidadIniciada and tipo_ad are
 * shared across these callbacks, and onStop breaks the loop by cancelling the timer. Request
 * errors, bad replies and page load errors are reported through the AdsListener.
 */
package com.caldelio.adsmanejasv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.caldelio.adsmanejasv.interfaces.AdsListener;
import com.caldelio.adsmanejasv.model.PublicidadDTO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AdsCaldeLio extends WebView {
    /**
     * Ad type codes passed to loadAd and sent as the tipoAnuncio form field; for example,
     * BANNER_350_100 goes out as "1".
     */
    public static final int BANNER_350_50 = 0;
    public static final int BANNER_350_100 = 1;
    private Context context;
    private int tipo_ad;
    /**
     * Current refresh timer; null until the first reply or error arrives, then replaced by each
     * reply.
     */
    PublicidadTask task;
    AdsListener listener;
    /**
     * Set once a successful reply has started a timer; from then on loadAd restarts the timer
     * instead of fetching at once.
     */
    private boolean publicidadIniciada;

    /**
     * Created on the first fetch and reused for every later one.
     */
    RequestQueue queue;

    //get the layout on xml
    public AdsCaldeLio(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inicializar();
    }

    //create the layout dynamically
    public AdsCaldeLio(Context context) {
        super(context);
        this.context = context;
        inicializar();
    }

    /**
     * With publicidadIniciada set, the next fetch waits out the full timer length again; otherwise
     * the ad is requested right away. Any exception while restarting the timer falls back to a
     * direct fetch.
     */
    public void loadAd(int tipo) {
        tipo_ad = tipo;

        Log.i("Retomar", "Se renueva la peticion");
        try {
            if(publicidadIniciada){
                Log.e("MENSAJE", "Publicidad iniciada");
                task.start();
            }else{
                obtenerPublicidad();
                Log.e("MENSAJE", "Publicidad obtenida");
            }
        } catch (Exception ex) {
            obtenerPublicidad();
            Log.e("MENSAJE", "Publicidad en catch");
        }
    }

    private void inicializar() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // if it opens an http request just open it in a browser
                if ((url != null) && ( url.startsWith("http://") || url.startsWith("https://") )) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Reports the load error to the listener from setFailLoadListener, which has to be
                // set before loading starts.
                listener.onFailLoad();
            }
        });
    }

    public void setFailLoadListener(AdsListener listener){
        this.listener = listener;
    }

    private void obtenerPublicidad() {
        if(queue == null){
            queue = Volley.newRequestQueue(context);
        }
        // Endpoint is the base address from the url string resource with publicidad.php appended.
        String url = getResources().getString(R.string.url) + "publicidad.php";
        StringRequest stringRequest =
                new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject respuesta = new JSONObject(response);

                                    // The reply must be JSON with a boolean exito and, on success,
                                    // the ad text in objeto; a missing key or malformed JSON
                                    // throws and ends in the same failure handling as exito false.
                                    if(respuesta.getBoolean("exito")){
                                        String anuncio = respuesta.getString("objeto");
                                        Gson gson = new Gson();
                                        PublicidadDTO publicidadDTO = gson.fromJson(anuncio, PublicidadDTO.class);

                                        loadUrl(publicidadDTO.getLink());

                                        // Seconds become milliseconds, so tiempoSegundos 30 gives
                                        // a 30000 ms timer; only onFinish acts, and the 1000 ms
                                        // ticks do nothing.
                                        task  = new PublicidadTask(publicidadDTO.getTiempoSegundos() * 1000,1000);
                                        task.start();
                                        publicidadIniciada = true;
                                    }else{
                                        Log.e("error", "No se obtuvieron anuncios, se intentara en 1 minuto");
                                        task = new PublicidadTask(10000,1000);
                                        task.cancel();
                                        listener.onFailLoad();
                                    }
                                } catch (Exception e) {
                                    Log.e("error", "No se obtuvieron anuncios, se intentara en 1 minuto");
                                    task = new PublicidadTask(10000,1000);
                                    task.cancel();
                                    listener.onFailLoad();
                                }


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e("error", "No se obtuvieron anuncios, se intentara en 1 minuto");
                        task = new PublicidadTask(10000,1000);
                        task.cancel();
                        listener.onFailLoad();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("tipoAnuncio", String.valueOf(tipo_ad));
                        return params;
                    }
                };
        // The request runs asynchronously, and Volley delivers the response and error callbacks
        // above later on the main thread.
        queue.add(stringRequest);
    }

    /**
     * Ends the refresh loop by cancelling the pending timer; before any reply, task is null, and
     * the resulting NullPointerException is caught and logged.
     */
    public void onStop() {
        Log.i("Retomar", "AD no visible. Se detiene la peticion");
        try {
            task.cancel();
        } catch (Exception ex) {
            Log.e("MENSAJE", "Error al detener ad");
        }
    }

    /**
     * Countdown whose end starts the next fetch; a successful fetch then creates a fresh timer,
     * which keeps the refresh cycle going.
     */
    private class PublicidadTask extends CountDownTimer {
        public PublicidadTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            obtenerPublicidad();
        }
    }
}

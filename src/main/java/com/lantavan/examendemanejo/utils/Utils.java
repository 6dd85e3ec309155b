package com.lantavan.examendemanejo.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lantavan.examendemanejo.R;
import com.lantavan.examendemanejo.dto.LogExamen;
import com.lantavan.examendemanejo.dto.UsuarioDTO;

import java.util.HashMap;
import java.util.Map;

public class Utils {
    private static final String FACEBOOK_URL = "https://www.facebook.com/CuentaEjemplo";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    /** One queue serves every call, made on the first one. */
    private static RequestQueue queue;

    /** POSTs the event to the server's insertarLog.php. */
    public static void insertarLogWs(LogExamen logExamen, Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("descripcion", logExamen.getDescripcion());
        params.put("nivel", logExamen.getNivel());
        enviar("insertarLog.php", params, context);
    }

    /** POSTs the logged-in user to the server's insertarLoginUser.php. */
    public static void insertarLoginUser(UsuarioDTO usuarioDTO, Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("id", usuarioDTO.getId());
        params.put("tokenFirebase", usuarioDTO.getTokenFirebase());
        enviar("insertarLoginUser.php", params, context);
    }

    /** The fan page: through the Facebook app when it is installed, else its web address. */
    public static String getFacebookPageURL(Context context) {
        if (estaInstaladaAplicacion(FACEBOOK_PACKAGE, context)) {
            return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
        }
        return FACEBOOK_URL;
    }

    public static boolean estaInstaladaAplicacion(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static synchronized void enviar(String servicio, final Map<String, String> params, Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        String url = context.getString(R.string.url) + servicio;
        // A null value (no token yet, an exception without message) is left out: Volley rejects it.
        params.values().removeIf(valor -> valor == null);
        queue.add(new StringRequest(Request.Method.POST, url, null, null) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }
}

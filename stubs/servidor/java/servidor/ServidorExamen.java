/*
 * Stand-in for the app's server, which can't be had here: the JDK's HTTP server on 127.0.0.1 at
 * the port that the app's `url` string names.
 * - publicidad.php: the next ad of the form field tipoAnuncio, taken in turn from anuncios.tsv,
 *   as {"exito":true,"objeto":"<the ad as JSON text>"}, or {"exito":false} when it has none.
 * - insertarLog.php, insertarLoginUser.php: keeps and prints each record, answers {"exito":true}.
 * Run alone from the project's root: java stubs/servidor/java/servidor/ServidorExamen.java
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServidorExamen {
    public static final int PUERTO = 18089;
    private static final Path ANUNCIOS = Path.of("stubs", "servidor", "anuncios.tsv");

    /** Each record received, as printed: the service and its form fields. */
    public static final List<String> registros = new CopyOnWriteArrayList<>();

    private static HttpServer server;
    private static final Map<String, List<String>> anuncios = new HashMap<>();
    private static final Map<String, Integer> siguiente = new HashMap<>();

    public static void main(String[] args) throws IOException {
        iniciar();
        System.out.println("Servidor en http://127.0.0.1:" + PUERTO + "/");
    }

    /** Starts serving, unless it is running already. */
    public static synchronized void iniciar() throws IOException {
        if (server != null) {
            return;
        }
        anuncios.clear();
        siguiente.clear();
        for (String linea : Files.readAllLines(ANUNCIOS, StandardCharsets.UTF_8)) {
            String[] campos = linea.split("\t");
            if (linea.startsWith("#") || campos.length < 4) {
                continue;
            }
            String anuncio = "{\"anuncio\":" + texto(campos[1]) + ",\"link\":" + texto(campos[2])
                    + ",\"tiempoSegundos\":" + Long.parseLong(campos[3].trim()) + ",\"tipo\":" + texto(campos[0]) + "}";
            anuncios.computeIfAbsent(campos[0], t -> new ArrayList<>()).add(anuncio);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PUERTO), 0);
        server.createContext("/publicidad.php", ex -> responder(ex, publicidad(campos(ex).get("tipoAnuncio"))));
        HttpHandler registrar = ex -> {
            String registro = ex.getRequestURI().getPath().substring(1) + " " + campos(ex);
            registros.add(registro);
            System.out.println(registro);
            responder(ex, "{\"exito\":true}");
        };
        server.createContext("/insertarLog.php", registrar);
        server.createContext("/insertarLoginUser.php", registrar);
        server.start();
    }

    public static synchronized void detener() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static synchronized String publicidad(String tipo) {
        List<String> deTipo = anuncios.get(tipo);
        if (deTipo == null) {
            return "{\"exito\":false}";
        }
        int i = siguiente.merge(tipo, 1, Integer::sum) - 1;
        return "{\"exito\":true,\"objeto\":" + texto(deTipo.get(i % deTipo.size())) + "}";
    }

    /** The form fields of the request body, in name order. */
    private static Map<String, String> campos(HttpExchange ex) throws IOException {
        Map<String, String> campos = new TreeMap<>();
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : cuerpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return campos;
    }

    /** A JSON string literal holding s. */
    private static String texto(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void responder(HttpExchange ex, String json) throws IOException {
        byte[] cuerpo = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}

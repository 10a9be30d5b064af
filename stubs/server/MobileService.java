/*
 * Replacement of the company server, for runs and tests on this machine: the web service
 * MobileService.asmx and the live WebSocket Server.ashx. It serves the data of one JSON file
 * (versione, utenti, listino, sedi, articoli), keeps in memory what it receives and prints one
 * line per request. Start by hand: see README.md.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class MobileService {
    public final JSONObject dati;
    /** Session id to user. */
    public final Map<String, JSONObject> sessioni = new HashMap<String, JSONObject>();
    /** The messages received on the live WebSocket. */
    public final List<String> live = new ArrayList<String>();
    HttpServer http;
    WebSocketServer ws;

    public MobileService(File file) throws Exception {
        dati = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /** Serves the web service on 127.0.0.1 (port 0: a free one) and returns its port. */
    public int start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::gestisci);
        http.start();
        return http.getAddress().getPort();
    }

    /** Serves the live WebSocket on 127.0.0.1:port. */
    public void startLive(int port) {
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                System.out.println("LIVE open " + handshake.getResourceDescriptor());
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
                synchronized (live) {
                    live.add(message);
                }
                System.out.println("LIVE " + message);
            }

            public void onError(WebSocket conn, Exception ex) {
                System.out.println("LIVE error " + ex);
            }

            public void onStart() {
            }
        };
        ws.setReuseAddr(true);
        ws.start();
    }

    public void stop() throws Exception {
        if (http != null) http.stop(0);
        if (ws != null) ws.stop(1000);
    }

    synchronized void gestisci(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String azione = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> par = form(ex.getRequestURI().getRawQuery(), "UTF-8");
            String tipo = ex.getRequestHeaders().getFirst("Content-Type");
            String charset = tipo != null && tipo.contains("charset=") ? tipo.substring(tipo.indexOf("charset=") + 8).split(";")[0].trim() : "ISO-8859-1";
            par.putAll(form(new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"), charset));
            byte[] body;
            int status = 200;
            if (path.startsWith("/asset/")) {
                body = placeholder();
            } else if (azione.equals("login")) {
                body = login(par.get("username"), par.get("password")).getBytes("UTF-8");
            } else if (!sessioni.containsKey(par.get("sessione"))) {
                status = 403;
                body = "Sessione non valida".getBytes("UTF-8");
            } else {
                body = servizio(azione, par).getBytes("UTF-8");
            }
            System.out.println(ex.getRequestMethod() + " " + path + " " + par.get("azione") + " -> " + status + " " + body.length + " bytes");
            ex.sendResponseHeaders(status, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    String login(String username, String password) throws Exception {
        JSONArray utenti = dati.getJSONArray("utenti");
        for (int i = 0; i < utenti.length(); i++) {
            JSONObject u = utenti.getJSONObject(i);
            if (u.getString("username").equals(username) && u.getString("password").equals(password)) {
                String sessione = "S" + System.nanoTime();
                sessioni.put(sessione, u);
                return URLEncoder.encode("1|" + sessione + "|" + u.getString("id") + "|" + u.getString("nome") + "|"
                        + u.getString("idmagazzino") + "|" + u.optString("foto") + "|" + dati.getInt("versione"), "UTF-8");
            }
        }
        return URLEncoder.encode("0|Utente o password errati.", "UTF-8");
    }

    String servizio(String azione, Map<String, String> par) throws Exception {
        switch (azione) {
            case "GetData":
                switch (par.get("azione")) {
                    case "LISTINO":
                        return dati.getJSONArray("listino").toString();
                    case "LISTA_SEDI":
                        return filtra("sedi", "idoperatore", par.get("operatore").split("-")[0], null).toString();
                    case "LISTA_ARTICOLI":
                        return filtra("articoli", "idsede", par.get("idsede"), null).toString();
                    case "LISTA_ARTICOLI_PRESTITO":
                        // the owner's articles that stand at no site
                        return filtra("articoli", "idproprietario", par.get("idproprietario"), "-1").toString();
                    case "LISTA_ARTICOLI_PROPRIETARIO":
                        return filtra("articoli", "idproprietario", par.get("idproprietario"), null).toString();
                }
                return "[]";
            case "Update":
                return aggiorna("articoli", par.get("id"), par);
            case "AggiornaIntervento":
                return aggiorna("sedi", par.get("id"), par);
            case "Posizione":
                sessioni.get(par.get("sessione")).put("latitudine", par.get("latitudine")).put("longitudine", par.get("longitudine"));
                return "1";
        }
        return "Servizio sconosciuto: " + azione;
    }

    JSONArray filtra(String tabella, String campo, String valore, String idsede) throws Exception {
        JSONArray righe = dati.getJSONArray(tabella), out = new JSONArray();
        for (int i = 0; i < righe.length(); i++) {
            JSONObject r = righe.getJSONObject(i);
            if (r.optString(campo).equals(valore) && (idsede == null || r.optString("idsede").equals(idsede)))
                out.put(new JSONObject(r.toString()));
        }
        return out;
    }

    /** Stores the received fields on the row with that id; "1", or an error text. */
    String aggiorna(String tabella, String id, Map<String, String> par) throws Exception {
        JSONArray righe = dati.getJSONArray(tabella);
        for (int i = 0; i < righe.length(); i++) {
            JSONObject r = righe.getJSONObject(i);
            if (r.optString("id").equals(id)) {
                for (Map.Entry<String, String> e : par.entrySet())
                    if (!e.getKey().equals("sessione")) r.put(e.getKey(), e.getValue());
                return "1";
            }
        }
        return "Elemento non trovato: " + id;
    }

    /** Decodes a url-encoded form; the escapes stand for bytes in the given charset. */
    static Map<String, String> form(String testo, String charset) throws Exception {
        Map<String, String> par = new HashMap<String, String>();
        if (testo == null || testo.isEmpty()) return par;
        for (String coppia : testo.split("&")) {
            int uguale = coppia.indexOf('=');
            if (uguale > 0)
                par.put(URLDecoder.decode(coppia.substring(0, uguale), charset), URLDecoder.decode(coppia.substring(uguale + 1), charset));
        }
        return par;
    }

    /** A plain grey square for the user photo. */
    static byte[] placeholder() throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++) img.setRGB(x, y, 0x9E9E9E);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Arguments: the data file, the web service's port, the live WebSocket's port. */
    public static void main(String[] args) throws Exception {
        MobileService server = new MobileService(new File(args[0]));
        System.out.println("MobileService on 127.0.0.1:" + server.start(Integer.parseInt(args[1])));
        server.startLive(Integer.parseInt(args[2]));
        System.out.println("Server.ashx on 127.0.0.1:" + args[2]);
    }
}

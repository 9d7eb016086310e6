/*
 * Stand-in for the IPTV back end, which can't be had here. It is not the real service: a small
 * HTTPS server for this machine only, answering the commands that the app sends
 * ({"ver","com","id","sec","user"} posted as json=...) from stubs/data.json, in the shape that
 * Server.java and TVServices read, each answer with the service's "sec" and a "sta".
 * Programme and show times are minutes relative to the moment it starts. It checks passwords and
 * keys, hashes the EPG it serves, issues fresh keys and tokens, and keeps PVR subscriptions in
 * memory; their recordings are the matching programmes that have ended.
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInServer
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {
    static final String SEC = "982d6f71cb0af61d78abb6244b99a48a8769a099";
    static final String PATH = "/IPTVWebServices/WorkerWebServices.php";

    /** Who a key was issued to: an account, and the server it is for (0: the account itself). */
    record Session(String user, int server) {}

    private final File dir;
    private final JSONObject data;
    private final Map<Integer, JSONObject> epg = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, List<JSONObject>> pvr = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastPvrId;

    StandInServer(File dir) throws Exception {
        this.dir = dir;
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
        long start = System.currentTimeMillis() / 1000;
        JSONArray servers = data.getJSONArray("servers");
        for (int s = 0; s < servers.length(); s++) {
            JSONObject server = servers.getJSONObject(s);
            JSONArray chan = new JSONArray(), url = new JSONArray(), rl = new JSONArray();
            JSONArray channels = server.getJSONArray("channels");
            for (int c = 0; c < channels.length(); c++) {
                JSONObject channel = channels.getJSONObject(c);
                chan.put(String.valueOf(channel.getInt("id")));
                url.put(channel.getString("url"));
                JSONArray programmes = new JSONArray();
                JSONArray list = channel.getJSONArray("epg");
                for (int p = 0; p < list.length(); p++) {
                    JSONObject item = list.getJSONObject(p);
                    long from = start + item.getLong("at") * 60;
                    programmes.put(new JSONObject().put("name", item.getString("name")).put("start", from)
                            .put("end", from + item.getLong("min") * 60).put("desc", item.getString("desc")));
                }
                rl.put(programmes);
            }
            JSONObject guide = new JSONObject().put("chan", chan).put("url", url).put("rl", rl);
            guide.put("hash", Sha1(guide.toString()));
            epg.put(server.getInt("id"), guide);
            JSONArray shows = server.getJSONArray("shows");
            for (int i = 0; i < shows.length(); i++)
                shows.getJSONObject(i).put("start", start + shows.getJSONObject(i).getLong("at") * 60);
        }
        JSONArray accounts = data.getJSONArray("accounts");
        for (int a = 0; a < accounts.length(); a++) {
            JSONObject account = accounts.getJSONObject(a);
            List<JSONObject> list = new ArrayList<>();
            JSONArray given = account.getJSONArray("pvr");
            for (int i = 0; i < given.length(); i++) {
                JSONObject sub = given.getJSONObject(i);
                JSONObject first = Programmes(sub.getInt("cid"), sub.getString("show")).get(0);
                list.add(sub.put("id", ++lastPvrId).put("start", first.getLong("start")).put("end", first.getLong("end")));
            }
            pvr.put(account.getString("user"), list);
        }
    }

    /** The server, not yet started, on this machine's loopback address with the key store of stubs/. */
    public static HttpsServer create(int port, File dir) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, new StandInServer(dir));
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        create(port, new File(args.length > 1 ? args[1] : "stubs")).start();
        System.out.println("Stand-in back end on https://localhost:" + port + PATH);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(body.substring(body.indexOf('=') + 1));
            answer = Answer(request, "https://" + exchange.getRequestHeaders().getFirst("Host"));
            answer.put("sec", SEC);
        } catch (Exception e) {
            answer = new JSONObject();
            try {
                answer.put("sec", SEC).put("sta", "error").put("msg", e.toString());
            } catch (Exception ignored) {
            }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized JSONObject Answer(JSONObject request, String base) throws Exception {
        String com = request.getString("com");
        String user = request.getString("user");
        if (com.equals("Login"))
            return Login(user, request.optString("pass"), base);
        Session session = sessions.get(request.optString("sec"));
        if (session == null || !session.user().equals(user))
            return Status("refused");
        JSONObject account = Account(user);
        List<JSONObject> subscriptions = pvr.get(user);
        if (session.server() == 0) {
            switch (com) {
                case "GetProfile":
                    JSONObject pics = new JSONObject();
                    JSONObject profile = account.getJSONObject("profile");
                    for (Iterator<String> names = profile.keys(); names.hasNext(); ) {
                        String name = names.next();
                        byte[] png = Files.readAllBytes(new File(dir, profile.getString(name)).toPath());
                        pics.put(name, Base64.getEncoder().encodeToString(png));
                    }
                    return Status("success").put("pics", pics);
                case "GetPVR":
                    JSONArray list = new JSONArray();
                    for (JSONObject sub : subscriptions)
                        list.put(new JSONObject(sub.toString()).put("rec", Recordings(sub, request.getString("sec"), base)));
                    return Status("success").put("pvr", list);
                case "AddPVR":
                    JSONObject sub = new JSONObject();
                    for (String field : new String[] {"cid", "show", "start", "end", "series", "interval", "max"})
                        sub.put(field, request.get(field));
                    subscriptions.add(sub.put("id", ++lastPvrId));
                    return Status("success").put("id", lastPvrId);
                case "DeletePVR":
                    for (JSONObject s : subscriptions)
                        if (s.getInt("id") == request.getInt("rec")) {
                            subscriptions.remove(s);
                            return Status("success");
                        }
                    return Status("notfound");
            }
        } else {
            JSONObject server = Server(session.server());
            JSONObject guide = epg.get(session.server());
            switch (com) {
                case "GetEPGHash":
                    return Status("success").put("value", guide.getString("hash"));
                case "GetEPG":
                    return new JSONObject(guide.toString()).put("sta", "success");
                case "GetListShows":
                    return Status(server.getJSONArray("shows").length() > 0 ? "success" : "empty");
                case "GetOnDemand":
                    return Status("success").put("shows", server.getJSONArray("shows"));
                case "GetOnDemandToken":
                    return Status("success").put("token", NewKey());
            }
        }
        return Status("unknown");
    }

    private JSONObject Login(String user, String pass, String base) throws Exception {
        JSONObject account = Account(user);
        if (account == null || !account.getString("pass").equals(pass))
            return Status("invalid");
        String key = NewKey();
        sessions.put(key, new Session(user, 0));
        JSONArray servers = new JSONArray(), channels = new JSONArray();
        JSONArray list = data.getJSONArray("servers");
        for (int s = 0; s < list.length(); s++) {
            JSONObject server = list.getJSONObject(s);
            String serverKey = NewKey();
            sessions.put(serverKey, new Session(user, server.getInt("id")));
            String stream = server.getString("stream");
            servers.put(new JSONObject().put("id", String.valueOf(server.getInt("id"))).put("url", base)
                    .put("apptoken", key).put("key", serverKey).put("port", stream.substring(stream.indexOf(':') + 1))
                    .put("stream", stream).put("account", user + "-" + server.getInt("id")));
            JSONArray chans = server.getJSONArray("channels");
            for (int c = 0; c < chans.length(); c++) {
                JSONObject chan = chans.getJSONObject(c);
                channels.put(new JSONObject().put("id", chan.getInt("id")).put("num", chan.getInt("num"))
                        .put("name", chan.getString("name")).put("fav", chan.getBoolean("fav")));
            }
        }
        return Status("success").put("key", key).put("servers", servers).put("channels", channels);
    }

    /**
     * The ended programmes of a subscription, the newest max of them: for a series every
     * programme of that name on the channel, else the one it was made for.
     */
    private JSONArray Recordings(JSONObject sub, String key, String base) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        List<JSONObject> ended = new ArrayList<>();
        for (JSONObject p : Programmes(sub.getInt("cid"), sub.getString("show")))
            if (p.getLong("end") <= now && (sub.getBoolean("series") || p.getLong("start") == sub.getLong("start")))
                ended.add(p);
        JSONArray rec = new JSONArray();
        int max = sub.getInt("max");
        for (int i = Math.max(0, ended.size() - Math.max(max, 1)); i < ended.size(); i++) {
            String recid = sub.getInt("id") + "." + ended.get(i).getLong("start");
            rec.put(new JSONObject().put("recid", recid).put("link", base.replace("https://", "http://") + "/pvr/" + recid + ".m3u8")
                    .put("key", "key=" + Sha1(key + recid)));
        }
        return rec;
    }

    private List<JSONObject> Programmes(int cid, String show) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject guide : epg.values()) {
            JSONArray chan = guide.getJSONArray("chan");
            for (int c = 0; c < chan.length(); c++) {
                if (Integer.parseInt(chan.getString(c)) != cid)
                    continue;
                JSONArray programmes = guide.getJSONArray("rl").getJSONArray(c);
                for (int p = 0; p < programmes.length(); p++)
                    if (programmes.getJSONObject(p).getString("name").equals(show))
                        list.add(programmes.getJSONObject(p));
            }
        }
        return list;
    }

    private JSONObject Account(String user) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int a = 0; a < accounts.length(); a++)
            if (accounts.getJSONObject(a).getString("user").equals(user))
                return accounts.getJSONObject(a);
        return null;
    }

    private JSONObject Server(int id) throws Exception {
        JSONArray servers = data.getJSONArray("servers");
        for (int s = 0; s < servers.length(); s++)
            if (servers.getJSONObject(s).getInt("id") == id)
                return servers.getJSONObject(s);
        return null;
    }

    private static JSONObject Status(String sta) throws Exception {
        return new JSONObject().put("sta", sta);
    }

    private String NewKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Hex(bytes);
    }

    static String Sha1(String text) throws Exception {
        return Hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String Hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}

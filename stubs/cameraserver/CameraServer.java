// Stand-in for a camera server, on 127.0.0.1: the events request and the camera snapshots that
// the app asks for, with HTTP digest authentication, over HTTP or HTTPS.
//   GET /events?lastFetched=ID&lastRead=ID  the Event elements of the events file after the one
//       with id lastFetched (all when it isn't there) and the Read elements after lastRead, in an
//       Events element. The file is read at each request, so it can change while the server runs.
//   GET /live/CAMERA/snapshot?stream=substream|mainStream  the file CAMERA-STREAM.jpg of the
//       images folder, or 404.
// Run: java cameraserver.CameraServer PORT EVENTS_FILE IMAGES_DIR USER PASS [https]
// With https it makes a self-signed certificate (keytool) and prints its SHA-256 hash.
package cameraserver;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CameraServer {
    public static final String REALM = "camera";
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> refused = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer mServer;
    private final File mEventsFile;
    private final File mImagesDir;
    private final String mUser;
    private final String mPass;
    private final Set<String> mNonces = ConcurrentHashMap.newKeySet();
    private String mCertificateSha256 = null;

    public static void main(String[] args) throws Exception {
        CameraServer server = new CameraServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]),
                args[3], args[4], args.length > 5 && args[5].equals("https"));
        System.out.println("camera server on port " + server.port()
                + (server.certificateSha256() != null ? ", certificate SHA-256 " + server.certificateSha256() : ""));
    }

    public CameraServer(int port, File eventsFile, File imagesDir, String user, String pass, boolean https) throws Exception {
        mEventsFile = eventsFile;
        mImagesDir = imagesDir;
        mUser = user;
        mPass = pass;
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (https) {
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(makeSslContext()));
            mServer = server;
        } else {
            mServer = HttpServer.create(address, 0);
        }
        mServer.createContext("/events", this::serveEvents).setAuthenticator(new DigestCheck());
        mServer.createContext("/live/", this::serveSnapshot).setAuthenticator(new DigestCheck());
        mServer.start();
    }

    public int port() { return mServer.getAddress().getPort(); }
    public String certificateSha256() { return mCertificateSha256; }
    public void stop() { mServer.stop(0); }

    private void serveEvents(HttpExchange exchange) throws java.io.IOException {
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = query(exchange);
        String text = new String(Files.readAllBytes(mEventsFile.toPath()), "UTF-8");
        StringBuilder answer = new StringBuilder("<Events>");
        answer.append(elementsAfter(text, "Event", query.getOrDefault("lastFetched", "")));
        answer.append(elementsAfter(text, "Read", query.getOrDefault("lastRead", "")));
        send(exchange, 200, answer.append("</Events>").toString().getBytes("UTF-8"));
    }

    private void serveSnapshot(HttpExchange exchange) throws java.io.IOException {
        requests.add(exchange.getRequestURI().toString());
        String[] path = exchange.getRequestURI().getPath().split("/");
        File image = new File(mImagesDir, path[2] + "-" + query(exchange).get("stream") + ".jpg");
        if (path.length != 4 || !path[3].equals("snapshot") || !image.isFile())
            send(exchange, 404, new byte[0]);
        else
            send(exchange, 200, Files.readAllBytes(image.toPath()));
    }

    /** The self-closing elements of that tag after the one with that id; all when no such id. */
    private static String elementsAfter(String text, String tag, String id) {
        List<String> elements = new ArrayList<>();
        Matcher matcher = Pattern.compile("<" + tag + "\\b[^>]*/>").matcher(text);
        while (matcher.find())
            elements.add(matcher.group());
        int start = 0;
        for (int i = 0; i < elements.size(); ++i) {
            if (!id.isEmpty() && elements.get(i).contains("id=\"" + id + "\""))
                start = i + 1;
        }
        return String.join("", elements.subList(start, elements.size()));
    }

    private static Map<String, String> query(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private SSLContext makeSslContext() throws Exception {
        File keyStoreFile = File.createTempFile("camera-server", ".p12");
        keyStoreFile.delete();
        keyStoreFile.deleteOnExit();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "camera", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=camera.invalid", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "camera", "-keypass", "camera")
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0)
            throw new Exception("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "camera".toCharArray());
        }
        mCertificateSha256 = hex(MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate("camera").getEncoded()));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "camera".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
    }

    /** RFC 7616 digest with MD5 and qop "auth"; a request without a valid answer gets a new challenge. */
    private class DigestCheck extends Authenticator {
        @Override
        public Result authenticate(HttpExchange exchange) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header != null && header.startsWith("Digest ")) {
                Map<String, String> params = new HashMap<>();
                Matcher matcher = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(7));
                while (matcher.find())
                    params.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
                try {
                    String ha1 = md5(mUser + ":" + REALM + ":" + mPass);
                    String ha2 = md5(exchange.getRequestMethod() + ":" + params.get("uri"));
                    String expected = md5(ha1 + ":" + params.get("nonce") + ":" + params.get("nc") + ":" + params.get("cnonce") + ":auth:" + ha2);
                    if (mUser.equals(params.get("username")) && mNonces.contains(params.get("nonce"))
                            && exchange.getRequestURI().toString().equals(params.get("uri")) && expected.equals(params.get("response")))
                        return new Success(new HttpPrincipal(mUser, REALM));
                } catch (Exception e) {
                    return new Failure(500);
                }
            }
            refused.add(exchange.getRequestURI().toString());
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            mNonces.add(hex(nonce));
            exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + hex(nonce) + "\", algorithm=MD5");
            return new Retry(401);
        }
    }
}

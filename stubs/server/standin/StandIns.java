/*
 * Stand-in servers for what the app talks to and can't reach here: the VK API (api.vk.com), the
 * private Instagram API (i.instagram.com) and the app's own guests server (guests.renlavex.ru).
 * One HTTPS server on 127.0.0.1:443 answers for all of them from stubs/server/data.json; the JVM
 * reaches it through stubs/hosts and a trust store made here by keytool (see the README).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * start reads the data file once, builds the three handlers (Guests gets the other two), and
 * routes every request to one of them by its Host header with any port stripped. A handler's
 * exception becomes a 500 carrying its text, and each exchange is closed afterwards. sslContext
 * serves a key made by keytool beside the trust store named by javax.net.ssl.trustStore, while
 * params, png and send are the helpers the handlers share.
 */
public class StandIns {

    public static final String VK_HOST = "api.vk.com";
    public static final String INSTAGRAM_HOST = "i.instagram.com";
    public static final String GUESTS_HOST = "guests.renlavex.ru";
    public static final String DATA_FILE = "stubs/server/data.json";
    private static final String PASSWORD = "changeit";

    private static boolean started;

    /**
     * Starts the servers once per JVM. Where another copy (another Robolectric sandbox) already
     * holds the port, that copy answers and this call does nothing more.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8));
        final Vk vk = new Vk(data.getJSONObject("vk"));
        final Instagram instagram = new Instagram(data.getJSONObject("instagram"));
        final Guests guests = new Guests(data.getJSONObject("guests"), vk, instagram);

        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            started = true;
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", exchange -> {
            try {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "");
                if (host.equals(VK_HOST)) {
                    vk.handle(exchange);
                } else if (host.equals(INSTAGRAM_HOST)) {
                    instagram.handle(exchange);
                } else if (host.equals(GUESTS_HOST)) {
                    guests.handle(exchange);
                } else {
                    send(exchange, 404, "text/plain", "unknown host " + host);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        started = true;
    }

    /** The server's key, made with keytool next to the trust store that the JVM options name. */
    private static SSLContext sslContext() throws Exception {
        String trustPath = System.getProperty("javax.net.ssl.trustStore");
        if (trustPath == null) {
            throw new IllegalStateException("-Djavax.net.ssl.trustStore is not set (see the README)");
        }
        File trust = new File(trustPath);
        File dir = trust.getAbsoluteFile().getParentFile();
        File keys = new File(dir, "server.p12");
        File cert = new File(dir, "server.cer");
        // Both stores are made again together when either one is missing, so the trust store
        // always holds the certificate of the key being served.
        if (!trust.exists() || !keys.exists()) {
            dir.mkdirs();
            keys.delete();
            trust.delete();
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + VK_HOST, "-ext", "SAN=dns:" + VK_HOST + ",dns:oauth.vk.com,dns:" + INSTAGRAM_HOST
                            + ",dns:" + GUESTS_HOST + ",dns:localhost,ip:127.0.0.1",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore", trust.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Query parameters, and form fields of a url-encoded body. */
    static Map<String, String> params(HttpExchange exchange, byte[] body) {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** A 50x50 picture in one colour, for avatars and profile pictures. */
    static byte[] png(String hexColor) throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        int rgb = hexColor == null ? 0x9E9E9E : Integer.parseInt(hexColor.substring(1), 16);
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 50; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the app's remote endpoints, not the real servers: a plain file host on
// 127.0.0.1:80 and 127.0.0.1:443 (notice, update, sound box list and zips, settings list) and, on
// 443, the mail API (https://api.qzqi.com/api/v1/Mail), which writes each mail to an outbox folder.
// Start alone: java stubs/StubServer.java [root=stubs/www] [outbox=target/outbox]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Both servers share one file handler that strips any port from the Host header, records scheme,
 * host and path in the synchronized requests list, and answers with the bytes of root/host/path or
 * a 404. The mail context on the https server reads the POST body as a url-encoded form and
 * answers success only when email, key and text are all non-empty, writing one text file per
 * accepted mail. The https key comes from a PKCS12 keystore that keytool generates on the first
 * start and later starts reuse.
 */
public final class StubServer {

    /** The JVM's trust store points here too (pom.xml, README). */
    public static final File KEYSTORE = new File("target/stub-keystore.p12");
    private static final String PASSWORD = "changeit";

    private final HttpServer http;
    private final HttpsServer https;
    /** Each file asked for, as scheme://host/path. */
    public final List<String> requests;

    private StubServer(HttpServer http, HttpsServer https, List<String> requests) {
        this.http = http;
        this.https = https;
        this.requests = requests;
    }

    /** Serves root/&lt;Host&gt;/&lt;path&gt; over http and https and the mail API over https, writing mails to outbox. */
    public static StubServer start(final File root, final File outbox) throws Exception {
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        HttpHandler files = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                String scheme = ex instanceof HttpsExchange ? "https" : "http";
                requests.add(scheme + "://" + host + ex.getRequestURI().getPath());
                File f = new File(new File(root, host), ex.getRequestURI().getPath());
                if (f.isFile()) answer(ex, 200, Files.readAllBytes(f.toPath()));
                else answer(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        };
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", files);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", files);
        https.createContext("/api/v1/Mail", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The form is read from a POST body; a query string is not read.
                InputStream body = ex.getRequestBody();
                Map<String, String> q = query(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                String reply;
                if (isEmpty(q.get("email")) || isEmpty(q.get("key")) || isEmpty(q.get("text"))) {
                    reply = "{\"status\":\"error\",\"msg\":\"email, key and text are required\"}";
                } else {
                    outbox.mkdirs();
                    String mail = "request: " + ex.getRequestMethod() + " " + ex.getRequestURI()
                            + "\nto: " + q.get("email") + "\nname: " + q.get("name")
                            + "\ntitle: " + q.get("title") + "\ntext: " + q.get("text") + "\n";
                    File out = new File(outbox, "mail-" + System.nanoTime() + ".txt");
                    Files.write(out.toPath(), mail.getBytes(StandardCharsets.UTF_8));
                    reply = "{\"status\":\"success\"}";
                }
                answer(ex, 200, reply.getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
        https.start();
        return new StubServer(http, https, requests);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** A self-signed certificate for the app's host names, made with keytool the first time. */
    private static SSLContext sslContext() throws Exception {
        if (!KEYSTORE.isFile()) {
            KEYSTORE.getAbsoluteFile().getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "api", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=api.qzqi.com",
                    "-ext", "SAN=dns:api.qzqi.com,dns:notice.example,dns:update.example,dns:soundbox.example,dns:lists.example",
                    "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(KEYSTORE);
        try {
            ks.load(in, PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<String, String>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "stubs/www");
        File outbox = new File(args.length > 1 ? args[1] : "target/outbox");
        start(root, outbox);
        System.out.println("stand-in up: http 127.0.0.1:80 and https 127.0.0.1:443 from " + root + ", mail API into " + outbox);
    }
}

// Stand-in for Tally.NET, a sign-in service and a relay that commands other machines, neither
// rebuilt here: on this machine, the sign-in server (TLS, port 443, with a certificate made at
// first start for its hosts) answers the login library's token and login requests from
// stubs/tallynet/accounts.xml, and the relay (same port, path /android/) lists a signed-in
// account's companies and hands each signed-in request to the Tally server at the request's Url header. Map the hosts with
// -Djdk.net.hosts.file=stubs/tallynet/hosts and trust the certificate with
// -Djavax.net.ssl.trustStore=target/tallynet-trust.p12 (password changeit).
// Start: java stubs/tallynet/TallyNetServer.java http://127.0.0.1:9000 stubs/tallynet/accounts.xml
package tallynet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class TallyNetServer {

    static final String HOST = "tallynet.tallyenterprise.com", RELAY_HOST = "xmlproxy.example", PASSWORD = "changeit";

    private final Element accounts;
    private final String tallyUrl;
    private final Map<String, String> codes = new HashMap<>(), sessions = new HashMap<>();
    private final HttpsServer signIn;

    public static void main(String[] args) throws Exception {
        start(args[0], new File(args[1]));
        System.out.println("Tally.NET stand-in: sign-in https://" + HOST + " and relay https://" + RELAY_HOST + " on 127.0.0.1, for " + args[0]);
    }

    /** Serves sign-in and the relay on 127.0.0.1:443; companies open the Tally server at tallyUrl. */
    public static TallyNetServer start(String tallyUrl, File accounts) throws Exception {
        return new TallyNetServer(tallyUrl, accounts);
    }

    private TallyNetServer(String tallyUrl, File accountsFile) throws Exception {
        this.tallyUrl = tallyUrl;
        accounts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(accountsFile).getDocumentElement();
        signIn = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        signIn.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        signIn.createContext("/", exchange -> reply(exchange, 200, signIn(read(exchange))));
        signIn.createContext("/android/", this::relay);
        signIn.start();
    }

    public void stop() {
        signIn.stop(0);
    }

    /** The token request gives a verification code for an ID; the login request checks it with the password. */
    private synchronized String signIn(String request) {
        String id = tag(request, "TALLYNETID");
        if (tag(request, "ID").equals("LOGINTOKEN")) {
            String code = UUID.randomUUID().toString();
            codes.put(code, id);
            return "<RESPONSE><STATUS>1</STATUS><VERIFICATIONCODE>" + code + "</VERIFICATIONCODE></RESPONSE>";
        }
        Element account = account(id);
        if (!id.equals(codes.remove(tag(request, "VERIFICATIONCODE")))) {
            return "<RESPONSE><STATUS>0</STATUS><CODE>21</CODE><MSG>Verification failed. Sign in again.</MSG></RESPONSE>";
        } else if (account == null || !account.getAttribute("PASSWORD").equals(tag(request, "PASSWORD"))) {
            return "<RESPONSE><STATUS>0</STATUS><CODE>22</CODE><MSG>Incorrect Tally.NET ID or password.</MSG></RESPONSE>";
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, id);
        return "<RESPONSE><STATUS>1</STATUS><SESSIONID>" + session + "</SESSIONID></RESPONSE>";
    }

    /** A signed-in request: the company list for target TNS, else handed to the Tally server. */
    private void relay(HttpExchange exchange) {
        try {
            String request = read(exchange);
            String id;
            synchronized (this) {
                id = sessions.get(tag(request, "SESSIONID"));
            }
            if (id == null) {
                reply(exchange, 401, "<RESPONSE><LINEERROR>Session expired. Sign in again.</LINEERROR><ERRORS>1</ERRORS></RESPONSE>");
            } else if ("TNS".equals(exchange.getRequestHeaders().getFirst("TARGET"))) {
                StringBuilder list = new StringBuilder("<ENVELOPE><HEADER><STATUS>1</STATUS></HEADER><BODY><DATA><COMPANY.LIST>");
                NodeList companies = account(id).getElementsByTagName("COMPANY");
                for (int i = 0; i < companies.getLength(); i++) {
                    Element company = (Element) companies.item(i);
                    list.append("<REMOTECOMPANY><TRBURL>").append(tallyUrl).append("</TRBURL><COMPANYCONNECTNAME>")
                            .append(company.getAttribute("NAME").replace("&", "&amp;")).append("</COMPANYCONNECTNAME><ACCOUNTINTERNALID>")
                            .append(company.getAttribute("ACCOUNTINTERNALID")).append("</ACCOUNTINTERNALID></REMOTECOMPANY>");
                }
                reply(exchange, 200, list.append("</COMPANY.LIST></DATA></BODY></ENVELOPE>").toString());
            } else {
                HttpURLConnection tally = (HttpURLConnection) new URL(exchange.getRequestHeaders().getFirst("Url")).openConnection();
                tally.setRequestMethod("POST");
                tally.setDoOutput(true);
                tally.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
                try (OutputStream out = tally.getOutputStream()) {
                    out.write(request.getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = tally.getInputStream()) {
                    reply(exchange, tally.getResponseCode(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            reply(exchange, 502, "<RESPONSE><LINEERROR>" + e + "</LINEERROR><ERRORS>1</ERRORS></RESPONSE>");
        }
    }

    private Element account(String id) {
        NodeList list = accounts.getElementsByTagName("ACCOUNT");
        for (int i = 0; i < list.getLength(); i++) {
            if (((Element) list.item(i)).getAttribute("ID").equals(id)) {
                return (Element) list.item(i);
            }
        }
        return null;
    }

    /** The text of the first element of a tag in an XML text, unescaped; "" when absent. */
    private static String tag(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&") : "";
    }

    private static String read(HttpExchange exchange) throws java.io.IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    /**
     * The sign-in and relay hosts' key, made with keytool at the first start into target/, with a trust store
     * (javax.net.ssl.trustStore, by default target/tallynet-trust.p12) that holds its certificate.
     */
    private static SSLContext sslContext() throws Exception {
        File trust = new File(System.getProperty("javax.net.ssl.trustStore", "target/tallynet-trust.p12"));
        File keys = new File(trust.getParentFile(), "tallynet-key.p12"), cert = new File(trust.getParentFile(), "tallynet.cer");
        if (!keys.exists() || !trust.exists()) {
            trust.getParentFile().mkdirs();
            keys.delete();
            trust.delete();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            keytool(keytool, "-genkeypair", "-alias", "tallynet", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",dns:" + RELAY_HOST, "-keystore", keys.getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool(keytool, "-exportcert", "-alias", "tallynet", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            keytool(keytool, "-importcert", "-noprompt", "-alias", "tallynet", "-file", cert.getPath(), "-keystore", trust.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }
}

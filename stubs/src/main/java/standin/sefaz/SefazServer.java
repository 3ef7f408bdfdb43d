// Stand-in for the SEFAZ web services (NFeDistribuicaoDFe, CTeDistribuicaoDFe, RecepcaoEvento v1 and
// NFeRecepcaoEvento4): a small HTTPS server on 127.0.0.1 that requires a client certificate and speaks SOAP.
package standin.sefaz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * HTTPS + SOAP front of the SEFAZ stand-in. Any path; the service is chosen by the namespace of the
 * SOAP body's first element. Documents come from {@link SefazDistribuicao}, events go to {@link SefazEventos}.
 *
 * <pre>java standin.sefaz.SefazServer &lt;port&gt; &lt;docsDir&gt; &lt;server.p12&gt; &lt;password&gt; &lt;truststore&gt; [eventsDir]</pre>
 * The trust store is opened with password "changeit" (system property sefaz.truststore.password overrides).
 */
public class SefazServer {

    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String NS_NFE = "http://www.portalfiscal.inf.br/nfe";
    static final String NS_CTE = "http://www.portalfiscal.inf.br/cte";
    static final String WS_DIST_NFE = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe";
    static final String WS_DIST_CTE = "http://www.portalfiscal.inf.br/cte/wsdl/CTeDistribuicaoDFe";
    static final String WS_EVENTO_V1 = "http://www.portalfiscal.inf.br/nfe/wsdl/RecepcaoEvento";
    static final String WS_EVENTO_V4 = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4";
    static final String VER_APLIC = "STANDIN_SEFAZ_1.0";

    private final int requestedPort;
    private final File keyStore, trustStore;
    private final char[] keyStorePassword, trustStorePassword;
    private final SefazDistribuicao distribuicao;
    private final SefazEventos eventos;
    private HttpsServer server;
    private ExecutorService executor;

    /** port 0 picks a free port (see {@link #port()}); eventsDir may be null (events then kept in memory only). */
    public SefazServer(int port, File docsDir, File keyStore, String keyStorePassword,
                       File trustStore, String trustStorePassword, File eventsDir) {
        this.requestedPort = port;
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword.toCharArray();
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword.toCharArray();
        this.distribuicao = new SefazDistribuicao(docsDir);
        this.eventos = new SefazEventos(eventsDir);
    }

    /** Trust store password "changeit", no events folder. */
    public SefazServer(int port, File docsDir, File keyStore, String keyStorePassword, File trustStore) {
        this(port, docsDir, keyStore, keyStorePassword, trustStore, "changeit", null);
    }

    public synchronized SefazServer start() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore, keyStorePassword), keyStorePassword);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStore, trustStorePassword));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setNeedClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sefaz-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // One context at "/" answers every path, and the service is chosen later from the SOAP
        // body's namespace. This differs from the real SEFAZ, where each web service has its own
        // endpoint URL.
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** https://127.0.0.1:port/ (any path works). */
    public String url() {
        return "https://127.0.0.1:" + port() + "/";
    }

    /** Every evento received so far, in arrival order (valid or not). */
    public List<SefazEventos.Recebido> eventos() {
        return eventos.recebidos();
    }

    /** The evento XML registered (cStat 135) for this key, or null. */
    public String eventoRegistrado(String chNFe, String tpEvento, int nSeqEvento) {
        return eventos.registrado(chNFe, tpEvento, nSeqEvento);
    }

    private static KeyStore load(File f, char[] password) throws Exception {
        // PKCS12 and JKS files are both readable through either type on JDK 9+ (dual format).
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, password);
        }
        return ks;
    }

    // ---------------------------------------------------------------- HTTP / SOAP

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=utf-8", "SEFAZ stand-in: POST a SOAP message\n");
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            String soapNs = SOAP12;
            String answer;
            int status = 200;
            try {
                Document req = parse(body);
                Element env = req.getDocumentElement();
                if (!"Envelope".equals(env.getLocalName())
                        || !(SOAP12.equals(env.getNamespaceURI()) || SOAP11.equals(env.getNamespaceURI()))) {
                    throw new SoapFault("not a SOAP envelope");
                }
                soapNs = env.getNamespaceURI();
                Element header = child(env, soapNs, "Header");
                Element bodyEl = child(env, soapNs, "Body");
                Element op = bodyEl == null ? null : firstElement(bodyEl);
                if (op == null) throw new SoapFault("empty SOAP body");
                answer = dispatch(op, header);
            } catch (SoapFault f) {
                status = 500;
                answer = fault(soapNs, f.getMessage());
                log("fault: " + f.getMessage());
            } catch (Exception e) {
                status = 500;
                answer = fault(soapNs, e.toString());
                log("fault: " + e);
            }
            String envelope = status != 200 ? answer
                    : "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + soapNs + "\">"
                      + answer + "</soap:Envelope>";
            String ct = SOAP12.equals(soapNs) ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
            send(ex, status, ct, envelope);
        } finally {
            ex.close();
        }
    }

    /** Returns "[soap:Header]soap:Body" contents for the operation element. */
    private String dispatch(Element op, Element header) throws Exception {
        String ns = op.getNamespaceURI() == null ? "" : op.getNamespaceURI();
        if (WS_DIST_NFE.equals(ns) || WS_DIST_CTE.equals(ns)) {
            boolean cte = WS_DIST_CTE.equals(ns);
            Element dist = descendant(op, cte ? NS_CTE : NS_NFE, "distDFeInt");
            if (dist == null) throw new SoapFault("distDFeInt not found in " + op.getLocalName());
            String ret = distribuicao.responder(dist, cte);
            String p = cte ? "cte" : "nfe";
            return "<soap:Body><" + p + "DistDFeInteresseResponse xmlns=\"" + ns + "\"><" + p
                    + "DistDFeInteresseResult>" + ret + "</" + p + "DistDFeInteresseResult></" + p
                    + "DistDFeInteresseResponse></soap:Body>";
        }
        if (WS_EVENTO_V4.equals(ns) || WS_EVENTO_V1.equals(ns)) {
            Element env = descendant(op, NS_NFE, "envEvento");
            if (env == null) throw new SoapFault("envEvento not found in " + op.getLocalName());
            String ret = eventos.receber(env);
            if (WS_EVENTO_V4.equals(ns)) {
                return "<soap:Body><nfeResultMsg xmlns=\"" + ns + "\">" + ret + "</nfeResultMsg></soap:Body>";
            }
            Element cab = header == null ? null : descendant(header, ns, "nfeCabecMsg");
            Element cUF = cab == null ? null : descendant(cab, ns, "cUF");
            String uf = cUF == null ? "91" : cUF.getTextContent().trim();
            return "<soap:Header><nfeCabecMsg xmlns=\"" + ns + "\"><cUF>" + esc(uf)
                    + "</cUF><versaoDados>1.00</versaoDados></nfeCabecMsg></soap:Header>"
                    + "<soap:Body><nfeRecepcaoEventoResult xmlns=\"" + ns + "\">" + ret
                    + "</nfeRecepcaoEventoResult></soap:Body>";
        }
        throw new SoapFault("unknown service: {" + ns + "}" + op.getLocalName());
    }

    private static String fault(String soapNs, String msg) {
        String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + soapNs
                + "\"><soap:Body><soap:Fault>";
        String tail = "</soap:Fault></soap:Body></soap:Envelope>";
        if (SOAP11.equals(soapNs)) {
            return head + "<faultcode>soap:Client</faultcode><faultstring>" + esc(msg) + "</faultstring>" + tail;
        }
        return head + "<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason>"
                + "<soap:Text xml:lang=\"en\">" + esc(msg) + "</soap:Text></soap:Reason>" + tail;
    }

    private static void send(HttpExchange ex, int status, String contentType, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static final class SoapFault extends Exception {
        private static final long serialVersionUID = 1L;

        SoapFault(String msg) {
            super(msg);
        }
    }

    // ---------------------------------------------------------------- small XML helpers

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setXIncludeAware(false);
        f.setExpandEntityReferences(false);
        javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(null); // report by exception only, no "[Fatal Error]" on stderr
        return b.parse(new ByteArrayInputStream(xml));
    }

    static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
        }
        return null;
    }

    /** Direct child element by namespace (null = any) and local name. */
    static Element child(Node parent, String ns, String local) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && local.equals(n.getLocalName())
                    && (ns == null || ns.equals(n.getNamespaceURI()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** First descendant element (document order) by namespace (null = any) and local name. */
    static Element descendant(Node parent, String ns, String local) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            if (local.equals(n.getLocalName()) && (ns == null || ns.equals(n.getNamespaceURI()))) return (Element) n;
            Element e = descendant(n, ns, local);
            if (e != null) return e;
        }
        return null;
    }

    static String text(Node parent, String local) {
        Element e = descendant(parent, null, local);
        return e == null ? "" : e.getTextContent().trim();
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Element with text, escaped. */
    static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /** yyyy-MM-ddTHH:mm:ss-03:00 */
    static String agora() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        f.setTimeZone(TimeZone.getTimeZone("GMT-03:00"));
        return f.format(new Date());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void log(String msg) {
        System.err.println("[sefaz-standin] " + msg);
    }

    // ---------------------------------------------------------------- CLI

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: SefazServer <port> <docsDir> <server.p12> <password> <truststore> [eventsDir]"
                    + "  (trust store password: -Dsefaz.truststore.password, default changeit)");
            System.exit(2);
        }
        File eventsDir = args.length > 5 ? new File(args[5]) : null;
        SefazServer s = new SefazServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3],
                new File(args[4]), System.getProperty("sefaz.truststore.password", "changeit"), eventsDir).start();
        System.out.println("SEFAZ stand-in listening on " + s.url() + " (documents " + args[1]
                + (eventsDir != null ? ", events " + eventsDir : "") + ")");
        System.out.flush();
        new CountDownLatch(1).await();
    }
}

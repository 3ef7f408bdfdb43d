// Stand-in for the SEFAZ web services: event reception (RecepcaoEvento v1 / NFeRecepcaoEvento4) -
// checks each evento's XML signature and registers it, refusing duplicates.
package standin.sefaz;

import static standin.sefaz.SefazServer.agora;
import static standin.sefaz.SefazServer.child;
import static standin.sefaz.SefazServer.el;
import static standin.sefaz.SefazServer.text;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.XMLConstants;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Events live in memory for the server's life. Every evento received (valid or not) is kept as a
 * {@link Recebido} with its XML; when an events folder is given each one is also written there as
 * {@code <seq 4 digits>_<chNFe>_<tpEvento>_<nSeqEvento 2 digits>_<cStat>.xml}.
 */
public class SefazEventos {

    /** One evento as received, with the answer given to it. xml is the {@code <evento>} element, signature included. */
    public static final class Recebido {
        public final int seq;
        public final String chNFe, tpEvento, cStat, xMotivo, nProt, xml;
        public final int nSeqEvento;

        Recebido(int seq, String chNFe, String tpEvento, int nSeqEvento, String cStat, String xMotivo, String nProt,
                 String xml) {
            this.seq = seq;
            this.chNFe = chNFe;
            this.tpEvento = tpEvento;
            this.nSeqEvento = nSeqEvento;
            this.cStat = cStat;
            this.xMotivo = xMotivo;
            this.nProt = nProt;
            this.xml = xml;
        }

        @Override
        public String toString() {
            return seq + " " + chNFe + " " + tpEvento + " " + nSeqEvento + " -> " + cStat + " " + xMotivo;
        }
    }

    private final File dir;
    private final List<Recebido> recebidos = new ArrayList<Recebido>();
    private final Map<String, Recebido> registrados = new HashMap<String, Recebido>();
    private final AtomicLong protocolo = new AtomicLong();

    SefazEventos(File dir) {
        this.dir = dir;
    }

    synchronized List<Recebido> recebidos() {
        return Collections.unmodifiableList(new ArrayList<Recebido>(recebidos));
    }

    synchronized String registrado(String chNFe, String tpEvento, int nSeqEvento) {
        Recebido r = registrados.get(chNFe + "|" + tpEvento + "|" + nSeqEvento);
        return r == null ? null : r.xml;
    }

    /** envEvento (inside the SOAP message) -> retEnvEvento (as XML text with its own default namespace). */
    String receber(Element envEvento) throws Exception {
        // Validate on a copy that stands alone, as the client signed it: ancestors' namespace declarations
        // (the SOAP envelope's) would otherwise enter the inclusive canonical form.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().newDocument();
        Element env = (Element) doc.importNode(envEvento, true);
        doc.appendChild(env);
        String ns = env.getNamespaceURI();
        String xmlns = env.getPrefix() == null ? "xmlns" : "xmlns:" + env.getPrefix();
        if (ns != null && !env.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                env.getPrefix() == null ? "xmlns" : env.getPrefix())) {
            env.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, xmlns, ns);
        }

        String cOrgaoLote = null;
        StringBuilder eventos = new StringBuilder();
        for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE || !"evento".equals(n.getLocalName())) continue;
            Element evento = (Element) n;
            Element inf = child(evento, null, "infEvento");
            Element base = inf != null ? inf : evento;
            String cOrgao = text(base, "cOrgao"), tpAmb = text(base, "tpAmb"), chNFe = text(base, "chNFe");
            String tpEvento = text(base, "tpEvento"), cnpj = text(base, "CNPJ");
            if (cnpj.isEmpty()) cnpj = text(base, "CPF");
            int nSeq;
            try {
                nSeq = Integer.parseInt(text(base, "nSeqEvento"));
            } catch (NumberFormatException e) {
                nSeq = 1;
            }
            if (cOrgaoLote == null) cOrgaoLote = cOrgao;
            String xEvento = xEvento(tpEvento, text(base, "descEvento"));
            // Only the signature and duplicates decide the answer here; chNFe, cOrgao, tpAmb, CNPJ
            // and tpEvento are echoed back without any check, while SEFAZ rejects events that fail
            // its other validation rules, each with its own cStat.
            boolean valida = inf != null && assinaturaValida(evento, inf);
            String xml = serializar(evento);

            String cStat, xMotivo, nProt = null;
            Recebido r;
            synchronized (this) {
                String key = chNFe + "|" + tpEvento + "|" + nSeq;
                if (!valida) {
                    cStat = "297";
                    xMotivo = "Rejeicao: Assinatura difere do calculado";
                } else if (registrados.containsKey(key)) {
                    cStat = "573";
                    xMotivo = "Rejeicao: Duplicidade de evento";
                } else {
                    cStat = "135";
                    xMotivo = "Evento registrado e vinculado a NF-e";
                    nProt = "891" + new java.text.SimpleDateFormat("yy").format(new java.util.Date())
                            + String.format("%010d", protocolo.incrementAndGet());
                }
                r = new Recebido(recebidos.size() + 1, chNFe, tpEvento, nSeq, cStat, xMotivo, nProt, xml);
                recebidos.add(r);
                if (nProt != null) registrados.put(key, r);
            }
            if (dir != null) {
                dir.mkdirs();
                String name = String.format("%04d_%s_%s_%02d_%s.xml", r.seq, chNFe, tpEvento, nSeq, cStat);
                Files.write(new File(dir, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
            }
            SefazServer.log("evento " + r);

            eventos.append("<retEvento versao=\"1.00\"><infEvento>")
                    .append(el("tpAmb", tpAmb))
                    .append(el("verAplic", SefazServer.VER_APLIC))
                    .append(el("cOrgao", cOrgao))
                    .append(el("cStat", cStat))
                    .append(el("xMotivo", xMotivo))
                    .append(el("chNFe", chNFe))
                    .append(el("tpEvento", tpEvento))
                    .append(el("xEvento", xEvento))
                    .append(el("nSeqEvento", String.valueOf(nSeq)))
                    .append(el("CNPJDest", cnpj))
                    .append(el("dhRegEvento", agora()));
            if (nProt != null) eventos.append(el("nProt", nProt));
            eventos.append("</infEvento></retEvento>");
        }
        String tpAmbLote = text(env, "tpAmb");
        return "<retEnvEvento xmlns=\"" + SefazServer.NS_NFE + "\" versao=\"1.00\">"
                + el("idLote", text(env, "idLote"))
                + el("tpAmb", tpAmbLote.isEmpty() ? "1" : tpAmbLote)
                + el("verAplic", SefazServer.VER_APLIC)
                + el("cOrgao", cOrgaoLote == null || cOrgaoLote.isEmpty() ? "91" : cOrgaoLote)
                + el("cStat", "128")
                + el("xMotivo", "Lote de Evento Processado")
                + eventos + "</retEnvEvento>";
    }

    static String xEvento(String tpEvento, String descEvento) {
        switch (tpEvento) {
            case "210200": return "Confirmacao da Operacao";
            case "210210": return "Ciencia da Operacao";
            case "210220": return "Desconhecimento da Operacao";
            case "210240": return "Operacao nao Realizada";
            default: return descEvento;
        }
    }

    /** Enveloped signature inside evento, referencing #(infEvento Id), checked against its own X509Certificate. */
    static boolean assinaturaValida(Element evento, Element infEvento) {
        try {
            Element sig = child(evento, XMLSignature.XMLNS, "Signature");
            String id = infEvento.getAttribute("Id");
            if (sig == null || id.isEmpty()) return false;
            infEvento.setIdAttributeNS(null, "Id", true);
            DOMValidateContext ctx = new DOMValidateContext(new CertificadoDoKeyInfo(), sig);
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // RSA-SHA1 on JDK 17
            XMLSignature s = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            List<?> refs = s.getSignedInfo().getReferences();
            if (refs.size() != 1 || !("#" + id).equals(((Reference) refs.get(0)).getURI())) return false;
            return s.validate(ctx);
        } catch (Exception e) {
            SefazServer.log("signature: " + e);
            return false;
        }
    }

    static final class CertificadoDoKeyInfo extends KeySelector {
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                                        XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo != null) {
                for (Object o : keyInfo.getContent()) {
                    if (!(o instanceof X509Data)) continue;
                    for (Object c : ((X509Data) o).getContent()) {
                        if (c instanceof X509Certificate) {
                            final PublicKey key = ((X509Certificate) c).getPublicKey();
                            return () -> key;
                        }
                    }
                }
            }
            throw new KeySelectorException("no X509Certificate in KeyInfo");
        }
    }

    static String serializar(Element e) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }
}

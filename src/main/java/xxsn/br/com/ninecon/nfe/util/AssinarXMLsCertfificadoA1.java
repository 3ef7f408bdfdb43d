/*
 * Signs an XML string with the private key from a PKCS#12 file and adds one enveloped XML-DSig
 * Signature for each element whose local name matches a tag. Both public methods delegate to
 * assinar. It loads the key store and parses the XML namespace-aware with DOCTYPE refused. It
 * builds the transforms and KeyInfo once, then signs the matched elements in document order. After
 * signing, it strips whitespace from the Base64 SignatureValue and X509Certificate texts and
 * serialises the document with no XML declaration and no indentation. Each call reads the
 * certificate file again, and nothing is kept between calls.
 */
package xxsn.br.com.ninecon.nfe.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Assinatura XML-DSig (enveloped) com certificado A1 (PKCS#12) no padrao SEFAZ:
 * C14N inclusivo, RSA-SHA1, digest SHA1, transforms enveloped-signature + C14N,
 * Reference URI "#Id" da tag assinada e KeyInfo/X509Data/X509Certificate.
 * A Signature fica dentro do pai da tag assinada (evento), logo apos ela, no namespace
 * padrao do xmldsig (sem prefixo "ds:", recusado pela SEFAZ).
 */
public class AssinarXMLsCertfificadoA1 {

    /**
     * Signatures created by the DOM factory use this namespace, so limparQuebras finds their
     * children by namespace plus local name.
     */
    private static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    public AssinarXMLsCertfificadoA1() {
        super();
    }

    /** Assina cada infEvento do envEvento (manifesto do destinatario). */
    public String assinaEnvEvento(String xml, String pfxPath, String password) throws Exception {
        // The tag is fixed to infEvento, so each event in a batch gets its own Signature.
        return assinar(xml, pfxPath, password, "infEvento");
    }

    /** Assina cada tag informada (ex.: "infEvento") do XML de cancelamento/inutilizacao/evento. */
    public String assinaCancelametoInutilizacao(String xml, String pfxPath, String password, String tag) throws Exception {
        // The caller chooses the tag, and every element with that local name in any namespace is
        // signed.
        return assinar(xml, pfxPath, password, tag);
    }

    /**
     * Returns the whole document as text with the signatures inserted. The password opens both the
     * store and the key entry.
     */
    private String assinar(String xml, String pfxPath, String senha, String tag) throws Exception {
        //CERTIFICADO A1: PRIMEIRA ENTRADA COM CHAVE PRIVADA DO PKCS#12
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The stream is closed in finally, so a load that throws on a wrong password or a corrupt
        // file still releases the file handle.
        InputStream entrada = new FileInputStream(pfxPath);
        try {
            ks.load(entrada, senha.toCharArray());
        } finally {
            entrada.close();
        }
        String alias = null;
        // Takes the first alias that holds a key entry, in the store's enumeration order. Entries
        // that hold only a certificate are skipped.
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String a = e.nextElement();
            if (ks.isKeyEntry(a)) {
                alias = a;
                break;
            }
        }
        // Key and certificate come from the same alias, so the certificate placed in KeyInfo
        // matches the signing key.
        PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senha.toCharArray());
        X509Certificate certificado = (X509Certificate) ks.getCertificate(alias);

        //LEITURA DO XML (SEM DTD/ENTIDADES EXTERNAS)
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and for the namespace-qualified
        // nodes that the DOM signing API works with.
        dbf.setNamespaceAware(true);
        dbf.setExpandEntityReferences(false);
        // With this parser feature set, any input that contains a DOCTYPE fails to parse instead
        // of being processed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        List<Transform> transforms = new ArrayList<Transform>();
        // The order matters. The enveloped transform drops the Signature element if it lies inside
        // the referenced data, and inclusive C14N then normalises what remains before the digest
        // is taken.
        transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
        transforms.add(fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // One KeyInfo carrying the signer certificate is reused for every signature in the
        // document.
        X509Data x509Data = kif.newX509Data(Collections.singletonList(certificado));
        KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(x509Data));

        // The wildcard namespace matches the local name in any namespace.
        NodeList tags = doc.getElementsByTagNameNS("*", tag);
        //COPIA DA LISTA: A NODELIST E VIVA E O DOCUMENTO E ALTERADO A CADA ASSINATURA
        List<Element> elementos = new ArrayList<Element>();
        for (int i = 0; i < tags.getLength(); i++) {
            elementos.add((Element) tags.item(i));
        }
        for (Element elemento : elementos) {
            String id = elemento.getAttribute("Id");
            // Marks Id as an ID attribute so the signer can resolve the "#Id" reference. The
            // parsed document has no schema or DTD that declares ID types, so without this the
            // reference cannot be dereferenced.
            elemento.setIdAttribute("Id", true);

            // A new Reference and SignedInfo are built for each element because each points at a
            // different Id. For example, Id="abc" gives the URI "#abc".
            Reference ref = fac.newReference("#" + id, fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
            SignedInfo si = fac.newSignedInfo(
                    fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                    Collections.singletonList(ref));

            //SIGNATURE LOGO APOS A TAG ASSINADA, DENTRO DO MESMO PAI (EX.: <evento>)
            DOMSignContext dsc = elemento.getNextSibling() == null
                    ? new DOMSignContext(privateKey, elemento.getParentNode())
                    : new DOMSignContext(privateKey, elemento.getParentNode(), elemento.getNextSibling());
            XMLSignature signature = fac.newXMLSignature(si, keyInfo);
            // sign computes the digest and inserts the Signature at once. When the element is the
            // last child, the context appends to the parent; otherwise it inserts before the next
            // sibling. Either way the Signature lands right after the signed element, and later
            // iterations see the changed tree.
            signature.sign(dsc);
        }

        //BASE64 SEM QUEBRAS DE LINHA (&#13;) EM SignatureValue/X509Certificate, FORA DO SignedInfo
        limparQuebras(doc, "SignatureValue");
        // Done once after the loop, so every Signature added in this call is cleaned in a single
        // pass.
        limparQuebras(doc, "X509Certificate");

        return documentoParaString(doc);
    }

    private static void limparQuebras(Document doc, String tag) {
        // Every element with this namespace and local name in the document is rewritten, including
        // any that existed before signing.
        NodeList nl = doc.getElementsByTagNameNS(XMLDSIG_NS, tag);
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // "\\s" removes spaces, tabs, CR and LF. For example, "AB\r\nCD" becomes "ABCD", which
            // still decodes to the same Base64 bytes.
            n.setTextContent(n.getTextContent().replaceAll("\\s", ""));
        }
    }

    private static String documentoParaString(Document doc) throws Exception {
        // An identity transformer copies the DOM to text unchanged.
        Transformer trans = TransformerFactory.newInstance().newTransformer();
        // No declaration and no indentation. Added whitespace inside the signed element would
        // change its canonical form and break the digest.
        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        trans.setOutputProperty(OutputKeys.INDENT, "no");
        trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter sw = new StringWriter();
        trans.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }
}

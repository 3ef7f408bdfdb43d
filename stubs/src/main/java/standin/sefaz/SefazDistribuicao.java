// Stand-in for the SEFAZ web services: the documents behind NFeDistribuicaoDFe / CTeDistribuicaoDFe
// (distNSU, consNSU, consChNFe), read from a folder of XML files.
package standin.sefaz;

import static standin.sefaz.SefazServer.agora;
import static standin.sefaz.SefazServer.child;
import static standin.sefaz.SefazServer.descendant;
import static standin.sefaz.SefazServer.el;
import static standin.sefaz.SefazServer.text;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The folder is re-read on every request: every *.xml file is one document, NSUs are given in sorted
 * file-name order starting at 1, separately for NF-e (every root but cteProc/procEventoCTe) and CT-e.
 * The file bytes are served unchanged (gzip + base64).
 */
class SefazDistribuicao {

    static final int MAX_DOCS = 50;

    private final File dir;

    SefazDistribuicao(File dir) {
        this.dir = dir;
    }

    static final class Doc {
        long nsu;
        String root, chave, schema;
        byte[] bytes;
    }

    /** distDFeInt -> retDistDFeInt (as XML text with its own default namespace). */
    String responder(Element dist, boolean cte) throws IOException {
        // The request's CNPJ or CPF is never read, so every caller gets every document in the
        // folder; SEFAZ answers only with the documents of the interested party.
        List<Doc> docs = documentos(cte);
        long max = docs.isEmpty() ? 0 : docs.get(docs.size() - 1).nsu;
        String tpAmb = text(dist, "tpAmb");
        List<Doc> found = new ArrayList<Doc>();
        long ult;
        String pedido;
        Element distNSU = child(dist, null, "distNSU");
        Element consNSU = child(dist, null, "consNSU");
        Element consCh = child(dist, null, cte ? "consChCTe" : "consChNFe");
        if (consCh == null) consCh = child(dist, null, "consChNFe");
        if (distNSU != null) {
            long from = num(text(distNSU, "ultNSU"));
            for (Doc d : docs) {
                if (d.nsu > from && found.size() < MAX_DOCS) found.add(d);
            }
            ult = found.isEmpty() ? max : found.get(found.size() - 1).nsu;
            pedido = "distNSU ultNSU=" + from;
        } else if (consNSU != null) {
            long nsu = num(text(consNSU, "NSU"));
            for (Doc d : docs) {
                if (d.nsu == nsu) found.add(d);
            }
            ult = nsu;
            pedido = "consNSU NSU=" + nsu;
        } else if (consCh != null) {
            String ch = text(consCh, cte ? "chCTe" : "chNFe");
            if (ch.isEmpty()) ch = text(consCh, "chNFe");
            Doc best = null;
            for (Doc d : docs) {
                // the invoice itself (nfeProc preferred over resNFe, then the latest); events are not answered
                if (!ch.equals(d.chave) || d.root.equals("resEvento") || d.root.startsWith("procEvento")) continue;
                if (best == null || !isProc(best) || isProc(d)) best = d;
            }
            if (best != null) found.add(best);
            ult = best != null ? best.nsu : max;
            pedido = "consCh " + ch;
        } else {
            throw new IOException("distDFeInt without distNSU, consNSU or consChNFe");
        }

        String ns = cte ? SefazServer.NS_CTE : SefazServer.NS_NFE;
        StringBuilder b = new StringBuilder();
        b.append("<retDistDFeInt xmlns=\"").append(ns).append("\" versao=\"").append(cte ? "1.00" : "1.01").append("\">")
                .append(el("tpAmb", tpAmb.isEmpty() ? "1" : tpAmb))
                .append(el("verAplic", SefazServer.VER_APLIC))
                .append(el("cStat", found.isEmpty() ? "137" : "138"))
                .append(el("xMotivo", found.isEmpty() ? "Nenhum documento localizado" : "Documento localizado"))
                .append(el("dhResp", agora()))
                .append(el("ultNSU", nsu15(ult)))
                .append(el("maxNSU", nsu15(max)));
        if (!found.isEmpty()) {
            b.append("<loteDistDFeInt>");
            for (Doc d : found) {
                b.append("<docZip NSU=\"").append(nsu15(d.nsu)).append("\" schema=\"").append(d.schema).append("\">")
                        .append(Base64.getEncoder().encodeToString(gzip(d.bytes))).append("</docZip>");
            }
            b.append("</loteDistDFeInt>");
        }
        b.append("</retDistDFeInt>");
        SefazServer.log((cte ? "CT-e " : "NF-e ") + pedido + " -> " + (found.isEmpty() ? "137" : "138")
                + " docs=" + found.size() + " ultNSU=" + ult + " maxNSU=" + max);
        return b.toString();
    }

    private static boolean isProc(Doc d) {
        return d.root.endsWith("Proc");
    }

    /** The documents of one service, NSU 1..n in file-name order. Unparsable files are skipped (logged). */
    List<Doc> documentos(boolean cte) throws IOException {
        File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".xml"));
        List<Doc> out = new ArrayList<Doc>();
        if (files == null) return out;
        // NSUs come from the sorted file names and are assigned again on every request, so adding
        // a file that sorts earlier shifts the NSUs of all later files; SEFAZ keeps an NSU fixed
        // once it has been given.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        for (File f : files) {
            if (!f.isFile()) continue;
            Doc d = new Doc();
            d.bytes = Files.readAllBytes(f.toPath());
            Document doc;
            try {
                doc = SefazServer.parse(d.bytes);
            } catch (Exception e) {
                SefazServer.log("skipping " + f + ": " + e);
                continue;
            }
            Element root = doc.getDocumentElement();
            d.root = root.getLocalName();
            boolean isCte = d.root.equals("cteProc") || d.root.equals("procEventoCTe");
            if (isCte != cte) continue;
            d.chave = text(root, cte ? "chCTe" : "chNFe");
            if (d.chave.isEmpty()) {
                Element inf = descendant(root, null, cte ? "infCte" : "infNFe");
                if (inf != null) d.chave = inf.getAttribute("Id").replaceFirst("^(NFe|CTe)", "");
            }
            d.schema = schema(d.root);
            d.nsu = out.size() + 1;
            out.add(d);
        }
        return out;
    }

    static String schema(String root) {
        switch (root) {
            case "resNFe": return "resNFe_v1.01.xsd";
            case "nfeProc": return "procNFe_v4.00.xsd";
            case "resEvento": return "resEvento_v1.01.xsd";
            case "procEventoNFe": return "procEventoNFe_v1.00.xsd";
            case "cteProc": return "procCTe_v3.00.xsd";
            case "procEventoCTe": return "procEventoCTe_v3.00.xsd";
            default: return root + "_v1.00.xsd";
        }
    }

    static String nsu15(long n) {
        return String.format("%015d", n);
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }
}

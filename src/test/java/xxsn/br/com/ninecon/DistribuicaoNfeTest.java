package xxsn.br.com.ninecon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import xxsn.Ambiente;
import xxsn.SefazLocal;

/** Distribuicao DF-e pelo Run contra o SEFAZ stand-in, documentos feitos aqui. */
public class DistribuicaoNfeTest {

    static final String PROG = "xxsn.br.com.ninecon.DistribuicaoNfe";
    static final String NS = "http://www.portalfiscal.inf.br/nfe";
    static final String CNPJ = SefazLocal.CNPJ;
    /**
     * A second company, used only where several companies are processed in one run.
     */
    static final String CNPJ2 = "44555666000172";

    /**
     * Builds a 44-character key from the fixed 25-character prefix, then n as nine digits, a
     * literal 1, n as eight digits and finally n mod 10. For n = 12 the suffix is 000000012, 1,
     * 00000012, 2, so each n below 10^8 gives a distinct key.
     */
    static String chave(int n) {
        return "3524019988877700016655001" + String.format("%09d1%08d%d", n, n, n % 10);
    }

    /**
     * Places the key in both the infNFe Id (after the NFe prefix) and in protNFe/chNFe, with a
     * caller-chosen cStat and xMotivo. Tests compare saved files to this exact string, so any
     * change here changes the expected file content.
     */
    static String nfeProc(int n, String cStat, String xMotivo) {
        return "<nfeProc xmlns=\"" + NS + "\" versao=\"4.00\"><NFe><infNFe versao=\"4.00\" Id=\"NFe" + chave(n)
            + "\"><ide><nNF>" + n + "</nNF></ide></infNFe></NFe><protNFe versao=\"4.00\"><infProt><tpAmb>2</tpAmb><chNFe>"
            + chave(n) + "</chNFe><cStat>" + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo></infProt></protNFe></nfeProc>";
    }

    static String resNFe(int n) {
        return "<resNFe xmlns=\"" + NS + "\" versao=\"1.01\"><chNFe>" + chave(n) + "</chNFe><CNPJ>99888777000166</CNPJ>"
            + "<xNome>FORNECEDOR</xNome><IE>1</IE><dhEmi>2024-01-10T10:00:00-03:00</dhEmi><tpNF>1</tpNF><vNF>10.00</vNF>"
            + "<dhRecbto>2024-01-10T10:00:01-03:00</dhRecbto><nProt>135240000000001</nProt><cSitNFe>1</cSitNFe></resNFe>";
    }

    /**
     * An event summary of type 110110 for key n. The tests expect its NSU to be recorded but no
     * file to be written for it.
     */
    static String resEvento(int n) {
        return "<resEvento xmlns=\"" + NS + "\" versao=\"1.01\"><cOrgao>35</cOrgao><CNPJ>99888777000166</CNPJ><chNFe>"
            + chave(n) + "</chNFe><dhEvento>2024-01-11T10:00:00-03:00</dhEvento><tpEvento>110110</tpEvento><nSeqEvento>1"
            + "</nSeqEvento><xEvento>Carta de Correcao</xEvento><dhRecbto>2024-01-11T10:00:01-03:00</dhRecbto>"
            + "<nProt>135240000000002</nProt></resEvento>";
    }

    /** Instalacao 1 (pasta xml) e a entidade fiscal LOCATION do CNPJ, para SETUPID=1. */
    static File instalacao(Ambiente amb, String cnpj, int entityId) throws Exception {
        // The path is always amb.dir/xml, so every company set up in one test shares this folder.
        File pasta = new File(amb.dir, "xml");
        pasta.mkdirs();
        // The install row with id 1 is inserted only on the first call, so a later call for
        // another entity reuses setup 1.
        if (amb.linhas("SELECT 1 FROM nfee_setup_install").isEmpty()) {
            amb.sql("INSERT INTO nfee_setup_install VALUES (1, 'TESTE', '" + pasta + "')");
        }
        // Each call adds one LOCATION entity for the CNPJ. Its entityId is the key the nsus helper
        // filters NSU rows by.
        amb.sql("INSERT INTO cll_f189_fiscal_entities_all (entity_id, entity_type_lookup_code, document_type,"
                + " document_number) VALUES (" + entityId + ", 'LOCATION', 'CNPJ', '" + cnpj + "')");
        return pasta;
    }

    /**
     * Returns one entity's NSUs for a document type in ascending order, rendered as text such as
     * [1, 2, 3], or [] when there are none.
     */
    static String nsus(Ambiente amb, int entityId, String tpDoc) throws Exception {
        return amb.linhas("SELECT nsu FROM nfee_control_nsu WHERE entity_id = " + entityId + " AND tp_doc = '" + tpDoc
                          + "' ORDER BY nsu").toString();
    }

    /**
     * The program is expected to name each saved file after its key, as <key>.xml.
     */
    static String arquivo(File pasta, int n) throws Exception {
        return Ambiente.ler(new File(pasta, chave(n) + ".xml"));
    }

    @Test
    public void distnsuNfeSalvaXmlNsuDownXmlECienciaV4EContinuaDoUltimoNsu() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, CNPJ, 4);
            File pasta = instalacao(amb, CNPJ, 10);
            // NSU 1 is authorized, 2 is an event summary, 3 is a summary that should trigger the
            // 210210 event, and 4 is authorized with cStat 150. Only 1 and 4 should become files.
            sefaz.documento("01.xml", nfeProc(1, "100", "Autorizado o uso da NF-e"));
            sefaz.documento("02.xml", resEvento(1));
            sefaz.documento("03.xml", resNFe(3));
            sefaz.documento("04.xml", nfeProc(4, "150", "Autorizado o uso da NF-e, autorizacao fora de prazo"));

            Ambiente.Resultado r = amb.run(PROG, "CNPJ=" + CNPJ, "TPAMB=2", "SETUPID=1", "TIPO_DOCUMENTO=NFE");
            assertEquals(r.toString(), 0, r.status);
            assertEquals(nfeProc(1, "100", "Autorizado o uso da NF-e"), arquivo(pasta, 1));
            assertTrue(arquivo(pasta, 4).contains("<cStat>150</cStat>"));
            // Exactly two files means the resEvento and the resNFe produced none.
            assertEquals(2, pasta.list().length);
            // Every served NSU is recorded, including those that yield no file.
            assertEquals("[1, 2, 3, 4]", nsus(amb, 10, "DIST"));
            assertEquals(Arrays.asList(chave(1) + "|100|Autorizado o uso da NF-e|1|" + CNPJ,
                                       chave(4) + "|150|Autorizado o uso da NF-e, autorizacao fora de prazo|4|" + CNPJ),
                amb.linhas("SELECT chave, status_ret, motivo_ret, nsu, cnpj FROM nfee_retorno_consulta"
                           + " WHERE source = 'DOWN_XML' ORDER BY nsu"));
            // The summary at NSU 3 gets a CIOP row carrying the event status 135.
            assertEquals(Collections.singletonList(chave(3) + "|135|3"),
                amb.linhas("SELECT chave, status_ret, nsu FROM nfee_retorno_consulta WHERE source = 'CIOP'"));
            assertTrue(r.out, r.out.contains("Versao XML : 4"));
            // With NRE order 4 the event goes to NFeRecepcaoEvento4, and this v1 log line must not
            // appear. The consnsu test expects it with order 1.
            assertFalse(r.log, r.log.contains("Retorno ciencia da operacao(1)"));
            assertEquals(1, sefaz.server.eventos().size());
            assertTrue(sefaz.server.eventoRegistrado(chave(3), "210210", 1) != null);

            // segunda execucao: parte do ultimo NSU gravado (4), so busca o documento novo
            sefaz.documento("05.xml", nfeProc(5, "100", "Autorizado o uso da NF-e"));
            r = amb.run(PROG, "CNPJ=" + CNPJ, "TPAMB=2", "SETUPID=1", "TIPO_DOCUMENTO=NFE");
            assertEquals(r.toString(), 0, r.status);
            // The last stored NSU is printed zero-padded to 15 digits.
            assertTrue(r.out, r.out.contains("Ultimo NSU lido :000000000000004"));
            // Splitting on the phrase yields one more piece than there are matches, so two pieces
            // mean exactly one save.
            assertEquals(r.out, 1, r.out.split("Salvando XML").length - 1);
            assertTrue(r.out, r.out.contains("Salvando XML : " + pasta + File.separator + chave(5) + ".xml"));
            assertEquals("[1, 2, 3, 4, 5]", nsus(amb, 10, "DIST"));
            // The count is now three DOWN_XML rows, for NSUs 1, 4 and 5.
            assertEquals("[3]", amb.linhas("SELECT COUNT(*) FROM nfee_retorno_consulta WHERE source = 'DOWN_XML'").toString());
            // No new event is sent, because NSU 5 is an authorized document.
            assertEquals(1, sefaz.server.eventos().size());
        }
    }

    @Test
    public void cteSalvaCteProcEDownXmlCte() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, CNPJ, 4);
            File pasta = instalacao(amb, CNPJ, 10);
            // Replaces the two characters at indexes 20 and 21 of chave(7) with 57 and keeps the
            // length at 44. The cteProc below carries this key, and the file is expected under it.
            String ch = chave(7).substring(0, 20) + "57" + chave(7).substring(22);
            String cte = "<cteProc xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"3.00\"><CTe><infCte versao=\"3.00\""
                + " Id=\"CTe" + ch + "\"><ide><nCT>7</nCT></ide></infCte></CTe><protCTe versao=\"3.00\"><infProt><tpAmb>2"
                + "</tpAmb><chCTe>" + ch + "</chCTe><cStat>100</cStat><xMotivo>Autorizado o uso do CT-e</xMotivo></infProt>"
                + "</protCTe></cteProc>";
            sefaz.documento("01.xml", cte);
            sefaz.documento("02.xml", nfeProc(1, "100", "Autorizado o uso da NF-e"));

            // With TIPO_DOCUMENTO=CTE only the CT-e distribution is expected to run.
            Ambiente.Resultado r = amb.run(PROG, "CNPJ=" + CNPJ, "TPAMB=2", "SETUPID=1", "TIPO_DOCUMENTO=CTE");
            assertEquals(r.toString(), 0, r.status);
            assertEquals(cte, Ambiente.ler(new File(pasta, ch + ".xml")));
            assertEquals(1, pasta.list().length);
            // The NSU is recorded under DIST_C, and nothing is recorded under DIST, even though an
            // nfeProc is also served as 02.xml.
            assertEquals("[1]", nsus(amb, 10, "DIST_C"));
            assertEquals("[]", nsus(amb, 10, "DIST"));
            // The CT-e download is tagged with source DOWN_XML-cte.
            assertEquals(Collections.singletonList("DOWN_XML-cte|" + ch + "|100|Autorizado o uso do CT-e|1"),
                amb.linhas("SELECT source, chave, status_ret, motivo_ret, nsu FROM nfee_retorno_consulta"));
        }
    }

    @Test
    public void consnsuComCienciaV1EChaveLocalizadaENaoLocalizada() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            // NRE order 1 points the event URL at RecepcaoEvento v1.
            sefaz.configurar(amb, CNPJ, 1);
            File pasta = new File(amb.dir, "saida");
            pasta.mkdirs();
            sefaz.documento("01.xml", nfeProc(1, "100", "Autorizado o uso da NF-e"));
            sefaz.documento("02.xml", resNFe(2));
            // FOLDER takes the place of SETUPID, with a trailing separator. This test creates no
            // install row and no fiscal entity.
            String[] base = {"CNPJ=" + CNPJ, "TPAMB=2", "FOLDER=" + pasta + File.separator, "TIPO_DOCUMENTO=NFE"};

            // consnsu do resNFe: ciencia pelo RecepcaoEvento v1 (ORDEM 1), NSU nao gravado
            Ambiente.Resultado r = amb.run(PROG, cat(base, "OPERACAO=consnsu", "NSUINICIAL=2"));
            assertEquals(r.toString(), 0, r.status);
            assertTrue(r.log, r.log.contains("Retorno ciencia da operacao(1)"));
            assertEquals(Collections.singletonList("CIOP|" + chave(2) + "|135|2"),
                amb.linhas("SELECT source, chave, status_ret, nsu FROM nfee_retorno_consulta"));
            // A consnsu of a summary sends the event and writes no file.
            assertEquals(0, pasta.list().length);

            // The chave operation fetches a single document by key, and key 1 is served as 01.xml.
            r = amb.run(PROG, cat(base, "OPERACAO=chave", "CHAVE=" + chave(1)));
            assertEquals(r.toString(), 0, r.status);
            assertEquals(nfeProc(1, "100", "Autorizado o uso da NF-e"), arquivo(pasta, 1));

            // Key 9 is not served at all. The run still exits 0 and is expected to leave a
            // DOC_NOT_FOUND row with status 137.
            r = amb.run(PROG, cat(base, "OPERACAO=chave", "CHAVE=" + chave(9)));
            assertEquals(r.toString(), 0, r.status);
            assertEquals(Arrays.asList("CIOP|" + chave(2) + "|135", "DOC_NOT_FOUND|" + chave(9) + "|137",
                                       "DOWN_XML|" + chave(1) + "|100"),
                amb.linhas("SELECT source, chave, status_ret FROM nfee_retorno_consulta ORDER BY source"));
            // Neither consnsu nor chave records NSUs.
            assertEquals("[]", amb.linhas("SELECT nsu FROM nfee_control_nsu").toString());
        }
    }

    @Test
    public void crangensuLimitadoPorQtdeNsuProcESemNsuFinal() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, CNPJ, 4);
            File pasta = instalacao(amb, CNPJ, 10);
            for (int n = 1; n <= 4; n++) {
                sefaz.documento("0" + n + ".xml", nfeProc(n, "100", "Autorizado o uso da NF-e"));
            }
            String[] base = {"CNPJ=" + CNPJ, "TPAMB=2", "SETUPID=1", "TIPO_DOCUMENTO=NFE", "OPERACAO=crangensu"};

            // The range 1..3 is capped at 2 NSUs, so only 1 and 2 are processed and key 3 is not
            // saved.
            Ambiente.Resultado r = amb.run(PROG, cat(base, "NSUINICIAL=1", "NSUFINAL=3", "QTDENSUPROC=2"));
            assertEquals(r.toString(), 0, r.status);
            assertTrue(r.out, r.out.contains("limitando quantidade em 2"));
            assertEquals("[1, 2]", nsus(amb, 10, "DIST"));
            assertEquals(2, pasta.list().length);
            assertFalse(new File(pasta, chave(3) + ".xml").exists());

            // Without NSUFINAL the run reports the missing range, exits 0, and records nothing
            // new.
            r = amb.run(PROG, cat(base, "NSUINICIAL=3"));
            assertEquals(r.toString(), 0, r.status);
            assertTrue(r.out, r.out.contains("Faixa NSU Inicial e Final Não informado!"));
            assertEquals("[1, 2]", nsus(amb, 10, "DIST"));
        }
    }

    @Test
    public void nsuFaltandoGeraAdvertenciaENsubrokenBuscaONsu() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, CNPJ, 4);
            File pasta = instalacao(amb, CNPJ, 10);
            for (int n = 1; n <= 3; n++) {
                sefaz.documento("0" + n + ".xml", nfeProc(n, "100", "Autorizado o uso da NF-e"));
            }
            // Pre-recording NSUs 1 and 3 leaves 2 as a gap in the sequence.
            for (int nsu : new int[] {1, 3}) {
                amb.sql("INSERT INTO nfee_control_nsu (entity_id, nsu, tp_doc, creation_date) VALUES (10, " + nsu
                        + ", 'DIST', SYSDATE)");
            }

            Ambiente.Resultado r = amb.run(PROG, "CNPJ=" + CNPJ, "TPAMB=2", "SETUPID=1", "TIPO_DOCUMENTO=NFE",
                                           "OPERACAO=nsubroken");
            // The run exits with status 1 for the warning, even though the gap is reprocessed.
            assertEquals(r.toString(), 1, r.status);
            String aviso = "ADVERTENCIA - Nsu Nao Processados - Sequencia Quebrada CNPJ:" + CNPJ;
            // The expected layout is the warning line, a blank line, then each missing NSU
            // zero-padded to 15 digits.
            assertTrue(r.out, r.out.contains(aviso + "\n\n000000000000002\n"));
            assertTrue(r.out, r.out.contains("Reprocessando Lista NSU"));
            assertEquals("[1, 2, 3]", nsus(amb, 10, "DIST"));
            // Only the missing NSU 2 is downloaded; 1 and 3 are not fetched again.
            assertEquals(Collections.singletonList(chave(2) + ".xml"), Arrays.asList(pasta.list()));
            assertEquals(Collections.singletonList(chave(2) + "|2"),
                amb.linhas("SELECT chave, nsu FROM nfee_retorno_consulta WHERE source = 'DOWN_XML'"));
        }
    }

    @Test
    public void todosProcessaAsEmpresasComManifesto() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, CNPJ, 4);
            // configurar adds URL rows only while nfee_url_estado is empty, so these later calls
            // add only config rows.
            sefaz.configurar(amb, CNPJ2, 4);
            sefaz.configurar(amb, "77888999000110", 4);
            // With the manifest flag at N, the run must skip this company entirely, including its
            // CNPJ in the output.
            amb.sql("UPDATE nfee_config_properties SET flg_usa_manifesto = 'N' WHERE cnpj_empresa = '77888999000110'");
            File pasta = instalacao(amb, CNPJ, 10);
            // The second company gets entity 20, sharing setup 1 and the xml folder.
            instalacao(amb, CNPJ2, 20);
            sefaz.documento("01.xml", nfeProc(1, "100", "Autorizado o uso da NF-e"));
            sefaz.documento("02.xml", resEvento(1));

            Ambiente.Resultado r = amb.run(PROG, "CNPJ=todos", "TPAMB=2", "SETUPID=1", "TIPO_DOCUMENTO=NFE");
            assertEquals(r.toString(), 0, r.status);
            assertTrue(r.out, r.out.contains("CNPJ       : " + CNPJ + "\n"));
            assertTrue(r.out, r.out.contains("CNPJ       : " + CNPJ2 + "\n"));
            assertFalse(r.out, r.out.contains("77888999000110"));
            assertEquals("[1, 2]", nsus(amb, 10, "DIST"));
            assertEquals("[1, 2]", nsus(amb, 20, "DIST"));
            assertTrue(new File(pasta, chave(1) + ".xml").exists());
        }
    }

    @Test
    public void retornoDaDistribuicaoQueNaoMapeiaNaoAbortaAExecucao() throws Exception {
        // servico NF-e que responde um retDistDFeInt sem o namespace da NF-e e, na nova tentativa, um cujos campos
        // nao tem namespace (nao mapeiam); o CT-e segue no stand-in
        AtomicInteger pedidos = new AtomicInteger();
        // Port 0 binds an ephemeral port, which is read back through getAddress().getPort()
        // wherever the URL is needed.
        HttpServer ws = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ws.createContext("/", x -> {
            // The first request gets a root element without a namespace. Later requests get a
            // namespace-prefixed root whose cStat child is still unqualified.
            String ret = pedidos.incrementAndGet() == 1 ? "<retDistDFeInt versao=\"1.01\"><cStat>137</cStat></retDistDFeInt>"
                : "<n:retDistDFeInt xmlns:n=\"" + NS + "\" versao=\"1.01\"><cStat>137</cStat></n:retDistDFeInt>";
            // The payload is wrapped in a SOAP 1.2 envelope and the nfeDistDFeInteresseResponse
            // element.
            byte[] b = ("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<nfeDistDFeInteresseResponse xmlns=\"" + NS + "/wsdl/NFeDistribuicaoDFe\"><nfeDistDFeInteresseResult>"
                + ret + "</nfeDistDFeInteresseResult></nfeDistDFeInteresseResponse></soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            // A fixed content length equal to the byte count is sent before the body is written.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            // Closing the exchange completes the response for this request.
            x.close();
        });
        ws.start();
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, CNPJ, 4);
            File pasta = instalacao(amb, CNPJ, 10);
            amb.sql("UPDATE nfee_url_estado SET url = 'http://127.0.0.1:" + ws.getAddress().getPort() + "/'"
                    + " WHERE tp_doc = 'DIST'");
            String ch = chave(7).substring(0, 20) + "57" + chave(7).substring(22);
            sefaz.documento("01.xml", "<cteProc xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"3.00\"><CTe><infCte"
                + " versao=\"3.00\" Id=\"CTe" + ch + "\"><ide><nCT>7</nCT></ide></infCte></CTe><protCTe versao=\"3.00\">"
                + "<infProt><chCTe>" + ch + "</chCTe><cStat>100</cStat><xMotivo>Autorizado</xMotivo></infProt></protCTe></cteProc>");

            // An empty TIPO_DOCUMENTO is expected to run both NF-e and CT-e distribution.
            Ambiente.Resultado r = amb.run(PROG, "CNPJ=" + CNPJ, "TPAMB=2", "SETUPID=1", "TIPO_DOCUMENTO=");
            assertEquals(r.toString(), 0, r.status);
            // Two requests means the first unmapped response was followed by exactly one more
            // attempt.
            assertEquals(2, pedidos.get());
            assertTrue(r.out, r.out.contains("RemoteException : http://127.0.0.1:" + ws.getAddress().getPort()
                                             + "/ - Retorno do Webservice nao reconhecido"));
            assertTrue(r.out, r.out.contains("Nao foi possivel acessar o Endpoint[http://127.0.0.1:"));
            // The CT-e is still saved despite the NF-e failure.
            assertEquals(Collections.singletonList(ch + ".xml"), Arrays.asList(pasta.list()));
            assertEquals("[1]", nsus(amb, 10, "DIST_C"));
        } finally {
            // Stops the server even when an assertion fails.
            ws.stop(0);
        }
    }

    @Test
    public void xmlSalvoEmUtf8ComCharsetLatin1NoServidor() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, CNPJ, 4);
            File pasta = instalacao(amb, CNPJ, 10);
            // The motive contains the non-ASCII letters ç and ã.
            String motivo = "Autoriza\u00e7\u00e3o de uso concedida";
            sefaz.documento("01.xml", nfeProc(1, "100", motivo));

            // The JVM option sets ISO-8859-1 as the default charset. The saved file and the
            // database row must still match the original text.
            Ambiente.Resultado r = amb.run(Collections.<String, String>emptyMap(),
                Collections.singletonList("-Dfile.encoding=ISO-8859-1"), PROG, "CNPJ=" + CNPJ, "TPAMB=2", "SETUPID=1",
                "TIPO_DOCUMENTO=NFE");
            assertEquals(r.toString(), 0, r.status);
            assertEquals(nfeProc(1, "100", motivo), arquivo(pasta, 1));
            assertEquals(Collections.singletonList(motivo), amb.linhas("SELECT motivo_ret FROM nfee_retorno_consulta"));
        }
    }

    /**
     * Returns a new array with b appended after a, leaving a unchanged. For example, four base
     * values plus two extras give six elements.
     */
    static String[] cat(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}

/*
 * Runs the four recipient manifestation programs end to end and checks what each one sends and
 * records. Each test builds a new Ambiente, starts a SefazLocal server for the certificate CNPJ
 * and inserts EBS rows (states, fiscal entities, entry operations, invoices) plus earlier returns
 * through plain SQL. It then runs the program with the seven positional parameters and asserts on
 * the events the server received, on the rows left in nfee_retorno_consulta under the program's
 * source, and on the out or log text. The helpers build SQL by string concatenation, so the values
 * they receive must not contain single quotes.
 */
package xxsn.oracle.apps.xxsn.processos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import xxsn.Ambiente;
import xxsn.SefazLocal;

/** Manifesto do destinatario: CienciaOperacao, ConfirmaOperacao, DesconhecimentoOperacao, OperacaoNaoRealizada. */
public class ManifestoDestinatarioTest {

    /**
     * xMotivo expected beside cStat 135: used by the output assertions and written into the local
     * HTTP server's reply.
     */
    static final String REGISTRADO = "Evento registrado e vinculado a NF-e";

    /** Chave de acesso de 44 digitos com o modelo (55 NF-e, 57 CT-e) nas posicoes 21-22. */
    static String chave(int modelo, int n) {
        // 20 + 2 + 3 + 9 + 10 = 44 characters, so modelo must have two digits and n at most nine;
        // chave(55, 1) puts "55001000000001" between the fixed prefix and suffix.
        return "35240699888777000166" + modelo + "001" + String.format("%09d", n) + "1000000010";
    }

    /** Estados SP (1) e RJ (2); empresa do certificado como entidade LOCATION do local 1 em SP. */
    static void ebs(Ambiente amb) throws Exception {
        // Invoices from nota carry state 1 (SP); selecaoDasNotas moves one to state 2 to show the
        // STATE filter at work.
        amb.sql("INSERT INTO cll_f189_states VALUES (1, 'SP', '35')", "INSERT INTO cll_f189_states VALUES (2, 'RJ', '33')");
        empresa(amb, 1, SefazLocal.CNPJ);
    }

    static void empresa(Ambiente amb, int local, String cnpj) throws Exception {
        // The local number fills both the first and the last column, so each local maps to its own
        // entity row holding that CNPJ.
        amb.sql("INSERT INTO cll_f189_fiscal_entities_all VALUES (" + local + ", 'LOCATION', 'CNPJ', '" + cnpj + "', 1, "
                + local + ")");
    }

    /** Nota recebida de SP no local, com operacao propria (id, status) e data de hoje menos dias. */
    static void nota(Ambiente amb, int id, int local, String chave, int dias, String status) throws Exception {
        // The operation id equals the invoice id, so each note gets its own operation and status;
        // the date is SYSDATE minus dias, so dias 7 falls outside a 5-day limit.
        amb.sql("INSERT INTO cll_f189_entry_operations VALUES (" + id + ", 1, '" + status + "', NULL, 'CLL')",
                "INSERT INTO cll_f189_invoices VALUES (" + id + ", 1, " + id + ", " + local + ", 1, 1, '" + chave
                + "', SYSDATE - " + dias + ")");
    }

    static void retorno(Ambiente amb, String chave, String source, int cStat, String xml) throws Exception {
        // id_ret comes from the sequence, which gives retornos its ORDER BY id_ret insertion
        // order.
        amb.sql("INSERT INTO nfee_retorno_consulta (id_ret, date_created, status_ret, source, xml_ret, chave) VALUES"
                + " (nfee_retorno_consulta_s.nextval, SYSDATE, " + cStat + ", '" + source + "', '" + xml + "', '" + chave + "')");
    }

    /** Retorno VALIDA_SEFAZ 100 com a versao do XML da nota. */
    static void validada(Ambiente amb, String chave, String versao) throws Exception {
        // The versao attribute set here decides, in versaoDoServicoPelaOrdemEPelaVersaoDaNota,
        // which service version is tried on the ORDEM 1 endpoint.
        retorno(amb, chave, "VALIDA_SEFAZ", 100, "<retConsSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\""
                + versao + "\"><cStat>100</cStat></retConsSitNFe>");
    }

    /** Roda o programa com os 7 parametros posicionais; os dados substituem LOCATION, SOURCE, STATE... em ordem. */
    static Ambiente.Resultado run(Ambiente amb, String programa, String... filtros) throws Exception {
        // AMBIENTE stays at index 0 and the filters overwrite from index 1, so at most six fit;
        // run(amb, "ConfirmaOperacao", "LOCATION=", "SOURCE=", "STATE=SP") leaves ENTITY=,
        // OPERATION= and CHAVE= empty.
        String[] p = {"AMBIENTE=2", "LOCATION=", "SOURCE=", "STATE=", "ENTITY=", "OPERATION=", "CHAVE="};
        System.arraycopy(filtros, 0, p, 1, filtros.length);
        Ambiente.Resultado r = amb.run("xxsn.oracle.apps.xxsn.processos." + programa, p);
        // The exit status is the program's completion status, so a warning or error fails the
        // test, with the whole result as the message.
        assertEquals(r.toString(), 0, r.status);
        return r;
    }

    static List<String> retornos(Ambiente amb, String source) throws Exception {
        // The assertions compare each row as "chave|status_ret", in insertion order.
        return amb.linhas("SELECT chave, status_ret FROM nfee_retorno_consulta WHERE source = '" + source + "' ORDER BY id_ret");
    }

    static List<String> eventos(SefazLocal sefaz) {
        List<String> l = new ArrayList<String>();
        for (standin.sefaz.SefazEventos.Recebido e : sefaz.server.eventos()) {
            // Each received event becomes "chave tpEvento cStat", for example "<chave> 210210 135"
            // for a science event.
            l.add(e.chNFe + " " + e.tpEvento + " " + e.cStat);
        }
        return l;
    }

    @Test
    public void cienciaSoParaNotaValidadaSemCienciaEUmaVez() throws Exception {
        Ambiente amb = new Ambiente();
        // try-with-resources closes the server at the end of each test, even when an assertion
        // fails.
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, SefazLocal.CNPJ, 4);
            ebs(amb);
            String a = chave(55, 1), semValidacao = chave(55, 2), comCiencia = chave(55, 3);
            nota(amb, 1, 1, a, 1, "COMPLETE");
            nota(amb, 2, 1, semValidacao, 1, "COMPLETE");
            nota(amb, 3, 1, comCiencia, 1, "COMPLETE");
            validada(amb, a, "4.00");
            validada(amb, comCiencia, "4.00");
            // semValidacao has no VALIDA_SEFAZ 100 row and comCiencia already has a CIENCIA 135
            // row, so only a may be sent.
            retorno(amb, comCiencia, "CIENCIA", 135, "<retEnvEvento/>");

            run(amb, "CienciaOperacao");
            assertEquals(Arrays.asList(a + " 210210 135"), eventos(sefaz));
            // The older CIENCIA row for comCiencia comes first by id_ret, then the one written for
            // a.
            assertEquals(Arrays.asList(comCiencia + "|135", a + "|135"), retornos(amb, "CIENCIA"));

            // On the second run a already has its CIENCIA 135 row, so nothing is sent and the
            // output counts zero notes.
            Ambiente.Resultado r = run(amb, "CienciaOperacao");
            assertEquals(1, sefaz.server.eventos().size());
            assertTrue(r.out, r.out.contains("Total de Notas processadas :          0"));
        }
    }

    @Test
    public void confirmacaoRegistradaNaoEReenviada() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, SefazLocal.CNPJ, 4);
            ebs(amb);
            String a = chave(55, 1);
            nota(amb, 1, 1, a, 1, "COMPLETE");

            // No validada call here: confirmation needs no VALIDA_SEFAZ row, and the second run
            // must find the CONFIRMOPER row and skip the note.
            run(amb, "ConfirmaOperacao");
            run(amb, "ConfirmaOperacao");
            assertEquals(Arrays.asList(a + " 210200 135"), eventos(sefaz));
            assertEquals(Arrays.asList(a + "|135"), retornos(amb, "CONFIRMOPER"));
        }
    }

    @Test
    public void desconhecimentoRegistrado() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, SefazLocal.CNPJ, 4);
            ebs(amb);
            String a = chave(55, 1);
            nota(amb, 1, 1, a, 1, "COMPLETE");

            run(amb, "DesconhecimentoOperacao");
            assertEquals(Arrays.asList(a + " 210220 135"), eventos(sefaz));
            assertEquals(Arrays.asList(a + "|135"), retornos(amb, "DESCONHOPER"));
        }
    }

    @Test
    public void operacaoNaoRealizadaComJustificativaAssinada() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, SefazLocal.CNPJ, 4);
            ebs(amb);
            String a = chave(55, 1);
            nota(amb, 1, 1, a, 1, "COMPLETE");

            run(amb, "OperacaoNaoRealizada");
            assertEquals(Arrays.asList(a + "|135"), retornos(amb, "OPERNAOREALIZ"));
            String evento = sefaz.server.eventoRegistrado(a, "210240", 1);
            assertNotNull(eventos(sefaz).toString(), evento);
            // The justification text has to reach the event the server registered, inside the
            // signed XML.
            assertTrue(evento, evento.contains("<xJust>Operação não realizada.</xJust>"));
        }
    }

    @Test
    public void empresaSemConfiguracaoValidaNaoEnviaNada() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            // Local 1's CNPJ never gets configurar, local 2's is marked INVALIDO and local 3's
            // loses its expiry date, so each of the three notes has one kind of broken
            // configuration.
            String invalido = "22333444000155", semValidade = "33444555000166";
            sefaz.configurar(amb, invalido, 4);
            sefaz.configurar(amb, semValidade, 4);
            amb.sql("UPDATE nfee_config_properties SET status = 'INVALIDO' WHERE cnpj_empresa = '" + invalido + "'",
                    "UPDATE nfee_config_properties SET data_validade = NULL WHERE cnpj_empresa = '" + semValidade + "'");
            ebs(amb); // a empresa do local 1 nao tem linha de configuracao
            empresa(amb, 2, invalido);
            empresa(amb, 3, semValidade);
            for (int i = 1; i <= 3; i++) {
                nota(amb, i, i, chave(55, i), 1, "COMPLETE");
            }

            Ambiente.Resultado r = run(amb, "DesconhecimentoOperacao");
            // Splitting on the message gives one more piece than it has matches, and appendLine
            // ends each log line with a newline, so text always follows the last match and no
            // trailing piece is dropped.
            assertEquals(r.log, 3, r.log.split("Erro ao buscar configurações do certificado digial").length - 1);
            assertEquals(Collections.emptyList(), eventos(sefaz));
            assertEquals(Collections.emptyList(), retornos(amb, "DESCONHOPER"));
        }
    }

    @Test
    public void mesmoEventoDuasVezesGrava573ESaidaListaCadaChave() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, SefazLocal.CNPJ, 4);
            ebs(amb);
            String a = chave(55, 1), b = chave(55, 2);
            nota(amb, 1, 1, a, 1, "COMPLETE");
            // Invoices 1 and 2 share chave a, so the second send of the same event comes back as
            // 573 and is still written and listed.
            nota(amb, 2, 1, a, 1, "COMPLETE"); // a mesma chave em dois recebimentos
            nota(amb, 3, 1, b, 1, "COMPLETE");

            Ambiente.Resultado r = run(amb, "DesconhecimentoOperacao");
            assertEquals(Arrays.asList(a + "|135", a + "|573", b + "|135"), retornos(amb, "DESCONHOPER"));
            // Each output row is "chave | cStat | xMotivo", one per sent event, in sending order.
            assertTrue(r.out, r.out.contains(a + " | 135 | " + REGISTRADO + "\n" + a + " | 573 | Rejeicao: Duplicidade de evento\n"
                                             + b + " | 135 | " + REGISTRADO + "\n"));
        }
    }

    /**
     * URL NRE com um nome do SEFAZ local que o certificado do servidor nao traz (so localhost e 127.0.0.1):
     * a conexao HTTPS e recusada e o evento nao chega ao servidor.
     */
    @Test
    public void urlComNomeForaDoCertificadoDoServidorNaoEnviaEvento() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, SefazLocal.CNPJ, 4);
            // Keeps the server's port but uses a host name that the hosts file below maps to
            // 127.0.0.1.
            amb.sql("UPDATE nfee_url_estado SET url = 'https://sefaz.nfee.test:" + sefaz.server.port()
                    + "/NFeRecepcaoEvento4' WHERE tp_doc = 'NRE'");
            ebs(amb);
            String a = chave(55, 1);
            nota(amb, 1, 1, a, 1, "COMPLETE");
            validada(amb, a, "4.00");
            File hosts = new File(amb.dir, "hosts");
            // The child JVM resolves names through this file via jdk.net.hosts.file, so the name
            // reaches the local server without DNS.
            Files.write(hosts.toPath(), "127.0.0.1 sefaz.nfee.test localhost\n".getBytes(StandardCharsets.UTF_8));

            // This amb.run overload takes JVM options, which run() cannot pass, so the seven
            // parameters are written out here.
            Ambiente.Resultado r = amb.run(Collections.<String, String>emptyMap(),
                                           Arrays.asList("-Djdk.net.hosts.file=" + hosts.getPath()),
                                           "xxsn.oracle.apps.xxsn.processos.CienciaOperacao", "AMBIENTE=2", "LOCATION=",
                                           "SOURCE=", "STATE=", "ENTITY=", "OPERATION=", "CHAVE=");
            assertEquals(r.toString(), 0, r.status);
            assertEquals(Collections.emptyList(), eventos(sefaz));
            assertEquals(Collections.emptyList(), retornos(amb, "CIENCIA"));
            // The refused connection leaves cStat and xMotivo null in the output, yet the program
            // still ends with status 0.
            assertTrue(r.out, r.out.contains(a + " | null | null"));
        }
    }

    /**
     * NRE com ORDEM 4 (sempre v4) que falha e ORDEM 1 em seguida: v4 para a nota de XML 4.00, v1 (com nfeCabecMsg)
     * para a de 3.10. Os enderecos sao um servidor HTTP local que anota cada pedido e responde 135.
     */
    @Test
    public void versaoDoServicoPelaOrdemEPelaVersaoDaNota() throws Exception {
        Ambiente amb = new Ambiente();
        // Synchronized because the HttpServer handler adds entries from its own threads while the
        // test thread reads the list later.
        final List<String> pedidos = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system choose a free port, read back through getAddress when building
        // the URLs.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String req = new String(ler(ex.getRequestBody()), StandardCharsets.UTF_8);
            Matcher ch = Pattern.compile("chNFe>(\\d{44})<").matcher(req);
            // The request's SOAP namespace marks it as v4 or v1; v1 must also carry cUF 91 in its
            // header, otherwise it is logged as "?".
            boolean v4 = req.contains("wsdl/NFeRecepcaoEvento4\"");
            boolean v1 = req.contains("wsdl/RecepcaoEvento\"") && Pattern.compile("cUF>91<").matcher(req).find();
            pedidos.add(ex.getRequestURI().getPath() + " " + (v4 ? "v4" : v1 ? "v1" : "?") + " " + (ch.find() ? ch.group(1) : "?"));
            // The ORDEM 4 endpoint always answers 503 with no body, forcing the program to fall
            // back to the ORDEM 1 row.
            if (ex.getRequestURI().getPath().equals("/4")) {
                ex.sendResponseHeaders(503, -1);
            } else {
                String ns = "http://www.portalfiscal.inf.br/nfe/wsdl/" + (v4 ? "NFeRecepcaoEvento4" : "RecepcaoEvento");
                // v4 and v1 wrap the same retEnvEvento in different result elements, each in its
                // own namespace.
                String w = v4 ? "nfeResultMsg" : "nfeRecepcaoEventoResult";
                byte[] b = ("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><" + w + " xmlns=\"" + ns
                            + "\"><retEnvEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\"><cStat>128</cStat>"
                            + "<retEvento versao=\"1.00\"><infEvento><cStat>135</cStat><xMotivo>" + REGISTRADO
                            + "</xMotivo></infEvento></retEvento></retEnvEvento></" + w + "></s:Body></s:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        http.start();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, SefazLocal.CNPJ, 4);
            String url = "http://127.0.0.1:" + http.getAddress().getPort();
            // The existing NRE rows now point at /4, and a new row for state 91 with ORDEM 1
            // points at /1.
            amb.sql("UPDATE nfee_url_estado SET url = '" + url + "/4' WHERE tp_doc = 'NRE'",
                    "INSERT INTO nfee_url_estado (tp_doc, estado, url, ordem) VALUES ('NRE', '91', '" + url + "/1', 1)");
            ebs(amb);
            String a = chave(55, 1), b = chave(55, 2);
            nota(amb, 1, 1, a, 1, "COMPLETE");
            nota(amb, 2, 1, b, 1, "COMPLETE");
            validada(amb, a, "4.00");
            validada(amb, b, "3.10");

            run(amb, "CienciaOperacao");
            // Note a (4.00) tries v4 at /4 and again v4 at /1; note b (3.10) tries v4 at /4 and
            // then v1 at /1.
            assertEquals(Arrays.asList("/4 v4 " + a, "/1 v4 " + a, "/4 v4 " + b, "/1 v1 " + b), pedidos);
            assertEquals(Arrays.asList(a + "|135", b + "|135"), retornos(amb, "CIENCIA"));
        } finally {
            // Runs after the SefazLocal resource is closed and also when an assertion fails,
            // freeing the port.
            http.stop(0);
        }
    }

    /**
     * Niveis do buscaNotaEBS na confirmacao (nivel 3) com STATE=SP: so a nota de SP, recente (perfil
     * NFEE_LIMIT_DAYS_MANIFEST_SEFAZ = 5), de operacao COMPLETE nao revertida, modelo 55 e sem confirmacao anterior.
     */
    @Test
    public void selecaoDasNotas() throws Exception {
        Ambiente amb = new Ambiente();
        try (SefazLocal sefaz = new SefazLocal(amb)) {
            sefaz.configurar(amb, SefazLocal.CNPJ, 4);
            ebs(amb);
            // Profile value 5 sets the day limit, so invoice 2, dated 7 days back, falls out.
            amb.sql("INSERT INTO fnd_profile_values VALUES ('NFEE_LIMIT_DAYS_MANIFEST_SEFAZ', '5')");
            // Of notes 1 to 7, only note 1 meets every rule: 2 is too old, 3 is IN PROCESS, 4 is
            // reversed, 5 is modelo 57, 6 has a CONFIRMOPER row and 7 is moved to RJ.
            nota(amb, 1, 1, chave(55, 1), 1, "COMPLETE");
            nota(amb, 2, 1, chave(55, 2), 7, "COMPLETE");
            nota(amb, 3, 1, chave(55, 3), 1, "IN PROCESS");
            nota(amb, 4, 1, chave(55, 4), 1, "COMPLETE");
            nota(amb, 5, 1, chave(57, 5), 1, "COMPLETE");
            nota(amb, 6, 1, chave(55, 6), 1, "COMPLETE");
            nota(amb, 7, 1, chave(55, 7), 1, "COMPLETE");
            amb.sql("UPDATE cll_f189_entry_operations SET reversion_flag = 'Y' WHERE operation_id = 4",
                    "UPDATE cll_f189_invoices SET source_state_id = 2 WHERE invoice_id = 7");
            // A CONFIRMOPER row with status 596 is enough to exclude note 6 from confirmation.
            retorno(amb, chave(55, 6), "CONFIRMOPER", 596, "<retEnvEvento/>");

            // Leaves LOCATION and SOURCE empty and sets only STATE=SP; the remaining three
            // parameters stay empty.
            run(amb, "ConfirmaOperacao", "LOCATION=", "SOURCE=", "STATE=SP");
            assertEquals(Arrays.asList(chave(55, 1) + " 210200 135"), eventos(sefaz));
        }
    }

    static byte[] ler(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}

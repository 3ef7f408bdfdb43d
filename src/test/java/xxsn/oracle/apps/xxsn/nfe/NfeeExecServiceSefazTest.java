/*
 * Runs the NfeeExecServiceSefaz program through Ambiente, with report lines supplied by a file
 * named in the NFEE_VAL_REPORT variable. Each test then checks the exit status, the final message,
 * the Argumento[n] lines in the log, and the formatted report in the output. Before each test a
 * fresh Ambiente gets the NFEE_CACERTS_PATH profile value pointing at the stubs folder. The run
 * helper writes the report text and turns positional values into P0, P1 and so on. The third value
 * selects VAL, NRE or NMD, and for NRE the sixth value is the event type.
 */
package xxsn.oracle.apps.xxsn.nfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import xxsn.Ambiente;

/** NfeeExecServiceSefaz com o stand-in stubs/NFEE_EXEC_JAVA_VAL_SH.sh (linhas do relatorio por NFEE_VAL_REPORT). */
public class NfeeExecServiceSefazTest {

    private static final String PROGRAMA = "xxsn.oracle.apps.xxsn.nfe.NfeeExecServiceSefaz";
    /**
     * A 44-character key, reused in every report line and in the invoice row.
     */
    private static final String CHAVE = "35240111222333000181550010000123451000123458";
    /**
     * The text is 41 characters long, so it falls inside 15..255 despite its wording.
     */
    private static final String JUSTIFICATIVA = "Justificativa fora de 15..255 caracteres.";
    private Ambiente amb;

    @Before
    public void perfil() throws Exception {
        amb = new Ambiente();
        // The profile holds an absolute path, so it does not depend on the program's working
        // directory.
        amb.sql("INSERT INTO fnd_profile_values VALUES ('NFEE_CACERTS_PATH', '" + new File("stubs").getAbsolutePath() + "')");
    }

    /** Roda o programa com as linhas de relatorio dadas (uma por linha, campos separados por ';'). */
    private Ambiente.Resultado run(String relatorio, String... p) throws Exception {
        File f = new File(amb.dir, "relatorio.txt");
        Files.write(f.toPath(), relatorio.getBytes(StandardCharsets.UTF_8));
        // For example, run(text, "a0", "a1", "VAL") passes P0=a0, P1=a1 and P2=VAL.
        String[] params = new String[p.length];
        for (int i = 0; i < p.length; i++) {
            params[i] = "P" + i + "=" + p[i];
        }
        // The report file is handed over only through this environment variable.
        Map<String, String> env = Collections.singletonMap("NFEE_VAL_REPORT", f.getPath());
        return amb.run(env, Collections.<String>emptyList(), PROGRAMA, params);
    }

    @Test
    public void validacaoAgrupaOsMotivosPorNota() throws Exception {
        // Fields are id, number, origin, CNPJ, key, flag, code and text. Both lines for id 101
        // belong to one invoice and must be grouped.
        Ambiente.Resultado r = run("101;12345;MANIFESTO;11222333000181;" + CHAVE + ";S;100;Autorizado o uso da NF-e\n"
                                 + "101;12345;MANIFESTO;11222333000181;" + CHAVE + ";N;215;Falha no schema XML\n"
                                 + "102;123456789;MANUAL;44555666000199;" + CHAVE + ";S;100;Autorizado o uso da NF-e\n",
                                   "a0", "a1", "VAL", "a3");
        assertEquals(r.toString(), 0, r.status);
        assertEquals("Execucao realizada com sucesso!!!", r.mensagem);
        assertTrue(r.log, r.log.contains("Argumento[2]: VAL") && r.log.contains("Argumento[3]: a3"));
        // The second reason of the same invoice is printed on a continuation line of tabs,
        // carrying only its flag and code-text.
        assertTrue(r.out, r.out.contains("12345\t\t101\tMANIFESTO\t11222333000181\t" + CHAVE + "\tS\t100-Autorizado o uso da NF-e\n"
                                         + "\t\t\t\t\t\t\t\t\t\t\t\tN\t215-Falha no schema XML\n"));
        // A longer number is followed by one tab instead of two.
        assertTrue(r.out, r.out.contains("123456789\t102\tMANUAL\t44555666000199\t" + CHAVE + "\tS\t100-Autorizado"));
        // The total is 2: three lines, grouped into two invoices.
        assertTrue(r.out, r.out.contains("Total de NFs processadas: 2"));
    }

    @Test
    public void validacaoSemLinhasTerminaComAdvertencia() throws Exception {
        // An empty report gives status 1 and a warning message.
        Ambiente.Resultado r = run("", "a0", "a1", "VAL");
        assertEquals(r.toString(), 1, r.status);
        assertEquals("Nenhuma nota encontrada para validacao no Sefaz!!", r.mensagem);
        assertTrue(r.out, r.out.contains("Nenhuma nota encontrada para validacao no Sefaz!!"));
    }

    @Test
    public void manifestoRepassaParametrosSemOSetimoEComEspacosCodificados() throws Exception {
        // Nine values are passed: two contain spaces, and the sixth is the event type 210210.
        Ambiente.Resultado r = run("101;12345;MANIFESTO;11222333000181;" + CHAVE + ";135-Evento registrado\n",
                                   "a0", "a1", "NRE", "a3", "a 4", "210210", "a6", "a7", "a 8 b");
        assertEquals(r.toString(), 0, r.status);
        // Spaces are expected as %10. The value a7 at index 7 is dropped, so a 8 b moves to index
        // 7.
        String[] esperados = {"a0", "a1", "NRE", "a3", "a%104", "210210", "a6", "a%108%10b"};
        for (int i = 0; i < esperados.length; i++) {
            assertTrue(r.log, r.log.contains("Argumento[" + i + "]: " + esperados[i] + "\n"));
        }
        // No ninth argument is passed after the drop.
        assertFalse(r.log, r.log.contains("Argumento[8]"));
        // The header is centered with 23 spaces on each side of the title.
        assertTrue(r.out, r.out.contains(String.format("==== %23sCiencia da Operacao%23s ====", "", "")));
        assertTrue(r.out, r.out.contains("12345\t\t101\tMANIFESTO\t11222333000181\t" + CHAVE + "\t135-Evento registrado\n"));
    }

    @Test
    public void operacaoNaoRealizadaRecusaJustificativaCurtaSemRodarOScript() throws Exception {
        // A 10-character justification with event 210240 is rejected with status 2.
        Ambiente.Resultado r = run("", "a0", "a1", "NRE", "a3", "a4", "210240", "a6", "a7", "0123456789");
        assertEquals(r.toString(), 2, r.status);
        assertEquals("O campo Justificativa deve ter no minimo 15 caracteres e no maximo 255.", r.mensagem);
        // No Argumento lines means the script never ran.
        assertFalse(r.log, r.log.contains("Argumento["));
    }

    @Test
    public void confirmacaoSoRodaOScriptComNotaDisponivel() throws Exception {
        // The same parameters are used for both runs: event 210200 with a valid justification.
        String[] p = {"a0", "a1", "NRE", "a3", "a4", "210200", "a6", "a7", JUSTIFICATIVA};
        Ambiente.Resultado r = run("", p);
        // With no eligible invoice the script is skipped and the run ends with status 1.
        assertEquals(r.toString(), 1, r.status);
        assertEquals("Nenhuma NF aprovada carregada pelo manifesto esta disponivel para \"Confirmar a Operacao\" no Sefaz !!!",
                     r.mensagem);
        assertFalse(r.log, r.log.contains("Argumento["));

        // nota de entrada concluida, modelo 55, emitida hoje e sem confirmacao: is_nnf_confirm_operation = TRUE
        amb.sql("INSERT INTO cll_f189_states VALUES (1, 'SP', '35')",
                "INSERT INTO cll_f189_entry_operations VALUES (1, 1, 'COMPLETE', NULL, NULL)",
                "INSERT INTO cll_f189_fiscal_entities_all VALUES (1, 'LOCATION', 'CNPJ', '11222333000181', 1, 1)",
                "INSERT INTO cll_f189_invoices VALUES (1, 1, 1, 1, 1, 1, '" + CHAVE + "', SYSDATE)");
        // The same call now finds the invoice and runs the script.
        r = run("", p);
        assertEquals(r.toString(), 0, r.status);
        assertTrue(r.log, r.log.contains("Argumento[5]: 210200"));
    }

    @Test
    public void nmdImprimeAsColunasDoManifesto() throws Exception {
        // For NMD the fields after the key are ciencia, download, validation code, cancellation
        // and message.
        Ambiente.Resultado r = run("101;12345;MANIFESTO;11222333000181;" + CHAVE + ";S;S;100;N;Processada\n",
                                   "a0", "a1", "NMD");
        assertEquals(r.toString(), 0, r.status);
        assertTrue(r.out, r.out.contains("====        Relacao de Notas processadas pelo Manifesto Sefaz          ===="));
        assertTrue(r.out, r.out.contains("Chave\t\t\t\t\t\tCiencia Download Validacao Cancelamento Mensagem"));
        // Each value is placed under its column header using fixed spacing.
        assertTrue(r.out, r.out.contains("12345\t\t101\tMANIFESTO\t11222333000181\t" + CHAVE
                                         + "\t   S       S        100           N       Processada\n"));
        assertTrue(r.out, r.out.contains("Total de NFs processadas: 1"));
    }
}

package xxsn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;

import standin.sefaz.SefazServer;

/**
 * SEFAZ stand-in para os testes: certificados de stubs/certs.sh, servidor HTTPS local servindo a pasta
 * de documentos e o setup de uma empresa no banco stand-in apontando para ele.
 */
public class SefazLocal implements AutoCloseable {

    public static final String CNPJ = "11222333000181";
    /**
     * Passed to certs.sh and stored as senha_certificado, so the generated certificate file and
     * the configuration row use the same value.
     */
    public static final String SENHA = "123456";

    public final File certs;
    public final File docs;
    public final SefazServer server;

    public SefazLocal(Ambiente amb) throws Exception {
        certs = certificados();
        docs = new File(amb.dir, "docs");
        docs.mkdirs();
        // Port 0 lets the server take any free port; the URLs are built later from server.port().
        server = new SefazServer(0, docs, new File(certs, "server.p12"), "changeit", new File(certs, "server-trust.p12"))
            .start();
    }

    private static File certificados;

    /** Certificados de stubs/certs.sh, feitos uma vez por JVM de teste. */
    private static synchronized File certificados() throws Exception {
        // Generated once per test JVM. If certs.sh fails, the field stays null and the next call
        // tries again.
        if (certificados == null) {
            File dir = Files.createTempDirectory("nfee-certs").toFile();
            Process p = new ProcessBuilder("sh", "stubs/certs.sh", dir.getPath(), SENHA)
                .redirectErrorStream(true).redirectOutput(new File(dir, "certs.txt")).start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("certs.sh falhou: " + Ambiente.ler(new File(dir, "certs.txt")));
            }
            certificados = dir;
        }
        return certificados;
    }

    /** Grava um documento (sem declaracao XML) que a distribuicao serve, na ordem dos nomes. */
    public void documento(String nome, String xml) throws IOException {
        // An existing document with the same name is overwritten.
        Files.write(new File(docs, nome).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Empresa com certificado A1 e os enderecos da SEFAZ local (DIST, DIST_C e NRE do estado 91);
     * ordemNre 4 leva ao NFeRecepcaoEvento4, outra ordem ao RecepcaoEvento v1.
     */
    public void configurar(Ambiente amb, String cnpj, int ordemNre) throws SQLException {
        String url = "https://localhost:" + server.port() + "/";
        amb.sql("INSERT INTO nfee_config_properties (cnpj_empresa, uf, dir_certificado, file_certificado,"
                + " senha_certificado, file_cacerts, proxy_ver, status, data_validade, flg_usa_manifesto) VALUES ('"
                + cnpj + "', '35', '" + certs.getPath() + "/', 'empresa.pfx', '" + SENHA + "', '" + certs.getPath()
                + "/cacerts', 'false', 'VALIDO', SYSDATE + 365, 'Y')");
        // URL rows are inserted only when the table is empty. A later call for another CNPJ keeps
        // the first rows, and its ordemNre has no effect.
        if (amb.linhas("SELECT 1 FROM nfee_url_estado").isEmpty()) {
            amb.sql("INSERT INTO nfee_url_estado (tp_doc, estado, url, ordem) VALUES ('DIST', '91', '" + url
                    + "NFeDistribuicaoDFe', 1)",
                    "INSERT INTO nfee_url_estado (tp_doc, estado, url, ordem) VALUES ('DIST_C', '91', '" + url
                    + "CTeDistribuicaoDFe', 1)",
                    "INSERT INTO nfee_url_estado (tp_doc, estado, url, ordem) VALUES ('NRE', '91', '" + url
                    + (ordemNre == 4 ? "NFeRecepcaoEvento4" : "RecepcaoEvento") + "', " + ordemNre + ")");
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}

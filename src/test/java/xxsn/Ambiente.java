/*
 * Test helper that owns a temporary directory holding a database file and runs a concurrent
 * program in a child JVM, then collects the files it wrote. sql and linhas reach the database
 * directly from the test JVM. run passes the same database path to the child as nfee.db. A test
 * can therefore seed tables, run a program, then check rows and output.
 */
package xxsn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.oracle.Database;

/**
 * Ambiente de teste: banco stand-in (H2) numa pasta temporaria e execucao de um programa concorrente
 * como o gerenciador faz, por oracle.apps.fnd.cp.request.Run numa JVM filha (os programas chamam System.exit).
 */
public class Ambiente {

    public final File dir;
    private final File db;

    public Ambiente() throws IOException {
        dir = Files.createTempDirectory("nfee").toFile();
        db = new File(dir, "nfee-db");
    }

    /** Executa comandos SQL no banco stand-in (cria o esquema se faltar) e confirma. */
    public void sql(String... comandos) throws SQLException {
        // Set before every open so the test JVM uses the same database path the child receives on
        // its command line.
        System.setProperty("nfee.db", db.getPath());
        try (Connection c = Database.open(); Statement st = c.createStatement()) {
            for (String s : comandos) {
                st.execute(s);
            }
            // One commit after all statements. If a statement fails, the exception leaves before
            // the commit is reached.
            c.commit();
        }
    }

    /** Linhas da consulta, colunas separadas por "|". */
    public List<String> linhas(String consulta) throws SQLException {
        System.setProperty("nfee.db", db.getPath());
        List<String> linhas = new ArrayList<String>();
        try (Connection c = Database.open(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(consulta)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Null columns print as the text null, so a row (1, NULL) becomes 1|null.
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                linhas.add(sb.toString());
            }
        }
        return linhas;
    }

    /** Roda o programa pelo Run numa JVM filha; env e argumentos extras da JVM opcionais. */
    public Resultado run(Map<String, String> env, List<String> jvm, String programa, String... parametros)
        throws IOException, InterruptedException {
        File runDir = new File(dir, "run");
        // Reuses this JVM's java binary and class path so the child sees the same classes. Extra
        // JVM arguments go before the main class, and the program name and parameters go after it.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            "-Dnfee.db=" + db.getPath(), "-Dnfee.run.dir=" + runDir.getPath()));
        cmd.addAll(jvm);
        cmd.add("oracle.apps.fnd.cp.request.Run");
        cmd.add(programa);
        cmd.addAll(Arrays.asList(parametros));
        // The child's stdout and stderr both go to jvm.txt in dir, so a failed run can be
        // inspected there.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "jvm.txt"));
        pb.environment().putAll(env);
        Process p = pb.start();
        // After five minutes the child is killed and the test fails instead of hanging.
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IllegalStateException("Run nao terminou: " + programa);
        }
        return new Resultado(ler(new File(runDir, "status.txt")), ler(new File(runDir, "out.txt")),
                             ler(new File(runDir, "log.txt")));
    }

    public Resultado run(String programa, String... parametros) throws IOException, InterruptedException {
        return run(java.util.Collections.<String, String>emptyMap(), java.util.Collections.<String>emptyList(),
                   programa, parametros);
    }

    public static String ler(File f) throws IOException {
        // A missing file reads as an empty string.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Status (0 normal, 1 advertencia, 2 erro), mensagem, arquivo de saida e log do pedido. */
    public static class Resultado {
        public final int status;
        public final String mensagem;
        public final String out;
        public final String log;

        Resultado(String status, String out, String log) {
            // The limit of 2 keeps everything after the first line as the message, so status text
            // 1, newline, warning text gives status 1 and message warning text. An empty or
            // missing status.txt makes parseInt throw.
            String[] l = status.split("\n", 2);
            this.status = Integer.parseInt(l[0].trim());
            this.mensagem = l.length > 1 ? l[1].trim() : "";
            this.out = out;
            this.log = log;
        }

        @Override
        public String toString() {
            return "status " + status + " (" + mensagem + ")\n--- out ---\n" + out + "\n--- log ---\n" + log;
        }
    }
}

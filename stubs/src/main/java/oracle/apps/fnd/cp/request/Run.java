// Stand-in for the EBS concurrent manager's part in running a Java concurrent program:
//   java -cp <cp> oracle.apps.fnd.cp.request.Run <program class> [NAME=VALUE ...]
// Parameters keep their order; "NAME=" gives an empty value, an argument without '=' is named ARGUMENT<n>.
// Opens the stand-in Oracle database (standin.oracle.Database, -Dnfee.db), calls runProgram and commits.
// Out, log and completion go to <-Dnfee.run.dir, default run>/out.txt, log.txt, status.txt (truncated at start,
// written on every call). A program that never sets the completion ends as status 0; an exception escaping
// runProgram rolls back and ends as status 2. Exit code = status, unless the program calls System.exit itself
// (then status.txt holds the status, and the connection is committed and closed on the way out).
package oracle.apps.fnd.cp.request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.apps.fnd.util.NameValueType;
import standin.oracle.Database;

public final class Run {
    private Run() { }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("uso: java oracle.apps.fnd.cp.request.Run <classe do programa> [NOME=VALOR ...]"
                    + "  (-Dnfee.run.dir=run -Dnfee.db=nfee-db)");
            System.exit(2);
        }
        File dir = new File(System.getProperty("nfee.run.dir", "run"));
        dir.mkdirs();
        File out = new File(dir, "out.txt"), log = new File(dir, "log.txt"), status = new File(dir, "status.txt");
        for (File f : new File[] {out, log, status}) writeFile(f, "");

        List<NameValueType> params = new ArrayList<NameValueType>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.add(eq < 0 ? new NameValueType("ARGUMENT" + i, args[i])
                              : new NameValueType(args[i].substring(0, eq), args[i].substring(eq + 1)));
        }

        final ReqCompletion completion = new ReqCompletion(status);
        LogFile logFile = new LogFile(log);
        // a program that calls System.exit without setCompletion still leaves a status
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override public void run() { defaultCompletion(completion); }
        });

        Connection conn = null;
        boolean ok = false;
        try {
            conn = Database.open();
            CpContext ctx = new CpContext(conn, params, logFile, new OutFile(out), completion);
            JavaConcurrentProgram program =
                    (JavaConcurrentProgram) Class.forName(args[0]).getDeclaredConstructor().newInstance();
            program.runProgram(ctx);
            ok = true;
        } catch (Throwable t) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            logFile.writeln("Run: erro nao tratado em " + args[0] + ": " + sw, 0);
            completion.setCompletion(2, "Erro nao tratado: " + t);
        } finally {
            if (conn != null) {
                try {
                    if (ok) conn.commit(); else conn.rollback();
                } finally {
                    conn.close();
                }
            }
        }
        defaultCompletion(completion);
        System.exit(completion.getStatus());
    }

    private static void defaultCompletion(ReqCompletion completion) {
        synchronized (completion) {
            if (completion.getStatus() == null) completion.setCompletion(0, "Normal (o programa nao chamou setCompletion)");
        }
    }

    static synchronized void appendLine(File file, String text) {
        write(file, (text == null ? "null" : text) + "\n", true);
    }

    static synchronized void writeFile(File file, String text) {
        write(file, text, false);
    }

    private static void write(File file, String text, boolean append) {
        try (OutputStream os = new FileOutputStream(file, append)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("nao foi possivel gravar " + file + ": " + e.getMessage(), e);
        }
    }
}

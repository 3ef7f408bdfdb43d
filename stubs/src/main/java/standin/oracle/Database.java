// Stand-in for the EBS Oracle database: an H2 1.4.200 file database in Oracle mode (path -Dnfee.db, default
// nfee-db in the working folder), reached through OracleJdbc's Oracle-typed connection. On open it creates the
// EBS stand-in objects (resource standin/oracle/ebs.sql) and, when missing, the project's own schema (resource
// sql/nfee_schema.sql of the main code, which must be on the classpath). Also the Java behind the stand-in's
// SQL functions. As a program it creates the database and loads setup files:
//   java -cp <cp> standin.oracle.Database [setup.sql ...]
// Only one process at a time can open the database. A connection still open when the JVM ends is committed
// and closed (closing commits, as Oracle's driver does).
package standin.oracle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.h2.tools.RunScript;

public final class Database {
    private static final Set<Connection> OPEN = new LinkedHashSet<Connection>();
    private static boolean hooked;

    private Database() { }

    /** Opens the stand-in database as an Oracle connection (auto-commit off, like the concurrent manager's). */
    public static Connection open() throws SQLException {
        Connection conn = OracleJdbc.connection(openH2());
        synchronized (OPEN) {
            OPEN.add(conn);
            if (!hooked) {
                hooked = true;
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override public void run() { closeAll(); }
                });
            }
        }
        return conn;
    }

    static void closed(Connection conn) {
        synchronized (OPEN) { OPEN.remove(conn); }
    }

    private static void closeAll() {
        List<Connection> open;
        synchronized (OPEN) { open = new ArrayList<Connection>(OPEN); }
        for (Connection c : open) {
            try {
                c.close();
            } catch (SQLException e) {
                System.err.println("stand-in Oracle: ao fechar na saida: " + e.getMessage());
            }
        }
    }

    /** The plain H2 connection, with the stand-in objects and the project's schema in place. */
    private static Connection openH2() throws SQLException {
        String path = new File(System.getProperty("nfee.db", "nfee-db")).getAbsolutePath();
        Properties p = new Properties();
        p.setProperty("user", "sa");
        p.setProperty("password", "");
        // the shutdown hook above closes (and commits) instead of H2's own, which would race with it
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:file:" + path + ";MODE=Oracle;DB_CLOSE_ON_EXIT=FALSE", p);
        try {
            h2.setAutoCommit(false);
            runResource(h2, "standin/oracle/ebs.sql");
            if (!exists(h2, "NFEE_CONTROL_NSU")) runResource(h2, "sql/nfee_schema.sql");
            h2.commit();
            return h2;
        } catch (SQLException | RuntimeException e) {
            h2.close();
            throw e;
        }
    }

    private static boolean exists(Connection h2, String table) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static void runResource(Connection h2, String name) throws SQLException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl == null ? null : cl.getResourceAsStream(name);
        if (in == null) in = Database.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new SQLException("stand-in Oracle: " + name + " nao esta no classpath");
        run(h2, in, name);
    }

    private static void run(Connection h2, InputStream in, String name) throws SQLException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            RunScript.execute(h2, r);
        } catch (IOException e) {
            throw new SQLException("stand-in Oracle: lendo " + name + ": " + e.getMessage(), e);
        } catch (SQLException e) {
            throw new SQLException("stand-in Oracle: em " + name + ": " + e.getMessage(), e);
        }
    }

    /** Creates the database if missing, then runs each SQL file (';'-separated statements) and commits. */
    public static void main(String[] files) throws Exception {
        Connection h2 = openH2();
        try {
            System.out.println("banco: " + new File(System.getProperty("nfee.db", "nfee-db")).getAbsolutePath());
            for (String f : files) {
                run(h2, new FileInputStream(f), f);
                h2.commit();
                System.out.println("executado: " + f);
            }
        } finally {
            h2.close();
        }
    }

    // ---- Java behind the stand-in's SQL functions (ebs.sql) ----

    /** fnd_profile.value(name) and ProfileStore.getProfile(name): FND_PROFILE_VALUES, or null. */
    public static String profileValue(Connection conn, String name) throws SQLException {
        // Looks up by name alone, with no level, and gives the first row found when a name has
        // several. EBS's fnd_profile.value picks the value by the user, responsibility,
        // application and site levels.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT profile_option_value FROM fnd_profile_values WHERE profile_option_name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** USERENV(p): 'US' for 'LANG', null for anything else. */
    public static String userenv(String parameter) {
        // Only 'LANG' gets an answer here. Oracle's USERENV also gives values for other
        // parameters, such as 'LANGUAGE' and 'SESSIONID', which give null in this stub.
        return "LANG".equalsIgnoreCase(parameter) ? "US" : null;
    }

    /** nfee_toolkit_pk.f_decrypt_cert(x): the stand-in keeps certificate passwords in clear, so x itself. */
    public static String decryptCert(String value) {
        return value;
    }

    /**
     * NFEE_VALID_SEFAZ.is_nnf_confirm_operation: 'TRUE' when ConfirmaOperacao would find an invoice, i.e.
     * AcessoDB.buscaNotaEBS at confirm level (sConfirma) with no filters selects a row; else 'FALSE'.
     */
    public static String isNnfConfirmOperation(Connection conn) throws SQLException {
        String q = "SELECT COUNT(*) FROM cll_f189_invoices cfi, cll_f189_states cfs,"
                + " cll_f189_entry_operations cfeo, cll_f189_fiscal_entities_all cffea"
                + " WHERE cfs.state_id = cfi.source_state_id AND cfi.organization_id = cfeo.organization_id"
                + " AND cffea.state_id = cfi.destination_state_id AND cffea.location_id = cfi.location_id"
                + " AND cfi.operation_id = cfeo.operation_id AND cfi.eletronic_invoice_key IS NOT NULL"
                + " AND cfeo.status = 'COMPLETE' AND cfeo.reversion_flag IS NULL"
                + " AND cffea.entity_type_lookup_code = 'LOCATION'"
                + " AND cfi.invoice_date >= (SYSDATE - NVL(fnd_profile.value('NFEE_LIMIT_DAYS_MANIFEST_SEFAZ'),10))"
                + " AND SUBSTR(cfi.eletronic_invoice_key,21,2) = '55'"
                + " AND NOT EXISTS (SELECT 1 FROM nfee_retorno_consulta nre WHERE nre.source = 'CONFIRMOPER'"
                + " AND nre.status_ret IN (135,573,596) AND nre.chave = cfi.eletronic_invoice_key)";
        try (PreparedStatement ps = conn.prepareStatement(q); ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getInt(1) > 0 ? "TRUE" : "FALSE";
        }
    }
}

// Stand-in for the Oracle JDBC driver's objects: presents H2's connection, statements and result sets as the
// Oracle JDBC interfaces the project casts to (java.lang.reflect.Proxy), with Oracle's behaviour where H2's
// differs: an empty string binds as NULL; closing commits; oracle.sql.CLOB.createTemporary works on the
// connection (text kept by the ClobDBAccess below) and setClob binds that text; the PL/SQL block
// "begin ? := pkg.func[(...)]; end;" runs as a call of the function. Other Oracle-only methods are unsupported.
package standin.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleJdbc {
    private static final Pattern PLSQL_CALL =
            Pattern.compile("(?is)\\s*begin\\s+\\?\\s*:=\\s*([\\w$#.]+)\\s*(\\(.*\\))?\\s*;\\s*end\\s*;?\\s*");

    private OracleJdbc() { }

    static Connection connection(Connection h2) {
        return (Connection) proxy(oracle.jdbc.internal.OracleConnection.class, new ConnectionHandler(h2));
    }

    private static Object proxy(Class<?> type, InvocationHandler h) {
        return Proxy.newProxyInstance(OracleJdbc.class.getClassLoader(), new Class<?>[] {type}, h);
    }

    /** Calls the method of the same signature on the H2 object; Object's methods answer for the proxy. */
    private static Object delegate(Object proxy, Object target, Method m, Object[] args) throws Throwable {
        if (m.getDeclaringClass() == Object.class) {
            switch (m.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return "stand-in Oracle " + target;
            }
        }
        Method t;
        try {
            t = target.getClass().getMethod(m.getName(), m.getParameterTypes());
        } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException("stand-in Oracle JDBC: " + m);
        }
        try {
            return t.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection h2;
        private Object clobAccess;

        ConnectionHandler(Connection h2) { this.h2 = h2; }

        @Override public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            switch (m.getName()) {
                case "physicalConnectionWithin":
                    return proxy;
                case "createClobDBAccess":
                    if (clobAccess == null) clobAccess = proxy(oracle.sql.ClobDBAccess.class, new ClobAccessHandler());
                    return clobAccess;
                case "prepareStatement":
                    return proxy(oracle.jdbc.internal.OraclePreparedStatement.class,
                            new StatementHandler(delegate(proxy, h2, m, args), proxy));
                case "prepareCall": {
                    Matcher pl = PLSQL_CALL.matcher((String) args[0]);
                    if (pl.matches()) {
                        // Any other text passed to prepareCall goes to H2 unchanged, so PL/SQL
                        // that does not have exactly this one form is not run as Oracle would run
                        // it.
                        String call = "CALL " + pl.group(1) + (pl.group(2) == null ? "()" : pl.group(2));
                        return proxy(oracle.jdbc.internal.OracleCallableStatement.class,
                                new FunctionCallHandler(h2.prepareStatement(call)));
                    }
                    return proxy(oracle.jdbc.internal.OracleCallableStatement.class,
                            new StatementHandler(delegate(proxy, h2, m, args), proxy));
                }
                case "close":
                    try {
                        if (!h2.isClosed() && !h2.getAutoCommit()) h2.commit();
                    } finally {
                        h2.close();
                        Database.closed((Connection) proxy);
                    }
                    return null;
                default:
                    return delegate(proxy, h2, m, args);
            }
        }
    }

    /** A prepared or callable statement: Oracle's empty string = NULL; Oracle CLOBs bind as their text. */
    private static final class StatementHandler implements InvocationHandler {
        private final Object h2;
        private final Object connection;

        StatementHandler(Object h2, Object connection) {
            this.h2 = h2;
            this.connection = connection;
        }

        @Override public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            if ((name.equals("setString") || name.equals("setNString") || name.equals("setObject"))
                    && args.length == 2 && args[0] instanceof Integer && "".equals(args[1])) {
                ((PreparedStatement) h2).setNull((Integer) args[0], Types.VARCHAR);
                return null;
            }
            if (name.equals("setClob") && args.length == 2 && args[1] instanceof oracle.sql.CLOB) {
                Clob clob = (Clob) args[1];
                ((PreparedStatement) h2).setString((Integer) args[0], clob.getSubString(1, (int) clob.length()));
                return null;
            }
            if (name.equals("getConnection")) return connection;
            Object r = delegate(proxy, h2, m, args);
            if (r instanceof ResultSet && !(r instanceof oracle.jdbc.OracleResultSet)) {
                return proxy(oracle.jdbc.internal.OracleResultSet.class, new ResultSetHandler(r, proxy));
            }
            return r;
        }
    }

    private static final class ResultSetHandler implements InvocationHandler {
        private final Object h2;
        private final Object statement;

        ResultSetHandler(Object h2, Object statement) {
            this.h2 = h2;
            this.statement = statement;
        }

        @Override public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getName().equals("getStatement")) return statement;
            return delegate(proxy, h2, m, args);
        }
    }

    /**
     * "begin ? := f(...); end;" as "CALL f(...)": parameter 1 is the result (registerOutParameter accepted,
     * read back with getString/getObject/wasNull), parameters 2.. are the function's arguments.
     */
    private static final class FunctionCallHandler implements InvocationHandler {
        private final PreparedStatement call;
        private Object result;

        FunctionCallHandler(PreparedStatement call) { this.call = call; }

        @Override public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            switch (name) {
                case "registerOutParameter":
                    // Only parameter 1 may be registered as an output here; Oracle's driver
                    // accepts output parameters at any position of a PL/SQL block.
                    if (!Integer.valueOf(1).equals(args[0])) throw new SQLException("stand-in: so o parametro 1 e de saida");
                    return null;
                case "execute":
                case "executeUpdate":
                    if (args != null && args.length > 0) break;
                    try (ResultSet rs = call.executeQuery()) {
                        result = rs.next() ? rs.getObject(1) : null;
                    }
                    return name.equals("execute") ? (Object) Boolean.FALSE : (Object) 0;
                case "getString":
                case "getObject":
                    if (args.length == 1 && Integer.valueOf(1).equals(args[0])) {
                        return name.equals("getString") && result != null ? result.toString() : result;
                    }
                    break;
                case "wasNull":
                    return result == null;
                case "close":
                    call.close();
                    return null;
                case "isClosed":
                    return call.isClosed();
                default:
                    if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer
                            && m.getDeclaringClass().isAssignableFrom(CallableStatement.class)) {
                        Object[] shifted = args.clone();
                        shifted[0] = (Integer) args[0] - 1;
                        if ("".equals(args[1])) {
                            call.setNull((Integer) shifted[0], Types.VARCHAR);
                            return null;
                        }
                        return delegate(proxy, call, m, shifted);
                    }
                    if (m.getDeclaringClass() == Object.class) return delegate(proxy, call, m, args);
            }
            throw new UnsupportedOperationException("stand-in Oracle JDBC (bloco PL/SQL): " + m);
        }
    }

    /** oracle.sql.ClobDBAccess for temporary CLOBs: the text lives here, per CLOB, until freed. */
    private static final class ClobAccessHandler implements InvocationHandler {
        private final Map<Object, StringBuilder> texts = new IdentityHashMap<Object, StringBuilder>();

        @Override public synchronized Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            switch (m.getName()) {
                case "createTemporaryClob":
                    return new oracle.sql.CLOB((oracle.jdbc.OracleConnection) a[0]);
                case "putChars": { // (clob, pos, chars, offset, length)
                    StringBuilder sb = text(a[0]);
                    int pos = (int) (long) (Long) a[1] - 1, off = (Integer) a[3], len = (Integer) a[4];
                    if (sb.length() < pos) sb.setLength(pos);
                    sb.replace(pos, Math.min(sb.length(), pos + len), new String((char[]) a[2], off, len));
                    return len;
                }
                case "getChars": { // (clob, pos, length, buffer)
                    StringBuilder sb = text(a[0]);
                    int pos = (int) (long) (Long) a[1] - 1;
                    int n = Math.max(0, Math.min((Integer) a[2], sb.length() - pos));
                    sb.getChars(pos, pos + n, (char[]) a[3], 0);
                    return n;
                }
                case "length":
                    return (long) text(a[0]).length();
                case "trim":
                    text(a[0]).setLength((int) (long) (Long) a[1]);
                    return null;
                case "getChunkSize":
                    // The chunk size is a fixed 32768 in this stub; Oracle's driver reports the
                    // chunk size the database gives for the LOB.
                    return 32768;
                case "freeTemporary":
                    texts.remove(a[0]);
                    return null;
                case "isTemporary":
                    return true;
                case "getDuration":
                    return (short) 10; // CLOB.DURATION_SESSION
                case "isOpen":
                    // Nothing is ever opened here: open and close are ignored and isOpen stays
                    // false, whereas Oracle's CLOB reports true after an explicit open.
                    return false;
                case "open":
                case "close":
                case "cacheBufferSync":
                    return null;
                case "getCharBufferSync":
                    return new char[(Integer) a[0]];
                case "incrementTempLobReferenceCount":
                case "decrementTempLobReferenceCount":
                    return 0;
                case "equals":
                    return proxy == a[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "stand-in Oracle ClobDBAccess";
                default:
                    throw new UnsupportedOperationException("stand-in Oracle ClobDBAccess: " + m);
            }
        }

        private StringBuilder text(Object clob) {
            StringBuilder sb = texts.get(clob);
            if (sb == null) texts.put(clob, sb = new StringBuilder());
            return sb;
        }
    }
}

// Stand-in for EBS oracle.apps.fnd.cp.request.CpContext: what the concurrent manager hands a program (built by Run).
package oracle.apps.fnd.cp.request;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import oracle.apps.fnd.common.ProfileStore;
import oracle.apps.fnd.util.NameValueType;
import oracle.apps.fnd.util.ParameterList;

public class CpContext {
    private final Connection conn;
    private final List<NameValueType> params;
    private final LogFile log;
    private final OutFile out;
    private final ReqCompletion completion;
    private final ReqDetails details = new ReqDetails();

    public CpContext(Connection conn, List<NameValueType> params, LogFile log, OutFile out, ReqCompletion completion) {
        this.conn = conn;
        this.params = params;
        this.log = log;
        this.out = out;
        this.completion = completion;
    }

    public Connection getJDBCConnection() { return conn; }

    /** Commits the request's work (the connection stays open; Run closes it). */
    public void releaseJDBCConnection() {
        try {
            if (!conn.isClosed()) conn.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("commit em releaseJDBCConnection falhou: " + e.getMessage(), e);
        }
    }

    /** A new enumeration over the request's parameters, in the order given. */
    public ParameterList getParameterList() { return new ParameterList(params); }

    public LogFile getLogFile() { return log; }
    public OutFile getOutFile() { return out; }
    public ReqCompletion getReqCompletion() { return completion; }
    public ReqDetails getReqDetails() { return details; }
    public ProfileStore getProfileStore() { return new ProfileStore(conn); }
}

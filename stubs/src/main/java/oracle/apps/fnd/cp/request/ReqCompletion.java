// Stand-in for EBS oracle.apps.fnd.cp.request.ReqCompletion: the request's completion status (0 normal, 1 warning,
// 2 error) and message, here rewritten into <nfee.run.dir>/status.txt (line 1 status, line 2 message) on every call.
package oracle.apps.fnd.cp.request;

import java.io.File;

public class ReqCompletion {
    private final File file;
    private Integer status;
    private String message;

    public ReqCompletion(File file) { this.file = file; }

    public synchronized void setCompletion(int status, String message) {
        this.status = status;
        this.message = message;
        Run.writeFile(file, status + "\n" + (message == null ? "" : message) + "\n");
    }

    /** The status set, or null when the program has not called setCompletion. */
    public synchronized Integer getStatus() { return status; }

    public synchronized String getMessage() { return message; }
}

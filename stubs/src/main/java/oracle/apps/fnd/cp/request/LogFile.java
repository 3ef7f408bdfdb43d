// Stand-in for EBS oracle.apps.fnd.cp.request.LogFile: the request's log, here <nfee.run.dir>/log.txt (every level written).
package oracle.apps.fnd.cp.request;

import java.io.File;

public class LogFile {
    private final File file;

    public LogFile(File file) { this.file = file; }

    public void writeln(String text, int level) { Run.appendLine(file, text); }
}

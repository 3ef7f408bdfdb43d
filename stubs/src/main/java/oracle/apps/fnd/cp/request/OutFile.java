// Stand-in for EBS oracle.apps.fnd.cp.request.OutFile: the request's output, here <nfee.run.dir>/out.txt.
package oracle.apps.fnd.cp.request;

import java.io.File;

public class OutFile {
    private final File file;

    public OutFile(File file) { this.file = file; }

    public void writeln(String text) { Run.appendLine(file, text); }
}

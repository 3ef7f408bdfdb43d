// Stand-in for EBS oracle.apps.fnd.cp.request.JavaConcurrentProgram: what a Java concurrent program implements.
package oracle.apps.fnd.cp.request;

public interface JavaConcurrentProgram {
    void runProgram(CpContext ctx);
}

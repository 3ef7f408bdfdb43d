// Stand-in for EBS oracle.apps.fnd.cp.request.ReqDetails: the request's details; the project only keeps a reference.
package oracle.apps.fnd.cp.request;

public class ReqDetails {
}

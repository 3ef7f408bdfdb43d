// Stand-in for EBS oracle.apps.fnd.util.ParameterList: the request's parameters, enumerated in order.
package oracle.apps.fnd.util;

import java.util.Iterator;
import java.util.List;

public class ParameterList {
    private final Iterator<NameValueType> it;

    public ParameterList(List<NameValueType> params) { this.it = params.iterator(); }

    public boolean hasMoreElements() { return it.hasNext(); }
    public NameValueType nextParameter() { return it.next(); }
}

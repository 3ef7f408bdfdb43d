// Stand-in for EBS oracle.apps.fnd.util.NameValueType: one concurrent request parameter.
package oracle.apps.fnd.util;

public class NameValueType {
    private final String name;
    private final String value;

    public NameValueType(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
}

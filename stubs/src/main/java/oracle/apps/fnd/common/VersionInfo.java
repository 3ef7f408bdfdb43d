// Stand-in for EBS oracle.apps.fnd.common.VersionInfo: records a class's RCS header; here it only accepts it.
package oracle.apps.fnd.common;

public final class VersionInfo {
    private VersionInfo() { }

    public static boolean recordClassVersion(String rcsId, String packageName) { return true; }
}

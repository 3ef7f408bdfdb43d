// Stand-in for EBS oracle.apps.fnd.common.ProfileStore (CpContext.getProfileStore()): profile option values, read
// from the stand-in database's FND_PROFILE_VALUES, the same place fnd_profile.value(name) reads.
package oracle.apps.fnd.common;

import java.sql.Connection;
import java.sql.SQLException;

import standin.oracle.Database;

public class ProfileStore {
    private final Connection conn;

    public ProfileStore(Connection conn) { this.conn = conn; }

    /** The profile's value, or null when it is not set. */
    public String getProfile(String name) {
        try {
            return Database.profileValue(conn, name);
        } catch (SQLException e) {
            throw new IllegalStateException("profile " + name + ": " + e.getMessage(), e);
        }
    }
}

// Stand-in for the host platform: the signed-in user's permissions: every one is held, and the user is an administrator,
// unless a run withdraws it through these setters, so that the code's "no permission" branches
// can be reached.
package standin;

import java.util.HashSet;
import java.util.Set;

public final class Permissions {

    private static final Set<String> WITHDRAWN = new HashSet<>();
    private static boolean admin = true;

    private Permissions() {
    }

    static void reset() {
        WITHDRAWN.clear();
        admin = true;
    }

    /** Withdraws a permission item (the code's permission id) on an entity, or on every entity where entity is "*". */
    public static void withdraw(String entity, String permItem) {
        WITHDRAWN.add(entity + "/" + permItem);
    }

    public static boolean holds(String entity, String permItem) {
        return !WITHDRAWN.contains(entity + "/" + permItem) && !WITHDRAWN.contains("*/" + permItem);
    }

    public static void setAdmin(boolean isAdmin) {
        admin = isAdmin;
    }

    public static boolean isAdmin() {
        return admin;
    }
}

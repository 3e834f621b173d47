// Stand-in for the host platform: cross-tenant master data: not switched on for any entity.
package kd.bos.bd.ctsy.utils;

public final class CtsyDBUtils {

    private CtsyDBUtils() {
    }

    public static boolean ctsyBaseDataUseOnly(String entity) {
        return false;
    }
}

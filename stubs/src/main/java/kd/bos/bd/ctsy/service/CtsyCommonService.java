// Stand-in for the host platform: cross-tenant questions; the stand-in has one tenant, which is no sub-tenant.
package kd.bos.bd.ctsy.service;

public class CtsyCommonService {

    public static boolean ifCurrentIsSubTenant() {
        return false;
    }
}

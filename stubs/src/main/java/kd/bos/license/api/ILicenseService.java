// Stand-in for the host platform: the licence service: it grants nothing, each question answers false.
package kd.bos.license.api;

public interface ILicenseService {

    default boolean isSingleOrgManageMode() {
        return false;
    }
}

// Stand-in for the host platform: applications by number; the stand-in has no application metadata, so the id is the number.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}

// Stand-in for the host platform: hands out the platform services by interface or name.
package kd.bos.service;

import kd.bos.license.api.ILicenseService;
import kd.bos.org.api.IOrgService;
import kd.bos.permission.api.PermissionService;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getSimpleName());
    }

    public static Object getService(String name) {
        switch (name) {
            case "ILicenseService":
                return new ILicenseService() {
                };
            case "IOrgService":
                return new IOrgService() {
                };
            case "PermissionService":
                return new PermissionService() {
                };
            // Only these three service names are served here; any other name throws, where the
            // platform's factory serves many more.
            default:
                throw new IllegalArgumentException("没有服务" + name);
        }
    }
}

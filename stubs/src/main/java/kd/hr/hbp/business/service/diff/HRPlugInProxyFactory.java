// Stand-in for the sister module (kd.hr.hbp): builds the proxy through which an extension point is called.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {
    // No customer plug-ins exist on this host, so the proxy always runs the module's own implementation.
    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> extInterface, String extPoint, Object params) {
        return new HRPluginProxy<>(defaultImpl, extPoint);
    }
}

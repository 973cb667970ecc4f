// Stand-in for the sister module (kd.hr.hbp): calls an extension point on its implementation.
package kd.hr.hbp.business.service.diff;

import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultImpl;
    private final String extPoint;

    HRPluginProxy(T defaultImpl, String extPoint) {
        this.defaultImpl = defaultImpl;
        this.extPoint = extPoint;
    }

    // With no replacement plug-in registered for the extension point, the default implementation runs.
    public <R> void callReplaceIfPresent(Function<T, R> call) {
        kd.bos.host.Recorder.record("extension", extPoint);
        call.apply(defaultImpl);
    }
}

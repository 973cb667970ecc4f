// Stand-in for the sister module (kd.hr.hbp): background-task progress; each report is recorded for the run's output.
package kd.hr.hbp.business.bgtask;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Recorder;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public void feedbackProgress(String taskId, int progress, String desc, Object data) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("taskId", taskId);
        entry.put("progress", progress);
        entry.put("desc", desc);
        entry.put("data", data);
        Recorder.record("progress", entry);
    }
}

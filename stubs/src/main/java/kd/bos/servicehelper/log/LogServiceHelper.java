// Stand-in for the platform (kd.bos): the operation log service; entries are recorded for the run's output.
package kd.bos.servicehelper.log;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Recorder;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        Recorder.record("log", JSON.parseObject(info.toString()));
    }
}

// Stand-in for the platform (kd.bos): the message center; messages are recorded for the run's output.
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Recorder;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static void sendMessage(MessageInfo info) {
        Recorder.record("message", JSON.parseObject(info.toString()));
    }
}

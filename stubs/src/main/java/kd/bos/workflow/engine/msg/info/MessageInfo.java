// Stand-in for the platform (kd.bos): a message for the message center.
package kd.bos.workflow.engine.msg.info;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class MessageInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setType(String type) {
        values.put("type", type);
    }

    public void setTitle(String title) {
        values.put("title", title);
    }

    public void setContent(String content) {
        values.put("content", content);
    }

    public void setTag(String tag) {
        values.put("tag", tag);
    }

    public void setTplScene(String tplScene) {
        values.put("tplScene", tplScene);
    }

    public void setNotifyType(String notifyType) {
        values.put("notifyType", notifyType);
    }

    public void setEntityNumber(String entityNumber) {
        values.put("entityNumber", entityNumber);
    }

    public void setBizDataId(Long bizDataId) {
        values.put("bizDataId", bizDataId);
    }

    public void setUserIds(List<Long> userIds) {
        values.put("userIds", userIds);
    }

    // The fields set, as JSON (what the message center records).
    @Override
    public String toString() {
        return JSON.toJSONString(values);
    }
}

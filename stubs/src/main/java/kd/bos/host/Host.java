// Stand-in for the platform (kd.bos): the host program that loads the module and makes one call as the platform would.
package kd.bos.host;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.serverless.api.JobRequest;
import kd.bos.serverless.api.ServerlessFactory;

/**
 * Usage: java kd.bos.host.Host data.json
 * The data file seeds the stores ("entities", "references", "queryEntities", "sql", "params", "cache") and names one
 * "call": {"service": interface, "method": name, "args": [...]}, {"queue": name, "region": region, "message": {...},
 * "types": {key: class}},
 * {"task": task class, "params": {...}} or {"job": serverless job name, "params": {...}}. The host waits for all
 * asynchronous work, then prints the return value and what the run changed.
 */
public final class Host {

    private static final String SERVICE_REGISTRY = "kd/swc/hscs/mservice/services.properties";

    private static final long WAIT_MILLIS = 10 * 60 * 1000L;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Host <data.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        JSONObject result = run(JSON.parseObject(text));
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNonStringKeyAsString));
        System.exit(0);
    }

    /** Loads the data, makes the call, waits for the asynchronous work and reports the result and the changes. */
    public static JSONObject run(JSONObject data) throws Exception {
        EntityStore.clear();
        CacheStore.clear();
        Recorder.clear();
        SqlDatabase.clear();
        EntityStore.loadJson(data);
        SqlDatabase.loadJson(data);
        Params.loadJson(data);
        CacheStore.loadJson(data);

        Map<String, Map<Object, JSONObject>> entitiesBefore = snapshotEntities();
        Map<String, List<Map<String, Object>>> sqlBefore = SqlDatabase.dump();

        JSONObject result = new JSONObject(true);
        JSONObject call = data.getJSONObject("call");
        try {
            result.put("return", call(call));
        } catch (java.lang.reflect.InvocationTargetException e) {
            result.put("exception", String.valueOf(e.getCause()));
        }
        result.put("idle", Async.awaitIdle(WAIT_MILLIS));
        result.put("entities", entityChanges(entitiesBefore, snapshotEntities()));
        result.put("sql", sqlChanges(sqlBefore, SqlDatabase.dump()));
        result.put("recorded", Recorder.all());
        result.put("cache", CacheStore.written());
        return result;
    }

    private static Object call(JSONObject call) throws Exception {
        if (call == null) {
            return null;
        }
        if (call.containsKey("service")) {
            return callService(call.getString("service"), call.getString("method"), call.getJSONArray("args"));
        }
        if (call.containsKey("queue")) {
            MessagePublisher publisher = MQFactory.get().createSimplePublisher(call.getString("region"),
                    call.getString("queue"));
            // "types": {key: Java class} gives a message value the type a Java publisher puts there (Long, an enum)
            JSONObject types = call.getJSONObject("types");
            for (String key : types == null ? new java.util.HashSet<String>() : types.keySet()) {
                JSONObject message = call.getJSONObject("message");
                message.put(key, JSON.parseObject(JSON.toJSONString(message.get(key)),
                        Class.forName(types.getString(key))));
            }
            publisher.publish(call.get("message"));
            publisher.close();
            return null;
        }
        if (call.containsKey("task")) {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setName(call.getString("task"));
            jobInfo.setTaskClassname(call.getString("task"));
            jobInfo.setParams(new HashMap<>(call.getJSONObject("params")));
            return JobClient.dispatch(jobInfo);
        }
        if (call.containsKey("job")) {
            JobRequest request = new JobRequest(call.getString("job"), new HashMap<>(call.getJSONObject("params")));
            ServerlessFactory.createSubmitter().submit(request, 3600);
            return request.getJobid();
        }
        throw new IllegalArgumentException("unknown call: " + call);
    }

    /** Calls a microservice method through the interface, the implementation coming from the module's registry. */
    private static Object callService(String service, String methodName, JSONArray args) throws Exception {
        String iface = service.contains(".") ? service : "kd.swc.hscs.mservice.api." + service;
        Properties registry = new Properties();
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(SERVICE_REGISTRY)) {
            if (in == null) {
                throw new IllegalStateException("service registry not found: " + SERVICE_REGISTRY);
            }
            registry.load(in);
        }
        String implName = registry.getProperty(iface);
        if (implName == null) {
            throw new IllegalArgumentException("no implementation registered for " + iface);
        }
        Class<?> ifaceClass = Class.forName(iface);
        Object impl = Class.forName(implName).getDeclaredConstructor().newInstance();
        int count = args == null ? 0 : args.size();
        for (Method method : ifaceClass.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = JSON.parseObject(JSON.toJSONString(args.get(i)), types[i]);
                }
                return method.invoke(impl, values);
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + count + " arguments in " + iface);
    }

    private static Map<String, Map<Object, JSONObject>> snapshotEntities() {
        Map<String, Map<Object, JSONObject>> snapshot = new HashMap<>();
        for (String entity : EntityStore.entityNames()) {
            Map<Object, JSONObject> rows = new LinkedHashMap<>();
            for (kd.bos.dataentity.entity.DynamicObject row : EntityStore.rows(entity)) {
                JSONObject json = EntityStore.toJson(row);
                rows.put(String.valueOf(json.get("id")), json);
            }
            snapshot.put(entity, rows);
        }
        return snapshot;
    }

    private static JSONObject entityChanges(Map<String, Map<Object, JSONObject>> before,
            Map<String, Map<Object, JSONObject>> after) {
        JSONObject changes = new JSONObject(true);
        for (Map.Entry<String, Map<Object, JSONObject>> entry : after.entrySet()) {
            Map<Object, JSONObject> old = before.getOrDefault(entry.getKey(), new HashMap<>());
            JSONArray changed = new JSONArray();
            for (Map.Entry<Object, JSONObject> row : entry.getValue().entrySet()) {
                if (!Objects.equals(JSON.toJSONString(old.get(row.getKey())), JSON.toJSONString(row.getValue()))) {
                    changed.add(row.getValue());
                }
            }
            JSONArray deleted = new JSONArray();
            for (Object id : old.keySet()) {
                if (!entry.getValue().containsKey(id)) {
                    deleted.add(id);
                }
            }
            putChanges(changes, entry.getKey(), changed, deleted);
        }
        for (Map.Entry<String, Map<Object, JSONObject>> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                putChanges(changes, entry.getKey(), new JSONArray(), new JSONArray(entry.getValue().keySet().stream()
                        .collect(java.util.stream.Collectors.toList())));
            }
        }
        return changes;
    }

    private static JSONObject sqlChanges(Map<String, List<Map<String, Object>>> before,
            Map<String, List<Map<String, Object>>> after) {
        JSONObject changes = new JSONObject(true);
        for (Map.Entry<String, List<Map<String, Object>>> entry : after.entrySet()) {
            List<String> old = new java.util.ArrayList<>();
            for (Map<String, Object> row : before.getOrDefault(entry.getKey(), new java.util.ArrayList<>())) {
                old.add(JSON.toJSONString(row));
            }
            JSONArray changed = new JSONArray();
            for (Map<String, Object> row : entry.getValue()) {
                if (!old.remove(JSON.toJSONString(row))) {
                    changed.add(row);
                }
            }
            putChanges(changes, entry.getKey(), changed, JSONArray.parseArray("[" + String.join(",", old) + "]"));
        }
        return changes;
    }

    private static void putChanges(JSONObject changes, String name, JSONArray changed, JSONArray removed) {
        if (changed.isEmpty() && removed.isEmpty()) {
            return;
        }
        JSONObject one = new JSONObject(true);
        one.put("addedOrChanged", changed);
        one.put("removed", removed);
        changes.put(name, one);
    }
}

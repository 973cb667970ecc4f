// Stand-in for the platform (kd.bos), host machinery: what platform services were given during a run (messages, logs, acks, ...).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Recorder {
    private static final Map<String, List<Object>> RECORDS = new ConcurrentHashMap<>();

    private Recorder() {
    }

    public static void record(String kind, Object what) {
        RECORDS.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<Object>())).add(what);
    }

    // A snapshot sorted by kind, each list in recording order.
    public static Map<String, List<Object>> all() {
        Map<String, List<Object>> copy = new TreeMap<>();
        for (Map.Entry<String, List<Object>> e : RECORDS.entrySet()) {
            synchronized (e.getValue()) {
                copy.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        return copy;
    }

    public static void clear() {
        RECORDS.clear();
    }
}

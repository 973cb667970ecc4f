// Stand-in for the sister module (kd.swc.hsbp): code rules; a number is the entity's prefix and a sequence.
package kd.swc.hsbp.business.coderule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

public class CodeRuleHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    // "COSTRECORD-000001" for "pcs_costrecord": the sequence continues after the stored numbers with that prefix.
    public static String getNumber(DynamicObject obj, Object orgId) {
        String entity = obj.getDataEntityType().getName();
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase(Locale.ROOT) + "-";
        AtomicLong sequence = SEQUENCES.computeIfAbsent(entity, e -> {
            long max = 0;
            for (DynamicObject row : EntityStore.rows(e)) {
                String number = row.getString("number");
                if (number != null && number.startsWith(prefix) && number.substring(prefix.length()).matches("\\d+")) {
                    max = Math.max(max, Long.parseLong(number.substring(prefix.length())));
                }
            }
            return new AtomicLong(max);
        });
        return prefix + String.format(Locale.ROOT, "%06d", sequence.incrementAndGet());
    }
}

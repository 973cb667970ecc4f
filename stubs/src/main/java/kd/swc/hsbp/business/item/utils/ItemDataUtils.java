// Stand-in for the sister module (kd.swc.hsbp): an item's precision and rounding from their base data.
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

public class ItemDataUtils {
    // Scale of a hsbs_dataprecision row ("scale"); null when there is no such row.
    public static Integer getScal(long dataPrecisionId) {
        DynamicObject precision = EntityStore.get("hsbs_dataprecision", dataPrecisionId);
        return precision == null ? null : precision.getInt("scale");
    }

    // Rounding of a hsbs_dataround row by its number, with the codes the module's grading uses:
    // "1010_S" half up, "1020_S" toward zero, "1030_S" away from zero; half up when unknown.
    public static RoundingMode getRoundingMode(long dataRoundId) {
        DynamicObject round = EntityStore.get("hsbs_dataround", dataRoundId);
        String number = round == null ? null : round.getString("number");
        if ("1020_S".equals(number)) {
            return RoundingMode.DOWN;
        }
        if ("1030_S".equals(number)) {
            return RoundingMode.UP;
        }
        return RoundingMode.HALF_UP;
    }
}

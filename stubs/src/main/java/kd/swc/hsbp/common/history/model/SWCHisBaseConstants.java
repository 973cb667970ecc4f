// Stand-in for the sister module (kd.swc.hsbp): constants of versioned (history) base data.
package kd.swc.hsbp.common.history.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {
    // datastatus values of usable versions: "0" earlier version, "1" current version.
    public static List<String> getValidStatus() {
        return new ArrayList<>(Arrays.asList("0", "1"));
    }
}

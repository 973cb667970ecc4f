// Stand-in for the sister module (kd.swc.hsbp): common constants.
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public class SWCConstants {
    // The salary database route.
    public static final DBRoute SWC_ROUETE = DBRoute.of("swc");
}

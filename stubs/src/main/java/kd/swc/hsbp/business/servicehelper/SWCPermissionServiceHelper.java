// Stand-in for the sister module (kd.swc.hsbp): data-rule permissions. No data rules exist on this host, so
// every user sees all data: no filters (an empty list, or null for a base-data property).
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permissionItemId) {
        return new ArrayList<>();
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entity,
            String permissionItemId) {
        return new ArrayList<>();
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String property,
            String permissionItemId) {
        return null;
    }
}

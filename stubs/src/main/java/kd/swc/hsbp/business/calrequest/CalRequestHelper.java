// Stand-in for the sister module (kd.swc.hsbp): calculation requests, one row per record in entity "hsas_calrequest".
package kd.swc.hsbp.business.calrequest;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalRequestHelper {
    public static void saveCalRequest(Long calTaskId, int personCount, String operation, String status,
            Long calRecordId, Object params) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrequest");
        DynamicObject request = helper.generateEmptyDynamicObject();
        request.set("caltask", calTaskId);
        request.set("count", personCount);
        request.set("operation", operation);
        request.set("status", status);
        request.set("calrecord", calRecordId);
        request.set("params", params == null ? null : String.valueOf(params));
        request.set("createtime", new Date());
        helper.saveOne(request);
    }

    // Sets the status of the record's request, creating the request row when none was saved for it.
    public static void updateCalRequest(Long calRecordId, String status) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrequest");
        DynamicObject request = helper.queryOne("id,calrecord,status",
                new QFilter[] {new QFilter("calrecord", "=", calRecordId)});
        if (request == null) {
            request = helper.generateEmptyDynamicObject();
            request.set("calrecord", calRecordId);
            request.set("createtime", new Date());
        }
        request.set("status", status);
        request.set("modifytime", new Date());
        helper.saveOne(request);
    }
}

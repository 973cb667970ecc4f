// Stand-in for the sister module (kd.swc.hsbp): whether a payroll task calculates tax through the tax engine.
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaxCalServiceHelper {
    // The flag of the task's calculation rule version; the task row must carry "calrulev.opentaxcal".
    public static boolean getTaxCalEnableStatusByTask(DynamicObject task) {
        return task.getBoolean("calrulev.opentaxcal");
    }

    public static boolean getTaxCalEnableStatusByTaskId(Long taskId) {
        return getTaxCalEnableStatusByTask(new SWCDataServiceHelper("hsas_calpayrolltask")
                .queryOriginalOne("id,calrulev.opentaxcal", taskId));
    }
}

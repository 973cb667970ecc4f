// Stand-in for the sister module (kd.swc.hsbp): payroll task (hsas_calpayrolltask) status, person count and
// operation locks. An operation lock is the entry "<taskId>#<operationKey>" in cache region "oplock_<entity>".
package kd.swc.hsbp.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.CacheStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class PayrollTaskHelper {
    private static final String TASK = "hsas_calpayrolltask";

    public static void release(String entity, String taskId, String operationKey) {
        CacheStore.region("oplock_" + entity).remove(taskId + "#" + operationKey);
    }

    // Whether the task's payroll group version issues payslips.
    public static boolean isPublishPaySlip(DynamicObject task) {
        return task.getBoolean("payrollgroupv.islssuepayslip");
    }

    public static void updateCalPayRollTaskStatus(Long taskId, String status) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TASK);
        DynamicObject task = helper.queryOne("id,taskstatus", taskId);
        task.set("taskstatus", status);
        helper.updateOne(task);
    }

    // Status from the task's persons: "1" without persons, calculating while any person is, else "3".
    // A disused task keeps its status.
    public static void updateCalPayRollTaskStatus(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TASK);
        DynamicObject task = helper.queryOne("id,taskstatus", taskId);
        if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(task.getString("taskstatus"))) {
            return;
        }
        DynamicObject[] persons = persons(taskId);
        String status = persons.length == 0 ? "1" : "3";
        for (DynamicObject person : persons) {
            if (CalStateEnum.CALING.getCode().equals(person.getString("calstatus"))) {
                status = CalPayrollTaskStateEnum.CALPROCESSING.getCode();
            }
        }
        task.set("taskstatus", status);
        helper.updateOne(task);
    }

    // Counts the task's persons into calpersoncount; except for type "2", a new task ("1") with persons
    // becomes "3" and a task without persons goes back to "1".
    public static void updateCalpayrollTaskPersonCount(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TASK);
        DynamicObject task = helper.queryOne("id,calpersoncount,taskstatus,tasktype", taskId);
        int count = persons(taskId).length;
        task.set("calpersoncount", count);
        if (!"2".equals(task.getString("tasktype"))) {
            if (count > 0 && "1".equals(task.getString("taskstatus"))) {
                task.set("taskstatus", "3");
            } else if (count == 0) {
                task.set("taskstatus", "1");
            }
        }
        helper.updateOne(task);
    }

    // Once no person of the task holds a calculation result, its accumulator relations (hsas_caltaskaccrel) go.
    public static void delTaskAndAccRef(Long taskId) {
        for (DynamicObject person : persons(taskId)) {
            if (!CalStateEnum.UNCAL.getCode().equals(person.getString("calstatus"))) {
                return;
            }
        }
        new SWCDataServiceHelper("hsas_caltaskaccrel").deleteByFilter(
                new QFilter[] {new QFilter("caltask.id", "=", taskId)});
    }

    private static DynamicObject[] persons(Long taskId) {
        return new SWCDataServiceHelper("hsas_calperson").query("id,calstatus",
                new QFilter[] {new QFilter("caltask.id", "=", taskId)});
    }
}

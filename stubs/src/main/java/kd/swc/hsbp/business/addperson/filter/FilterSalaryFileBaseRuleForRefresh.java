// Stand-in for the sister module (kd.swc.hsbp): salary files already taken by the period's normal payroll tasks.
package kd.swc.hsbp.business.addperson.filter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

public class FilterSalaryFileBaseRuleForRefresh {
    public static FilterSalaryFileBaseRuleForRefresh createInstance() {
        return new FilterSalaryFileBaseRuleForRefresh();
    }

    // Salary files (boids) of the calc persons of the other live normal tasks (type "0") with the task's
    // payroll group, scene and period.
    public Set<Long> getSalaryFileInCalPersonIdSet(CalPayRollTaskVO taskVO) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne("id,payrollgroup.id,payrollscene.id,period.id", taskVO.getId());
        QFilter filter = new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"));
        filter.and("payrollscene.id", "=", task.getLong("payrollscene.id"));
        filter.and("period.id", "=", task.getLong("period.id"));
        filter.and("tasktype", "=", "0");
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        filter.and("id", "!=", task.getLong("id"));
        Set<Long> taskIds = new HashSet<>();
        for (DynamicObject other : helper.queryOriginalCollection("id", new QFilter[] {filter})) {
            taskIds.add(other.getLong("id"));
        }
        Set<Long> fileIds = new HashSet<>();
        if (taskIds.isEmpty()) {
            return fileIds;
        }
        helper.setEntityName("hsas_calperson");
        for (DynamicObject person : helper.queryOriginalCollection("salaryfile.id",
                new QFilter[] {new QFilter("caltask.id", "in", taskIds)})) {
            fileIds.add(person.getLong("salaryfile.id"));
        }
        return fileIds;
    }
}

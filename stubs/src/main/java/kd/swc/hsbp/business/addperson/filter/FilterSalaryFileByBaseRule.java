// Stand-in for the sister module (kd.swc.hsbp): the salary-file versions (hsas_salaryfile) a payroll task may take.
package kd.swc.hsbp.business.addperson.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

public class FilterSalaryFileByBaseRule {
    public static FilterSalaryFileByBaseRule createInstance() {
        return new FilterSalaryFileByBaseRule();
    }

    // For each salary file (boid; null = every file) the latest usable version that allows pay ("paystatus" 1),
    // belongs to the task's payroll group and overlaps the task's period.
    public List<Long> matchSalaryFileVIdList(List<Long> salaryFileIds, CalPayRollTaskVO taskVO) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,payrollgroup.id",
                taskVO.getId());
        QFilter filter = new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"));
        if (salaryFileIds != null) {
            filter.and("boid", "in", salaryFileIds);
        }
        filter.and("paystatus", "=", "1");
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("bsed", "<=", taskVO.getEnddate());
        QFilter end = new QFilter("bsled", ">=", taskVO.getStartdate());
        end.or(QFilter.isNull("bsled"));
        filter.and(end);
        DynamicObject[] versions = new SWCDataServiceHelper("hsas_salaryfile").query("id,boid",
                new QFilter[] {filter}, "boid asc,bsed desc");
        Map<Long, Long> latest = new LinkedHashMap<>();
        for (DynamicObject version : versions) {
            latest.putIfAbsent(version.getLong("boid"), version.getLong("id"));
        }
        return new ArrayList<>(latest.values());
    }
}

// Stand-in for the sister module (kd.swc.hsbp): filters salary-file versions by the task's person rule, a row of
// entity "hsas_addpersonrule" whose entry "ruleentry" holds conditions (field, operator, value) on hsas_salaryfile.
package kd.swc.hsbp.business.addperson.rulefilte;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

public class AddPersonByRuleHelper {
    // The versions that meet every condition of the rule, in the given order; the period is already applied
    // to the versions by the callers.
    public static List<Long> filterPersonWithRule(List<Long> salaryFileVIds, CalPayRollTaskVO taskVO,
            Date startDate, Date endDate) {
        DynamicObject rule = new SWCDataServiceHelper("hsas_addpersonrule").queryOne(taskVO.getRuleId());
        QFilter filter = new QFilter("id", "in", salaryFileVIds);
        for (DynamicObject condition : rule.getDynamicObjectCollection("ruleentry")) {
            filter.and(condition.getString("field"), condition.getString("operator"), condition.get("value"));
        }
        Set<Long> matched = new HashSet<>();
        for (DynamicObject version : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("id",
                new QFilter[] {filter})) {
            matched.add(version.getLong("id"));
        }
        List<Long> result = new ArrayList<>(salaryFileVIds);
        result.retainAll(matched);
        return result;
    }
}

// Stand-in for the sister module (kd.swc.hsbp): the salary items valid for salary files in a period.
package kd.swc.hsbp.business.salaryitem.filter;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

public class GetValidSalaryItemInSalaryFileService {
    public static GetValidSalaryItemInSalaryFileService createInstance() {
        return new GetValidSalaryItemInSalaryFileService();
    }

    public Map<Long, HashSet<Long>> getValidSalaryItemMap(List<Long> salaryFileIds, Date startDate, Date endDate,
            HashSet<Long> salaryItemIds) {
        return getValidSalaryItemMap((Collection<Long>) salaryFileIds, startDate, endDate, salaryItemIds);
    }

    // Salary files carry no item assignments here: a file (boid) with a usable version overlapping the period gets
    // all the given items; other files are left out.
    public Map<Long, HashSet<Long>> getValidSalaryItemMap(Collection<Long> salaryFileIds, Date startDate, Date endDate,
            HashSet<Long> salaryItemIds) {
        QFilter filter = new QFilter("boid", "in", salaryFileIds);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        filter.and("bsed", "<=", endDate);
        QFilter end = new QFilter("bsled", ">=", startDate);
        end.or(QFilter.isNull("bsled"));
        filter.and(end);
        Map<Long, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject version : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("boid",
                new QFilter[] {filter})) {
            result.put(version.getLong("boid"), new HashSet<>(salaryItemIds));
        }
        return result;
    }
}

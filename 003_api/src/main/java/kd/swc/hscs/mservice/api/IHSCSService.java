package kd.swc.hscs.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Payroll calculation service. Only the pre-tax call returns data, as a list of maps; calculate
 * and cancelCal take a strategy string and return nothing.
 */
public interface IHSCSService {

    /**
     * 税前算薪
     *
     * @param calTaskId 核算任务id
     * @param personIds 核算人员id集合
     */
    List<Map<String, Object>> salaryCalPreTax(Long calTaskId, List<Long> personIds);

    /**
     * 算薪核算
     *
     * @param calTaskId 核算任务id
     * @param calRangeId 核算范围id
     * @param dutStrategy 策略
     * @param updateTotalPerson 是否更新总人数
     */
    void calculate(Long calTaskId, Long calRangeId, String dutStrategy, boolean updateTotalPerson);

    /**
     * 取消算薪核算
     *
     * @param taskId 核算任务id
     * @param alentId 核算范围id
     * @param personIds 核算人员id集合
     * @param dutyStrategy 策略
     */
    void cancelCal(Long taskId, Long alentId, List<Long> personIds, String dutyStrategy);

}

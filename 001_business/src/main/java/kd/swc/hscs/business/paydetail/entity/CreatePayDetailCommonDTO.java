/*
 * Carries the data shared by every person in one pay detail run: the payroll group history record,
 * the map from pay-out item id to rounding id, and an exchange rate cache keyed by string. Both
 * constructor maps are stored by reference, not copied. exrateMap is not set by the constructor
 * and stays null until setExrateMap is called.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

/**
 * @Description 生成工资明细核算过程中传递参数DTO
 */
public class CreatePayDetailCommonDTO {

    private DynamicObject payrollGroupHis;
    /**
     * 发薪项目ID与精度ID映射
     */
    private Map<Long, Long> payOutItemIdDataRoundIdMap;

    /**
     * Null after construction; callers must call setExrateMap before reading it through
     * getExrateMap.
     */
    private Map<String, ExchangeRateInfo> exrateMap;

    public CreatePayDetailCommonDTO(DynamicObject payrollGroupHis, Map<Long, Long> payOutItemIdDataRoundIdMap) {
        this.payrollGroupHis = payrollGroupHis;
        this.payOutItemIdDataRoundIdMap = payOutItemIdDataRoundIdMap;
    }

    public Map<Long, Long> getPayOutItemIdDataRoundIdMap() {
        return payOutItemIdDataRoundIdMap;
    }

    public void setPayOutItemIdDataRoundIdMap(Map<Long, Long> payOutItemIdDataRoundIdMap) {
        this.payOutItemIdDataRoundIdMap = payOutItemIdDataRoundIdMap;
    }

    public DynamicObject getPayrollGroupHis() {
        return payrollGroupHis;
    }

    public void setPayrollGroupHis(DynamicObject payrollGroupHis) {
        this.payrollGroupHis = payrollGroupHis;
    }

    public Map<String, ExchangeRateInfo> getExrateMap() {
        return exrateMap;
    }

    public void setExrateMap(Map<String, ExchangeRateInfo> exrateMap) {
        this.exrateMap = exrateMap;
    }
}

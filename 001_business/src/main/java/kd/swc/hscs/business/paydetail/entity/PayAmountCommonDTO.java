/*
 * Holds the context shared by the amount calculations of one salary file's pay setting: the
 * calculation currency, the exchange rate table and date to convert with, the pay setting version
 * id, and the salary file info. Each instance starts with its own empty exchange rate cache.
 * PayAmountDTO carries one of these, and its values can be copied into the PayAmountInfoDTO
 * results.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

public class PayAmountCommonDTO {
    /**
     *  核算币别
     */
    private DynamicObject calCurrency;
    /**
     * 汇率表
     */
    private DynamicObject exrateTable;
    /**
     * 汇率日期
     */
    private Date exrateDate;
    /**
     * 算薪档案发薪设置版本id
     */
    private Long salaryFilePaySettingVId;

    /**
     * Exchange rate cache keyed by string; unlike CreatePayDetailCommonDTO it is never null after
     * construction, unless setExrateMap is passed null.
     */
    private Map<String,ExchangeRateInfo> exrateMap;

    /**
     * 算薪档案信息
     */
    private PaySalaryFileDTO salaryFileDTO;

    public PayAmountCommonDTO(DynamicObject calCurrency, DynamicObject exrateTable, Date exrateDate, Long salaryFilePaySettingVId,PaySalaryFileDTO salaryFileDTO) {
        this.calCurrency = calCurrency;
        this.exrateTable = exrateTable;
        this.exrateDate = exrateDate;
        this.salaryFilePaySettingVId = salaryFilePaySettingVId;
        // A fresh map per instance, so rates cached here are not shared with other instances
        // unless setExrateMap swaps in a common map.
        this.exrateMap = new HashMap<>(16);
        this.salaryFileDTO = salaryFileDTO;
    }
    public DynamicObject getCalCurrency() {
        return calCurrency;
    }
    public void setCalCurrency(DynamicObject calCurrency) {
        this.calCurrency = calCurrency;
    }
    public DynamicObject getExrateTable() {
        return exrateTable;
    }
    public void setExrateTable(DynamicObject exrateTable) {
        this.exrateTable = exrateTable;
    }
    public Date getExrateDate() {
        return exrateDate;
    }
    public void setExrateDate(Date exrateDate) {
        this.exrateDate = exrateDate;
    }
    public Long getSalaryFilePaySettingVId() {
        return salaryFilePaySettingVId;
    }
    public void setSalaryFilePaySettingVId(Long salaryFilePaySettingVId) {
        this.salaryFilePaySettingVId = salaryFilePaySettingVId;
    }
    public Map<String, ExchangeRateInfo> getExrateMap() {
        return exrateMap;
    }
    public void setExrateMap(Map<String, ExchangeRateInfo> exrateMap) {
        this.exrateMap = exrateMap;
    }

    public PaySalaryFileDTO getSalaryFileDTO() {
        return salaryFileDTO;
    }

    public void setSalaryFileDTO(PaySalaryFileDTO salaryFileDTO) {
        this.salaryFileDTO = salaryFileDTO;
    }


}

/*
 * Holds the prepared inputs of a calculation run in one Serializable bean of 38 fields, reached
 * through plain accessors. Apart from getItemCount, no method derives anything: every field starts
 * null, and each setter stores the reference it is given. A list or map taken from a getter can
 * therefore be changed in place, and every later reader of this instance sees the change. Several
 * fields mirror fields of CalConvertVO, which is also held here as calConvert. The two sets are
 * independent, and nothing keeps them in step.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;

/**
 * Everything a calculation run needs before the first person is calculated: task dates, rule items,
 * formulas, fetch configs and accumulators. Cached per record and calculation type.
 */
public class CalParamCacheInfo implements Serializable {

    /**
     * Altering this value makes instances serialized under the old value fail to deserialize. That
     * includes any copy kept in serialized form.
     */
    private static final long serialVersionUID = -8302193421795284035L;

    /**
     * AccInfo objects are held both here as a list and in preTaxAccMap keyed by Long. The two are
     * set separately, and nothing here checks that they agree.
     */
    private List<AccInfo> accInfoList;
    /**
     * CalParamVO has a field with the same name and type. It is set separately, so updating one
     * leaves the other unchanged.
     */
    private Map<String, List<AccMemberInfo>> accMemberMap;
    private List<String> accUniqueCodeList;
    /**
     * bsMap, dmMap and spMap all hold Object values, so a reader must cast each value back to
     * whatever type its writer stored.
     */
    private Map<String, Object> bsMap;
    private List<String> bsPropUniqueCodeList;
    private List<String> bsUniqueCodeList;
    private String calConfigPath;
    private CalConvertVO calConvert;
    /**
     * calingFetchConfigList, at the end of the class, has the same element type but is a separate
     * field. Filling one does not fill the other.
     */
    private List<CalFetchConfigInfo> calFetchConfigList;
    /**
     * getItemCount reads only this list, not salaryItemIdList, so the two can report different
     * sizes.
     */
    private List<String> calRuleItemIdList;
    private Map<String, Object> calTaskMap;
    /**
     * CalParamVO also carries a calType. The two are set independently.
     */
    private String calType;
    private Map<String, Object> dmMap;
    /**
     * java.util.Date is mutable, and the getter returns the stored instance. Calling setTime on
     * the returned value therefore changes this object's date too. The same applies to payDate,
     * payrolldate and startDate.
     */
    private Date endDate;
    private Map<String, String> fcMap;
    private Map<String, Long> fetchItemCodeIdMap;
    private List<String> fetchItemCodeList;
    /**
     * fetchItemConfigMap, fetchItemCodeIdMap and fetchItemDataTypeMap are all keyed by String.
     * Nothing here ensures that their key sets match each other or fetchItemCodeList.
     */
    private Map<String, CalFetchConfigInfo> fetchItemConfigMap;
    private Map<String, String> fetchItemDataTypeMap;
    private Map<String, Long> formulaItemRelMap;
    private List<FormulaVO> formulaList;
    private Map<String, InsuranceItemMapping> insuranceItemMap;
    private Map<String, Map<String, String>> itemRelationMap;
    private Map<String, SalaryItemVO> itemUniqueCodeMap;
    private List<String> needSaveSalaryItemList;
    private Date payDate;
    private Date payrolldate;
    private Map<Long, AccInfo> preTaxAccMap;
    /**
     * Kept as a String rather than a boolean. Its allowed values are not checked here.
     */
    private String prorationCal;
    private List<String> salaryItemIdList;
    private Map<String, List<String>> slItemRelMap;
    private List<String> slUniqueCodeList;
    private Map<String, ItemInfo> spItemInfoMap;
    private Map<String, Object> spMap;
    /**
     * The CalResultItem values are mutable. Code that changes one taken from this map changes the
     * entry every reader of this instance sees, unless it clones the item first.
     */
    private Map<String, CalResultItem> spResultMap;
    private List<String> spUniqueCodeList;
    private Date startDate;
    private List<CalFetchConfigInfo> calingFetchConfigList;

    /**
     * The number of salary items in the calculation rule.
     */
    public int getItemCount() {
        // Takes size() as is, so duplicate and null entries are counted. For example, ["a", "b",
        // "b"] gives 3. A null list gives 0 instead of throwing NullPointerException.
        return calRuleItemIdList == null ? 0 : calRuleItemIdList.size();
    }

    public List<AccInfo> getAccInfoList() {
        return accInfoList;
    }

    public void setAccInfoList(List<AccInfo> accInfoList) {
        this.accInfoList = accInfoList;
    }

    public Map<String, List<AccMemberInfo>> getAccMemberMap() {
        return accMemberMap;
    }

    public void setAccMemberMap(Map<String, List<AccMemberInfo>> accMemberMap) {
        this.accMemberMap = accMemberMap;
    }

    public List<String> getAccUniqueCodeList() {
        return accUniqueCodeList;
    }

    public void setAccUniqueCodeList(List<String> accUniqueCodeList) {
        this.accUniqueCodeList = accUniqueCodeList;
    }

    public Map<String, Object> getBsMap() {
        return bsMap;
    }

    public void setBsMap(Map<String, Object> bsMap) {
        this.bsMap = bsMap;
    }

    public List<String> getBsPropUniqueCodeList() {
        return bsPropUniqueCodeList;
    }

    public void setBsPropUniqueCodeList(List<String> bsPropUniqueCodeList) {
        this.bsPropUniqueCodeList = bsPropUniqueCodeList;
    }

    public List<String> getBsUniqueCodeList() {
        return bsUniqueCodeList;
    }

    public void setBsUniqueCodeList(List<String> bsUniqueCodeList) {
        this.bsUniqueCodeList = bsUniqueCodeList;
    }

    public String getCalConfigPath() {
        return calConfigPath;
    }

    public void setCalConfigPath(String calConfigPath) {
        this.calConfigPath = calConfigPath;
    }

    public CalConvertVO getCalConvert() {
        return calConvert;
    }

    public void setCalConvert(CalConvertVO calConvert) {
        this.calConvert = calConvert;
    }

    public List<CalFetchConfigInfo> getCalFetchConfigList() {
        return calFetchConfigList;
    }

    public void setCalFetchConfigList(List<CalFetchConfigInfo> calFetchConfigList) {
        this.calFetchConfigList = calFetchConfigList;
    }

    public List<String> getCalRuleItemIdList() {
        return calRuleItemIdList;
    }

    public void setCalRuleItemIdList(List<String> calRuleItemIdList) {
        this.calRuleItemIdList = calRuleItemIdList;
    }

    public Map<String, Object> getCalTaskMap() {
        return calTaskMap;
    }

    public void setCalTaskMap(Map<String, Object> calTaskMap) {
        this.calTaskMap = calTaskMap;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public Map<String, Object> getDmMap() {
        return dmMap;
    }

    public void setDmMap(Map<String, Object> dmMap) {
        this.dmMap = dmMap;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Map<String, String> getFcMap() {
        return fcMap;
    }

    public void setFcMap(Map<String, String> fcMap) {
        this.fcMap = fcMap;
    }

    public Map<String, Long> getFetchItemCodeIdMap() {
        return fetchItemCodeIdMap;
    }

    public void setFetchItemCodeIdMap(Map<String, Long> fetchItemCodeIdMap) {
        this.fetchItemCodeIdMap = fetchItemCodeIdMap;
    }

    public List<String> getFetchItemCodeList() {
        return fetchItemCodeList;
    }

    public void setFetchItemCodeList(List<String> fetchItemCodeList) {
        this.fetchItemCodeList = fetchItemCodeList;
    }

    public Map<String, CalFetchConfigInfo> getFetchItemConfigMap() {
        return fetchItemConfigMap;
    }

    public void setFetchItemConfigMap(Map<String, CalFetchConfigInfo> fetchItemConfigMap) {
        this.fetchItemConfigMap = fetchItemConfigMap;
    }

    public Map<String, String> getFetchItemDataTypeMap() {
        return fetchItemDataTypeMap;
    }

    public void setFetchItemDataTypeMap(Map<String, String> fetchItemDataTypeMap) {
        this.fetchItemDataTypeMap = fetchItemDataTypeMap;
    }

    public Map<String, Long> getFormulaItemRelMap() {
        return formulaItemRelMap;
    }

    public void setFormulaItemRelMap(Map<String, Long> formulaItemRelMap) {
        this.formulaItemRelMap = formulaItemRelMap;
    }

    public List<FormulaVO> getFormulaList() {
        return formulaList;
    }

    public void setFormulaList(List<FormulaVO> formulaList) {
        this.formulaList = formulaList;
    }

    public Map<String, InsuranceItemMapping> getInsuranceItemMap() {
        return insuranceItemMap;
    }

    public void setInsuranceItemMap(Map<String, InsuranceItemMapping> insuranceItemMap) {
        this.insuranceItemMap = insuranceItemMap;
    }

    public Map<String, Map<String, String>> getItemRelationMap() {
        return itemRelationMap;
    }

    public void setItemRelationMap(Map<String, Map<String, String>> itemRelationMap) {
        this.itemRelationMap = itemRelationMap;
    }

    public Map<String, SalaryItemVO> getItemUniqueCodeMap() {
        return itemUniqueCodeMap;
    }

    public void setItemUniqueCodeMap(Map<String, SalaryItemVO> itemUniqueCodeMap) {
        this.itemUniqueCodeMap = itemUniqueCodeMap;
    }

    public List<String> getNeedSaveSalaryItemList() {
        return needSaveSalaryItemList;
    }

    public void setNeedSaveSalaryItemList(List<String> needSaveSalaryItemList) {
        this.needSaveSalaryItemList = needSaveSalaryItemList;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Date getPayrolldate() {
        return payrolldate;
    }

    public void setPayrolldate(Date payrolldate) {
        this.payrolldate = payrolldate;
    }

    public Map<Long, AccInfo> getPreTaxAccMap() {
        return preTaxAccMap;
    }

    public void setPreTaxAccMap(Map<Long, AccInfo> preTaxAccMap) {
        this.preTaxAccMap = preTaxAccMap;
    }

    public String getProrationCal() {
        return prorationCal;
    }

    public void setProrationCal(String prorationCal) {
        this.prorationCal = prorationCal;
    }

    public List<String> getSalaryItemIdList() {
        return salaryItemIdList;
    }

    public void setSalaryItemIdList(List<String> salaryItemIdList) {
        this.salaryItemIdList = salaryItemIdList;
    }

    public Map<String, List<String>> getSlItemRelMap() {
        return slItemRelMap;
    }

    public void setSlItemRelMap(Map<String, List<String>> slItemRelMap) {
        this.slItemRelMap = slItemRelMap;
    }

    public List<String> getSlUniqueCodeList() {
        return slUniqueCodeList;
    }

    public void setSlUniqueCodeList(List<String> slUniqueCodeList) {
        this.slUniqueCodeList = slUniqueCodeList;
    }

    public Map<String, ItemInfo> getSpItemInfoMap() {
        return spItemInfoMap;
    }

    public void setSpItemInfoMap(Map<String, ItemInfo> spItemInfoMap) {
        this.spItemInfoMap = spItemInfoMap;
    }

    public Map<String, Object> getSpMap() {
        return spMap;
    }

    public void setSpMap(Map<String, Object> spMap) {
        this.spMap = spMap;
    }

    public Map<String, CalResultItem> getSpResultMap() {
        return spResultMap;
    }

    public void setSpResultMap(Map<String, CalResultItem> spResultMap) {
        this.spResultMap = spResultMap;
    }

    public List<String> getSpUniqueCodeList() {
        return spUniqueCodeList;
    }

    public void setSpUniqueCodeList(List<String> spUniqueCodeList) {
        this.spUniqueCodeList = spUniqueCodeList;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public List<CalFetchConfigInfo> getCalingFetchConfigList() {
        return calingFetchConfigList;
    }

    public void setCalingFetchConfigList(List<CalFetchConfigInfo> calingFetchConfigList) {
        this.calingFetchConfigList = calingFetchConfigList;
    }
}

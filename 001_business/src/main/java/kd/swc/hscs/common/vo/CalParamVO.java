/*
 * Bundles the record, task and batch identifiers of a calculation, all kept as Strings, with the
 * prepared parameters and two maps, in a Serializable bean. Because the ids are Strings, no
 * numeric parsing or validation happens here. calParamMap holds a CalParamCacheInfo object, not a
 * Map. Its setter keeps the reference, so one cached parameter object can be shared by several
 * instances, and changes made through any of them are seen by all.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.swc.hscs.common.vo.acc.AccMemberInfo;

/**
 * The parameters one calculation slice is started with; the cached parameters travel in calParamMap.
 */
public class CalParamVO implements Serializable {

    private static final long serialVersionUID = 4590918294016240934L;

    /**
     * Same name and type as CalParamCacheInfo's accMemberMap, but a separate field. Setting one
     * does not update the other.
     */
    private Map<String, List<AccMemberInfo>> accMemberMap;
    private String calBatchId;
    private CalParamCacheInfo calParamMap;
    private String calTaskId;
    private String calType;
    private String recordId;
    /**
     * Primitive boolean, so it reads false until set.
     */
    private boolean resultCheck;
    /**
     * Has the same type as CalParamCacheInfo's itemUniqueCodeMap, but the two are independent
     * fields.
     */
    private Map<String, SalaryItemVO> uniqueCodeMap;

    public Map<String, List<AccMemberInfo>> getAccMemberMap() {
        return accMemberMap;
    }

    public void setAccMemberMap(Map<String, List<AccMemberInfo>> accMemberMap) {
        this.accMemberMap = accMemberMap;
    }

    public String getCalBatchId() {
        return calBatchId;
    }

    public void setCalBatchId(String calBatchId) {
        this.calBatchId = calBatchId;
    }

    public CalParamCacheInfo getCalParamMap() {
        return calParamMap;
    }

    public void setCalParamMap(CalParamCacheInfo calParamMap) {
        this.calParamMap = calParamMap;
    }

    public String getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(String calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public boolean getResultCheck() {
        return resultCheck;
    }

    public void setResultCheck(boolean resultCheck) {
        this.resultCheck = resultCheck;
    }

    public Map<String, SalaryItemVO> getUniqueCodeMap() {
        return uniqueCodeMap;
    }

    public void setUniqueCodeMap(Map<String, SalaryItemVO> uniqueCodeMap) {
        this.uniqueCodeMap = uniqueCodeMap;
    }
}

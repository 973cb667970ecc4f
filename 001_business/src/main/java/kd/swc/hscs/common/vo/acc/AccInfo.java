/*
 * Serializable settings holder for one accumulator: rounding and type ids, start-date fields,
 * update strategy, and lists of members and dimensions. It only stores values and checks nothing:
 * the lists may be null, and the start-date fields need not agree with each other. Getters return
 * the stored List objects themselves, so a caller that edits a returned list changes this
 * instance. Members and dimensions are serializable types, so the whole tree serializes together.
 */
package kd.swc.hscs.common.vo.acc;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An accumulator's settings: period, start date rule, update strategy, members and dimensions.
 */
public class AccInfo implements Serializable {

    private static final long serialVersionUID = 6488255561890694923L;

    private String accDimension;
    private String bsedStrategy;
    private long dataPrecisionId;
    private long dataRoundId;
    private long dataTypeId;
    /**
     * Null until set, because no empty default is given; code that iterates this or memberInfoList
     * must handle null.
     */
    private List<AccDimensionInfo> dimensionInfoList;
    /**
     * Boxed, so an accumulator can have a null id; unboxing it into a long then throws
     * NullPointerException.
     */
    private Long id;
    private List<AccMemberInfo> memberInfoList;
    private String periodType;
    /**
     * startDate, startDateItemCode, startDateType, startDay and startMonth are independent fields.
     * The class neither picks among them nor requires any to be set: startDay reads 0 and the
     * others read null until set.
     */
    private Date startDate;
    private String startDateItemCode;
    private String startDateType;
    private int startDay;
    private String startMonth;
    private String uniqueCode;
    private String updateStrategy;
    private boolean onlyFormulaUse;

    public String getAccDimension() {
        return accDimension;
    }

    public void setAccDimension(String accDimension) {
        this.accDimension = accDimension;
    }

    public String getBsedStrategy() {
        return bsedStrategy;
    }

    public void setBsedStrategy(String bsedStrategy) {
        this.bsedStrategy = bsedStrategy;
    }

    public long getDataPrecisionId() {
        return dataPrecisionId;
    }

    public void setDataPrecisionId(long dataPrecisionId) {
        this.dataPrecisionId = dataPrecisionId;
    }

    public long getDataRoundId() {
        return dataRoundId;
    }

    public void setDataRoundId(long dataRoundId) {
        this.dataRoundId = dataRoundId;
    }

    public long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public List<AccDimensionInfo> getDimensionInfoList() {
        return dimensionInfoList;
    }

    public void setDimensionInfoList(List<AccDimensionInfo> dimensionInfoList) {
        this.dimensionInfoList = dimensionInfoList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<AccMemberInfo> getMemberInfoList() {
        return memberInfoList;
    }

    public void setMemberInfoList(List<AccMemberInfo> memberInfoList) {
        this.memberInfoList = memberInfoList;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getStartDateItemCode() {
        return startDateItemCode;
    }

    public void setStartDateItemCode(String startDateItemCode) {
        this.startDateItemCode = startDateItemCode;
    }

    public String getStartDateType() {
        return startDateType;
    }

    public void setStartDateType(String startDateType) {
        this.startDateType = startDateType;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public String getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(String startMonth) {
        this.startMonth = startMonth;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getUpdateStrategy() {
        return updateStrategy;
    }

    public void setUpdateStrategy(String updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    public boolean isOnlyFormulaUse() {
        return onlyFormulaUse;
    }

    public void setOnlyFormulaUse(boolean onlyFormulaUse) {
        this.onlyFormulaUse = onlyFormulaUse;
    }
}

/*
 * Carries the output of one calculation slice as a mutable Serializable bean: six result lists, an
 * item count, an insurance map and two id sets. The six lists are created non-null, so a caller
 * can add to them without a null check. The map and both sets stay null until a setter fills them.
 * Every setter stores the reference it is given without copying it, so a list passed in stays
 * shared with the caller, and changes made through it show up here.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccInfo;

/**
 * One calculation slice's results, handed from the calculating thread to the saving step as a JSON
 * string. The result lists start empty so that calculation can add to them at once.
 */
public class BatchCalResultParamVO implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 6733131366023003391L;

    /**
     * A capacity of 10 matches ArrayList's default. A setter can still put null here, and the
     * getter then returns that null as is.
     */
    private List<AccDetailsVO> accDetailsList = new ArrayList<>(10);
    private List<AccInfo> accInfoList = new ArrayList<>(10);
    private List<CalMessage> calMessageList = new ArrayList<>(10);
    private List<CalRecordVO> calRecordList = new ArrayList<>(10);
    private List<CalResultItem> calResultItemList = new ArrayList<>(10);
    private List<CalResultVO> calResultList = new ArrayList<>(10);
    /**
     * Unlike the lists, this starts null and stays null until set, so readers must check for null
     * before use.
     */
    private Map<Long, Long> insuranceCalpersonMap;
    /**
     * Reads 0 until set. Nothing here ties it to the size of any of the lists.
     */
    private int itemCount;
    private Set<Long> nonRecurBizDataIdSet;
    private Set<Long> recurBizDataIdSet;

    public List<AccDetailsVO> getAccDetailsList() {
        return accDetailsList;
    }

    public void setAccDetailsList(List<AccDetailsVO> accDetailsList) {
        this.accDetailsList = accDetailsList;
    }

    public List<AccInfo> getAccInfoList() {
        return accInfoList;
    }

    public void setAccInfoList(List<AccInfo> accInfoList) {
        this.accInfoList = accInfoList;
    }

    public List<CalMessage> getCalMessageList() {
        return calMessageList;
    }

    public void setCalMessageList(List<CalMessage> calMessageList) {
        this.calMessageList = calMessageList;
    }

    public List<CalRecordVO> getCalRecordList() {
        return calRecordList;
    }

    public void setCalRecordList(List<CalRecordVO> calRecordList) {
        this.calRecordList = calRecordList;
    }

    public List<CalResultItem> getCalResultItemList() {
        return calResultItemList;
    }

    public void setCalResultItemList(List<CalResultItem> calResultItemList) {
        this.calResultItemList = calResultItemList;
    }

    public List<CalResultVO> getCalResultList() {
        return calResultList;
    }

    public void setCalResultList(List<CalResultVO> calResultList) {
        this.calResultList = calResultList;
    }

    public Map<Long, Long> getInsuranceCalpersonMap() {
        return insuranceCalpersonMap;
    }

    public void setInsuranceCalpersonMap(Map<Long, Long> insuranceCalpersonMap) {
        this.insuranceCalpersonMap = insuranceCalpersonMap;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public Set<Long> getNonRecurBizDataIdSet() {
        return nonRecurBizDataIdSet;
    }

    public void setNonRecurBizDataIdSet(Set<Long> nonRecurBizDataIdSet) {
        this.nonRecurBizDataIdSet = nonRecurBizDataIdSet;
    }

    public Set<Long> getRecurBizDataIdSet() {
        return recurBizDataIdSet;
    }

    public void setRecurBizDataIdSet(Set<Long> recurBizDataIdSet) {
        this.recurBizDataIdSet = recurBizDataIdSet;
    }
}

/*
 * Holds the state shared by the result handlers. Each subclass writes one kind of calculation
 * result into an entry collection of a calculation record through addEntryData. Before that call,
 * callers set the task and the calculation type through setTask and setCalType. Conversion
 * failures are collected per person in an error map, which callers read after the run.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hscs.common.vo.CalResultItem;

/**
 * 核算结果处理基类
 */
public abstract class BaseCalItemHandle {
    private CalResultItemEnum itemEnum;
    /**
     * Maps a person id to each message recorded for it, kept in the order reported. One person can
     * collect several messages across items.
     */
    private Map<Long, List<String>> errorCalPersonIdMsgMap;
    private String calType;
    /**
     * The accumulation and business-data handlers read its startdate and enddate, so it must be
     * set before their addEntryData runs.
     */
    private DynamicObject task;

    BaseCalItemHandle(CalResultItemEnum itemEnum) {
        this.itemEnum = itemEnum;
        this.errorCalPersonIdMsgMap = new HashMap<>(16);
    }

    /**
     * 获取核算分录信息，并插入到核算流水表头分录字段中
     *
     * @param calTable       核算流水表
     * @param itemResultList 核算结果
     * @return true/false 处理成功或失败
     */
    protected abstract Boolean addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList);

    void setErrorCalPersonId(Long calPersonId, String msg) {
        // A person seen for the first time gets a fresh list, and later calls append to that same
        // list. For example, two failures for person 7 leave one key holding two messages.
        List<String> msgList = errorCalPersonIdMsgMap.getOrDefault(calPersonId, new ArrayList<>(10));
        msgList.add(msg);
        errorCalPersonIdMsgMap.put(calPersonId, msgList);
    }

    /**
     * Returns the map held in the field itself, so readers also see messages added afterwards.
     */
    Map<Long, List<String>> getErrorCalPersonIdMsgMap() {
        return this.errorCalPersonIdMsgMap;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public CalResultItemEnum getItemEnum() {
        return itemEnum;
    }

    public DynamicObject getTask() {
        return task;
    }

    public void setTask(DynamicObject task) {
        this.task = task;
    }
}

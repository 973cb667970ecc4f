/*
 * Splits a payroll task's calculation period into date segments per calculated person and salary
 * item, driven by proration events, and also removes such segments and checks whether stored ones
 * are stale. The constructor reads the task's period and the salary items of its calc rule.
 * generateProration then queries events, saves event-to-person relation rows, builds segment
 * records, filters them against salary file versions, saves them, and flags the persons and events
 * that are used. deleteProration undoes this for given person ids and frees events that no
 * remaining relation references. checkUpdate rebuilds segments in memory for a new set of persons
 * and adds to the caller's set the salary file version ids whose events or segment dates differ
 * from the stored ones. The fields are shared state: checkUpdate replaces salaryFileIdList and
 * checkProrationResult replaces calPersonList, so later calls on the same instance see those
 * values.
 */
package kd.swc.hscs.business.addperson.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 分段生成服务
 */
public class ProrationGenerateService {

    public final Log log = LogFactory.getLog(ProrationGenerateService.class);

    /**
     * 薪酬核算人员
     */
    private List<DynamicObject> calPersonList;

    /**
     * Salary file ids of the persons, in person order with repeats kept. It stays null when the
     * constructor gets an empty list and is replaced by checkUpdate. It scopes the event query and
     * presizes the nested map in getItemProrationInfoMap.
     */
    private List<Long> salaryFileIdList;

    /**
     * 当前核算任务
     */
    private DynamicObject calTask;

    /**
     * 核算开始日期
     */
    private Date startDate;

    /**
     * 核算结束日期
     */
    private Date endDate;

    /**
     * 算薪规则中的算薪项目
     */
    private Set<Long> calItemIdSet;

    /**
     * The task must carry startdate, enddate and calrulev.id. The calc rule items are loaded even
     * when the person list is empty.
     */
    public ProrationGenerateService(DynamicObject calTask, List<DynamicObject> calPersonList) {
        this.calTask = calTask;
        this.calPersonList = calPersonList;
        this.startDate = calTask.getDate("startdate");
        this.endDate = calTask.getDate("enddate");
        if (!CollectionUtils.isEmpty(calPersonList)) {
            // Repeats are kept, so two persons on one salary file put its id in the list twice.
            this.salaryFileIdList = calPersonList.stream().map(calPerson -> calPerson.getLong("salaryfile")).collect(Collectors.toList());
        }

        collectCalItem();
    }

    /**
     * Loads the calc rule named by the task and keeps the salary item ids of its item entries.
     * batchCreateSlProrationRecord skips any event item that is not in this set, so an item
     * missing from the rule never gets segments.
     */
    private void collectCalItem() {
        Long calRuleId = calTask.getLong("calrulev.id");
        SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRule = calRuleHelper.queryOne("salaryitem.id", calRuleId);
        DynamicObjectCollection entrys = calRule.getDynamicObjectCollection("calruleitementry");
        this.calItemIdSet = new HashSet<>(entrys.size());
        for (DynamicObject entry : entrys) {
            calItemIdSet.add(entry.getLong("salaryitem.id"));
        }
    }

    /**
     * 生成分段结果
     */
    public void generateProration() {
        // With no persons there is nothing to segment, and salaryFileIdList would still be null
        // for the event query.
        if (CollectionUtils.isEmpty(calPersonList)) {
            return;
        }
        /** 项目分段 */
        this.generateItemProration();
    }

    /**
     * 删除分段相关数据
     *
     * @param calPersonIdSet 核算人员ID集合
     */
    public static void deleteProration(Set<Long> calPersonIdSet) {
        if (CollectionUtils.isEmpty(calPersonIdSet)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calprorationrel");
        QFilter[] filters = new QFilter[]{new QFilter("calpersonid", "in", calPersonIdSet)};

        // Only the relation id and event id are read: the ids to delete the relation rows, and the
        // event ids to decide which events become unreferenced.
        DynamicObject[] calProrationRels = helper.queryOriginalArray("id,prorationevent.id", filters);
        if (calProrationRels == null || calProrationRels.length == 0) {
            return;
        }

        Object[] pks = new Object[calProrationRels.length];
        // A list rather than a set, so an event linked to several persons appears once per
        // relation; removeAll below drops every copy.
        List<Long> eventIds = new LinkedList<>();
        for (int index = 0; index < calProrationRels.length; index++) {
            pks[index] = calProrationRels[index].get("id");
            eventIds.add(calProrationRels[index].getLong("prorationevent.id"));
        }

        // 删除关系
        helper.delete(pks);
        // 查询关系是否被其他任务使用
        DynamicObjectCollection existRels = helper.queryOriginalCollection("prorationevent.id",
                new QFilter[]{new QFilter("prorationevent.id", "in", eventIds)});
        // The relation rows were deleted above, so any event id found here comes from a relation
        // of another person or task, and that event stays referenced.
        Set<Long> existEventIdSet = existRels.stream().map(existRel -> existRel.getLong("prorationevent.id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(existEventIdSet)) {
            // 从待变更删除存在的预制分段
            eventIds.removeAll(existEventIdSet);
        }

        if (!CollectionUtils.isEmpty(eventIds)) {
            // 不再被引用的事件恢复为未引用状态
            helper.setEntityName("hsas_prorationevent");
            // Events left in the list have no relation anywhere, so their referencestatus goes
            // back to 1. generateItemProration sets it to 2 when a saved segment carries the
            // event.
            DynamicObject[] prorationEvents = helper.query(eventIds.toArray());
            for (DynamicObject prorationEvent : prorationEvents) {
                prorationEvent.set("referencestatus", "1");
            }
            helper.update(prorationEvents);
        }

        // 删除项目分段
        helper.setEntityName("hsas_slprorationrecord");
        // Segment records use the same calpersonid filter as the relations, so the same persons'
        // segments are removed.
        helper.deleteByFilter(filters);
    }

    /**
     * The order of steps matters. Relations are saved first, then segments; persons and events are
     * then flagged from the saved segments, so only events carried by a surviving segment get
     * referencestatus 2.
     */
    private void generateItemProration() {
        log.info("开始处理项目分段。");
        Date startHandleDate = new Date();
        DynamicObject[] itemProrationEvents = queryProrationEvent("0");
        if (itemProrationEvents == null || itemProrationEvents.length == 0) {
            log.info("项目分段提前结束，无需分段");
            return;
        }

        // One timestamp and one user id are stamped on every relation and segment row of this run.
        Date date = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        // An event names only a salary file, so grouping persons by salary file is how an event is
        // tied to a person.
        Map<Long, List<DynamicObject>> calPersonMap =
                calPersonList.stream().collect(Collectors.groupingBy(calPerson -> calPerson.getLong("salaryfile")));

        /** 创建分段和预制分段事件关系记录 */
        DynamicObjectType calProrationRelType = EntityMetadataCache.getDataEntityType("hsas_calprorationrel");
        // One relation is built per queried event and saved before any segment is built. The
        // relations therefore exist even when no segment survives the version check and the method
        // returns early below.
        List<DynamicObject> calProrationRelList = createCalProrationRel(calProrationRelType, calPersonMap, itemProrationEvents, userId, date);
        new SWCDataServiceHelper("hsas_calprorationrel").save(calProrationRelList.toArray(new DynamicObject[0]));
        log.info("生成分段事件关系记录数{}条。", calProrationRelList.size());

        List<DynamicObject> slProrationRecordList = batchCreateSlProrationRecord(itemProrationEvents, calPersonMap, userId, date);
        if (CollectionUtils.isEmpty(slProrationRecordList)) {
            log.info("项目分段提前结束，无需分段");
            return;
        }

        new SWCDataServiceHelper("hsas_slprorationrecord").save(slProrationRecordList.toArray(new DynamicObject[0]));

        /** 修改薪资核算人员，事件分段标记 */
        Set<Long> prorationCalPersonIdSet = new HashSet<>(calPersonList.size());
        // Collects the events actually written into a saved segment. Events that were queried but
        // are carried by no surviving segment are absent and keep their reference status.
        Set<Long> usedEventIdSet = new HashSet<>(itemProrationEvents.length);
        for (DynamicObject slProrationRecord : slProrationRecordList) {
            prorationCalPersonIdSet.add(slProrationRecord.getLong("calpersonid"));
            DynamicObjectCollection events = slProrationRecord.getDynamicObjectCollection("prorationevent");
            for (DynamicObject event : events) {
                // Each entry of the multi-value prorationevent field holds the event under
                // fbasedataid.
                usedEventIdSet.add(event.getDynamicObject("fbasedataid").getLong("id"));
            }
        }

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Persons are re-read by id with only id and isproration, and each one that has a saved
        // segment gets isproration set to 1.
        DynamicObject[] calPersons = calPersonHelper.query("id,isproration", new QFilter[]{new QFilter("id", "in", prorationCalPersonIdSet)});
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("isproration", "1");
        }
        calPersonHelper.update(calPersons);

        List<DynamicObject> updateEvents = new ArrayList<>(itemProrationEvents.length);
        for (DynamicObject itemProrationEvent : itemProrationEvents) {
            // Only events referenced by a saved segment change to status 2.
            if (usedEventIdSet.contains(itemProrationEvent.getLong("id"))) {
                itemProrationEvent.set("referencestatus", "2");
                updateEvents.add(itemProrationEvent);
            }
        }
        if (!CollectionUtils.isEmpty(updateEvents)) {
            new SWCDataServiceHelper("hsas_prorationevent").update(updateEvents.toArray(new DynamicObject[0]));
        }

        Date endHandleTime = new Date();
        log.info("项目分段处理结束，耗时{}秒，生成分段事件关系记录数{}条。"
                , SWCDateTimeUtils.secondsTo(endHandleTime.getTime() - startHandleDate.getTime())
                , slProrationRecordList.size());
    }

    /**
     * 批量生成项目分段记录
     *
     * @param itemProrationEvents 项目预制分段事件
     * @param calPersonMap        当前核算人员
     * @param userId              用户ID
     * @param date                日期
     * @return List<DynamicObject> 分段记录
     */
    private List<DynamicObject> batchCreateSlProrationRecord(DynamicObject[] itemProrationEvents,
                                                             Map<Long, List<DynamicObject>> calPersonMap,
                                                             Long userId, Date date) {
        log.info("开始批量创建项目分段记录");
        // Events are grouped by salary file, then by item, keeping the query order of date
        // ascending and newest creation first; createSlProrationRecord relies on that order.
        Map<Long, Map<Long, List<DynamicObject>>> prorationInfoMap = getItemProrationInfoMap(itemProrationEvents);
        List<DynamicObject> slProrationRecordList = new LinkedList<>();
        // Loops over the persons rather than the map, so two persons on one salary file each get
        // their own segments from the same events.
        for (DynamicObject calPerson : calPersonList) {
            Long salaryFileId = calPerson.getLong("salaryfile");
            Long calPersonId = calPerson.getLong("id");

            Map<Long, List<DynamicObject>> itemInfo = prorationInfoMap.get(salaryFileId);
            if (itemInfo == null) {
                continue;
            }

            for (Map.Entry<Long, List<DynamicObject>> entry : itemInfo.entrySet()) {
                Long salaryItemId = entry.getKey();
                List<DynamicObject> prorationEventList = entry.getValue();
                // Items outside the calc rule are skipped, so an event item the rule does not
                // calculate never gets segments.
                if (!calItemIdSet.contains(salaryItemId) || CollectionUtils.isEmpty(prorationEventList)) {
                    continue;
                }

                // The capacity is the event count plus one, because a leading segment from the
                // period start may be added.
                List<DynamicObject> newProrationRecordList = new ArrayList<>(prorationEventList.size() + 1);
                createSlProrationRecord(prorationEventList, newProrationRecordList, calPersonId, salaryItemId, userId, date);
                // 修补最后一条分段数据
                if (!CollectionUtils.isEmpty(newProrationRecordList)) {
                    // createSlProrationRecord leaves the last segment open, and it is closed at
                    // the task end date. Example: a period from day 1 to day 30 with events on day
                    // 10 and day 20 gives the segments day 1-9, day 10-19 and day 20-30.
                    newProrationRecordList.get(newProrationRecordList.size() - 1).set("enddate", endDate);
                }

                slProrationRecordList.addAll(newProrationRecordList);
            }
        }

        // Runs once over all persons' records and removes, in place, every segment that no salary
        // file version overlaps. calPersonMap is used here only for its salary file ids.
        checkSalaryFilev(slProrationRecordList, calPersonMap.keySet());

        return slProrationRecordList;
    }

    /**
     * 创建分段记录
     *
     * @param prorationEventList 分段事件
     * @param userId             用户ID
     * @param date               日期
     */
    private void createSlProrationRecord(List<DynamicObject> prorationEventList, List<DynamicObject> newProrationRecordList, Long calPersonId, Long salaryItemId, Long userId, Date date) {
        // Appends to newProrationRecordList instead of returning a list, and closes each previous
        // segment on the day before the next event date.
        DynamicObjectType slProrationRecordType = EntityMetadataCache.getDataEntityType("hsas_slprorationrecord");
        // Only the first event per date counts. Because the query puts the newest creation first,
        // the latest created event on a date wins for this item.
        Set<Date> dateSet = new HashSet<>(prorationEventList.size());
        for (DynamicObject prorationEvent : prorationEventList) {
            Date prorationDate = prorationEvent.getDate("prorationdate");
            if (dateSet.contains(prorationDate)) {
                continue;
            }
            dateSet.add(prorationDate);

            List<Long> eventIdList = new ArrayList<>(1);
            eventIdList.add(prorationEvent.getLong("id"));

            // 如果开始无分段，插入默认分段
            if (CollectionUtils.isEmpty(newProrationRecordList) && prorationDate.after(startDate)) {
                // The first event starts after the period start, so a head segment from startDate
                // covers the days before it. That head segment gets an event only when it is
                // closed below.
                DynamicObject headRecord = generateSlProrationRecord(slProrationRecordType, calPersonId, salaryItemId, startDate, userId, date);
                newProrationRecordList.add(headRecord);
            }

            // 当前分段
            DynamicObject slProrationRecord = generateSlProrationRecord(slProrationRecordType, calPersonId, salaryItemId, prorationDate, userId, date);
            // The new segment carries the event that opened it.
            SWCHisBaseDataHelper.setMulBaseDataFieldValue(slProrationRecord, "prorationevent", eventIdList);

            if (!CollectionUtils.isEmpty(newProrationRecordList)) {
                // 修补上一条分段信息
                Date lastEndDate = SWCDateTimeUtils.addDay(prorationDate, -1L);
                DynamicObject lastProrationRecord = newProrationRecordList.get(newProrationRecordList.size() - 1);
                lastProrationRecord.set("enddate", lastEndDate);
                SWCHisBaseDataHelper.setMulBaseDataFieldValue(lastProrationRecord, "prorationevent", eventIdList);
            }

            // The new segment is added only after the previous one has been patched, so the get
            // above found the previous segment and not this one.
            newProrationRecordList.add(slProrationRecord);
        }
    }

    /**
     * 校验档案版本是否在分段中间失效
     *
     * @param slProrationRecordList 记录分段
     */
    private void checkSalaryFilev(List<DynamicObject> slProrationRecordList, Set<Long> salaryFileIdSet) {
        // A segment is kept when at least one selected version of the person's salary file
        // overlaps it. A version overlaps when it starts on or before the segment end and has no
        // end or ends on or after the segment start.
        log.info("开始校验档案版本");
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("boid", "in", salaryFileIdSet);
        filter.and(new QFilter("paystatus", "=", "1"));
        filter.and(BaseDataHisHelper.getHisVerFilter());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and("datastatus", "in", Arrays.asList("0", "1", "2"));
        // The filters choose which versions count, and sorting by bsed is what lets the loop below
        // stop early.
        DynamicObjectCollection salaryFiles = salaryFileHelper.queryOriginalCollection("boid,bsed,bsled"
                , new QFilter[]{filter}, "bsed asc");
        Map<Long, List<DynamicObject>> salaryFileMap = salaryFiles.stream()
                .collect(Collectors.groupingBy(salaryFile -> salaryFile.getLong("boid")));
        // Collectors.toMap throws on a duplicate key, so the person ids in calPersonList must be
        // unique.
        Map<Long, Long> salaryFileIdMap = calPersonList.stream().collect(Collectors.toMap(calPerson -> calPerson.getLong("id")
                , calPerson -> calPerson.getLong("salaryfile")));

        Iterator<DynamicObject> iterator = slProrationRecordList.iterator();
        while (iterator.hasNext()) {
            DynamicObject record = iterator.next();
            Date prorationStartDate = record.getDate("startdate");
            Date prorationEndDate = record.getDate("enddate");
            Long calPersonId = record.getLong("calpersonid");
            List<DynamicObject> salaryFilevList = salaryFileMap.get(salaryFileIdMap.get(calPersonId));
            // A person whose salary file has no selected version loses every segment.
            if (CollectionUtils.isEmpty(salaryFilevList)) {
                iterator.remove();
                continue;
            }

            boolean isFail = true;
            for (DynamicObject salaryFilev : salaryFilevList) {
                Date bsed = salaryFilev.getDate("bsed");
                Date bsled = salaryFilev.getDate("bsled");
                // A version without a start date cannot be placed and is ignored.
                if (bsed == null) {
                    continue;
                }
                // The versions are in start order, so once one begins after the segment ends, no
                // later one can overlap it.
                if (bsed.after(prorationEndDate)) {
                    break;
                }
                // Example: for a segment from day 10 to 19 and a version from day 1 to 12, start 1
                // is not after 19 and end 12 is not before 10, so the segment is kept. A single
                // version from day 1 to 8 would drop it.
                if (bsled == null || !bsled.before(prorationStartDate)) {
                    isFail = false;
                    break;
                }
            }
            if (isFail) {
                iterator.remove();
            }
        }
    }

    /**
     * 生成分段记录
     *
     * @param slProrationRecordType 实体
     * @param startDate             开始日期
     * @param userId                用户ID
     * @param date                  日期
     * @return DynamicObject
     */
    private DynamicObject generateSlProrationRecord(DynamicObjectType slProrationRecordType, Long calPersonId, Long salaryItemId, Date startDate, Long userId, Date date) {
        // The end date is left unset here and is filled by createSlProrationRecord or its caller.
        // In checkProrationResult, userId and date arrive as null because those records are never
        // saved.
        DynamicObject slProrationRecord = (DynamicObject) slProrationRecordType.createInstance();
        slProrationRecord.set("calpersonid", calPersonId);
        slProrationRecord.set("salaryitem", salaryItemId);
        slProrationRecord.set("startdate", startDate);
        slProrationRecord.set("creator", userId);
        slProrationRecord.set("modifier", userId);
        slProrationRecord.set("createtime", date);
        slProrationRecord.set("modifytime", date);
        slProrationRecord.set("caltaskid", calTask.getLong("id"));
        return slProrationRecord;
    }

    /**
     * 创建分段和分段事件关系记录
     *
     * @param calPersonMap        核算人员
     * @param itemProrationEvents 分段事件
     * @param userId              用户ID
     * @param date                时间
     * @return List<DynamicObject>
     */
    private List<DynamicObject> createCalProrationRel
    (DynamicObjectType calProrationRelType, Map<Long, List<DynamicObject>> calPersonMap, DynamicObject[] itemProrationEvents, Long userId, Date date) {
        // Makes one relation per event. Its person is the first one grouped under the event's
        // salary file; that group exists because the event query is limited to these persons'
        // salary files.
        Long calTaskId = calTask.getLong("id");
        List<DynamicObject> newCalProrationRelList = new LinkedList<>();
        for (DynamicObject prorationEvent : itemProrationEvents) {
            DynamicObject calProrationRel = (DynamicObject) calProrationRelType.createInstance();
            calProrationRel.set("prorationevent", prorationEvent.getLong("id"));
            calProrationRel.set("caltask", calTaskId);
            calProrationRel.set("calpersonid", calPersonMap.get(prorationEvent.getLong("salaryfile.id")).get(0).getLong("id"));
            calProrationRel.set("creator", userId);
            calProrationRel.set("modifier", userId);
            calProrationRel.set("createtime", date);
            calProrationRel.set("modifytime", date);

            newCalProrationRelList.add(calProrationRel);
        }
        return newCalProrationRelList;
    }

    /**
     * 按档案、薪酬项目组装分段事件：档案ID->项目ID->分段事件
     *
     * @param itemProrationEvents 分段事件
     * @return Map
     */
    private Map<Long, Map<Long, List<DynamicObject>>> getItemProrationInfoMap(DynamicObject[] itemProrationEvents) {
        // A null or empty input yields an empty map.
        if (itemProrationEvents == null || itemProrationEvents.length == 0) {
            return new HashMap<>(0);
        }

        // salaryFileIdList must be set when this line runs; its size only presizes the map.
        Map<Long, Map<Long, List<DynamicObject>>> proratinInfoMap = new HashMap<>(salaryFileIdList.size());
        Map<Long, List<DynamicObject>> itemInfo;
        for (DynamicObject proratinEvent : itemProrationEvents) {
            Long salaryFileId = proratinEvent.getLong("salaryfile.id");
            DynamicObjectCollection salaryItems = proratinEvent.getDynamicObjectCollection("salaryitem");

            // An event tied to several salary items is added to each item's list, so one event can
            // split several items.
            itemInfo = proratinInfoMap.computeIfAbsent(salaryFileId, key -> new HashMap<>(16));
            for (DynamicObject salaryItem : salaryItems) {
                Long salaryItemId = salaryItem.getDynamicObject("fbasedataid").getLong("id");
                List<DynamicObject> eventList = itemInfo.computeIfAbsent(salaryItemId, key -> new LinkedList<>());
                eventList.add(proratinEvent);
            }
        }

        return proratinInfoMap;
    }

    /**
     * 查询可用分段事件，按薪资核算组中对应场景的日期生成规则过滤
     *
     * @return DynamicObject[]
     */
    private DynamicObject[] queryProrationEvent(String prorationType) {
        // The generation rule comes from the payroll group's entry for the task's scene. Only the
        // rule in the first returned row is used.
        Long payrollGrpId = calTask.getLong("payrollgroupv.id");
        Long payrollScenevId = calTask.getLong("payrollscene.id");
        SWCDataServiceHelper payrollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        // 这里是获取项目分段生成来源的日期生成规则
        QFilter filter = new QFilter("id", "=", payrollGrpId);
        filter.and(new QFilter("payrollsceneentry.payrollscene", "=", payrollScenevId));
        DynamicObjectCollection payrollGrps = payrollGrpHelper.queryOriginalCollection("payrollsceneentry.prorationgenrule.id", new QFilter[]{filter});
        // With no matching scene entry there is no rule, and callers treat null as "no events".
        if (CollectionUtils.isEmpty(payrollGrps)) {
            return null;
        }

        SWCDataServiceHelper prorationEventHelper = new SWCDataServiceHelper("hsas_prorationevent");
        // The date window is open at the period start and closed at the end: an event dated on the
        // start date is excluded, and one dated on the end date is included.
        filter = new QFilter("salaryFile", "in", salaryFileIdList);
        filter.and(new QFilter("prorationtype", "=", prorationType));
        filter.and(new QFilter("prorationdate", "<=", this.endDate));
        filter.and(new QFilter("prorationdate", ">", this.startDate));
        filter.and(new QFilter("prorationgenrule", "=", payrollGrps.get(0).getLong("payrollsceneentry.prorationgenrule.id")));
        filter.and(new QFilter("eventstatus", "=", "1"));
        // Events are sorted by date ascending, then newest creation first. createSlProrationRecord
        // keeps only the first event per date, so this order decides which event wins.
        DynamicObject[] proratinEvents = prorationEventHelper.query("id,salaryitem.id,prorationdate,salaryfile.id,createtime,referencestatus", filter.toArray(), "prorationdate asc,createtime desc");

        return proratinEvents;
    }

    /**
     * 分段更新校验
     *
     * @param newCalPersons 新
     * @param oldCalPersons 旧
     */
    public void checkUpdate(DynamicObjectCollection newCalPersons, DynamicObject[] oldCalPersons, Set<Long> updateIdsCache) {
        // updateIdsCache is both input and output: versions already in it are skipped, and
        // versions whose segments need a refresh are added to it.
        log.info("开始校验分段更新");
        // New persons get ids now because the maps below key new persons to old persons by id.
        long[] ids = DB.genLongIds("t_hsas_calperson", newCalPersons.size());
        for (int index = 0; index < newCalPersons.size(); index++) {
            newCalPersons.get(index).set("id", ids[index]);
        }

        List<DynamicObject> waitToCheckNewCalPersons = new ArrayList<>(oldCalPersons.length);
        List<Long> oldCalPersonIdList = new LinkedList<>();
        Map<Long, Long> calPersonIdMap = new HashMap<>(oldCalPersons.length);
        // Replaces the salary file list so that the event query below covers only the persons
        // still to check.
        salaryFileIdList = new ArrayList<>(oldCalPersons.length);

        // The two inputs are paired by index, so newCalPersons must hold at least as many elements
        // as oldCalPersons, in the same order.
        for (int index = 0; index < oldCalPersons.length; index++) {
            DynamicObject oldCalPerson = oldCalPersons[index];
            DynamicObject newCalPerson = newCalPersons.get(index);
            if (!updateIdsCache.contains(newCalPerson.getLong("salaryfilev.id"))) {
                waitToCheckNewCalPersons.add(newCalPerson);
                oldCalPersonIdList.add(oldCalPerson.getLong("id"));
                salaryFileIdList.add(oldCalPerson.getLong("salaryfile.id"));
                calPersonIdMap.put(newCalPerson.getLong("id"), oldCalPerson.getLong("id"));
            }
        }

        if (CollectionUtils.isEmpty(oldCalPersonIdList)) {
            return;
        }

        DynamicObject[] itemProrationEvents = queryProrationEvent("0");
        if (itemProrationEvents == null || itemProrationEvents.length == 0) {
            log.info("项目分段更新检测提前结束，无需分段");
            return;
        }

        // 分段事件变更检测
        this.checkEventChange(itemProrationEvents, oldCalPersonIdList, waitToCheckNewCalPersons, updateIdsCache, calPersonIdMap);
        // 分段内容检测
        if (!CollectionUtils.isEmpty(waitToCheckNewCalPersons)) {
            // checkEventChange has already removed the flagged persons, so only the rest go
            // through the rebuild and the date comparison.
            this.checkProrationResult(itemProrationEvents, oldCalPersonIdList, waitToCheckNewCalPersons, calPersonIdMap, updateIdsCache);
        }

        log.info("校验分段更新结束");
    }

    /**
     * 比较之前分段结果和计算结果是否相同
     *
     * @param itemProrationEvents 项目预制分段
     * @param oldCalPersonIdList  旧核算人员
     * @param newCalPersons       新核算人员
     */
    private void checkProrationResult(DynamicObject[] itemProrationEvents, List<Long> oldCalPersonIdList
            , List<DynamicObject> newCalPersons, Map<Long, Long> calPersonIdMap, Set<Long> updateIdsCache) {
        // Stored segments are read sorted by start date and the rebuilt ones come out in date
        // order, so the two sets of lists can be compared position by position.
        log.info("开始检查分段备份结果是否变化");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_slprorationrecord");
        DynamicObjectCollection oldRecords = helper.queryOriginalCollection("salaryitem.id,calpersonid,startdate,enddate"
                , new QFilter[]{new QFilter("calpersonid", "in", oldCalPersonIdList)}, "startdate asc");
        Map<Long, Map<Long, List<String>>> oldItemInfoMap = new HashMap<>(oldCalPersonIdList.size());
        for (DynamicObject slProrationRecord : oldRecords) {
            Map<Long, List<String>> itemInfo = oldItemInfoMap.computeIfAbsent(slProrationRecord.getLong("calpersonid")
                    , key -> new HashMap<>(16));
            List<String> itemList = itemInfo.computeIfAbsent(slProrationRecord.getLong("salaryitem.id")
                    , key -> new ArrayList<>(10));
            // Each segment becomes a start_end string of yyyy-MM-dd dates, so the comparison
            // ignores the time of day and every other field.
            itemList.add(SWCDateTimeUtils.format(slProrationRecord.getDate("startdate"), "yyyy-MM-dd")
                    + '_' + SWCDateTimeUtils.format(slProrationRecord.getDate("enddate"), "yyyy-MM-dd"));
        }

        // batchCreateSlProrationRecord and checkSalaryFilev read calPersonList, so it must be
        // replaced before the call, and the instance keeps the new list afterwards.
        this.calPersonList = newCalPersons;
        Map<Long, List<DynamicObject>> calPersonMap =
                newCalPersons.stream().collect(Collectors.groupingBy(calPerson -> calPerson.getLong("salaryfile")));
        List<DynamicObject> slProrationRecordList = batchCreateSlProrationRecord(itemProrationEvents, calPersonMap, null, null);

        Map<Long, Map<Long, List<String>>> itemInfoMap = new HashMap<>(newCalPersons.size());
        for (DynamicObject slProrationRecord : slProrationRecordList) {
            Map<Long, List<String>> itemInfo = itemInfoMap.computeIfAbsent(slProrationRecord.getLong("calpersonid")
                    , key -> new HashMap<>(16));
            // The rebuilt records hold the item id directly in salaryitem, while the stored ones
            // are read through salaryitem.id.
            List<String> itemList = itemInfo.computeIfAbsent(slProrationRecord.getLong("salaryitem")
                    , key -> new ArrayList<>(10));
            itemList.add(SWCDateTimeUtils.format(slProrationRecord.getDate("startdate"), "yyyy-MM-dd")
                    + '_' + SWCDateTimeUtils.format(slProrationRecord.getDate("enddate"), "yyyy-MM-dd"));
        }

        Map<Long, DynamicObject> calPersonMapWithId = newCalPersons.stream().collect(Collectors.toMap(calPerson -> calPerson.getLong("id"), calPerson -> calPerson));
        // Only persons with at least one rebuilt segment are compared.
        for (Map.Entry<Long, Map<Long, List<String>>> itemInfo : itemInfoMap.entrySet()) {
            checkDateValid(itemInfo, oldItemInfoMap, calPersonIdMap, updateIdsCache, calPersonMapWithId);
        }
    }

    /**
     * 校验日期是否一致
     *
     * @param itemInfo         新分段信息
     * @param oldItemInfoMap   旧分段信息
     * @param calPersonIdMap   人员id
     * @param updateIdsCache   档案版本缓存
     * @param calPersonMapWithId 核算人员MAP
     */
    private void checkDateValid(Map.Entry<Long, Map<Long, List<String>>> itemInfo
            , Map<Long, Map<Long, List<String>>> oldItemInfoMap, Map<Long, Long> calPersonIdMap
            , Set<Long> updateIdsCache, Map<Long, DynamicObject> calPersonMapWithId) {
        // Any difference adds the new person's salary file version id to updateIdsCache and stops.
        // Items that appear only in the stored segments are not checked.
        Long newCalPersonId = itemInfo.getKey();
        // calPersonIdMap maps the new person id back to the old one whose stored segments are
        // compared.
        Map<Long, List<String>> oldItemInfo = oldItemInfoMap.get(calPersonIdMap.get(newCalPersonId));
        if (oldItemInfo == null) {
            // 旧人员无分段记录，需要刷新数据
            updateIdsCache.add(calPersonMapWithId.get(newCalPersonId).getLong("salaryfilev.id"));
            return;
        }
        for (Map.Entry<Long, List<String>> itemEntry : itemInfo.getValue().entrySet()) {
            List<String> oldItemList = oldItemInfo.get(itemEntry.getKey());
            List<String> newItemList = itemEntry.getValue();
            // Example: two stored segments against three rebuilt ones differ in count, so the
            // version is flagged at once.
            if (CollectionUtils.isEmpty(oldItemList) || oldItemList.size() != newItemList.size()) {
                updateIdsCache.add(calPersonMapWithId.get(newCalPersonId).getLong("salaryfilev.id"));
                break;
            }
            boolean isDiffernt = false;
            for (int index = 0; index < newItemList.size(); index++) {
                log.info(MessageFormat.format("compare proration item:{0}, new:{1}, old:{2}", itemEntry.getKey()
                        , newItemList.get(index), oldItemList.get(index)));
                // This position-wise string comparison relies on both lists being in start-date
                // order.
                if (!SWCStringUtils.equals(newItemList.get(index), oldItemList.get(index))) {
                    isDiffernt = true;
                    break;
                }
            }
            if (isDiffernt) {
                updateIdsCache.add(calPersonMapWithId.get(newCalPersonId).getLong("salaryfilev.id"));
                return;
            }
        }
    }

    /**
     * 校验分段事件是否发生变更
     *
     * @param itemProrationEvents 项目分段事件
     * @param oldCalPersonIdList  旧核算人员ID
     * @param newCalPersons       新核算人员
     */
    private void checkEventChange(DynamicObject[] itemProrationEvents, List<Long> oldCalPersonIdList, List<DynamicObject> newCalPersons, Set<Long> updateIdsCache, Map<Long, Long> calPersonIdMap) {
        // Events that no relation row links to an old person count as new. Every person on those
        // events' salary files is flagged and removed from further checks.
        log.info("开始校验分段事件变更");
        Map<Long, DynamicObject> eventMap =
                Arrays.stream(itemProrationEvents).collect(Collectors.toMap(event -> event.getLong("id"), event -> event));

        SWCDataServiceHelper calProrationRelHelper = new SWCDataServiceHelper("hsas_calprorationrel");

        DynamicObjectCollection calProrationRels =
                calProrationRelHelper.queryOriginalCollection("id,prorationevent.id"
                        , new QFilter[]{new QFilter("calpersonid", "in", oldCalPersonIdList)});
        for (DynamicObject calProrationRel : calProrationRels) {
            // Removing the linked events leaves only those that no old relation refers to.
            eventMap.remove(calProrationRel.getLong("prorationevent.id"));
        }
        if (eventMap.size() == 0) {
            log.info("未发生分段事件变更");
            return;
        }

        Set<Long> salaryFileIdSet = eventMap.values().stream().map(event -> event.getLong("salaryfile.id")).collect(Collectors.toSet());
        Iterator<DynamicObject> iterator = newCalPersons.iterator();
        while (iterator.hasNext()) {
            DynamicObject calPerson = iterator.next();
            if (salaryFileIdSet.contains(calPerson.getLong("salaryfile"))) {
                updateIdsCache.add(calPerson.getLong("salaryfilev.id"));
                // Removing from newCalPersons and oldCalPersonIdList changes the caller's lists,
                // so checkProrationResult skips these persons.
                iterator.remove();
                // calPersonIdMap.get returns a Long, so List.remove(Object) is chosen and the old
                // id is removed by value, not by index.
                oldCalPersonIdList.remove(calPersonIdMap.get(calPerson.getLong("id")));
            }
        }
        log.info("校验分段事件变更校验结束");
    }
}

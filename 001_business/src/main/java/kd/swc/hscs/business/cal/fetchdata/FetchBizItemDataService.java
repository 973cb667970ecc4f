/*
 * Loads business-item data records for a set of calculation persons, keeps those valid for the
 * calculation period, reduces each item's records to one value by the item's consume method, and
 * writes the values into per-person result maps supplied by the caller. handleBsItemData is the
 * entry point. It reads the business items and, for formal runs, first clears this task's old
 * relation records and recounts usage. It then passes recurring and non-recurring records
 * separately through buildBsItemDataMap, getBizDataAndCalTaskRelMap and dealBsPeriodProrateData.
 * The last of these fills the result maps and ends in updateBizDataUsageCount, which writes usage
 * counts and relation records in a new transaction. The constructor's maps and the exchange-rate
 * cache are shared with the caller and filled in place.
 */
package kd.swc.hscs.business.cal.fetchdata;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizConsumeMethodEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalResultItem;

import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;

public class FetchBizItemDataService {

    private static final Log logger = LogFactory.getLog(FetchBizItemDataService.class);
    /**
     * Keys of the per-record map built by addBizDataToMap; they hold parallel lists of the period
     * ids and task ids taken from existing relation rows.
     */
    private static final String BIZDATA_CALPERIOD_IDS_KEY = "bizDataAndCalPeriodIds";
    private static final String BIZDATA_CALTASK_IDS_KEY = "bizDataAndCalTaskIds";
    /**
     * Positions of the start and end parts after a date range string is split on "@".
     */
    private static final Integer INDEX_ZERO = 0;
    private static final Integer INDEX_ONE = 1;
    /**
     * Data type code compared ignoring case; values of this type are treated as money and
     * converted through the exchange-rate helpers.
     */
    public static final String AMOUNT = "amount";
    private List<Long> calPersonIdList;
    private CalParamVO calParam;
    /**
     * Per calculation person, per business-item unique code, the list of "start@end" section
     * ranges; only items listed here get section values in handleBsItemProrationData.
     */
    private Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap;
    /**
     * Cache of exchange-rate lookups keyed "calCurrencyId@orgCurrencyId", shared with the caller
     * so each currency pair is looked up once per cache.
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap;
    /**
     * Per calculation person, unique code to value for the whole calculation period; filled by
     * dealBsPeriodProrateData.
     */
    private Map<Long, Map<String, Object>> itemResultParamMap;
    /**
     * Per calculation person, per section range string, unique code to value; filled by
     * handleBsItemProrationData.
     */
    private Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap;
    /**
     * Filled only in afterTaxCal runs by updateBizDataUsageCount, with ids that gained a relation
     * to a new task; both sets start empty.
     */
    private Set<Long> nonRecurBizDataIdSet;
    private Set<Long> recurBizDataIdSet;
    /**
     * When true, the one-off filter in setBizItemData is skipped and no relation or usage count is
     * written.
     */
    private boolean isOnlyCal;
    private String traceId;

    public FetchBizItemDataService(List<Long> calPersonIdList, CalParamVO calParam,
                                   Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap,
                                   Map<String, ExchangeRateInfo> exrateCacheMap,
                                   Map<Long, Map<String, Object>> itemResultParamMap,
                                   Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap, boolean isOnlyCal) {
        this.calPersonIdList = calPersonIdList;
        this.calParam = calParam;
        this.bsItemProrateRangeQueryMap = bsItemProrateRangeQueryMap;
        this.exrateCacheMap = exrateCacheMap;
        this.itemResultParamMap = itemResultParamMap;
        this.itemSectionResultParamMap = itemSectionResultParamMap;
        this.nonRecurBizDataIdSet = new HashSet<>();
        this.recurBizDataIdSet = new HashSet<>();
        // The trace id is taken from the current request context when the object is built and is
        // reused in later log lines.
        this.traceId = RequestContext.get().getTraceId();
        this.isOnlyCal = isOnlyCal;
    }

    /**
     * 从业务数据表中取得数据，放到Map中
     *
     * @param salaryFileMap
     * @param calResultDataMap
     * @throws Exception
     */
    public void handleBsItemData(Map<Long, Long> salaryFileMap, Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap) throws Exception {
        logger.info("handleBsItemData begin,calBatchId={}", calParam.getCalBatchId());
        // A terminated run returns before anything is read, so the result maps stay as the caller
        // passed them.
        if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
            return;
        }

        CalParamCacheInfo calParamMap = calParam.getCalParamMap();

        // bsIdForFileList从Cache中取得,不用每次都去查询数据库
        Map<String, Object> bsDataMap = calParamMap.getBsMap();
        // Without a cached business map there are no item ids to load; the result maps are left
        // untouched.
        if (null == bsDataMap) {
            return;
        }

        // The list of business item ids is stored under key "2" of the cached map; the cast is
        // unchecked.
        List<Long> bsIdForFileList = (List<Long>) bsDataMap.get("2");
        CalUtils.printLog("bsIdForFileList =>", bsIdForFileList);
        DynamicObjectCollection bizItemColl = getBizItemInfo(bsIdForFileList);
        List<Long> recurBizItemList = new ArrayList<>(10);
        List<Long> nonrecurBizItemList = new ArrayList<>(10);

        // Records are later grouped by bizitem.uniquecode, so item settings are indexed by the
        // same code for lookup in dealBsPeriodProrateData.
        Map<String, DynamicObject> bizItemInfoMap = new HashMap<>(bizItemColl.size());
        for (DynamicObject bizItem : bizItemColl) {
            bizItemInfoMap.put(bizItem.getString("uniquecode"), bizItem);
            Long bizItemId = bizItem.getLong("id");
            // The cycle flag decides which table, recurring or non-recurring, the item's records
            // are read from.
            if (bizItem.getBoolean("cycle")) {
                recurBizItemList.add(bizItemId);
            } else {
                nonrecurBizItemList.add(bizItemId);
            }
        }

        String calType = calParam.getCalType();
        //正式核算才进行数据存储
        if (!SWCStringUtils.equals(calType, "afterTaxCal") && !isOnlyCal) {
            // Runs before any record is read, so the usage counts and relation rows read later no
            // longer include this task's earlier run for these persons; after-tax and
            // only-calculate runs skip it.
            dealCalBizDataRel(calParam.getCalTaskId(), calPersonIdList);
        }

        // 循环业务项
        Set<Long> salaryFileIdSet = salaryFileMap.keySet();
        // 处理周期性表数据
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");

        if (recurBizItemList.size() > 0) {
            // The recurring filter sets no lower bound on the effective date; see
            // getBizDataQFilter.
            QFilter[] qFilters = getBizDataQFilter(calParamMap, salaryFileIdSet, recurBizItemList, true);
            DynamicObjectCollection bsItemDataColl = getRecBsItemData(bizDataHelper, qFilters);

            Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap = new HashMap<>(16);
            List<Long> recurBizDataIdList = new ArrayList<>(10);
            // When no record matches, neither the result maps nor any usage count is touched for
            // this table.
            if (bsItemDataColl.size() > 0) {
                buildBsItemDataMap(bsItemDataColl, bsItemDataMap, salaryFileMap, recurBizDataIdList);
                // Keyed by business data id; holds the tasks and periods that already use each
                // record, for the one-off check.
                @NotNull Map<Long, Map<String, List<String>>> bizDataRelMap = getBizDataAndCalTaskRelMap(recurBizDataIdList, true);
                dealBsPeriodProrateData(bsItemDataMap, bizDataRelMap, calResultDataMap, bizDataHelper, true, bizItemInfoMap);
            }
        }
        // 处理非周期性表的数据
        if (nonrecurBizItemList.size() > 0) {
            // Switches the shared helper to the non-recurring table for the reads and the usage
            // update that follow.
            bizDataHelper.setEntityName("hsas_nonrecurbizdata");
            QFilter[] qFilters = getBizDataQFilter(calParamMap, salaryFileIdSet, nonrecurBizItemList, false);
            DynamicObjectCollection bsItemDataColl = getBsItemDataList(bizDataHelper, qFilters);

            Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap = new HashMap<>(16);
            List<Long> nonRecurBizDataIdList = new ArrayList<>(10);
            // Same flow as the recurring pass, with isRecur false, which tightens the date filter
            // and changes the relation flag.
            if (bsItemDataColl.size() > 0) {
                buildBsItemDataMap(bsItemDataColl, bsItemDataMap, salaryFileMap, nonRecurBizDataIdList);
                @NotNull Map<Long, Map<String, List<String>>> bizDataRelMap = getBizDataAndCalTaskRelMap(nonRecurBizDataIdList, false);
                dealBsPeriodProrateData(bsItemDataMap, bizDataRelMap, calResultDataMap, bizDataHelper, false, bizItemInfoMap);
            }
        }
        logger.info("handleBsItemData end,calBatchId= {}", calParam.getCalBatchId());
    }

    /**
     * Deletes this task's relation rows for the given persons, then resets usagecount on each
     * affected record to the number of relation rows still left. Example: record 7 was related to
     * tasks A, B and C, and this task is A; after the delete two rows remain, so its count becomes
     * 2, and with none left it becomes 0.
     */
    private void dealCalBizDataRel(String calTaskIdStr, List<Long> calPersonIdList) {
        // The task id string must parse as a long, or a NumberFormatException is thrown before any
        // change is made.
        Long calTaskId = Long.valueOf(calTaskIdStr);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        // Read before the delete, because the ids of the affected records are needed to know which
        // counts to recompute afterwards.
        DynamicObjectCollection bizDataRelColl = helper.queryOriginalCollection("bizdataid,isrecur",
                new QFilter[]{filter});

        // No relation rows means nothing to delete and no count to change.
        if (bizDataRelColl == null || bizDataRelColl.size() == 0) {
            return;
        }

        // 周期性的bizdataIdSet
        Set<Long> recurBizDataIdSet = new HashSet<>(bizDataRelColl.size());
        // 非周期性的bizdataIdSet
        Set<Long> nonRecurBizDataIdSet = new HashSet<>(bizDataRelColl.size());

        for (DynamicObject bizDataRelObj : bizDataRelColl) {
            long bizDataId = bizDataRelObj.getLong("bizdataid");
            boolean isRecur = bizDataRelObj.getBoolean("isrecur");
            if (isRecur) {
                recurBizDataIdSet.add(bizDataId);
            } else {
                nonRecurBizDataIdSet.add(bizDataId);
            }
        }

        // All deletes and count updates run in their own new transaction. Any exception, or a
        // termination request detected at the end, rolls the whole step back. The exception is
        // logged and passed on to the caller.
        TXHandle txHandle = TX.requiresNew();
        try {

            //先删除数据
            helper.deleteByFilter(new QFilter[]{filter});

            //首先构建周期性表数据
            // 缓存<周期性业务数据ID, usageCount>
            Map<Long, Integer> cacheRecurBizDataUseCount = new HashMap<>(16);
            // This query runs after the delete in the same transaction, so each remaining relation
            // row adds one to its record's count.
            if (recurBizDataIdSet.size() > 0) {
                DynamicObject[] calRecurBizDataRel =
                        helper.query("bizdataid,caltask.id",
                                new QFilter[]{
                                        new QFilter("bizdataid", "in", recurBizDataIdSet),
                                        new QFilter("isrecur", "=", "1")
                                }
                        );
                for (DynamicObject calBizData : calRecurBizDataRel) {
                    Long bizDataId = calBizData.getLong("bizdataid");
                    Integer useCount = cacheRecurBizDataUseCount.get(bizDataId);
                    if (useCount == null) {
                        cacheRecurBizDataUseCount.put(bizDataId, 1);
                    } else {
                        cacheRecurBizDataUseCount.put(bizDataId, useCount + 1);
                    }
                }

                // 如果删除数据后,需要将usage为0的数据也设置为0,不然不更新
                for (Long bizDataId : recurBizDataIdSet) {
                    Integer useCount = cacheRecurBizDataUseCount.get(bizDataId);
                    if (useCount == null) {
                        cacheRecurBizDataUseCount.put(bizDataId, 0);
                    }
                }
            }

            //然后构建非周期性表数据
            Map<Long, Integer> cacheNonRecurBizDataUseCount = new HashMap<>(16);
            // Same counting for non-recurring records, which are filtered by the "0" flag.
            if (nonRecurBizDataIdSet.size() > 0) {
                DynamicObject[] calNonRecurBizDataRel =
                        helper.query("bizdataid,caltask.id",
                                new QFilter[]{
                                        new QFilter("bizdataid", "in", nonRecurBizDataIdSet),
                                        new QFilter("isrecur", "=", "0")
                                }
                        );

                for (DynamicObject calBizData : calNonRecurBizDataRel) {
                    Long bizDataId = calBizData.getLong("bizdataid");
                    Integer useCount = cacheNonRecurBizDataUseCount.get(bizDataId);
                    if (useCount == null) {
                        cacheNonRecurBizDataUseCount.put(bizDataId, 1);
                    } else {
                        cacheNonRecurBizDataUseCount.put(bizDataId, useCount + 1);
                    }
                }

                // 如果删除数据后,需要将usage为0的数据也设置为0,不然不更新
                for (Long bizDataId : nonRecurBizDataIdSet) {
                    Integer useCount = cacheNonRecurBizDataUseCount.get(bizDataId);
                    if (useCount == null) {
                        cacheNonRecurBizDataUseCount.put(bizDataId, 0);
                    }
                }
            }

            //更新周期性bizdata数据引用次数
            QFilter bizRecurDataFilter = new QFilter("id", "in", recurBizDataIdSet);
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
            DynamicObject[] recurBizData = bizDataHelper.query("id,usagecount,modifytime",
                    new QFilter[]{bizRecurDataFilter}, null);
            // One timestamp is shared by every row modified in this step.
            Date date = new Date();
            if (recurBizData != null && recurBizData.length > 0) {
                for (DynamicObject obj : recurBizData) {
                    Long bizDataId = obj.getLong("id");
                    Integer cacheUseCount = cacheRecurBizDataUseCount.get(bizDataId);
                    // After the zero fill above, every queried id has a count entry, so each
                    // returned row gets a new usagecount.
                    if (cacheUseCount != null) {
                        obj.set("usagecount", cacheUseCount);
                        obj.set("modifytime", date);
                    }
                }
                bizDataHelper.update(recurBizData);
            }

            //更新非周期性bizdata数据引用次数
            bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
            QFilter bizNonRecurDataFilter = new QFilter("id", "in", nonRecurBizDataIdSet);
            // Non-recurring rows also carry bizdatarecord, the id of a parent record whose count
            // is derived from its rows.
            DynamicObject[] nonRecurBizData = bizDataHelper.query("id,usagecount,modifytime,bizdatarecord",
                    new QFilter[]{bizNonRecurDataFilter}, null);
            if (nonRecurBizData != null && nonRecurBizData.length > 0) {
                // 记录bizdatarecord的id
                Set<Long> bizDataRecordIdSet = new HashSet<>(16);
                Map<Long, Integer> cacheRecordIdAndUseCountMap = new HashMap<>(16);
                for (DynamicObject obj : nonRecurBizData) {
                    Long bizDataId = obj.getLong("id");
                    Integer cacheUseCount = cacheNonRecurBizDataUseCount.get(bizDataId);
                    if (cacheUseCount != null) {
                        obj.set("usagecount", cacheUseCount);
                        obj.set("modifytime", date);
                    }

                    // A parent id of 0 means the row has no parent and takes no part in the parent
                    // update.
                    long bizDataRecordId = obj.getLong("bizdatarecord");
                    if (bizDataRecordId != 0L) {
                        bizDataRecordIdSet.add(bizDataRecordId);
                    }
                }

                //返回的bizDataRecordArray长度可能为0，此时间接说明一个bizdatarecord包下的数据全部被删除了，数据库脏数据。
                for (DynamicObject obj : nonRecurBizData) {
                    long bizDataRecordId = obj.getLong("bizdatarecord");
                    if (bizDataRecordId != 0L) {
                        //同一bizdatarecord下取明细中最大的引用次数
                        int nonUseCount = obj.getInt("usagecount");
                        Object recordUseCountObj = cacheRecordIdAndUseCountMap.get(bizDataRecordId);
                        if (recordUseCountObj == null) {
                            cacheRecordIdAndUseCountMap.put(bizDataRecordId, nonUseCount);
                        } else {
                            int recordUseCount = (int) recordUseCountObj;
                            if (nonUseCount > recordUseCount) {
                                cacheRecordIdAndUseCountMap.put(bizDataRecordId, nonUseCount);
                            }
                        }
                    }
                }

                SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
                QFilter recordFilter = new QFilter("id", "in", bizDataRecordIdSet);

                DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query("id,usagecount,modifytime",
                        new QFilter[]{recordFilter});
                if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {

                    for (DynamicObject bizDataRecordObj : bizDataRecordArray) {
                        long recordId = bizDataRecordObj.getLong("id");
                        Integer useCount = cacheRecordIdAndUseCountMap.get(recordId);
                        // Here the parent count is overwritten with the derived maximum even when
                        // that is lower; updateBizDataUsageCount instead only raises it.
                        if (useCount != null) {
                            bizDataRecordObj.set("usagecount", useCount);
                            bizDataRecordObj.set("modifytime", date);
                        }
                    }
                }
                // Rows are written before their parents, and both writes sit inside the same
                // transaction as the delete.
                bizDataHelper.update(nonRecurBizData);
                if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
                    bizDataRecordHelper.update(bizDataRecordArray);
                }
            }
            // A termination found after all writes rolls back the delete and the count updates,
            // even though no exception was raised.
            if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
                txHandle.markRollback();
            }
        } catch (Exception e) {
            logger.error("dealCalBizDataRel error!", e);
            //发生异常就回滚
            txHandle.markRollback();
            // The error is logged, the transaction is marked for rollback, and the exception is
            // rethrown unchecked so the calculation stops.
            throw new RuntimeException(e);
        } finally {
            // Closing the handle ends the transaction on every path, whether it was marked for
            // rollback or not.
            txHandle.close();
        }
    }

    /**
     * 获取业务数据与核算任务关系集合
     *
     * @param recurBizDataIdList
     * @param isRec
     * @return
     */
    @NotNull
    private Map<Long, Map<String, List<String>>> getBizDataAndCalTaskRelMap(List<Long> recurBizDataIdList, boolean isRec) {
        // Queries the ids in chunks of at most 1,000,000 and merges every chunk into one map; the
        // result is empty, never null, when nothing is related.
        Map<Long, Map<String, List<String>>> bizDataRelMap = new HashMap<>(16);
        List<List<Long>> splitBizDataIdList = SWCListUtils.split(recurBizDataIdList, 1000000);
        for (List<Long> bizDataIdList : splitBizDataIdList) {
            addBizDataToMap(bizDataIdList, bizDataRelMap, isRec);
        }
        return bizDataRelMap;
    }

    /**
     * For each person and each item code it sets the whole-period value through setBizItemData,
     * then any section values, and gathers one relation record per used record. It ends with a
     * single updateBizDataUsageCount call for this table.
     */
    private void dealBsPeriodProrateData(Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap,
                                         Map<Long, Map<String, List<String>>> bizDataRelMap,
                                         Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap
            , SWCDataServiceHelper bizDataHelper, boolean isRecur, Map<String, DynamicObject> bizItemInfoMap) throws Exception {

        if (bsItemDataMap.size() == 0) {
            logger.info("bsItemDataMap is empty,traceId= {}", traceId);
            return;
        }

        CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
        // The range string is split on "@" into its start and end parts, and the full string is
        // also the key of the whole-period results in calResultDataMap.
        String dateRangeStr = CalUtils.getDataRange(calParamCacheInfo.getStartDate(), calParamCacheInfo.getEndDate());
        String[] dateRange = dateRangeStr.split("@");
        Map<String, Object> bsItemMap = null;

        // Shared by the whole-period and section calls, so a record used in either is counted in
        // the usage update.
        Set<Long> allBsDataIdSet = new HashSet<>(16); // 使用过的业务数据ID集合
        DynamicObjectCollection calBizDataRelList = new DynamicObjectCollection();

        // Keyed by person, record and item, so a record used both for the whole period and for a
        // section yields one relation record.
        Map<String, DynamicObject> calBizDataRelMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> itemEntryValues;
        DynamicObject bizItemInfo = null;
        // 循环导入业务数据
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> itemEntry : bsItemDataMap.entrySet()) {
            Long calPersonId = itemEntry.getKey();
            // 业务项结果
            bsItemMap = itemResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
            // Putting the map back registers a new person's default map; an existing map is simply
            // reused.
            itemResultParamMap.put(calPersonId, bsItemMap);
            // 公式结果项
            Map<String, Map<String, CalResultItem>> bizResultDateDataMap = calResultDataMap.getOrDefault(calPersonId, new HashMap<>(16));
            // A default inner map is not yet stored; it is put back into the person's map after
            // the item loop.
            Map<String, CalResultItem> bizResultDataMap = bizResultDateDataMap.getOrDefault(dateRangeStr, new HashMap<>(16));
            itemEntryValues = itemEntry.getValue();
            for (Map.Entry<String, List<DynamicObject>> entry : itemEntryValues.entrySet()) {
                // The group key is the records' bizitem.uniquecode, which matches the index built
                // in handleBsItemData.
                bizItemInfo = bizItemInfoMap.get(entry.getKey());
                setBizItemData(dateRange, bsItemMap, allBsDataIdSet, entry,
                        bizDataRelMap, bizResultDataMap, calPersonId, calBizDataRelMap, false, bizItemInfo);
                //核算周期按日核算时，按预置周期字段，按项目整理数据。整理结果会包含在bizResultDataMap结果中，和当前核算周期的结果存放在一起。
                //处理按日核算的预置周期额外校验限制
                handleBsItemProrationData(entry, bizDataRelMap, calPersonId, allBsDataIdSet, bizResultDateDataMap,
                        calBizDataRelMap, bizItemInfo);
            }
            // Both put-backs are needed because getOrDefault does not store its default maps.
            bizResultDateDataMap.put(dateRangeStr, bizResultDataMap);
            calResultDataMap.put(calPersonId, bizResultDateDataMap);
        }

        // Only the map's values are saved, so duplicate keys have already collapsed to one
        // relation record.
        calBizDataRelMap.values().forEach(obj -> calBizDataRelList.add(obj));
        Set<Long> calPersonIdSet = bsItemDataMap.keySet();
        // 更新业务数据被引用的次数,需要把前面引用的删除掉
        updateBizDataUsageCount(allBsDataIdSet, bizDataHelper, calBizDataRelList, calPersonIdSet, isRecur);
    }

    /**
     * 设置业务项结果数据(按日核算)
     *
     * @param entry
     * @param bizDataRelMap
     * @param calPersonId
     * @param bizResultDateDataMap
     * @param calBizDataRelMap     过程记录数据
     * @param bizItemInfo
     * @throws ParseException
     */
    private void handleBsItemProrationData(Map.Entry<String, List<DynamicObject>> entry,
                                           Map<Long, Map<String, List<String>>> bizDataRelMap, Long calPersonId,
                                           Set<Long> allBsDataIdSet, Map<String, Map<String, CalResultItem>> bizResultDateDataMap,
                                           Map<String, DynamicObject> calBizDataRelMap, DynamicObject bizItemInfo)
            throws ParseException {

        // Only items that have section ranges configured for this person get section values.
        Map<String, List<String>> itemDateRangeMap = bsItemProrateRangeQueryMap.get(calPersonId);
        if (null == itemDateRangeMap || itemDateRangeMap.get(entry.getKey()) == null) {
            return;
        }
        Map<String, Map<String, Object>> itemSectionResultMap = itemSectionResultParamMap.getOrDefault(calPersonId,
                new HashMap<>(16));
        Map<String, Object> bsItemMap = null;
        List<String> dateRangeList = itemDateRangeMap.get(entry.getKey());
        if (SWCListUtils.isEmpty(dateRangeList)) {
            return;
        }
        String[] dateRangeArray = null;
        for (String dateRange : dateRangeList) {
            // Each section range string is a key in the person's result map, next to the
            // whole-period key.
            Map<String, CalResultItem> bizResultDataMap = bizResultDateDataMap.getOrDefault(dateRange, new HashMap<>(16));
            bsItemMap = itemSectionResultMap.getOrDefault(dateRange, new HashMap<>(16));
            // The range is split into start and end parts that are parsed as "yyyy-MM-dd" in
            // setBizItemData.
            dateRangeArray = dateRange.split("@");
            // With isSection true, no frequency conversion is done; for newest or earliest
            // non-recurring items, the lower bound on the effective date is also dropped.
            setBizItemData(dateRangeArray, bsItemMap, allBsDataIdSet, entry, bizDataRelMap, bizResultDataMap, calPersonId,
                    calBizDataRelMap, true, bizItemInfo);
            bizResultDateDataMap.put(dateRange, bizResultDataMap);
            itemSectionResultMap.put(dateRange, bsItemMap);
        }
        // Registers the person's section map in the shared map in case it was a new default.
        itemSectionResultParamMap.put(calPersonId, itemSectionResultMap);
    }

    /**
     * @param salaryFileIdSet
     * @param bizItemIdList
     * @param isRecur
     * @return
     */
    @NotNull
    private QFilter[] getBizDataQFilter(CalParamCacheInfo calParamMap, Set<Long> salaryFileIdSet, List<Long> bizItemIdList, boolean isRecur) throws ParseException {
        // Both period dates are cut to whole days, so a record effective at any time on the end
        // day still qualifies.
        Date startDate = SWCDateTimeUtils.formatDateToDate(calParamMap.getStartDate(), "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.formatDateToDate(calParamMap.getEndDate(), "yyyy-MM-dd");
        // Only records whose auditstatus is "C" are read.
        QFilter qFilter = new QFilter("auditstatus", "=", "C");
        //bsed是生效时间  bsled是过期时间  startdate是核算开始时间  enddate是核算结束时间
        //bsed小于等于核算结束时间，bsled大于等于核算开始时间或为空的数据符合条件。
        //非周期性还要求bsed大于等于核算开始时间。
        qFilter.and("bsed", "<=", endDate);
        if (!isRecur) {
            qFilter.and("bsed", ">=", startDate);
        }
        // The expiry test is built as its own OR group so it is ANDed as one unit: expiry on or
        // after the start, or no expiry at all.
        QFilter expiryDateFilter = new QFilter("bsled", ">=", startDate);
        expiryDateFilter.or("bsled", "is null", null);
        qFilter.and(expiryDateFilter);

        // The second filter limits rows to the given salary files and business items; both filters
        // in the array must hold.
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        salaryFileFilter.and(new QFilter("bizitem.id", "in", bizItemIdList));
        return new QFilter[]{qFilter, salaryFileFilter};
    }

    /**
     * 设置业务项结果数据
     *
     * @param dateRange
     * @param bsItemMap
     * @param bsDataIdSet
     * @param entry
     * @param bizDataRelMap
     * @param bizResultDataMap
     * @param calPersonId
     * @param calBizDataRelMap      过程记录数据
     * @param isSection             是否分区间
     * @throws ParseException
     */
    private void setBizItemData(String[] dateRange, Map<String, Object> bsItemMap, Set<Long> bsDataIdSet,
                                Map.Entry<String, List<DynamicObject>> entry, Map<Long, Map<String, List<String>>> bizDataRelMap,
                                Map<String, CalResultItem> bizResultDataMap, Long calPersonId, Map<String,
            DynamicObject> calBizDataRelMap, boolean isSection, DynamicObject bizItemInfo) throws ParseException {
        // The business map is not null here, because handleBsItemData returned early when it was
        // missing.
        CalParamCacheInfo calParamInfo = calParam.getCalParamMap();
        Map<String, Object> bsDataMap = calParamInfo.getBsMap();

        // Maps each item unique code to its data type code; the map is read from the cached
        // business data with an unchecked cast.
        Map<String, String> bsDataTypeMap = (Map<String, String>) bsDataMap.get("bsDataTypeKey");
        String bsUniqueCode = entry.getKey();
        List<DynamicObject> bizDataList = entry.getValue();

        // 获取核算期间的开始、结束时间、值
        Date startDate = SWCDateTimeUtils.parseDate(dateRange[INDEX_ZERO], "yyyy-MM-dd");
        Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
        // The task map must hold calfrequencyId and coefficient, since both values are unboxed
        // into primitives here.
        long calTaskCalfrequencyId = MapUtils.getLong(calTaskMap, "calfrequencyId");
        int calTaskCoefficient = MapUtils.getInteger(calTaskMap, "coefficient");

        Date endDate = SWCDateTimeUtils.parseDate(dateRange[INDEX_ONE], "yyyy-MM-dd");
        Date bsed = null;
        Date bsled = null;

        //业务项设置
        String consumeMethod = bizItemInfo.getString("consumemethod");
        Long bizItemId = bizItemInfo.getLong("id");
        Boolean cycle = bizItemInfo.getBoolean("cycle");
        Boolean oneoffConsume = bizItemInfo.getBoolean("oneoffconsume");
        String dataType = bizItemInfo.getString("datatype.storagetype");

        List<DynamicObject> needDealObjList = new ArrayList<>(10);

        // 过滤所需业务数据,然后设置到业务数据表中
        for (DynamicObject bizDataObj : bizDataList) {
            // The time of day is stripped from the record dates, so the range checks below compare
            // whole days only.
            bsed = SWCDateTimeUtils.formatDateToDate(bizDataObj.getDate("bsed"), "yyyy-MM-dd");
            bsled = (bizDataObj.getDate("bsled") == null) ? null
                    : SWCDateTimeUtils.formatDateToDate(bizDataObj.getDate("bsled"), "yyyy-MM-dd");
            int usagecount = bizDataObj.getInt("usagecount");

            long frequencyId = bizDataObj.getLong("frequency.id");
            BigDecimal bizDataCoefficient = bizDataObj.getBigDecimal("frequency.coefficient");

            // 业务项设置为仅引用一次且非仅计算时，需要判断业务数据是否被引用过，若已被引用, 则剔除
            if (oneoffConsume && !isOnlyCal) {
                Long bizDataId = bizDataObj.getLong("id");
                Map<String, List<String>> calTaskPeriodMap = bizDataRelMap.get(bizDataId);
                if (calTaskPeriodMap != null) {
                    List<String> calPeriodIds = calTaskPeriodMap.get(BIZDATA_CALPERIOD_IDS_KEY);
                    List<String> calTaskIds = calTaskPeriodMap.get(BIZDATA_CALTASK_IDS_KEY);
                    // A record already related to the current task is kept, so rerunning the same
                    // task keeps its own data; otherwise checkBizDataRel decides whether the
                    // record is used up.
                    if (!SWCObjectUtils.isEmpty(calTaskPeriodMap) && !SWCObjectUtils.isEmpty(calTaskIds) &&
                            !calTaskIds.contains(calParam.getCalTaskId())) {
                        //如果存在不是当前核算任务的核算记录，那么判断本期是否已经被核算
                        if (checkBizDataRel(usagecount, cycle, calPeriodIds, calTaskMap)) {
                            continue;
                        }
                    }
                }
            }

            // 业务数据的生效日期不能大于核算截止日期
            // 周期性：小于等于截至日期，并且过期时间要在开始日期之后，才会计算
            // 非周期性： 大于等于开始并小于等于截至时间，才进行计算
            if (bsed.after(endDate)) {
                continue;
            }
            // 业务数据的过期日期小于起始日期，则排除，不进行计算
            if (cycle) {
                if (bsled != null && bsled.before(startDate)) {
                    logger.info("recur bizitem (bsed <= endDate and bsled >= startDate) is false, continue now ");
                    continue;
                }
            } else {
                // For section runs of newest or earliest items, a non-recurring record that took
                // effect before the section start can still be chosen.
                if (isSection && isNewOrEarst(consumeMethod)) {
                    //分区间且取最新或最早值时，不判断生效日期是否早于开始日期
                } else {
                    if (bsed.before(startDate)) {
                        // 业务数据需求时间必须在开始与结束时间之间
                        logger.info("nonrecur bizitem (startDate <= bsed <= endDate ) is false, continue now ");
                        continue;
                    }
                }
            }

            // 业务数据频率与核算频率不同且为数值类型时，按系数换算
            String dateTypeStr = bsDataTypeMap.get(bizDataObj.getString("bizitem.uniquecode"));
            DataTypeEnum dataTypeEnum = DataTypeEnum.getDataType(dateTypeStr);
            // Only whole-period numeric values whose record frequency is set and differs from the
            // task frequency are scaled by value times record coefficient divided by task
            // coefficient, rounded half up at the system scale. Example: 1200 with a record
            // coefficient of 1 and a task coefficient of 12 gives 100.
            if (frequencyId != 0 && frequencyId != calTaskCalfrequencyId && DataTypeEnum.DATE != dataTypeEnum
                    && DataTypeEnum.STRING != dataTypeEnum && (!isSection)) {
                // An empty value counts as zero before scaling.
                BigDecimal value = (bizDataObj.getString("datavalue") == null) ? BigDecimal.ZERO
                        : new BigDecimal(bizDataObj.getString("datavalue"));
                // The scaled value is written back into the record object itself, so the section
                // passes that later run on the same list read the scaled value.
                bizDataObj.set("datavalue", value.multiply(bizDataCoefficient).divide(
                        new BigDecimal(calTaskCoefficient), CalUtils.getSystemDefaultScal(), 4));
            }
            needDealObjList.add(bizDataObj);
            // Recording the id here makes the record part of the usage update, even when the
            // consume method later yields no value.
            bsDataIdSet.add(bizDataObj.getLong("id"));

            //获取过程记录数据
            getCalBizDataRelData(calBizDataRelMap, calPersonId, bizDataObj, calTaskMap, cycle, bizItemId);
        }
        // 根据使用方法计算结果数据
        if (needDealObjList.size() > 0) {
            // The result item starts with prorate type "0", no original amount and no rate; amount
            // types fill these in setFormulaItemAmount.
            CalResultItem param = getFormulaItemParamVO(CalResultItemEnum.BIZITEM, bizItemId, "0", dataType, startDate,
                    endDate);
            bizResultDataMap.put(bsUniqueCode, param);
            addConsumeItemData(calTaskMap, bsDataTypeMap, bsItemMap, needDealObjList, param, bsDataMap, bizItemInfo);
        }
    }

    /**
     * True only for the newest and earliest consume methods.
     */
    private boolean isNewOrEarst(String consumeMethod) {
        return BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod) || BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod);
    }

    /**
     * @param itemEnum
     * @param itemId
     * @param prorateType
     * @param dataShowType
     * @param startDate
     * @param endDate
     * @return
     */
    private CalResultItem getFormulaItemParamVO(CalResultItemEnum itemEnum, Long itemId, String prorateType,
                                                String dataShowType, Date startDate, Date endDate) {
        // The zero amount, currency id 0 and false rate type are defaults that remain for
        // non-amount items and for amounts with no rate found.
        CalResultItem param = new CalResultItem(itemEnum);
        param.setItemId(itemId);
        param.setProrateType(prorateType);
        param.setDataShowType(dataShowType);
        param.setStartDate(startDate);
        param.setEndDate(endDate);
        param.setOriAmountValue(BigDecimal.ZERO);
        param.setOriCurrencyId(0L);
        param.setExRateType(false);
        param.setExRateValue(BigDecimal.ZERO);
        return param;
    }

    /**
     * 添加外部数据
     *
     * @param calTaskMap
     * @param bsDataTypeMap
     * @param bsItemMap
     * @param needDealObjList
     * @param param
     * @param bsDataMap
     * @throws ParseException
     */
    private void addConsumeItemData(Map<String, Object> calTaskMap, Map<String, String> bsDataTypeMap,
                                    Map<String, Object> bsItemMap, List<DynamicObject> needDealObjList, CalResultItem param,
                                    Map<String, Object> bsDataMap, DynamicObject bizItemInfo) throws ParseException {
        // Picks one rule per consume method and stores the result under the item's unique code in
        // bsItemMap.
        Object value = null;
        String bsUniqueCode = bizItemInfo.getString("uniquecode");
        String consumeMethod = bizItemInfo.getString("consumemethod");
        Boolean cycle = bizItemInfo.getBoolean("cycle");
        if (BizConsumeMethodEnum.AVE.getCode().equals(consumeMethod)) {
            // 求平均值
            value = getBsDataAveOrSumValue(needDealObjList, bsDataTypeMap, BizConsumeMethodEnum.AVE.getCode(), calTaskMap, param);
        } else if (BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
            // 求和
            value = getBsDataAveOrSumValue(needDealObjList, bsDataTypeMap, BizConsumeMethodEnum.SUM.getCode(), calTaskMap, param);
        } else if (BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod)) {
            //取生效日最早的值并换算成核对币别
            value = getEarliestValue(bsDataTypeMap, needDealObjList, calTaskMap, param);
        } else if (BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod)) {
            // 取生效日最新的值
            DynamicObject data = getNewestValue(needDealObjList);
            // Null only when the list is empty; bsItemMap is then left unchanged.
            if (data == null) {
                return;
            }
            value = data.getString("datavalue");
            String dateTypeStr = bsDataTypeMap.get(bsUniqueCode);
            DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                // The result item records the original amount and rate before the value is
                // replaced by its converted form.
                setFormulaItemAmount(data, calTaskMap, new BigDecimal((String) value), param);
                value = getExrateData(calTaskMap, data);
            }
            if (DataTypeEnum.DATE == dataType) {
                value = SWCDateTimeUtils.parseDate((String) value, "yyyy-MM-dd");
            }
            // Only a recurring newest record adds its property values, under keys derived from the
            // item code.
            if (cycle) {
                addBsItemPropValue(data, bsDataMap, bsUniqueCode, bsItemMap);
            }
        } else if (BizConsumeMethodEnum.MAX.getCode().equals(consumeMethod)) {
            //取最大值
            value = getMaxValue(needDealObjList, bsDataTypeMap, calTaskMap, param);
        } else if (BizConsumeMethodEnum.MIN.getCode().equals(consumeMethod)) {
            //取最小值
            value = getMinValue(needDealObjList, bsDataTypeMap, calTaskMap, param);
        } else {
            // Each record overwrites the same key, so the last record in list order wins; the
            // lists keep the queries' modifytime descending order.
            needDealObjList.forEach(obj ->
                    bsItemMap.put(bsUniqueCode, obj.getString("datavalue"))
            );
            return;
        }
        // The average, sum, maximum and minimum rules return null for date or string types, and
        // that null is stored as the value.
        bsItemMap.put(bsUniqueCode, value);
    }

    /**
     * 添加属性值
     *
     * @param data
     * @param bsDataMap
     * @param bsUniqueCode
     * @param bsItemMap
     * @throws ParseException
     */
    private void addBsItemPropValue(DynamicObject data, Map<String, Object> bsDataMap,
                                    String bsUniqueCode, Map<String, Object> bsItemMap) throws ParseException {
        // Maps an item unique code to the property codes whose values are exposed alongside the
        // item.
        Map<String, List<String>> bsItemPropRelMap = (Map<String, List<String>>) bsDataMap.get("bsItemPropRelMap");
        // Property rows are read from the record's recurbizpropentry collection.
        DynamicObjectCollection entryList = data.getDynamicObjectCollection("recurbizpropentry");
        if (bsItemPropRelMap == null || bsItemPropRelMap.size() == 0 || entryList == null || entryList.size() == 0) {
            return;
        }
        List<String> propList = bsItemPropRelMap.get(bsUniqueCode);
        if (SWCListUtils.isEmpty(propList)) {
            return;
        }
        Map<String, String> bsItemPropDataTypeMap = (Map<String, String>) bsDataMap.get("bsItemPropDataTypeMap");
        // When a property code appears twice, the first value is kept.
        Map<String, String> propValueMap = (Map<String, String>) entryList.stream().collect(
                Collectors.toMap(obj -> (obj.getString("bizitemprop.propuniquecode")),
                        obj -> (obj.getString("propdatavalue")), (k1, k2) -> k1));
        Object value = null;
        for (String propCode : propList) {
            String propValue = propValueMap.get(propCode);
            if (SWCStringUtils.isEmpty(propValue)) {
                continue;
            }
            // Each property's data type id is stored as a string; numeric ids give BigDecimal,
            // date ids give Date, and any other id keeps the text.
            long dataTypeId = Long.parseLong(bsItemPropDataTypeMap.get(propCode));
            if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
                value = new BigDecimal(propValue);
            } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
                value = SWCDateTimeUtils.parseDate(propValue, "yyyy-MM-dd");
            } else {
                value = propValue;
            }
            // Property values are keyed by item code, "_@_", then property code; for example, item
            // X with property P gives the key "X_@_P".
            bsItemMap.put(bsUniqueCode + "_@_" + propCode, value);
        }
    }

    /**
     * 用于业务项最小值
     *
     * @param needDealObjList 需要计算的对象
     * @param bsDataTypeMap   业务数据的数据类型
     * @param calTaskMap
     * @param param           计算条目
     * @return
     * @throws ParseException
     */
    private Object getMinValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
                               Map<String, Object> calTaskMap, CalResultItem param) throws ParseException {
        // Returns null as soon as a date or string record is seen; empty values are skipped, and
        // amounts are compared after currency conversion. Example: values 5, 3 and 8 give 3.
        BigDecimal minValue = null;
        DynamicObject minItem = null;
        String dateTypeStr = "";
        for (DynamicObject item : needDealObjList) {
            dateTypeStr = bsDataTypeMap.get(item.getString("bizitem.uniquecode"));
            DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
            if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {

                return null;
            }

            Object value = item.getString("datavalue");
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                BigDecimal itemValue = getExrateData(calTaskMap, item);
                value = itemValue;
            }
            if (SWCObjectUtils.isEmpty(value)) {
                continue;
            }
            BigDecimal tmpValue = new BigDecimal(value.toString());
            if (minValue == null) {
                minValue = tmpValue;
                minItem = item;
            } else {

                if (minValue.compareTo(tmpValue) > 0) {
                    minValue = tmpValue;
                    minItem = item;
                }
            }

        }
        assert minItem != null;
        // Every record in the list shares one item code, so the type of the last record read
        // applies to the chosen one.
        if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
            setFormulaItemAmount(minItem, calTaskMap, param);
            BigDecimal itemValue = getExrateData(calTaskMap, minItem);
            minValue = itemValue;
        }
        return minValue;
    }

    /**
     * 用于业务项最大值
     *
     * @param needDealObjList 需要计算的对象
     * @param bsDataTypeMap   业务数据的数据类型
     * @param calTaskMap
     * @param param           计算条目
     * @return
     * @throws ParseException
     */
    private Object getMaxValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
                               Map<String, Object> calTaskMap, CalResultItem param) throws ParseException {
        // Mirrors getMinValue but keeps the largest value; a tie keeps the earlier record.
        // Example: values 5, 3 and 8 give 8.
        BigDecimal maxValue = null;
        DynamicObject maxItem = null;
        String dateTypeStr = "";
        for (DynamicObject item : needDealObjList) {
            DataTypeEnum dataType = DataTypeEnum.getDataType(bsDataTypeMap.get(item.getString("bizitem.uniquecode")));
            if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
                return null;
            }

            dateTypeStr = bsDataTypeMap.get(item.getString("bizitem.uniquecode"));
            Object value = item.getString("datavalue");
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                BigDecimal itemValue = getExrateData(calTaskMap, item);
                value = itemValue;
            }
            if (SWCObjectUtils.isEmpty(value)) {
                continue;
            }
            BigDecimal tmpValue = new BigDecimal(value.toString());
            if (maxValue == null) {
                maxValue = tmpValue;
                maxItem = item;
            } else {

                if (maxValue.compareTo(tmpValue) < 0) {
                    maxValue = tmpValue;
                    maxItem = item;
                }
            }
        }

        assert maxItem != null;
        // For amounts, the chosen record fills the result item's original amount and rate, and its
        // converted value is returned.
        if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
            setFormulaItemAmount(maxItem, calTaskMap, param);
            BigDecimal itemValue = getExrateData(calTaskMap, maxItem);
            maxValue = itemValue;
        }
        return maxValue;
    }


    /**
     * 用于业务项最新值
     *
     * @param needDealObjList 需要计算的对象
     * @return
     */
    private DynamicObject getNewestValue(List<DynamicObject> needDealObjList) {
        // Keeps the record with the latest effective date; on equal dates the one created later
        // wins, and on a full tie the first seen is kept. Example: two records with the same date
        // created at t1 before t2 give the t2 record.
        Long newestTime = null;
        Date newBsedDate = null;
        DynamicObject newestItem = null;
        for (DynamicObject item : needDealObjList) {
            Date bsed = item.getDate("bsed");
            Date createDate = item.getDate("createtime");
            if (newBsedDate == null) {
                newBsedDate = bsed;
                newestTime = createDate.getTime();
                newestItem = item;
            } else {
                if (SWCDateUtils.before(newBsedDate, bsed)) {
                    newBsedDate = bsed;
                    newestTime = createDate.getTime();
                    newestItem = item;
                } else {
                    if (SWCDateUtils.isEqual(newBsedDate, bsed)) {
                        if (newestTime < createDate.getTime()) {
                            newBsedDate = bsed;
                            newestTime = createDate.getTime();
                            newestItem = item;
                        }
                    }
                }
            }
        }
        return newestItem;
    }


    /**
     * 用于业务项最早值，且换算成可合并到业务项中的值
     *
     * @param bsDataTypeMap
     * @param needDealObjList
     * @param calTaskMap
     * @param param
     */
    private Object getEarliestValue(Map<String, String> bsDataTypeMap, List<DynamicObject> needDealObjList,
                                    Map<String, Object> calTaskMap, CalResultItem param) throws ParseException {
        // Mirror of getNewestValue: the earliest effective date wins, and on equal dates the
        // earlier creation time wins.
        Long earliestTime = null;
        DynamicObject earliestItem = null;
        Date earliestBsedDate = null;
        for (DynamicObject item : needDealObjList) {
            Date bsed = item.getDate("bsed");
            Date createDate = item.getDate("createtime");
            if (earliestBsedDate == null) {
                earliestBsedDate = bsed;
                earliestTime = createDate.getTime();
                earliestItem = item;
            } else {
                if (SWCDateUtils.after(earliestBsedDate, bsed)) {
                    earliestBsedDate = bsed;
                    earliestTime = createDate.getTime();
                    earliestItem = item;
                } else {
                    if (SWCDateUtils.isEqual(earliestBsedDate, bsed)) {
                        if (earliestTime > createDate.getTime()) {
                            earliestBsedDate = bsed;
                            earliestTime = createDate.getTime();
                            earliestItem = item;
                        }
                    }
                }
            }
        }
        assert earliestItem != null;
        // Amounts fill the result item with the original value and return the converted value;
        // dates are parsed as "yyyy-MM-dd"; other types return the raw string.
        Object earliestValue = earliestItem.getString("datavalue");
        String dateTypeStr = bsDataTypeMap.get(earliestItem.getString("bizitem.uniquecode"));
        DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
        if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
            setFormulaItemAmount(earliestItem, calTaskMap, new BigDecimal((String) earliestValue), param);
            BigDecimal itemValue = getExrateData(calTaskMap, earliestItem);
            earliestValue = itemValue;
        }
        if (DataTypeEnum.DATE == dataType) {
            return SWCDateTimeUtils.parseDate((String) earliestValue, "yyyy-MM-dd");
        } else {
            return earliestValue;
        }
    }

    /**
     * 按初期依赖货币以及核算币别汇率换算金额数值，求平均值，求和时附带item原始金额数值并且保存
     *
     * @param needDealObjList 需要计算的对象
     * @param bsDataTypeMap   业务数据的数据类型
     * @param consumeMethod   AVE 平均值  SUM求和
     * @param calTaskMap      核算任务相关参数
     * @param param           计算条目
     * @return
     * @throws ParseException
     */
    private BigDecimal getBsDataAveOrSumValue(List<DynamicObject> needDealObjList,
                                              Map<String, String> bsDataTypeMap, String consumeMethod,
                                              Map<String, Object> calTaskMap, CalResultItem param) throws ParseException {
        // sumValue adds the converted values, while orgSumValue adds only the original amounts of
        // amount-type records.
        BigDecimal sumValue = BigDecimal.ZERO;
        BigDecimal orgSumValue = BigDecimal.ZERO;

        for (DynamicObject item : needDealObjList) {
            String dateTypeStr = bsDataTypeMap.get(item.getString("bizitem.uniquecode"));

            DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
            // 取平均值的时候，不支持非数值字段
            if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
                return null;
            }

            BigDecimal value = (item.getString("datavalue") == null) ? BigDecimal.ZERO
                    : new BigDecimal(item.getString("datavalue"));
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                orgSumValue = orgSumValue.add(value);
                // Called with the running raw total each time, so after the loop the result item
                // holds the total original amount and the currency and rate of the last record.
                // Example: raw 100 and 200 leave 300 on the result item.
                setFormulaItemAmount(item, calTaskMap, orgSumValue, param);
                BigDecimal itemValue = getExrateData(calTaskMap, item);
                value = itemValue;
            }
            sumValue = sumValue.add(value);

        }
        // For the average, the stored original amount becomes the raw total divided by the record
        // count, giving 150 in the example above; for non-amount types it stays 0.
        if (!BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
            param.setOriAmountValue(orgSumValue.divide(new BigDecimal(needDealObjList.size()),
                    CalUtils.getSystemDefaultScal(), 4));
        }
        if (BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
            return sumValue;
        }
        // The average is the converted total divided by the record count, rounded half up at the
        // system scale.
        return sumValue.divide(new BigDecimal(needDealObjList.size()), CalUtils.getSystemDefaultScal(), 4);
    }

    /**
     * 设置业务项外部数据中的币别和汇率
     *
     * @param item       业务项数据信息
     * @param calTaskMap 核算任务相关参数
     * @param itemParam  核算任务项
     * @throws ParseException
     */
    private void setFormulaItemAmount(DynamicObject item, Map<String, Object> calTaskMap, CalResultItem itemParam) throws ParseException {
        // The stored value must be a numeric string, or BigDecimal parsing throws.
        String value = item.getString("datavalue");
        BigDecimal itemValue = new BigDecimal(value);
        setFormulaItemAmount(item, calTaskMap, itemValue, itemParam);
    }

    /**
     * 设置业务项外部数据中的币别和汇率
     *
     * @param item       业务项数据信息
     * @param calTaskMap 核算任务相关参数
     * @param itemValue  原始币别金额
     * @param itemParam  核算任务项
     * @throws ParseException
     */
    private void setFormulaItemAmount(DynamicObject item, Map<String, Object> calTaskMap, BigDecimal itemValue,
                                      CalResultItem itemParam) throws ParseException {
        Long orgCurrencyId = item.getLong("currency.id");
        Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        // Uses the same key format as getExrateData, so both methods share cached entries.
        String key = calCurrencyId + "@" + orgCurrencyId;
        ExchangeRateInfo info = exrateCacheMap.get(key);
        if (null == info) {
            Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
            Date exratedate = SWCDateTimeUtils.parseDate((String) calTaskMap.get("exratedate"), "yyyy-MM-dd");
            // The rate is looked up even when the two currencies are equal, and the result is put
            // in the cache whether found or not.
            info = ExchangeRateHelper.getExchangeRateInfo(orgCurrencyId, calCurrencyId, exratetableId, exratedate);
            exrateCacheMap.put(key, info);
        }
        // The currency and original amount are always set; the rate type and value change only
        // when a rate was found.
        itemParam.setOriCurrencyId(orgCurrencyId);
        itemParam.setOriAmountValue(itemValue);
        if (null != info) {
            itemParam.setExRateType(info.getQuoteType());
            itemParam.setExRateValue(info.getExchangeRate());
        }
    }

    /**
     * 获取币别换算结果
     *
     * @param calTaskMap 核算任务相关参数
     * @param item       业务项数据信息
     * @return
     * @throws ParseException
     */
    private BigDecimal getExrateData(Map<String, Object> calTaskMap, DynamicObject item) throws ParseException {
        // Returns the value unchanged when the record has no currency or already uses the
        // calculation currency.
        String value = item.getString("datavalue");
        Long orgCurrencyId = item.getLong("currency.id");
        Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");

        BigDecimal itemValue = new BigDecimal(value);
        if (orgCurrencyId == null || orgCurrencyId.equals(calCurrencyId)) {
            return itemValue;
        }

        Date exratedate = SWCDateTimeUtils.parseDate((String) calTaskMap.get("exratedate"), "yyyy-MM-dd");
        String key = calCurrencyId + "@" + orgCurrencyId;
        ExchangeRateInfo info = exrateCacheMap.get(key);
        if (null == info) {
            info = ExchangeRateHelper.getExchangeRateInfo(orgCurrencyId, calCurrencyId, exratetableId, exratedate);
            if (null != info) {
                // Only rates that were found are cached; a missing rate is logged and the value is
                // returned unconverted.
                exrateCacheMap.put(key, info);
            } else {
                logger.error("getExrate null,orgCurrencyId={},calCurrencyId={},bsItemUniqueCode={}",
                        orgCurrencyId, calCurrencyId, item.getString("bizitem.uniquecode"));
            }
        }

        if (null != info) {
            // A true quote type divides by the rate, rounded half up at the system scale;
            // otherwise the value is multiplied without rounding. Example: 100 at rate 7 gives
            // about 14.29 or 700.
            if (info.getQuoteType()) {
                itemValue = itemValue.divide(info.getExchangeRate(), CalUtils.getSystemDefaultScal(), 4);
            } else {
                itemValue = itemValue.multiply(info.getExchangeRate());
            }
        }
        return itemValue;
    }

    /**
     * 获取过程记录数据
     *
     * @param calBizDataRelMap 过程记录数据
     * @param calPersonId      核算人员ID
     * @param bizDataObj       业务项数据信息
     * @param calTaskMap       核算任务相关参数
     * @param cycle            周期性 true：是
     */
    private void getCalBizDataRelData(Map<String, DynamicObject> calBizDataRelMap, Long calPersonId,
                                      DynamicObject bizDataObj, Map<String, Object> calTaskMap, Boolean cycle, Long bizItemId) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calbizdatarel");
        Date currentDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        Long bizDataId = bizDataObj.getLong("id");
        // The key joins person id, "@" and then record id and item id with no separator; for
        // example, person 5, record 12 and item 3 give "5@123".
        String key = calPersonId + "@" + bizDataId + bizItemId;
        if (calBizDataRelMap.containsKey(key)) {
            return;
        }
        // A new, unsaved relation object is created only for keys not already in the map.
        DynamicObject calBizDataRel = (DynamicObject) type.createInstance();
        Long calTaskId = Long.valueOf(calParam.getCalTaskId());
        calBizDataRel.set("bizdataid", bizDataId);
        calBizDataRel.set("caltask", calTaskId);
        calBizDataRel.set("calpersonid", calPersonId);
        // The period and task number come from the task map and identify where this record was
        // used.
        calBizDataRel.set("calperiod", MapUtils.getString(calTaskMap, "period"));
        calBizDataRel.set("caltasknumber", MapUtils.getString(calTaskMap, "number"));
        // The recurrence flag is stored as the character '1' or '0'.
        calBizDataRel.set("isrecur", cycle ? '1' : '0');
        calBizDataRel.set("creator", userId);
        calBizDataRel.set("createtime", currentDate);
        calBizDataRel.set("modifier", userId);
        calBizDataRel.set("modifytime", currentDate);
        calBizDataRel.set("bizitem", bizItemId);
        calBizDataRelMap.put(key, calBizDataRel);
    }

    /**
     * 获取业务项信息
     *
     * @param bsIdForFileList 业务项ID集合
     * @return
     */
    private DynamicObjectCollection getBizItemInfo(List<Long> bsIdForFileList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter qFilter = new QFilter("id", "in", bsIdForFileList);

        // Reads only the item settings used later: cycle, unique code, one-off flag, consume
        // method and data type.
        return helper.queryOriginalCollection("id,cycle,uniquecode,oneoffconsume,consumemethod,datatype.storagetype,datatype.id", new QFilter[]{qFilter});

    }

    /**
     * 非周期业务数据
     *
     * @param bizDataHelper
     * @param qFilters
     */

    private DynamicObjectCollection getBsItemDataList(SWCDataServiceHelper bizDataHelper, QFilter[] qFilters) {
        logger.info("getBsItemDataList begin,traceId= {}", traceId);
        String fields = "id, salaryfile.id, bsed, bsled, datavalue, bizitem, bizitem.id, bizitem.uniquecode, "
                + "calperiod.id, calperiod.periodtypeid, createtime, currency.id, usagecount, "
                + "frequency.id, frequency.coefficient ";

        // Rows come back ordered by modifytime, newest first, and that order carries through
        // grouping into each item's list.
        DynamicObjectCollection result = bizDataHelper.queryOriginalCollection(fields, qFilters, "modifytime desc");
        logger.info("getBsItemDataList end,traceId={}", traceId);
        return result;
    }

    /**
     * 获取周期性业务项数据
     *
     * @param bizDataHelper
     * @param qFilters
     * @return
     */
    private DynamicObjectCollection getRecBsItemData(SWCDataServiceHelper bizDataHelper, QFilter[] qFilters) {
        logger.info("getRecBsItemData begin,traceId={}", traceId);
        String fields = "id, salaryfile.id, bsed, bsled, datavalue, bizitem, bizitem.id, bizitem.uniquecode, "
                + "calperiod.id, calperiod.periodtypeid, createtime, currency, usagecount, "
                + "frequency.id, frequency.coefficient,bizitemprop,propdatavalue ";
        // Reads with the same newest-first order as the non-recurring query, plus property fields.
        DynamicObject[] result = bizDataHelper.query(fields, qFilters, "modifytime desc");

        logger.info("getRecBsItemData end,traceId={}", traceId);

        // The array is copied into a collection so that both tables hand the same type to
        // buildBsItemDataMap.
        DynamicObjectCollection list = new DynamicObjectCollection();
        for (DynamicObject obj : result) {
            list.add(obj);
        }
        return list;
    }

    /**
     * 封装bizdatarel数据
     *
     * @param bizDataIds
     * @param bizDataRelMap
     */
    private void addBizDataToMap(List<Long> bizDataIds, Map<Long, Map<String, List<String>>> bizDataRelMap, boolean isRec) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        String selectFields = "id,bizdataid,caltask.id,calperiod.id";
        QFilter filter = new QFilter("bizdataid", "in", bizDataIds);
        // Only relation rows with the same recurrence flag as the pass are read.
        filter.and("isrecur", "=", isRec);
        DynamicObjectCollection coll = helper.queryOriginalCollection(selectFields, new QFilter[]{filter});

        Map<String, List<String>> calTaskPeriodMap = null;
        for (DynamicObject obj : coll) {
            Long bizDataId = obj.getLong("bizdataid");
            // Builds two parallel lists per record. Example: record 12 related to tasks A and B,
            // both in period P1, gives tasks [A, B] and periods [P1, P1]; duplicates are kept.
            calTaskPeriodMap = bizDataRelMap.getOrDefault(bizDataId, new HashMap<>(16));
            List<String> calTaskIds = calTaskPeriodMap.getOrDefault(BIZDATA_CALTASK_IDS_KEY, new ArrayList<>());
            List<String> calperiodIds = calTaskPeriodMap.getOrDefault(BIZDATA_CALPERIOD_IDS_KEY, new ArrayList<>());
            calTaskIds.add(obj.getString("caltask.id"));
            calperiodIds.add(obj.getString("calperiod.id"));
            calTaskPeriodMap.put(BIZDATA_CALTASK_IDS_KEY, calTaskIds);
            calTaskPeriodMap.put(BIZDATA_CALPERIOD_IDS_KEY, calperiodIds);
            bizDataRelMap.put(bizDataId, calTaskPeriodMap);
        }
    }

    /**
     * 将业务项数据存放到map中
     *
     * @param bsItemDataList 结果数据
     * @param bsItemDataMap  按人员、业务项维度存放的业务项数据
     * @param salaryFileMap  薪酬档案ID和核算人员ID的对应关系
     */
    private void buildBsItemDataMap(DynamicObjectCollection bsItemDataList,
                                    Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap,
                                    Map<Long, Long> salaryFileMap, List<Long> bizDataIds) {
        Long calPersonId = null;
        Map<String, List<DynamicObject>> itemMap = null;
        List<DynamicObject> bsDataList = null;
        for (DynamicObject item : bsItemDataList) {
            // The id is added before the person lookup, so records of unmapped salary files still
            // appear in the relation query.
            bizDataIds.add(item.getLong("id"));
            // 核算人员ID
            calPersonId = salaryFileMap.get(item.getLong("salaryfile.id"));
            // Records whose salary file has no calculation person in this batch are dropped from
            // the grouping.
            if (null == calPersonId) {
                continue;
            }
            // 当前核算人员的业务项存储
            itemMap = bsItemDataMap.getOrDefault(calPersonId, new HashMap<>(16));
            // 当前业务项的业务数据
            bsDataList = itemMap.getOrDefault(item.getString("bizitem.uniquecode"), new ArrayList<>());
            bsDataList.add(item);
            itemMap.put(item.getString("bizitem.uniquecode"), bsDataList);
            bsItemDataMap.put(calPersonId, itemMap);
        }

    }

    /**
     * 核算 更新usageCount
     *
     * @param bsDataIdSet
     * @param bizDataHelper
     * @param calBizDataRelList
     */
    private void updateBizDataUsageCount(Set<Long> bsDataIdSet, SWCDataServiceHelper bizDataHelper,
                                         DynamicObjectCollection calBizDataRelList,
                                         Set<Long> calPersonIdSet, boolean isRecur) {
        // Only-calculate runs change no counts and save no relations.
        if (isOnlyCal) {
            return;
        }
        if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
            return;
        }

        Map<Long, Integer> cacheBizDataUseCount = new HashMap<>(16);
        Map<Long, Set<Long>> cacheBizDataCalTaskId = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        // Reads every relation row for the used ids, whatever their recurrence flag, to count rows
        // and collect task ids per record.
        DynamicObject[] calBizDataRel =
                helper.query("bizdataid,caltask.id",
                        new QFilter[]{
                                new QFilter("bizdataid", "in", bsDataIdSet)
                        }
                );
        for (DynamicObject calBizData : calBizDataRel) {
            Long bizDataId = calBizData.getLong("bizdataid");
            Integer useCount = cacheBizDataUseCount.get(bizDataId);
            if (useCount == null) {
                cacheBizDataUseCount.put(bizDataId, 1);
            } else {
                cacheBizDataUseCount.put(bizDataId, useCount + 1);
            }
            Set<Long> calTaskIdSet = cacheBizDataCalTaskId.get(bizDataId);
            Long bizDataCalTaskId = calBizData.getLong("caltask.id");
            if (calTaskIdSet == null) {
                calTaskIdSet = new HashSet<>(16);
            }
            calTaskIdSet.add(bizDataCalTaskId);
            cacheBizDataCalTaskId.put(bizDataId, calTaskIdSet);
        }

        Set<Long> needUpdateBizdataIdSet = new HashSet<>(cacheBizDataUseCount.size());
        // Each new relation whose task is not yet linked to its record raises that record's count
        // by one and marks the record as updated. Example: record 12 linked to tasks A and B has
        // count 2; a new relation for task C makes it 3, while one for A changes nothing.
        if (calBizDataRelList != null && calBizDataRelList.size() > 0) {
            for (DynamicObject calBizDataRelObj : calBizDataRelList) {
                // 已有关联记录中不存在的核算任务，引用次数加1
                long relBizDataId = calBizDataRelObj.getLong("bizdataid");
                long relCalTaskId = calBizDataRelObj.getLong("caltask");
                // A relation with no task id is ignored.
                if (relCalTaskId == 0) {
                    continue;
                }
                Set<Long> calTaskIdSet = cacheBizDataCalTaskId.get(relBizDataId);
                if (calTaskIdSet == null) {
                    calTaskIdSet = new HashSet<>(16);
                    calTaskIdSet.add(relCalTaskId);
                    cacheBizDataCalTaskId.put(relBizDataId, calTaskIdSet);
                    needUpdateBizdataIdSet.add(relBizDataId);
                    Integer useCount = cacheBizDataUseCount.get(relBizDataId);
                    if (useCount == null) {
                        cacheBizDataUseCount.put(relBizDataId, 1);
                    } else {
                        cacheBizDataUseCount.put(relBizDataId, useCount + 1);
                    }
                } else {
                    if (calTaskIdSet.add(relCalTaskId)) {
                        cacheBizDataCalTaskId.put(relBizDataId, calTaskIdSet);
                        needUpdateBizdataIdSet.add(relBizDataId);
                        Integer useCount = cacheBizDataUseCount.get(relBizDataId);
                        if (useCount == null) {
                            cacheBizDataUseCount.put(relBizDataId, 1);
                        } else {
                            cacheBizDataUseCount.put(relBizDataId, useCount + 1);
                        }
                    }
                }
            }
        }
        QFilter filter = new QFilter("id", "in", bsDataIdSet);
        DynamicObject[] collection = null;
        String entryName = bizDataHelper.getEntityName();
        // For non-recurring records the parent id is also read, so the parent counts can be
        // raised.
        if (SWCStringUtils.equals(entryName, "hsas_nonrecurbizdata")) {
            collection = bizDataHelper.query("id,usagecount,modifytime,bizdatarecord", new QFilter[]{filter}, null);
        } else {
            collection = bizDataHelper.query("id,usagecount,modifytime", new QFilter[]{filter}, null);
        }

        // Only after-tax runs publish the ids whose count rose, through the two getters.
        if ("afterTaxCal".equals(calParam.getCalType())) {
            if (isRecur) {
                recurBizDataIdSet.addAll(needUpdateBizdataIdSet);
            } else {
                nonRecurBizDataIdSet.addAll(needUpdateBizdataIdSet);
            }
        }
        // 记录bizdatarecord的id
        Set<Long> bizDataRecordIdSet = new HashSet<>(16);
        //用来存储更新bizdatarecord中的usagecount
        Map<Long, Integer> cacheRecordIdAndUseCountMap = new HashMap<>(16);
        Date date = new Date();
        for (DynamicObject obj : collection) {
            Long bizDataId = obj.getLong("id");
            Integer cacheUseCount = cacheBizDataUseCount.get(bizDataId);
            // Every queried record was used in this run, so a missing or zero count is stored as
            // 1.
            if (cacheUseCount != null && cacheUseCount > 0) {
                obj.set("usagecount", cacheUseCount);
                obj.set("modifytime", date);
            } else {
                // 未统计到引用次数时设为1
                obj.set("usagecount", 1);
                obj.set("modifytime", date);
            }
            if (SWCStringUtils.equals(entryName, "hsas_nonrecurbizdata")) {
                long bizDataRecordId = obj.getLong("bizdatarecord");
                if (bizDataRecordId != 0L) {
                    bizDataRecordIdSet.add(bizDataRecordId);
                }
            }
        }
        logger.info("FormulaFetchData bizDataRecordIdSet is: {}", bizDataRecordIdSet);
        //返回的bizDataRecordArray长度可能为0，此时间接说明一个bizdatarecord包下的数据全部被删除了，数据库脏数据。
        if (SWCStringUtils.equals(entryName, "hsas_nonrecurbizdata")) {
            for (DynamicObject obj : collection) {
                long bizDataRecordId = obj.getLong("bizdatarecord");
                if (bizDataRecordId != 0L) {
                    //同一bizdatarecord下取明细中最大的引用次数
                    int nonUseCount = obj.getInt("usagecount");
                    Object recordUseCountObj = cacheRecordIdAndUseCountMap.get(bizDataRecordId);
                    if (recordUseCountObj == null) {
                        cacheRecordIdAndUseCountMap.put(bizDataRecordId, nonUseCount);
                    } else {
                        int recordUseCount = (int) recordUseCountObj;
                        if (nonUseCount > recordUseCount) {
                            cacheRecordIdAndUseCountMap.put(bizDataRecordId, nonUseCount);
                        }
                    }
                }
            }
        }

        SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        QFilter recordFilter = new QFilter("id", "in", bizDataRecordIdSet);
        DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query("id,usagecount,modifytime",
                new QFilter[]{recordFilter});
        if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
            for (DynamicObject bizDataRecordObj : bizDataRecordArray) {
                long recordId = bizDataRecordObj.getLong("id");
                Integer useCount = cacheRecordIdAndUseCountMap.get(recordId);
                if (useCount != null) {
                    int recordSaveUseCount = bizDataRecordObj.getInt("usagecount");
                    // A parent's count is only raised here, never lowered.
                    if (useCount > recordSaveUseCount) {
                        bizDataRecordObj.set("usagecount", useCount);
                        bizDataRecordObj.set("modifytime", date);
                    }
                }
            }
        }
        logger.error("start update bizdatarel and usagecount!");
        // Reads and count building happen outside the transaction; only the writes are inside it.
        // A failure or a termination request rolls back the updates, the deletes and the relation
        // save together; a failure is then passed on to the caller.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 更新usageCount
            if (collection.length > 0) {
                bizDataHelper.update(collection);
            }
            if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
                bizDataRecordHelper.update(bizDataRecordArray);
                logger.info("FormulaFetchData end update bizDataRecordArray!");
            }
            // 保存引用的业务数据的关联关系
            if (calBizDataRelList != null && calBizDataRelList.size() > 0) {
                //先删除核算人员下的关联关系，避免重复核算时重复写入
                QFilter delFilter = new QFilter("calpersonid", "in", calPersonIdSet);
                // The delete covers only these persons, this recurrence flag and the records used
                // now; other relations stay.
                delFilter.and("isrecur", "=", isRecur ? "1" : "0");
                delFilter.and("bizdataid", "in", bsDataIdSet);
                helper.deleteByFilter(new QFilter[]{delFilter});

                // The delete runs first, so saving again for the same persons does not duplicate
                // rows.
                helper.save(calBizDataRelList);
            }
            // A termination found after the writes rolls back the updates, the delete and the
            // save.
            if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
                txHandle.markRollback();
            }
        } catch (Exception e) {//NOSONAR
            logger.error("update bizdatarel and usagecount error, bizDataIdSet={}", bsDataIdSet);
            logger.error("update bizdatarel and usagecount error", e);
            txHandle.markRollback();
            // The failure is logged with the ids, the work is rolled back, and the error is
            // rethrown unchecked.
            throw new RuntimeException(e);
        } finally {
            txHandle.close();
        }
    }

    /**
     * Returns true when a one-off record is already used up and must be skipped. A recurring
     * record is used up when its related periods include the task's period; a non-recurring one
     * when its usagecount is above zero. Example: related periods [P1, P2] with current period P2
     * give true, and period P3 gives false.
     */
    private boolean checkBizDataRel(int usagecount, Boolean cycle, List<String> calPeriodIds,
                                    Map<String, Object> calTaskMap) {
        if (cycle) {
            // 周期性业务项数据引用时，判断是否与关联的核算任务之间存在相同的核算期间，
            // 已经使用过，则返回ture，否则返回false
            String calTaskPeriodId = MapUtils.getString(calTaskMap, "period");
            // A recurring record with no related period list counts as unused.
            if (SWCObjectUtils.isEmpty(calPeriodIds)) {
                return false;
            }
            if (calPeriodIds.contains(calTaskPeriodId)) {
                return true;
            }
        } else {
            // 非周期性业务项，只要使用过，则为true
            if (usagecount > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * These sets hold ids only after handleBsItemData ran as an after-tax calculation; the live
     * sets are returned, not copies.
     */
    public Set<Long> getNonRecurBizDataIdSet() {
        return nonRecurBizDataIdSet;
    }

    public Set<Long> getRecurBizDataIdSet() {
        return recurBizDataIdSet;
    }
}

/*
 * Collects and reshapes the data needed to generate cost set-up results for one payroll
 * calculation task. The sources are raw SQL over the cost configuration tables and
 * SWCDataServiceHelper queries on task, rule, salary item, cost structure, segment store and
 * mapping entities. getSetUpCommonInfo is the main entry: it chains most of the other queries in a
 * fixed order and packs their maps into one SetUpCommonInfo. The four-argument
 * getCostSalaryItemAndQualityCfgMap then uses those maps per salary file, so it depends on the
 * string keys that the two-argument overload builds. The remaining methods update allocation
 * status records or delete a task's results when it is terminated.
 */
package kd.swc.hscs.business.cost.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cost.util.CostUtils;
import kd.swc.hscs.business.cost.vo.CostCfg;
import kd.swc.hscs.business.cost.vo.CostCfgEntry;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;
import kd.swc.hscs.common.constants.CostCfgConstants;

/**
 * Stateless utility: every method is static, and the only field besides the constant is the
 * logger, so calls can be made in any order except where one method consumes another's output.
 */
public class GenerateCostSetUpHelper {

    private static final Log LOGGER = LogFactory.getLog(GenerateCostSetUpHelper.class);

    /**
     * A salary item is kept by getSalaryItemIdListByCalTaskId only when its datatype id equals
     * this value.
     */
    public static final long DATATYPE_ID  = 1020L;

    /**
     * 查询薪资档案上的核算维度
     * @param costAdapterId
     * @param calTaskEndDate
     * @param salaryfileIdList
     * @return
     */
    public static Map<Long, Map<String, CostCfg>> querySalaryfileCostCfgMap(Long costAdapterId, Date calTaskEndDate,
                                                                            List<Long> salaryfileIdList) {

        // Both UNION branches of the generated SQL carry one placeholder each, so costAdapterId is
        // bound twice, in branch order.
        String sql = getSalaryfileSql(salaryfileIdList);
        DataSet dataSet = DB.queryDataSet(GenerateCostSetUpHelper.class.getName(), DBRoute.of("swc"), sql,
                new Object[] {costAdapterId, costAdapterId});

        // 以 核算来源对象类型为key,核算来源对象为key,构建核算配置信息Map
        Map<Long, Map<String, CostCfg>> sourceTypeIdRegCostCfgObjMap = new HashMap<>(16);

        // 初始化支持的核算来源类型
        Long[] availableSourceType = CostCfgConstants.getAvailableSourceType();
        // Every available source type is seeded with an empty map, so callers can call get(type)
        // for these types without a null check even when no row matches. Rows of any other type
        // get their own map lazily below.
        for (Long sourceType : availableSourceType) {
            sourceTypeIdRegCostCfgObjMap.put(sourceType, new HashMap<>(16));
        }

        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Date bsedDate = row.getDate("BSED");
                Date bsledDate = row.getDate("BSLED");

                // 判断是否在有效时间周期,只取当前有效的 核算配置
                if (calTaskEndDate.before(bsedDate) || calTaskEndDate.after(bsledDate)) {
                    continue;
                }
                // Rows reaching this point satisfy BSED <= calTaskEndDate <= BSLED. Both ends are
                // inclusive because before and after are strict, so a config whose BSED equals the
                // task end date is kept.
                Long sourceType = row.getLong("SOURCETYPE");
                Long sourceId = row.getLong("SOURCE");
                Long cfgId = row.getLong("ID");
                Long entryId = row.getLong("ENTRYID");
                Long creatorObjId = row.getLong("CREATOROBJ");
                BigDecimal costPropotion = row.getBigDecimal("CFGPROPORTION");
                String costStruCfgValue = row.getString("STRUCFGVAL");
                Long costSegstoreId = row.getLong("SEGSTORE");
                // Example: source 100 with creator object 200 gives key "100_200" when the type is
                // COST_TYPE_SALARYFILEITEM, and "100" otherwise. The composite form keeps the same
                // source apart under different creator objects.
                String sourceIdKey = sourceType.equals(SWCCostConstants.COST_TYPE_SALARYFILEITEM)
                        ? String.join("_", sourceId.toString(), creatorObjId.toString()) : sourceId.toString();

                // The join yields one row per entry. The first row seen for a type and key creates
                // the CostCfg with that row's ID and CREATOROBJ. Later rows with the same key only
                // append a CostCfgEntry, and their own ID and CREATOROBJ are not read again.
                Map<String, CostCfg> sourceIdRefCfgObjInfoMap = sourceTypeIdRegCostCfgObjMap.get(sourceType);
                if (sourceIdRefCfgObjInfoMap == null) {
                    sourceIdRefCfgObjInfoMap = new HashMap<>(16);
                    CostCfg costCfg = new CostCfg(cfgId, creatorObjId);
                    List<CostCfgEntry> costCfgEntryList = new ArrayList<>(10);
                    costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                    costCfg.setCostCfgEntryList(costCfgEntryList);
                    sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                    sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                } else {
                    CostCfg costCfg = sourceIdRefCfgObjInfoMap.get(sourceIdKey);
                    if (costCfg == null) {
                        // A freshly built CostCfg may come without an entry list, so one is
                        // created and attached before the first entry is added.
                        costCfg = new CostCfg(cfgId, creatorObjId);
                        List<CostCfgEntry> costCfgEntryList = costCfg.getCostCfgEntryList();
                        if (costCfgEntryList == null) {
                            costCfgEntryList = new ArrayList<>(10);
                            costCfg.setCostCfgEntryList(costCfgEntryList);
                        }
                        costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                        sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                        sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                    } else {
                        // Repeated key: this path appends without a null check, because every
                        // CostCfg stored in the map had its list set when it was created.
                        costCfg.getCostCfgEntryList()
                                .add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                    }
                }
            }
            return sourceTypeIdRegCostCfgObjMap;
        } catch (Exception e) {
            // Any failure while reading rows is rethrown as a KDException with the SQL error code,
            // and the original exception is kept as the cause.
            throw new KDException(e, BosErrorCode.sQL, String.format(Locale.ROOT, "Error:%s",e.getMessage()));
        } finally {
            // The DataSet is closed in finally, so it is released both after the normal return and
            // when the exception above is thrown.
            dataSet.close();
        }
    }

    /**
     * Builds a UNION ALL of two selects over T_PCS_COSTCFG joined to its entry table. The first
     * branch matches source type 1080 by creator object in the given ids, and the second matches
     * type 1070 by source id. Both branches require the adapter, data status '1', current-version
     * flag '0' and enable '1'. The column aliases match what querySalaryfileCostCfgMap reads from
     * each Row.
     */
    private static String getSalaryfileSql(List<Long> salaryfileIdList) {
        StringBuilder sb = new StringBuilder();
        sb.append(
                " SELECT CFG.FID ID,ENT.FENTRYID ENTRYID,CFG.FSOURCEID SOURCE,CFG.FCOSTADAPTERID ADAPTER,CFG.FCREATOROBJID CREATOROBJ,");
        sb.append(
                " CFG.FSOURCETYPEID SOURCETYPE,ENT.FCOSTSTRUCFGVALUE STRUCFGVAL,ENT.FCOSTCFGPERCENT CFGPROPORTION,ENT.FCOSTSEGSTOREID SEGSTORE,");
        sb.append(
                " CFG.FBSED BSED,CFG.FBSLED BSLED FROM T_PCS_COSTCFG CFG JOIN T_PCS_COSTCFGENT ENT ON CFG.FID = ENT.FID");
        sb.append(" WHERE CFG.FSOURCETYPEID=1080 AND CFG.FCOSTADAPTERID=? AND CFG.FDATASTATUS='1' "
                + "AND CFG.FISCURRENTVERSION='0' AND CFG.FENABLE='1' AND FCREATOROBJID IN(");
        // The ids are written inline rather than bound as parameters. For example, [11, 12]
        // produces "IN(11,12)".
        sb.append(list2String(salaryfileIdList));
        sb.append(')');
        // The two branches filter on different source type ids, so UNION ALL cannot return the
        // same config entry row from both.
        sb.append(" UNION All");
        sb.append(
                " SELECT CFG.FID ID,ENT.FENTRYID ENTRYID,CFG.FSOURCEID SOURCE,CFG.FCOSTADAPTERID ADAPTER,CFG.FCREATOROBJID CREATOROBJ,");
        sb.append(
                " CFG.FSOURCETYPEID SOURCETYPE,ENT.FCOSTSTRUCFGVALUE STRUCFGVAL,ENT.FCOSTCFGPERCENT CFGPROPORTION,ENT.FCOSTSEGSTOREID SEGSTORE,");
        sb.append(
                " CFG.FBSED BSED,CFG.FBSLED BSLED FROM T_PCS_COSTCFG CFG JOIN T_PCS_COSTCFGENT ENT ON CFG.FID = ENT.FID");
        sb.append(" WHERE CFG.FSOURCETYPEID=1070 AND CFG.FCOSTADAPTERID=? AND CFG.FDATASTATUS='1' "
                + "AND CFG.FISCURRENTVERSION='0' AND CFG.FENABLE='1' AND FSOURCEID IN(");
        sb.append(list2String(salaryfileIdList));
        sb.append(')');
        return sb.toString();
    }

    /**
     * Joins ids with commas and drops the trailing comma with substring. For example, [11, 12, 13]
     * gives "11,12,13". A null or empty list returns null.
     */
    private static String list2String(List<Long> salaryfileIdList) {
        if (salaryfileIdList == null || salaryfileIdList.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        salaryfileIdList.forEach(salaryfileId -> sb.append(salaryfileId).append(','));
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * 查询基础核算配置数据
     * @param costAdapterId
     * @param calTaskEndDate
     * @return
     */
    public static Map<Long, Map<String, CostCfg>> queryBasicCostCfgMap(Long costAdapterId,
                                                                       Date calTaskEndDate) {
        // Same column layout and row grouping as the salary-file query, but limited to source
        // types 1050, 1030 and 1060 and not restricted to any salary file. Only the adapter id is
        // bound.
        StringBuilder sb = new StringBuilder();
        sb.append(
                " SELECT CFG.FID ID,ENT.FENTRYID ENTRYID,CFG.FSOURCEID SOURCE,CFG.FCOSTADAPTERID ADAPTER,CFG.FCREATOROBJID CREATOROBJ,");
        sb.append(
                " CFG.FSOURCETYPEID SOURCETYPE,ENT.FCOSTSTRUCFGVALUE STRUCFGVAL,ENT.FCOSTCFGPERCENT CFGPROPORTION,ENT.FCOSTSEGSTOREID SEGSTORE,");
        sb.append(
                " CFG.FBSED BSED,CFG.FBSLED BSLED FROM T_PCS_COSTCFG CFG JOIN T_PCS_COSTCFGENT ENT ON CFG.FID = ENT.FID");
        sb.append(" WHERE CFG.FSOURCETYPEID  IN(1050, 1030, 1060)");
        // These status, version and enable conditions are the same as in getSalaryfileSql, so both
        // maps apply the same notion of an active config.
        sb.append(" AND CFG.FCOSTADAPTERID=? AND CFG.FDATASTATUS='1' " + "AND CFG.FISCURRENTVERSION='0' AND CFG.FENABLE='1'");

        DataSet dataSet = DB.queryDataSet(GenerateCostSetUpHelper.class.getName(), DBRoute.of("swc"), sb.toString(),
                new Object[] {costAdapterId});

        // 以 核算来源对象类型为key,核算来源对象为key,构建核算配置信息Map
        Map<Long, Map<String, CostCfg>> sourceTypeIdRegCostCfgObjMap = new HashMap<>(16);

        // 初始化支持的核算来源类型
        Long[] availableSourceType = CostCfgConstants.getAvailableSourceType();
        // Pre-seeded exactly as in querySalaryfileCostCfgMap, so getAdminOrgStructNumberMap can
        // look up a type and get an empty map rather than null when nothing matched.
        for (Long sourceType : availableSourceType) {
            sourceTypeIdRegCostCfgObjMap.put(sourceType, new HashMap<>(16));
        }
        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Date bsedDate = row.getDate("BSED");
                Date bsledDate = row.getDate("BSLED");

                // 判断是否在有效时间周期,只取当前有效的 核算配置
                if (calTaskEndDate.before(bsedDate) || calTaskEndDate.after(bsledDate)) {
                    continue;
                }
                // Only rows valid on calTaskEndDate reach here, with both bounds inclusive as in
                // the salary-file query.
                Long sourceType = row.getLong("SOURCETYPE");
                Long sourceId = row.getLong("SOURCE");
                Long cfgId = row.getLong("ID");
                Long entryId = row.getLong("ENTRYID");
                Long creatorObjId = row.getLong("CREATOROBJ");
                BigDecimal costPropotion = row.getBigDecimal("CFGPROPORTION");
                String costStruCfgValue = row.getString("STRUCFGVAL");
                Long costSegstoreId = row.getLong("SEGSTORE");
                // 核算来源类型为工资档案项目,核算来源对象为薪资项目和薪资档案id的组合，其他情况来源对象仍然为id
                String sourceIdKey = sourceType.equals(SWCCostConstants.COST_TYPE_SALARYFILEITEM)
                        ? String.join("_", sourceId.toString(), creatorObjId.toString()) : sourceId.toString();

                // Grouping logic is identical to querySalaryfileCostCfgMap: the first row per key
                // creates the CostCfg, and later rows only append entries.
                Map<String, CostCfg> sourceIdRefCfgObjInfoMap = sourceTypeIdRegCostCfgObjMap.get(sourceType);
                if (sourceIdRefCfgObjInfoMap == null) {
                    sourceIdRefCfgObjInfoMap = new HashMap<>(16);
                    CostCfg costCfg = new CostCfg(cfgId, creatorObjId);
                    List<CostCfgEntry> costCfgEntryList = new ArrayList<>(10);
                    costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                    costCfg.setCostCfgEntryList(costCfgEntryList);
                    sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                    sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                } else {
                    CostCfg costCfg = sourceIdRefCfgObjInfoMap.get(sourceIdKey);
                    if (costCfg == null) {
                        costCfg = new CostCfg(cfgId, creatorObjId);
                        List<CostCfgEntry> costCfgEntryList = costCfg.getCostCfgEntryList();
                        if (costCfgEntryList == null) {
                            costCfgEntryList = new ArrayList<>(10);
                            costCfg.setCostCfgEntryList(costCfgEntryList);
                        }
                        costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                        sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                        sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                    } else {
                        costCfg.getCostCfgEntryList()
                                .add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                    }
                }
            }
            // The returned map is keyed first by source type, then by source key string, and then
            // holds a CostCfg with all its entry rows.
            return sourceTypeIdRegCostCfgObjMap;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, String.format(Locale.ROOT, "Error:%s",e.getMessage()));
        } finally {
            dataSet.close();
        }
    }

    /**
     * 查询 薪资档案信息
     *
     * @param salaryfileIdList
     * @param salaryfileField
     * @return
     */
    public static DynamicObject[] querySalaryfileArr(List<Long> salaryfileIdList, String salaryfileField) {
        // salaryfileField is appended unchanged after the fixed property list. getSalaryfileField
        // in this class builds that value as a comma-joined list of quality-dimension fields, so
        // those fields are loaded together with the fixed ones.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter numberFilter = new QFilter("id", "in", salaryfileIdList);

        String selectProperties =
                // 编号
                "number,"
                        // 名称
                        + "name,"
                        // 发薪状态
                        + "paystatus,"
                        // 任职维度
                        + "bred,blred,adminorg.name,empgroup,empposinfo.company,empposinfo.adminorg,empposinfo.position.name,"
                        // 员工维度
                        + "person,employee,"
                        + salaryfileField;
        DynamicObject[] salaryfileArr = serviceHelper.query(selectProperties, new QFilter[] {numberFilter});
        return salaryfileArr;
    }

    /**
     * 查询核算要素各维度的存储位置编号
     *
     * @param costStruId
     * @return
     */
    public static int[] queryDimensionStoragesetArr(Long costStruId) {
        // Loads only the storage slot of each dimension entry of the cost structure. Position i in
        // the returned array belongs to the i-th dimension row, and the array length equals the
        // number of dimension rows.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        DynamicObject costStruObj = serviceHelper.queryOne("dimensionentry.storageset", costStruId);
        DynamicObjectCollection dynamicObjectCollection = costStruObj.getDynamicObjectCollection("dimensionentry");
        int[] storageArr = new int[dynamicObjectCollection.size()];
        int index = 0;
        for (DynamicObject costStruEntry : dynamicObjectCollection) {
            // storageset.number is read as an int; getSetUpCommonInfo passes the whole array on as
            // storageArr.
            storageArr[index++] = costStruEntry.getInt("storageset.number");
        }
        return storageArr;
    }

    /**
     * 查询核算要素true/false值，是否为必填项，false:非必填，true:必填
     *
     * @param costStruId
     * @return
     */
    public static List<String> queryisRequiredFieldList(Long costStruId) {
        // Only dimensions flagged isrequired are returned, each as "segment" plus its storage
        // number. For example, storage number 3 becomes "segment3", which matches the segment1 to
        // segment30 columns loaded by queryCostSegstoreArrByIds.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");

        DynamicObject costStruObj = serviceHelper.queryOne("costdimension,isrequired,storageset", costStruId);
        DynamicObjectCollection entryEntity = costStruObj.getDynamicObjectCollection("dimensionentry");
        List<String> requiredFieldList = new ArrayList<>(entryEntity.size());
        entryEntity.forEach(entry -> {
            boolean isRequired = entry.getBoolean("isrequired");
            if (isRequired) {
                requiredFieldList.add("segment" + entry.getString("storageset.number"));
            }
        });
        return requiredFieldList;
    }

    /**
     * 按id查询核算要素段值
     *
     * @param costSegstoreIdList
     * @return
     */
    public static DynamicObject[] queryCostSegstoreArrByIds(final Object costSegstoreIdList) {
        // costSegstoreIdList is handed straight to an "in" filter, so any collection or array
        // accepted by QFilter works. The id and all thirty segment columns are loaded through
        // queryOriginalArray.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsegstore");
        QFilter idFilter = new QFilter("id", "in", costSegstoreIdList);
        String propertyStr = "id,"
                + "segment1,segment2,segment3,segment4,segment5,segment6,segment7,segment8,segment9,segment10,"
                + "segment11,segment12,segment13,segment14,segment15,segment16,segment17,segment18,segment19,segment20,"
                + "segment21,segment22,segment23,segment24,segment25,segment26,segment27,segment28,segment29,segment30";
        return serviceHelper.queryOriginalArray(propertyStr, new QFilter[] {idFilter});
    }

    /**
     * 查询核算要素字段对应ID
     *
     * @param costStruId
     * @return
     */
    public static Map<String, Long> queryCostSetupConstMap(Long costStruId) {
        // Maps each segment value string of the cost structure's set-up constants to its id.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        QFilter costStruFilter = new QFilter("coststru", "=", costStruId);
        DynamicObject[] costSetUpConstArr = serviceHelper.queryOriginalArray("id,coststru,segmentval",
                new QFilter[] {costStruFilter});
        Map<String, Long> setUpConstInfoMap = new HashMap<>(costSetUpConstArr.length);
        for (DynamicObject setUpConstObj : costSetUpConstArr) {
            String segmentVal = setUpConstObj.getString("segmentval");
            // If two rows share a segmentval, the one read last overwrites the earlier id.
            setUpConstInfoMap.put(segmentVal, setUpConstObj.getLong("id"));
        }
        return setUpConstInfoMap;

    }

    /**
     * 查询已经生成的是否定制化结果
     * @param calTaskId
     * @param salaryfileIdList
     * @return
     */
    public static Map<String, Long> queryDefinedCostSetUp(Long calTaskId, List<Long> salaryfileIdList) {
        // Reads only results of this task flagged isdefined "1" for the given salary files, and
        // indexes their ids by salary file and salary item.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        calTaskFilter.and(new QFilter("isdefined", "=", "1"));
        calTaskFilter.and(new QFilter("salaryfile.id", "in", salaryfileIdList));
        String property = "id,salaryfile,salaryitem,isdefined";
        DynamicObject[] costSetUpObjjArr = serviceHelper.query(property, new QFilter[] {calTaskFilter});

        Map<String, Long> isDefinedCostSetUpMap = new HashMap<>(costSetUpObjjArr.length);
        for (DynamicObject costSetUp : costSetUpObjjArr) {
            String salaryfileId = costSetUp.getString("salaryfile.id");
            String salaryItemId = costSetUp.getString("salaryitem.id");
            long costSetUpId = costSetUp.getLong("id");
            // Example: salary file 501 and salary item 7001 give key "501_7001". A repeated pair
            // keeps the id read last.
            String key = String.join("_", salaryfileId, salaryItemId);
            isDefinedCostSetUpMap.put(key, costSetUpId);
        }
        return isDefinedCostSetUpMap;
    }



    /**
     * 通过核算适配方案id查询核算要素id和创建组织id
     *
     * @param costAdapterId
     * @return
     */
    public static DynamicObject queryCostStruIdByCostAdapterDy(Long costAdapterId) {
        // Returns the raw adapter row holding only coststru.id and createorg.id, which
        // getSetUpCommonInfo reads straight away.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        return serviceHelper.queryOriginalOne("coststru.id,createorg.id", costAdapterId);
    }

    /**
     * 查询核算配置-工资项目
     *
     * @param salaryItemIds
     * @param costAdapterId
     * @return
     */
    public static DynamicObject[] queryCostItemCfg(Set<Long> salaryItemIds, Long costAdapterId, Date calTaskEndDate) {
        // Selects item-type configs of the adapter whose source is one of the given salary items.
        // The property list carries both entry sets read by packageEntityInfo and
        // getCostSegstoreIds, plus the quality fields read by queryCostCfgQualityMap.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costitemcfg");
        QFilter costAdapterFilter = new QFilter("costadapter", "=", costAdapterId);
        costAdapterFilter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_ITEM));
        costAdapterFilter.and(new QFilter("source", "in", salaryItemIds));

        // The common conditions are added through the same QFilter instance, just as the
        // conditions above are added to costAdapterFilter without reassigning it.
        addCostCfgCommonFilter(calTaskEndDate, costAdapterFilter);

        String properties = "source,calcostproportion,coststrucfgvalue,costsegstore," +
                "costcfgtypeproportion,costtypesegstore,coststrutypecfgvalue," +
                "qualitydim,qualitynumber,groupvalue";
        DynamicObject[] costCfgArr = serviceHelper
                .query(properties, new QFilter[] {costAdapterFilter});
        return costCfgArr;
    }

    /**
     * 公共过滤条件
     * @param calTaskEndDate
     * @param costAdapterFilter
     */
    private static void addCostCfgCommonFilter(Date calTaskEndDate, QFilter costAdapterFilter) {
        // The conditions match the SQL used in the map queries above: data status "1", bsed <=
        // date <= bsled (both inclusive), current-version flag "0" and enable "1".
        costAdapterFilter.and(new QFilter("datastatus", "=", "1"));
        costAdapterFilter.and(new QFilter("bsed", "<=", calTaskEndDate));
        costAdapterFilter.and(new QFilter("bsled", ">=", calTaskEndDate));
        costAdapterFilter.and(new QFilter("iscurrentversion", "=", "0"));
        costAdapterFilter.and(new QFilter("enable", "=", "1"));
    }

    /**
     * 查询核算配置-部门默认
     *
     * @param deptIds
     * @param costAdapterId
     * @param calTaskEndDate
     * @return
     */
    public static DynamicObject[] queryDeptDefalutCostCfg(Collection<Long> deptIds, Long costAdapterId,
                                                          Date calTaskEndDate) {
        // Same shape as queryCostItemCfg, but for department-type sources. Only the type entry
        // fields are selected, so getCostSegstoreIds would find no costcfgentryentity on these
        // rows.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costdeptcfg");
        QFilter costAdapterFilter = new QFilter("costadapter", "=", costAdapterId);
        costAdapterFilter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_DEPT));
        costAdapterFilter.and(new QFilter("source", "in", deptIds));
        addCostCfgCommonFilter(calTaskEndDate, costAdapterFilter);

        String properties = "source,costcfgtypeproportion,costtypesegstore,coststrutypecfgvalue";
        DynamicObject[] costCfgArr = serviceHelper
                .query(properties, new QFilter[] {costAdapterFilter});

        return costCfgArr;

    }

    /**
     * 查询算薪任务对象
     *
     * @param calTaskId
     * @return
     */
    public static DynamicObject queryCalPalRollTaskObj(Long calTaskId) {
        // Loads only the calculation rule version id, which getSalaryItemIdListByCalTaskId needs
        // to find the rule.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskObj = serviceHelper.queryOne("calrulev.id", calTaskId);
        return calTaskObj;
    }

    /**
     * 查询算薪任务信息
     * @param calTaskId
     * @return
     */
    public static DynamicObject queryCalPalRollTask(Long calTaskId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Loads org, payrollgroup, ENDDATE and payrolldate. The org and payroll-group mapping
        // lookups read org.id, payrollgroup.id and ENDDATE from this object.
        DynamicObject calTaskObj = serviceHelper.queryOne("org,payrollgroup,ENDDATE,payrolldate", calTaskId);
        return calTaskObj;
    }

    /**
     * 根据算薪任务的计算规则找出参与核算分摊的工资项目
     *
     * @param calTaskId
     * @return
     */
    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(Long calTaskId) {
        // Works in two stages. It takes the rule entries flagged for cost allotment, then loads
        // those salary items and keeps only the ones whose datatype id equals DATATYPE_ID.
        DynamicObject calTaskObj = queryCalPalRollTaskObj(calTaskId);
        Long calRuleHisId = calTaskObj.getLong("calrulev.id");

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRuleHisObj =
                serviceHelper.queryOne("salaryitem,iscostallot", calRuleHisId);
        DynamicObjectCollection calRuleItemEntryColl = calRuleHisObj.getDynamicObjectCollection("calruleitementry");

        Map<Long, DynamicObject> salaryItemIdRefSalaryItemMap = Maps.newHashMapWithExpectedSize(calRuleItemEntryColl.size());
        // 参与核算分摊的工资项目
        List<Long> salaryFileItemIdList = new ArrayList<>(calRuleItemEntryColl.size());

        // Only entries whose iscostallot string is exactly "1" are collected; every other value,
        // including null, is skipped.
        calRuleItemEntryColl.forEach(calRuleItemEntry -> {
            String isCostAllot = calRuleItemEntry.getString("iscostallot");
            if ("1".equals(isCostAllot)) {
                salaryFileItemIdList.add(calRuleItemEntry.getLong("salaryitem.id"));
            }
        });

        // 过滤工资项目数据类型，只保留数据类型为 DATATYPE_ID 的项目
        serviceHelper.setEntityName("hsbs_salaryitem");
        // The same helper is reused after switching its entity name, so this query targets salary
        // items, not the calculation rule.
        DynamicObject[] salaryFileItemArr = serviceHelper.query("id,datatype,name,iscostallot,isfixedcost",
                new QFilter[] {new QFilter("id", "in", salaryFileItemIdList)});

        // Keys of the returned map feed queryCostItemCfg, and its values feed
        // getSalaryItemRefCostItemMap in getSetUpCommonInfo.
        for (DynamicObject salaryFileItem : salaryFileItemArr) {
            long dataTypeId = salaryFileItem.getLong("datatype.id");
            if (dataTypeId == DATATYPE_ID) {
                salaryItemIdRefSalaryItemMap.put(salaryFileItem.getLong("id"), salaryFileItem);
            }
        }
        return salaryItemIdRefSalaryItemMap;
    }

    /**
     * 查询工资项目和核算费用项目的对应关系
     *
     * @param salaryItemColl
     * @param calPalRollTask
     * @return
     */
    public static Map<Long, Long> getSalaryItemRefCostItemMap(Collection<DynamicObject> salaryItemColl,
                                                              DynamicObject calPalRollTask) {
        int salaryItemSize = salaryItemColl.size();
        Map<Long, Long> salaryItemRefCostItemMap = new HashMap<>(salaryItemSize);
        // Both private lookups set their own entity name on this helper before querying, so the
        // name given here is replaced in each call.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costpayrollgroupmap");

        List<Long> salaryItemIdList = new ArrayList<>(salaryItemSize);
        for (DynamicObject salaryItem : salaryItemColl) {
            salaryItemIdList.add(salaryItem.getLong("id"));
        }

        // Order matters because both calls put into the same map. Example: salary item 7 mapped to
        // cost item 30 at the organization and to 31 at the payroll group ends up as 31.
        getSalaryItemRefCostItemFromOrg(serviceHelper, calPalRollTask, salaryItemIdList, salaryItemRefCostItemMap);
        // 再按算薪组查询，算薪组的对应关系覆盖算薪组织的
        getSalaryItemRefCostItemFromCalPayrollGrp(serviceHelper, calPalRollTask, salaryItemIdList,
                salaryItemRefCostItemMap);
        return salaryItemRefCostItemMap;
    }

    private static void getSalaryItemRefCostItemFromOrg(SWCDataServiceHelper serviceHelper,
                                                        DynamicObject calPalRollTask, List<Long> salaryItemIdList, Map<Long, Long> salaryItemRefCostItemMap) {
        // Organization-level mappings: only a lower bound on bsed is applied, data status may be
        // "0" or "1", and BaseDataHisHelper adds its history-version condition.
        serviceHelper.setEntityName("pcs_costpayrollcalmap");
        Date calTaskEndDate = calPalRollTask.getDate("ENDDATE");
        long orgId = calPalRollTask.getLong("org.id");
        QFilter qFilter = new QFilter("mapobj.id", "=", SWCCostConstants.MAPOBJ_SALARYITEM);
        qFilter.and(new QFilter("payrollcal", "=", orgId));
        qFilter.and(new QFilter("bsed", "<=", calTaskEndDate));
        qFilter.and(new QFilter("datastatus", "in", new String[] {"0", "1"}));
        qFilter.and(new QFilter("enable", "=", "1"));
        BaseDataHisHelper.addHisVerFilter(qFilter);
        // Rows are ordered by bsed. When several mappings for one salary item pass the filter, the
        // row put last wins, which in ascending order is the one with the latest bsed.
        DynamicObject[] costPayrollCal = serviceHelper.query("costitem,salaryitem", new QFilter[] {qFilter}, "bsed");
        if (costPayrollCal == null || costPayrollCal.length == 0) {
            return;
        }

        for (DynamicObject costPayrollCalObj : costPayrollCal) {
            Long costItemId = costPayrollCalObj.getLong("costitem.id");
            Long salaryItemId = costPayrollCalObj.getLong("salaryitem.id");
            // Mappings for salary items outside the task's cost-allotment list are ignored.
            if(salaryItemIdList.contains(salaryItemId)) {
                salaryItemRefCostItemMap.put(salaryItemId, costItemId);
            }
        }

    }

    private static void getSalaryItemRefCostItemFromCalPayrollGrp(SWCDataServiceHelper serviceHelper,
                                                                  DynamicObject calPalRollTask, List<Long> salaryItemIdList, Map<Long, Long> salaryItemRefCostItemMap) {
        // Payroll-group mappings use the same date, status, enable and history-version conditions
        // as the organization lookup, but match on the task's payroll group.
        serviceHelper.setEntityName("pcs_costpayrollgroupmap");
        long calPayrollGrpId = calPalRollTask.getLong("payrollgroup.id");
        Date calTaskEndDate = calPalRollTask.getDate("ENDDATE");
        QFilter qFilter = new QFilter("mapobj.id", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP);
        qFilter.and(new QFilter("source", "=", calPayrollGrpId));
        qFilter.and(new QFilter("bsed", "<=", calTaskEndDate));
        qFilter.and(new QFilter("datastatus", "in", new String[] {"0", "1"}));
        qFilter.and(new QFilter("enable", "=", "1"));
        BaseDataHisHelper.addHisVerFilter(qFilter);
        DynamicObject[] costCalPayrollGrpArray = serviceHelper.query("costitem,salaryitem", new QFilter[] {qFilter});

        if (costCalPayrollGrpArray.length == 0) {
            return;
        }

        for (DynamicObject costCalPayrollGrp : costCalPayrollGrpArray) {
            long costItemId = costCalPayrollGrp.getLong("costitem.id");
            // The primitive salaryItemId is boxed to Long for contains, so the comparison with the
            // list's Long ids is by value.
            long salaryItemId = costCalPayrollGrp.getLong("salaryitem.id");
            if(salaryItemIdList.contains(salaryItemId)) {
                salaryItemRefCostItemMap.put(salaryItemId, costItemId);
            }
        }
    }

    /**
     * 更新核算费用发放设置主表状态
     *
     * @param costAllocationId
     * @param costTaskStatus
     */
    public static void updateCostAllocationStatus(Long costAllocationId, String costTaskStatus) {
        // Does nothing when the allocation row is missing. Otherwise it stamps the current time
        // and current user and saves the new task status.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costallocation");
        DynamicObject costAllocationObj =
                serviceHelper.queryOne("modifytime,costtaskstatus,modifier", costAllocationId);
        if (costAllocationObj == null) {
            return;
        }

        costAllocationObj.set("modifytime", new Date());
        long userId = RequestContext.get().getCurrUserId();
        costAllocationObj.set("modifier", userId);
        costAllocationObj.set("costtaskstatus", costTaskStatus);
        serviceHelper.saveOne(costAllocationObj);
    }

    /**
     * 更新核算费用发放设置动态执行表信息
     */
    public static void updateCostAllocationRecordInfo(Long costAllocationRecordId, String costTaskStatus,
                                                      int failCount) {
        // Does nothing when the record is missing. Otherwise it sets the status, the finish time,
        // the current user and the fail count, and saves the record.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costrecord");
        // 更新pcs_costrecord的数据状态
        DynamicObject costRecordObj = serviceHelper.queryOne(
                "costtaskstatus,downloadurl,createtime,finishtime,usetime,failcount,modifier", costAllocationRecordId);

        if (costRecordObj == null) {
            return;
        }

        Date currentTime = new Date();
        costRecordObj.set("costtaskstatus", costTaskStatus);
        costRecordObj.set("finishtime", currentTime);

        long userId = RequestContext.get().getCurrUserId();
        costRecordObj.set("modifier", userId);
        costRecordObj.set("failcount", failCount);

        serviceHelper.saveOne(costRecordObj);
    }

    /**
     * 查询并包装出Map:<薪资项目id,<核算来源(核算-项目或者核算-优先系数）,<核算要素段类型,<核算要素段类型值>>>
     *
     * @param salaryItemIds
     * @param costAdapterId
     * @param calTaskEndDate
     * @return
     */
    public static Map<Long, Map<String, List<Map<String, Object>>>> packageCostItemCfgMap(Set<Long> salaryItemIds,
        Long costAdapterId, Date calTaskEndDate) {
        // Segment stores for all configs are collected first and loaded in one query, so
        // packageEntityInfo can resolve them from a map. If two configs share a salary item, the
        // later one replaces the earlier in the result.
        DynamicObject[] costItemCfgArr = queryCostItemCfg(salaryItemIds, costAdapterId, calTaskEndDate);
        List<Long> costSegstoreIds = getCostSegstoreIds(costItemCfgArr);
        Map<Long, DynamicObject> costSegstroeIdRefObjeMap = queryCostSegstoreIdRefObjeMap(costSegstoreIds);
        Map<Long, Map<String, List<Map<String, Object>>>> costItemCfgInfoMap =
            new HashMap<>(costItemCfgArr.length);
        for (DynamicObject costItemCfg : costItemCfgArr) {
            Long salaryItemId = costItemCfg.getLong("source.id");
            Map<String, List<Map<String, Object>>> costSourceTypeRefObjMap = new HashMap<>(16);
            packageEntityInfo(costSourceTypeRefObjMap, costSegstroeIdRefObjeMap, costItemCfg, "COST");
            packageEntityInfo(costSourceTypeRefObjMap, costSegstroeIdRefObjeMap, costItemCfg, "PRIORITY");
            costItemCfgInfoMap.put(salaryItemId, costSourceTypeRefObjMap);
        }
        return costItemCfgInfoMap;
    }

    /**
     * 查询并包装出Map:<薪资项目id,<核算来源(核算-项目或者核算-优先系数）,<核算要素段类型,<核算要素段类型值>>>
     *
     * @param costItemCfgArr
     * @return<核算-项目id||核算配置质量科目关联的字段值||薪资项目&薪资档案字段相关的值,核算维度配置详情>
     */
    public static Map<String, Map<String, List<Map<String, Object>>>> getCostSalaryItemAndQualityCfgMap(
            DynamicObject[] costItemCfgArr, Map<Long, List<DynamicObject>> costCfgQualityMap) {
        // Like packageCostItemCfgMap, but keyed by string so a config can be stored either under
        // its plain salary item id or under a composite quality key.
        List<Long> costSegstoreIds = getCostSegstoreIds(costItemCfgArr);
        Map<Long, DynamicObject> costSegstroeIdRefObjeMap = queryCostSegstoreIdRefObjeMap(costSegstoreIds);
        Map<String, Map<String, List<Map<String, Object>>>> costItemCfgInfoMap =
                new HashMap<>(costItemCfgArr.length);
        for (DynamicObject costItemCfg : costItemCfgArr) {
            String salaryItemId = costItemCfg.getString("source.id");
            // Looks up the rows that queryCostCfgQualityMap grouped under this config's id;
            // configs without a quality number have no entry and get null here.
            List<DynamicObject> costCfgQualityList = costCfgQualityMap.get(costItemCfg.getLong("id"));

            // 核算配置质量科目关联的字段
            String qualityNumber = costItemCfg.getString("qualitynumber");

            // Example: item "7001", dimension field "fieldA", group values "3" and "5" give key
            // "7001||fieldA||3;5". Only the first row's field name is used, while every row's
            // group value is joined.
            if (SWCStringUtils.isNotEmpty(qualityNumber) && !SWCListUtils.isEmpty(costCfgQualityList)) {
                // 薪资项目&薪资档案字段相关的值
                salaryItemId = String.join("||", salaryItemId,
                        costCfgQualityList.get(0).getString("qualitydim.salaryfilefield"));

                // 多个薪资维度中字段相关的值组合拼接
                StringBuilder stringBuilder = new StringBuilder();
                // Each group value is followed by ';', and the substring below drops the final
                // one.
                costCfgQualityList.forEach(costCfgQualityObj ->
                        stringBuilder.append(costCfgQualityObj.getString("groupvalue")).append(';'));

                salaryItemId = String.join("||", salaryItemId,
                        stringBuilder.substring(0, stringBuilder.length() - 1));
            }

            Map<String, List<Map<String, Object>>> costSourceTypeRefObjMap = new HashMap<>(16);
            packageEntityInfo(costSourceTypeRefObjMap, costSegstroeIdRefObjeMap, costItemCfg, "COST");
            packageEntityInfo(costSourceTypeRefObjMap, costSegstroeIdRefObjeMap, costItemCfg, "PRIORITY");
            // A later config producing the same key overwrites the earlier one.
            costItemCfgInfoMap.put(salaryItemId, costSourceTypeRefObjMap);
        }
        return costItemCfgInfoMap;
    }

    /**
     * 查询核算维度配置全部质量科目
     *
     * @param costCfgQualityFieldMap  key:工资项目id, value：质量科目关联的薪资维度字段
     * @param costItemCfgArr
     * @return 核算维度配置id 与质量科目关联
     */
    public static Map<Long, List<DynamicObject>> queryCostCfgQualityMap(DynamicObject[] costItemCfgArr,
                                                                        Map<Long, String> costCfgQualityFieldMap) {
        // Has two outputs. The returned map groups config rows by their id, and
        // costCfgQualityFieldMap is filled in place with salary item to dimension field. Rows
        // without a quality number appear in neither output. If several configs share a salary
        // item, the field put last wins.
        Map<Long, List<DynamicObject>> costCfgQualityMap = new HashMap<>(16);

        for (DynamicObject costCfgQualityObj : costItemCfgArr) {
            // 质量科目
            String qualityNumber = costCfgQualityObj.getString("qualitynumber");

            // 过滤掉没有质量科目的
            if (SWCStringUtils.isEmpty(qualityNumber)) {
                continue;
            }

            // 工资项目id
            Long salaryItemId = costCfgQualityObj.getLong("source.id");

            // 核算维度id
            Long costCfgHisId = costCfgQualityObj.getLong("id");

            // 质量科目关联的薪资维度字段
            costCfgQualityFieldMap.put(salaryItemId,
                    costCfgQualityObj.getString("qualitydim.salaryfilefield"));

            // 构建质量科目与核算维度配置id的对应关系
            List<DynamicObject> costCfgQualityList = costCfgQualityMap.get(costCfgHisId);
            if (costCfgQualityList == null) {
                costCfgQualityList = new ArrayList<>(10);
                costCfgQualityMap.put(costCfgHisId, costCfgQualityList);
            }
            costCfgQualityList.add(costCfgQualityObj);
        }

        return costCfgQualityMap;
    }

    /**
     * 查询出核算维度配置质量科目对应的薪资维度信息，构建薪资档案字段字符串
     * @param costCfgQualityMap
     * @return
     */
    public static String getSalaryfileField(Map<Long, List<DynamicObject>> costCfgQualityMap) {

        // Example: rows with fields "a" and "b" give "a,b,", keeping the trailing comma. Repeated
        // fields are not removed, and an empty map gives "".
        StringBuilder stringBuilder = new StringBuilder();
        for (List<DynamicObject> costCfgQualityList : costCfgQualityMap.values()) {

            costCfgQualityList.forEach(costCfgQualityObj -> {
                String qualityDim = costCfgQualityObj.getString("qualitydim.salaryfilefield");
                stringBuilder.append(qualityDim).append(',');
            });
        }

        return stringBuilder.toString();
    }

    /**
     * 包装出Map:<核算来源(核算-项目或者核算-优先系数）,<核算要素段类型,<核算要素段类型值>>
     *
     * @param costSourceTypeRefObjMap
     * @param costSegstroeIdRefObjeMap
     * @param costItemCfg
     * @param costType
     * @return
     */
    private static Map<String, List<Map<String, Object>>> packageEntityInfo(
        Map<String, List<Map<String, Object>>> costSourceTypeRefObjMap,
        Map<Long, DynamicObject> costSegstroeIdRefObjeMap, DynamicObject costItemCfg, String costType) {
        // "COST" selects the cost entry set and its field names; any other costType selects the
        // type (priority) entry set and its type-prefixed fields.
        String entityName = "COST".equals(costType)? "costcfgentryentity" : "costcfgtypeentryentity";
        DynamicObjectCollection costCfgEntryColl = costItemCfg.getDynamicObjectCollection(entityName);
        int totalCostPercent = 0;

        // The list for this costType is created once and kept in the caller's map, so entries from
        // this call are appended to whatever that map already holds.
        List<Map<String, Object>> costSegstoreList = costSourceTypeRefObjMap.get(costType);
        if (costSegstoreList == null) {
            costSegstoreList = new ArrayList<>(10);
            costSourceTypeRefObjMap.put(costType, costSegstoreList);
        }

        for (DynamicObject costCfgEntry : costCfgEntryColl) {
            String costSegstoreKey = "COST".equals(costType)? "costsegstore.id" : "costtypesegstore.id";
            String calCostProportionKey = "COST".equals(costType)? "calcostproportion" : "costcfgtypeproportion";
            String costStrucfgValueKey = "COST".equals(costType)? "coststrucfgvalue" : "coststrutypecfgvalue";

            Long costSegstoreId = costCfgEntry.getLong(costSegstoreKey);
            // Proportions are summed as ints to decide below whether a remainder row is needed.
            int costProportion = costCfgEntry.getInt(calCostProportionKey);
            totalCostPercent += costProportion;
            DynamicObject costSegstoreObj = costSegstroeIdRefObjeMap.get(costSegstoreId);
            Map<String, Object> salaryItemcfgMap = new HashMap<>(16);
            salaryItemcfgMap.put("costProportion", new BigDecimal(costProportion));
            salaryItemcfgMap.put("costStruCfgValue", costCfgEntry.getString(costStrucfgValueKey));
            // CostUtils.setSegmentVal fills this entry map from the loaded segment store row found
            // by id.
            CostUtils.setSegmentVal(costSegstoreObj, salaryItemcfgMap);
            costSegstoreList.add(salaryItemcfgMap);
        }

        // Example: entries of 60 and 30 sum to 90, so a row with proportion 10, an empty structure
        // value and no segment values is added. No row is added when there are no entries or the
        // sum is 100 or more.
        if (!costSegstoreList.isEmpty() && totalCostPercent < 100) {
            Map<String, Object> costCfgValMap = new HashMap<>(2);
            costCfgValMap.put("costProportion", new BigDecimal(100 - totalCostPercent));
            costCfgValMap.put("costStruCfgValue", "");
            costSegstoreList.add(costCfgValMap);
        }

        return costSourceTypeRefObjMap;
    }

    /**
     * 查询出核算配置数组的所有核算要素id
     *
     * @param costCfgArr
     * @return
     */
    public static List<Long> getCostSegstoreIds(DynamicObject[] costCfgArr) {
        // Each entry set is read only when the row's entity type declares it, because arrays
        // queried from different entities may carry only one of them. Ids are appended cost
        // entries first, then type entries, and duplicates are kept.
        List<Long> costSegstoreIdList = new ArrayList<>(10);
        for (DynamicObject costCfg : costCfgArr) {
            if (costCfg.getDataEntityType().getProperties().containsKey("costcfgentryentity")) {
                DynamicObjectCollection costCfgEntryColl = costCfg.getDynamicObjectCollection("costcfgentryentity");
                for (DynamicObject costCfgEntry : costCfgEntryColl) {
                    Long costSegstoreId = costCfgEntry.getLong("costsegstore.id");
                    costSegstoreIdList.add(costSegstoreId);
                }
            }

            if (costCfg.getDataEntityType().getProperties().containsKey("costcfgtypeentryentity")) {
                DynamicObjectCollection costCfgProrityEntryColl =
                    costCfg.getDynamicObjectCollection("costcfgtypeentryentity");
                for (DynamicObject costCfgEntry : costCfgProrityEntryColl) {
                    Long costSegstoreId = costCfgEntry.getLong("costtypesegstore.id");
                    costSegstoreIdList.add(costSegstoreId);
                }
            }
        }
        return costSegstoreIdList;
    }

    /**
     * 查询Map<核算要素主表id,核算要素对象>
     *
     * @param costSegStoreIds
     * @return
     */
    public static Map<Long, DynamicObject> queryCostSegstoreIdRefObjeMap(Object costSegStoreIds) {
        // Loads the segment stores in one query and indexes them by id; a repeated id in the input
        // still yields one map entry.
        DynamicObject[] costSegstoreArr = queryCostSegstoreArrByIds(costSegStoreIds);
        Map<Long, DynamicObject> costSegstoreIdRefObjeMap = new HashMap<>(costSegstoreArr.length);
        for (DynamicObject costSegstore : costSegstoreArr) {
            Long costSetstoreId = costSegstore.getLong("id");
            costSegstoreIdRefObjeMap.put(costSetstoreId, costSegstore);
        }
        return costSegstoreIdRefObjeMap;
    }

    /**
     * 终止动作需要做的事情
     *
     * @param calTaskId
     */
    public static void dealTermination(Long calTaskId) {
        // 清掉核算费用动态表记录
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        // The allocation rows for the task are deleted first, then its generated set-up results,
        // each through its own helper.
        costAllocationHelper.deleteByFilter(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});

        // 清掉核算数据
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        serviceHelper.deleteByFilter(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
    }

    /**
     * Resolves the config for one salary file and salary item. With no dimension field for the
     * item, or an empty value on the salary file, it returns the plain id entry. Otherwise it
     * scans for the composite key built by the two-argument overload. The return may be null when
     * no matching key exists.
     */
    public static Map<String, List<Map<String, Object>>> getCostSalaryItemAndQualityCfgMap(
            Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap,
            Map<Long, String> costCfgQualityFieldMap, DynamicObject salaryFile, Long salaryItemId) {

        // 获取工资项目关联的薪资维度
        String costCfgQualityField = costCfgQualityFieldMap.get(salaryItemId);

        // 如果工资项目没有与薪资维度关联，直接根据工资项目找核算维度配置即可
        if (SWCStringUtils.isEmpty(costCfgQualityField)) {
            return costSalaryItemAndQualityCfgMap.get(salaryItemId.toString());
        }

        // 根据关联的薪资维度字段取出值
        Object costCfgQualityValue = salaryFile.get(costCfgQualityField);

        // 获取薪资维度值为空值，直接根据id找核算维度配置即可
        if (SWCObjectUtils.isEmpty(costCfgQualityValue)) {
            return costSalaryItemAndQualityCfgMap.get(salaryItemId.toString());
        }

        // 如果薪资维度有值，就根据有值的情况作处理，构建字段和质量科目对应的key值
        String qualityKey = String.join("||", salaryItemId.toString(), costCfgQualityField);

        String costQualityKey = null;

        Set<String> costSalaryItemAndQualityCfgKeySet = costSalaryItemAndQualityCfgMap.keySet();
        // 查找与薪资维度值匹配的配置key
        for (String costSalaryItemAndQualityCfgKey : costSalaryItemAndQualityCfgKeySet) {

            // A Boolean value must match exactly: true looks for "7001||fieldA||1" and false for
            // "…||0".
            if (costCfgQualityValue instanceof Boolean) {
                Boolean booleanVal = (Boolean) costCfgQualityValue;
                String result = booleanVal ? "1" : "0";
                result = qualityKey + "||" + result;

                if (costSalaryItemAndQualityCfgKey.startsWith(qualityKey)
                        && costSalaryItemAndQualityCfgKey.equals(result)) {
                    costQualityKey = costSalaryItemAndQualityCfgKey;
                    break;
                }

            } else if (costCfgQualityValue instanceof Long) {
                Long longVal = (Long) costCfgQualityValue;

                // A Long value matches when it is one of the ';'-separated values after the prefix
                // and "||". For example, 5 matches "7001||fieldA||3;5", since the split gives [3,
                // 5].
                if (costSalaryItemAndQualityCfgKey.startsWith(qualityKey + "||")
                        && Arrays.asList(costSalaryItemAndQualityCfgKey.substring(qualityKey.length() + 2).split(";"))
                        .contains(longVal.toString())) {
                    costQualityKey = costSalaryItemAndQualityCfgKey;
                    break;
                }
            }
        }

        Map<String, List<Map<String, Object>>> costSalaryItemAndQualityMap;
        // Values of any other type, or a Long or Boolean with no matching key, leave
        // costQualityKey null, so the plain salary item id entry is used.
        if (SWCStringUtils.isNotEmpty(costQualityKey)) {
            costSalaryItemAndQualityMap = costSalaryItemAndQualityCfgMap.get(costQualityKey);
        } else {
            costSalaryItemAndQualityMap = costSalaryItemAndQualityCfgMap.get(salaryItemId.toString());
        }

        return costSalaryItemAndQualityMap;
    }

    /**
     * 获取生成 核算配置记录表 所需要的公共数据
     * @param costAllocationId
     * @param costAllocationRecordId
     * @param costAdapterId
     * @param calTaskId
     * @param generateStrategy
     * @return
     */
    public static SetUpCommonInfo getSetUpCommonInfo(Long costAllocationId,
                                                     Long costAllocationRecordId,
                                                     Long costAdapterId,
                                                     Long calTaskId,
                                                     String generateStrategy) {

        // Runs the queries in dependency order: task dates, then the adapter's structure and
        // creator org, then structure constants and layout, then salary items and their cost item
        // mapping, then item configs with quality data, and finally the basic configs and their
        // department structure-number index.
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo begin");

        // 获取算薪任务结束日期
        DynamicObject calPalRollTask = GenerateCostSetUpHelper.queryCalPalRollTask(calTaskId);
        // The end date set here is the validity date for every config query below, and the payroll
        // date is passed through to the result.
        Date calTaskEndDate = calPalRollTask.getDate("ENDDATE");
        Date payRollDate = calPalRollTask.getDate("payrolldate");

        // 获取核算要素id
        DynamicObject costAdaptDy = GenerateCostSetUpHelper.queryCostStruIdByCostAdapterDy(costAdapterId);
        Long costStruId = costAdaptDy.getLong("coststru.id");
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo createOrgId:{}", costStruId);
        Long createOrgId = costAdaptDy.getLong("createorg.id");
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo createOrgId:{}", createOrgId);
        // 获取已存在的核算要素信息
        Map<String, Long> existedCostSetupConstInfoMap = GenerateCostSetUpHelper.queryCostSetupConstMap(costStruId);
        int[] storageArr = GenerateCostSetUpHelper.queryDimensionStoragesetArr(costStruId);

        // The salary items found here drive both the cost item mapping and the item configuration
        // query.
        Map<Long, DynamicObject> salaryItemInfoMap = GenerateCostSetUpHelper.getSalaryItemIdListByCalTaskId(calTaskId);
        Map<Long, Long> salaryItemRefCostItemMap =
                GenerateCostSetUpHelper.getSalaryItemRefCostItemMap(salaryItemInfoMap.values(),
                        calPalRollTask);

        // 获取核算维度配置中的维度信息
        DynamicObject[] costItemCfgArr =
                GenerateCostSetUpHelper.queryCostItemCfg(salaryItemInfoMap.keySet(), costAdapterId,
                        calTaskEndDate);

        // 获取存在的质量科目
        Map<Long, String> costCfgQualityFieldMap = new HashMap<>(16);
        // costCfgQualityFieldMap is filled by this call, and costCfgQualityMap must exist before
        // the keyed config map and the salary file field list are built from it.
        Map<Long, List<DynamicObject>> costCfgQualityMap =
                GenerateCostSetUpHelper.queryCostCfgQualityMap(costItemCfgArr, costCfgQualityFieldMap);

        // 获取工资项目对应的核算维度配置信息（费用项目和优先系数）
        Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap =
                getCostSalaryItemAndQualityCfgMap(costItemCfgArr, costCfgQualityMap);

        // 获取核算维度存在的质量科目所对应薪资维度的字段
        String salaryFileField = GenerateCostSetUpHelper.getSalaryfileField(costCfgQualityMap);

        // 获取核算要素对应的必填项
        List<String> isRequiredFieldList = GenerateCostSetUpHelper.queryisRequiredFieldList(costStruId);

        // 获取核算维度配置中的基础核算要素cfg信息
        Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap = GenerateCostSetUpHelper.queryBasicCostCfgMap(costAdapterId,
                calTaskEndDate);

        // 获取组织架构编码和核算维度配置cfg的 map
        Map<String, CostCfg> adminOrgStructNumberMap = GenerateCostSetUpHelper.getAdminOrgStructNumberMap(costBasicCfgInfoMap);

        // 包装成CommonInfo
        SetUpCommonInfo setUpCommonInfo = new SetUpCommonInfo.Builder(costAllocationId, costAllocationRecordId)
                .costAdaterId(costAdapterId).calTaskId(calTaskId).createOrgId(createOrgId).
                        generateStrategy(generateStrategy).calTaskEndDate(calTaskEndDate)
                .payRollDate(payRollDate).costStruId(costStruId).costCfgQualityFieldMap(costCfgQualityFieldMap)
                .salaryFileField(salaryFileField)
                .salaryItemInfoMap(salaryItemInfoMap)
                .costSalaryItemAndQualityCfgMap(costSalaryItemAndQualityCfgMap)
                .storageArr(storageArr).isRequiredFieldList(isRequiredFieldList)
                .costBasicCfgInfoMap(costBasicCfgInfoMap).salaryItemRefCostItemMap(salaryItemRefCostItemMap)
                .existedCostSetupConstInfoMap(existedCostSetupConstInfoMap)
                .adminOrgStructNumberMap(adminOrgStructNumberMap)
                .builder();
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo end");
        return setUpCommonInfo;
    }

    /**
     * 获取组织架构编码和cfgmap 构建key对应关系
     *
     * @param costBasicCfgInfoMap
     * @return
     */
    public static Map<String, CostCfg> getAdminOrgStructNumberMap(Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap) {
        Map<String, CostCfg> adminOrgStructNumberMap = new HashMap<>(16);

        // Only department-type basic configs are indexed. With none configured, an empty map is
        // returned and the remote organization query is skipped.
        Map<String, CostCfg> deptCostCfgMap = costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_DEPT);
        if (deptCostCfgMap == null || deptCostCfgMap.isEmpty()) {
            return adminOrgStructNumberMap;
        }

        Set<String> adminOrgSet = deptCostCfgMap.keySet();
        List<Long> adminOrgIdList = new ArrayList<>(adminOrgSet.size());
        // Department config keys are source id strings here, so each is parsed back to a Long for
        // the organization query.
        for (String adminOrgStr : adminOrgSet) {
            adminOrgIdList.add(Long.valueOf(adminOrgStr));
        }

        // The service result is keyed by organization id string, the same form as the department
        // config keys. Its structnumber becomes the new key for the matching CostCfg.
        Map<String, Map<String, Object>> costCfgAdminOrgMap = GenerateCostSetUpHelper.getAdminOrgInfo(adminOrgIdList);
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = costCfgAdminOrgMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            String key = next.getKey();
            Map<String, Object> value = next.getValue();

            Object structNumber = value.get("structnumber");
            CostCfg costCfg = deptCostCfgMap.get(key);
            // Organizations returned by the service without a department config are skipped.
            if (costCfg != null) {
                adminOrgStructNumberMap.put(String.valueOf(structNumber), costCfg);
            }
        }
        return adminOrgStructNumberMap;
    }

    /**
     * 批量查询行政组织架构信息
     *
     * @param orgIdList
     * @return
     */
    public static Map<String, Map<String, Object>> getAdminOrgInfo(List<Long> orgIdList) {
        // Calls the remote batch query with the id list, the current date and Boolean.TRUE. The
        // untyped result is cast to a map of organization id string to attribute map.
        return (Map<String, Map<String, Object>>) SWCMServiceUtils.invokeHRMPService(
                "haos", "IHAOSBatchAdminOrgStructQueryService",
                "adminOrgStructQuery", new Object[] {orgIdList, new Date(), Boolean.TRUE});
    }
}

/*
 * Builds and saves salary result records for one batch of calc persons in one payroll task. It
 * loads the persons and their calc tables, and reads the total and net salary item ids from the
 * task's calc rule version. It sums each salary file's previous-period totals, then takes this
 * run's total and net amounts from calc table entries with proration index 0. A SalaryMapDecorator
 * may then add to or overwrite these amounts. Next it builds one result per person that has a calc
 * table, with period-over-period growth. In a new transaction it saves the passed existing
 * results, deletes the task's other results for the same salary files, and inserts the rest.
 */
package kd.swc.hscs.business.cal.result;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.CalResultVO;

public class SalaryResultService {
    private static final Log logger = LogFactory.getLog(SalaryResultService.class);

    /**
     * 保存薪酬核算结果到薪酬结果表， 同一个薪酬方案，同期间，同核算币种，只保留当前最新一次核算的结果 目前会将本次核算的任务人员算薪结果先删除
     * 然后将此次核算结果根据逻辑做更新和新增操作 人员逐条循环处理对应的状态更新已经放在单体事务调用中
     *
     *
     * @param calPersonIdList 一批核算人员ID
     * @param existResult 已存在的薪酬结果明细
     * @param task 算薪任务
     */
    public void saveSalaryResultList(List<Long> calPersonIdList, Map<Long, DynamicObject> existResult, DynamicObject task) {
        // Passes a no-op decorator, so total and net amounts come only from stored calc table
        // entries; existResult must be keyed by calc table id, because initSalaryResult looks
        // records up that way.
        this.saveSalaryResultList(calPersonIdList, existResult, task, (totalSalaryMap, netSalaryMap, totalSalaryItemId, netSalaryItemId) -> {
            // do nothing
        });
    }

    /**
     * 保存薪酬核算结果到薪酬结果表， 同一个薪酬方案，同期间，同核算币种，只保留当前最新一次核算的结果 目前会将本次核算的任务人员算薪结果先删除
     * 然后将此次核算结果根据逻辑做更新和新增操作 人员逐条循环处理对应的状态更新已经放在单体事务调用中
     *
     *
     * @param calPersonIdList 一批核算人员ID
     * @param calResultList 核算结果-算薪结果
     * @param task 算薪任务
     */
    public void saveSalaryResultList(List<Long> calPersonIdList, List<CalResultVO> calResultList, DynamicObject task) {
        // Passes an empty existing-result map, so every person with a calc table gets a newly
        // created record; the decorator lays the in-memory results over the stored entry amounts.
        this.saveSalaryResultList(calPersonIdList, Maps.newHashMap(), task,
            (totalSalaryMap, netSalaryMap, totalSalaryItemId, netSalaryItemId) -> {
            for (CalResultVO calResultVO : calResultList) {
                // Only unprorated values (index 0) count, the same rule the stored-entry scan
                // applies, so a prorated segment never replaces the full amount.
                if (calResultVO.getProrationIndex() != 0) {
                    continue;
                }
                if (Objects.equals(totalSalaryItemId, calResultVO.getSalaryItemId()) && null != calResultVO.getCalResultValue()) {
                    // The value goes through toString into a BigDecimal, so any numeric type
                    // works; the decorator runs after the entry scan, so this put replaces a
                    // stored amount for the same calc table id.
                    totalSalaryMap.put(calResultVO.getCalTableId(), new BigDecimal(calResultVO.getCalResultValue().toString()));
                }
                if (Objects.equals(netSalaryItemId, calResultVO.getSalaryItemId()) && null != calResultVO.getCalResultValue()) {
                    netSalaryMap.put(calResultVO.getCalTableId(), new BigDecimal(calResultVO.getCalResultValue().toString()));
                }
            }
        });
    }

    /**
     * Main path, and the one the two overloads above call. Each existResult entry is saved
     * unchanged and kept out of the delete; its stored total stays and only its growth fields are
     * recomputed.
     */
    public void saveSalaryResultList(List<Long> calPersonIdList, Map<Long, DynamicObject> existResult, DynamicObject task, SalaryMapDecorator salaryMap) {
        logger.info("saveSalaryResultList begin,calResultList.size:{},time={}", calPersonIdList.size(), System.currentTimeMillis());
        // 核算人员信息
        SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("hsas_salaryresult");
        DynamicObject[] calPersons = this.getCalPersonById(calPersonIdList);
        // 核算表信息
        DynamicObject[] caltables = this.getCalTableListWithoutProration(calPersonIdList);
        // Salary file ids taken from the calc persons drive both the previous-period lookup and
        // the delete filter.
        List<Long> fileIds = Arrays.stream(calPersons)
                .map(obj -> obj.getLong("salaryfile.id"))
                .collect(Collectors.toList());
        // 获取总薪酬和实发薪酬对应的薪酬项目pk
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        // The rule is looked up through the task's calc rule version; an item id of 0 means that
        // item is not configured, which turns off the previous-period comparison below.
        DynamicObject calRuleHis = calRuleHisHelper.queryOne("totalsalary.id,netsalary.id", task.getLong("calrulev.id"));
        long totalsalaryItemId = calRuleHis.getLong("totalsalary.id");
        long netsalaryItemId = calRuleHis.getLong("netsalary.id");
        // 上期期间id
        long prePeriodPk = this.getPrePeriodPk(task);
        Map<Long, BigDecimal> preTotalSalaryMap = new HashMap<>(16);
        // Comparison happens only for task type "0", when an earlier period exists and both items
        // are configured; otherwise preTotalSalaryMap stays empty and every result keeps the "——"
        // growth placeholders.
        if (SWCStringUtils.equals(task.getString("tasktype"), "0") && prePeriodPk != 0 && totalsalaryItemId != 0 && netsalaryItemId != 0) {
            // 获取上期薪酬结果信息
            DynamicObject[] preResults = this.getPreResults(resultHelper, task, fileIds, prePeriodPk);
            // One salary file may have several previous results, for example from more than one
            // task in that period, so they are summed: results of 3000 and 500 give a previous
            // total of 3500.
            for (DynamicObject preResult : preResults) {
                long fileId = preResult.getLong("salaryfile.id");
                BigDecimal totalSalary = preTotalSalaryMap.get(fileId);
                if (totalSalary != null) {
                    preTotalSalaryMap.put(fileId, totalSalary.add(preResult.getBigDecimal("totalsalary")));
                } else {
                    preTotalSalaryMap.put(fileId, preResult.getBigDecimal("totalsalary"));
                }
            }
        }
        // 计算总金额
        Map<Long, BigDecimal> totalSalaryMap = new HashMap<>(16);
        Map<Long, BigDecimal> netSalaryMap = new HashMap<>(16);
        // Keys are calc table ids; if a table has two matching index-0 entries for the same item,
        // the later one wins. The decorator call right after this loop may change both maps.
        for (DynamicObject caltable : caltables) {
            DynamicObjectCollection entrys = caltable.getDynamicObjectCollection("hsas_caltableentry");
            for (DynamicObject entry : entrys) {
                if (entry.getInt("slprorationindex") != 0) {
                    continue;
                }
                if (totalsalaryItemId == entry.getLong("salaryitem.id") && (null != entry.getBigDecimal("calamountvalue"))) {
                    totalSalaryMap.put(caltable.getLong("id"), entry.getBigDecimal("calamountvalue"));
                }
                if (netsalaryItemId == entry.getLong("salaryitem.id") && (null != entry.getBigDecimal("calamountvalue"))) {
                    netSalaryMap.put(caltable.getLong("id"), entry.getBigDecimal("calamountvalue"));
                }
            }
        }

        // 装饰Map
        salaryMap.decorate(totalSalaryMap, netSalaryMap, totalsalaryItemId, netsalaryItemId);

        logger.info("totalSalaryMap:{},netSalaryMap:{}", totalSalaryMap.toString(), netSalaryMap.toString());
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_salaryresult");
        List<DynamicObject> results = new ArrayList<>(calPersons.length);
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // 整理下核算人员与核算表的对应关系
        Map<Long, Long> personCaltableIdMap = Arrays.stream(caltables).collect(
                Collectors.toMap(key -> key.getLong("calpersonid"), value -> value.getLong("id")));
        // The map built just above uses Collectors.toMap, which throws IllegalStateException if
        // two calc tables share a calpersonid; a person without a calc table is only logged and
        // gets no result.
        for (DynamicObject calPerson : calPersons) {
            Long caltableId = personCaltableIdMap.get(calPerson.getLong("id"));
            if (caltableId == null) {
                logger.info("caltableId is null");
                continue;
            }
            this.initSalaryResult(task, preTotalSalaryMap, totalSalaryMap, netSalaryMap, type, results, userId, now, caltableId, calPerson, existResult);
        }
        logger.info("results.size:{}", results.size());
        // 删除本期本方案本币种已经存在的的算薪结果
        TXHandle required = TX.requiresNew();
        try {
            QFilter taskFilter = new QFilter("caltask", "=", task.getLong("id"));
            QFilter salaryFileFilter = new QFilter("salaryfile", "in", fileIds);
            // Existing records are saved first and their ids are excluded from the delete, so
            // revised records keep their rows instead of being deleted and recreated.
            if (!CollectionUtils.isEmpty(existResult)) {
                // 先独立事务更新引用核算结果，再删除数据防止修订无结果更新
                DynamicObject[] values = existResult.values().toArray(new DynamicObject[0]);
                resultHelper.save(values);
                Set<Long> existIds = Arrays.stream(values).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
                salaryFileFilter.and(new QFilter("id", "not in", existIds));
                // Drops existing records from the insert list because they were saved just above;
                // new instances have id 0 and always stay.
                Iterator<DynamicObject> iterator = results.iterator();
                while (iterator.hasNext()) {
                    long id = iterator.next().getLong("id");
                    if (id != 0 && existIds.contains(id)) {
                        iterator.remove();
                    }
                }

            }
            // Removes every other result of this task for these salary files, so a rerun replaces
            // earlier results instead of adding duplicates.
            resultHelper.deleteByFilter(new QFilter[] { taskFilter, salaryFileFilter });
            // 新增薪酬结果信息
            if (!CollectionUtils.isEmpty(results)) {
                resultHelper.save(results.toArray(new DynamicObject[0]));
            }
            required.commit();
        } catch (Exception e) {
            logger.error("saveSalaryResultList fail", e);
            required.markRollback();
        } finally {
            required.close();
        }

        logger.info("saveSalaryResultList end,time={}", System.currentTimeMillis());

    }

    /**
     * A new record takes its total, net, organisation, job and period fields from the calc maps,
     * task and person, and department is filled from the admin org. An existing record keeps its
     * stored total, and only the growth, modifier and time fields are refreshed.
     */
    private void initSalaryResult(DynamicObject task, Map<Long, BigDecimal> preTotalSalaryMap, Map<Long, BigDecimal> totalSalaryMap, Map<Long, BigDecimal> netSalaryMap,
            DynamicObjectType type, List<DynamicObject> results, Long userId, Date now, Long calTableId, DynamicObject calPerson, Map<Long, DynamicObject> existResult) {
        // 校验是否有历史算薪结果
        DynamicObject salaryResult = existResult.get(calTableId);
        BigDecimal totalSalary;
        // 新增
        if (salaryResult == null) {
            totalSalary = totalSalaryMap.get(calTableId);
            salaryResult = (DynamicObject) type.createInstance();
            salaryResult.set("totalsalary", totalSalary);
            salaryResult.set("caltableid", calTableId);
            // 实发应通过实发项目的值从核算结果明细中取
            salaryResult.set("netsalary", netSalaryMap.get(calTableId));
            salaryResult.set("currency", task.get("payrollgroupv.currency.id"));
            salaryResult.set("org", calPerson.getLong("org.id"));
            salaryResult.set("adminorg", calPerson.getLong("adminorg.id"));
            salaryResult.set("company", calPerson.getLong("empposorgrelhrv.company.id"));
            salaryResult.set("department", calPerson.getLong("adminorg.id"));
            salaryResult.set("position", calPerson.getLong("empposorgrelhrv.position.id"));
            salaryResult.set("job", calPerson.getLong("empposorgrelhrv.job.id"));
            salaryResult.set("joblevel", calPerson.getLong("empjobrelv.joblevel.id"));
            salaryResult.set("jobgrade", calPerson.getLong("empjobrelv.jobgrade.id"));
            salaryResult.set("laborrelstatus", calPerson.getLong("empentrelv.laborrelstatus.id"));
            salaryResult.set("laborreltype", calPerson.getLong("empentrelv.laborreltype.id"));
            salaryResult.set("caltask", task.getLong("id"));
            salaryResult.set("calperiodtype", task.getLong("periodtype.id"));
            salaryResult.set("calperiod", task.getLong("period.id"));
            salaryResult.set("startdate", task.getDate("startdate"));
            salaryResult.set("enddate", task.getDate("enddate"));
            salaryResult.set("person", calPerson.getLong("salaryfile.employee.id"));
            salaryResult.set("salaryfile", calPerson.getLong("salaryfile.id"));
            salaryResult.set("enterprise", calPerson.getLong("empentrelv.enterprise.id"));
            salaryResult.set("payrollgroup", task.getLong("payrollgroup.id"));
            salaryResult.set("calrule", task.getLong("calrule.id"));
            salaryResult.set("payrollscene", task.getLong("payrollscene.id"));
            salaryResult.set("creator", userId);
            salaryResult.set("createtime", now);
        } else {
            // 修改
            totalSalary = salaryResult.getBigDecimal("totalsalary");
        }
        // 首先重置环比同比显示金额
        salaryResult.set("growamountshow", "——");
        salaryResult.set("growrateshow", "——");
        salaryResult.set("modifier", userId);
        salaryResult.set("modifytime", now);
        BigDecimal preTotalSalary = preTotalSalaryMap.get(calPerson.getLong("salaryfile.id"));
        boolean isHasPre = false;
        // Example: total 5500 against a previous 5000 gives growth 500.00 and rate 500 × 100 /
        // 5000 = 10.00; both round half up to two decimals.
        if (preTotalSalary != null && totalSalary != null && "0".equals(task.getString("tasktype"))) {
            BigDecimal growSalary = totalSalary.subtract(preTotalSalary).setScale(2, BigDecimal.ROUND_HALF_UP);
            isHasPre = true;
            // When the previous total is zero, only the growth amount is set; the rate fields are
            // not written, so growrateshow keeps the placeholder.
            if (preTotalSalary.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal growRate = growSalary.multiply(new BigDecimal("100")).divide(preTotalSalary, 2, BigDecimal.ROUND_HALF_UP);
                salaryResult.set("growrateshow", growRate.toPlainString());
                salaryResult.set("growthrate", growRate);
            }
            salaryResult.set("growthamount", growSalary);
            salaryResult.set("growamountshow", growSalary.toPlainString());
        }
        // 核算任务是否有前期数据
        salaryResult.set("ishaspre", isHasPre);
        results.add(salaryResult);
    }

    // 获取核算人员
    private DynamicObject[] getCalPersonById(List<Long> calPersonIdList) {
        // Selects just the organisation, job, labour-relation and salary-file fields that
        // initSalaryResult copies onto new records.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        String selectProperties =
            "id," + "org.id," + "adminorg.id," + "empposorgrelhrv.company.id," + "empposorgrelhrv.position.id," + "empposorgrelhrv.job.id," + "empjobrelv.joblevel.id,"
                + "empjobrelv.jobgrade.id," + "empentrelv.laborrelstatus.id," + "empentrelv.enterprise.id," + "empentrelv.laborreltype.id," + "salaryfile.employee.id,"
                + "salaryfile.id";
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObject[] calPersons = calPersonHelper.query(selectProperties, new QFilter[] { filter });
        return calPersons;
    }

    // 获取核算表
    private DynamicObject[] getCalTableListWithoutProration(List<Long> calPersonIdList) {

        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");

        // Loads each calc table with its entry item, amount and proration index; the index
        // filtering happens in the caller.
        String selectProperties = "id,hsas_caltableentry.salaryitem," + "hsas_caltableentry.calamountvalue," + "calpersonid," + "hsas_caltableentry.slprorationindex";
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        return calTableHelper.query(selectProperties, new QFilter[] { filter });
    }

    // 上期对应薪资期间Id，若没有上期，返回0
    private long getPrePeriodPk(DynamicObject task) {
        // Finds the latest period of the same period type that starts before the task's start
        // date; the startdate desc order makes queryOne return the nearest one.
        Date salaryStartDate = task.getDate("startdate");
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
        long periodtypeId = task.getLong("periodtype.id");
        // A task without a period type has no previous period, and 0 turns off the comparison in
        // the caller.
        if (0 == periodtypeId) {
            return 0L;
        } else {
            DynamicObject period = periodHelper.queryOne("id", new QFilter[] { new QFilter("startdate", "<", salaryStartDate),
                new QFilter("periodtypeid", "=", periodtypeId) }, "startdate desc");
            if (period != null) {
                return period.getLong("id");
            } else {
                return 0L;
            }
        }
    }

    /**
     * 从薪酬结果表中获取人员上一期薪酬结果列表
     * 
     * @param task
     * @param fileIds
     * @param prePeriodPk
     *
     * @return 上期薪酬结果
     */

    private DynamicObject[] getPreResults(SWCDataServiceHelper resultHelper, DynamicObject task, List<Long> fileIds, long prePeriodPk) {
        // Previous results must match the task's payroll group, scene and currency, must come from
        // type "0" tasks, and must lie in the previous period, so only like-for-like totals are
        // compared.
        QFilter tasktypeFilter = new QFilter("caltask.tasktype", "=", "0");
        QFilter fileQfileter = new QFilter("salaryfile.id", "in", fileIds);
        QFilter payrollgroupQfilter = new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"));
        QFilter payrollsceneQfilter = new QFilter("payrollscene.id", "=", task.getLong("payrollscene.id"));
        QFilter calperiodQfilter = new QFilter("calperiod", "=", prePeriodPk);
        QFilter calcurrencyFilter = new QFilter("currency.id", "=", task.getLong("payrollgroupv.currency.id"));
        return resultHelper
            .query("id,totalsalary,salaryfile.id", new QFilter[] { fileQfileter, payrollgroupQfilter, payrollsceneQfilter, calperiodQfilter, calcurrencyFilter,
                tasktypeFilter });
    }

    /**
     * Callback run once, after stored amounts are collected and before records are built; it
     * changes the two maps in place, keyed by calc table id, using the item ids read from the calc
     * rule.
     */
    interface SalaryMapDecorator {
        void decorate(Map<Long, BigDecimal> totalSalaryMap, Map<Long, BigDecimal> netSalaryMap, Long totalSalaryItemId, Long netSalaryItemId);
    }
}

/*
 * Turns insurance records into salary item values for the persons in a payroll calculation task,
 * and can undo the link between those records and the persons. fetchInsuranceData reads the task's
 * exchange-rate settings. It then queries insurance rows withheld in the payroll month for the
 * given persons and groups them by person and insurance item. For each item mapping it filters
 * rows by withholding type and reduces them by sum, latest or earliest period. Amount rows in
 * another currency are converted through tranCurrencyValue, using one rate cache for the whole
 * call. Rounded results go into the caller's result map, and the returned map ties each used row
 * id to its calc person; rollbackInsuranceData clears such ties.
 */
package kd.swc.hscs.business.cal.insurance;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.InsuranceItemMapping;
import kd.swc.hscs.common.vo.SalaryItemVO;

/**
 * Holds no state besides the logger; every method is static, and the rate cache is passed in by
 * the caller.
 */
public class InsuranceHelper {

    private static final Log logger = LogFactory.getLog(InsuranceHelper.class);

    /**
     * 保险数据取值
     *
     * @param dynamicObject dynamicObject
     * @param storagetype   storagetype 保险配置存储方式
     * @return 数值或金额
     */
    public static BigDecimal getInsuranceItemValue(DynamicObject dynamicObject, String storagetype) {
        // Only storagetype "number" reads numvalue; "amount", any other value or null reads
        // amountvalue, so callers must be ready for a null result.
        BigDecimal numvalue;
        if (SWCStringUtils.equals("number", storagetype)) {
            numvalue = dynamicObject.getBigDecimal("entryentity.numvalue");
        } else {
            numvalue = dynamicObject.getBigDecimal("entryentity.amountvalue");
        }
        return numvalue;
    }

    /**
     * 获取列表的总和
     *
     * @param dynamicObjects 列表
     * @return 保险dynamicObjects的总金额
     */
    public static BigDecimal getSumValue(List<DynamicObject> dynamicObjects, DynamicObject task, Map<String, ExchangeRateInfo> exrateCacheMap) {
        // Starts from zero, so an empty list sums to 0; null values are skipped instead of
        // breaking the add.
        BigDecimal value = new BigDecimal("0");
        for (DynamicObject dynamicObject : dynamicObjects) {
            String storagetype = dynamicObject.getString("entryentity.storagetype");
            BigDecimal numvalue = getInsuranceItemValue(dynamicObject, storagetype);
            numvalue = tranCurrencyValue(task, exrateCacheMap, dynamicObject, storagetype, numvalue);
            if (numvalue != null) {
                value = value.add(numvalue);
            }

        }
        return value;
    }

    /**
     * Converts only non-null "amount" values whose currency differs from the payroll group
     * currency; "number" values pass through unchanged. The cache key is target@original, e.g.
     * target 1 and original 7 give "1@7". On a cache miss the rate is fetched with the task's rate
     * table and exratedate. If no rate is found, the value comes back unconverted and nothing is
     * cached, so the next call looks it up again.
     */
    private static BigDecimal tranCurrencyValue(DynamicObject task, Map<String, ExchangeRateInfo> exrateCacheMap, DynamicObject dynamicObject, String storagetype, BigDecimal numvalue) {
        if (SWCStringUtils.equals(storagetype, "amount") && numvalue != null) {
            long oriCurrency = dynamicObject.getLong("entryentity.currency.id");
            long tarCurrency = task.getLong("payrollgroupv.currency.id");
            if (oriCurrency != tarCurrency) {
                String key = tarCurrency + "@" + oriCurrency;
                ExchangeRateInfo exchangeRateInfo = exrateCacheMap.get(key);
                if (exchangeRateInfo == null) {
                    exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurrency, tarCurrency, task.getLong("payrollgroupv.exratetable.id"),
                            task.getDate("exratedate"));
                }

                if (exchangeRateInfo != null) {
                    logger.info("exchangeRateInfo:{}", JSON.toJSONString(exchangeRateInfo));
                }

                if (exchangeRateInfo != null) {
                    exrateCacheMap.put(key, exchangeRateInfo);
                    // A true quote type divides by the rate and false multiplies, both at the
                    // system default scale with half-up rounding: 700 at rate 7 gives 100 by
                    // dividing or 4900 by multiplying.
                    if (exchangeRateInfo.getQuoteType()) {
                        numvalue = numvalue.divide(exchangeRateInfo.getExchangeRate(), CalUtils.getSystemDefaultScal(), RoundingMode.HALF_UP);
                    } else {
                        numvalue = numvalue.multiply(exchangeRateInfo.getExchangeRate()).setScale(CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP);
                    }
                }
            }
        }
        return numvalue;
    }

    /**
     * 获取保险类的最新数据
     *
     * @param dynamicObjects 保险列表，仅保留最新一条
     * @return 最新一条的值
     */
    public static BigDecimal getLatestValue(List<DynamicObject> dynamicObjects, DynamicObject task, Map<String, ExchangeRateInfo> exrateCacheMap) {
        // The zero is replaced by the first record, because date starts null; after that only a
        // strictly later perioddate wins, so among equal dates the first one met is kept.
        BigDecimal value = new BigDecimal("0");
        Date date = null;
        DynamicObject latestData = null;

        for (DynamicObject dynamicObject : dynamicObjects) {
            String storagetype = dynamicObject.getString("entryentity.storagetype");
            Date perioddate = dynamicObject.getDate("perioddate");
            BigDecimal numvalue = getInsuranceItemValue(dynamicObject, storagetype);
            // Conversion runs for every record, not only the chosen one, so the rate cache fills
            // for each currency seen.
            numvalue = tranCurrencyValue(task, exrateCacheMap, dynamicObject, storagetype, numvalue);

            if (date == null || perioddate.after(date)) {
                date = perioddate;
                value = numvalue;
                latestData = dynamicObject;
            }

        }

        DynamicObject finalLatestData = latestData;
        // Shrinks the caller's list in place to the chosen record, so fetchInsuranceData then maps
        // only that record's id to the calc person.
        dynamicObjects.removeIf(o -> !o.equals(finalLatestData));
        return value;
    }

    /**
     * 获取保险类的最早数据
     *
     * @param dynamicObjects 保险数据列表，仅保留最早一条
     * @return 最早一条的值
     */
    public static BigDecimal getEarliestValue(List<DynamicObject> dynamicObjects, DynamicObject task, Map<String, ExchangeRateInfo> exrateCacheMap) {
        // Mirror of getLatestValue: a strictly earlier perioddate wins, ties keep the first record
        // met, and the list is cut down to the chosen record.
        BigDecimal value = new BigDecimal("0");
        Date date = null;
        DynamicObject earliestData = null;

        for (DynamicObject dynamicObject : dynamicObjects) {
            String storagetype = dynamicObject.getString("entryentity.storagetype");
            Date perioddate = dynamicObject.getDate("perioddate");
            BigDecimal numvalue = getInsuranceItemValue(dynamicObject, storagetype);
            numvalue = tranCurrencyValue(task, exrateCacheMap, dynamicObject, storagetype, numvalue);

            if (date == null || perioddate.before(date)) {
                date = perioddate;
                value = numvalue;
                earliestData = dynamicObject;
            }

        }

        DynamicObject finalEarliestData = earliestData;
        dynamicObjects.removeIf(o -> !o.equals(finalEarliestData));
        return value;
    }

    /**
     * 获取人员综合保险数据
     *
     * @param calPersonList      人员对象
     * @param insuranceItemMap   关系映射
     * @param insuranceResultMap 结果Map
     * @param payrolldate        薪资日期
     * @param uniqueCodeMap      薪资项目唯一编码映射
     * @param fileItemMap        档案允许的薪资项目
     * @return 保险数据ID与计算人员ID的映射
     */
    public static Map<Long, Long> fetchInsuranceData(DynamicObjectCollection calPersonList,
                                                     Map<String, InsuranceItemMapping> insuranceItemMap,
                                                     Map<Long, Map<String, Object>> insuranceResultMap,
                                                     Date payrolldate, Long calTaskId,
                                                     Map<String, SalaryItemVO> uniqueCodeMap,
                                                     Map<Long, HashSet<Long>> fileItemMap) {

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Only the fields that tranCurrencyValue needs are loaded: the rate date, the rate table
        // and the target currency.
        DynamicObject task = taskHelper.queryOne("id,exratedate,payrollgroupv.exratetable.id,payrollgroupv.currency.id", calTaskId);

        Map<Long, Long> insuranceCalpersonMap = new HashMap<>(calPersonList.size());
        List<Long> personIds = calPersonList.stream().map(o -> o.getLong("personhrv.boid")).collect(Collectors.toList());
        List<Long> calpersonIds = calPersonList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
        // Limits withholddate to the first through the last day of the payroll date's month,
        // whatever day payrolldate falls on.
        QFilter filter = new QFilter("withholddate", "<=", SWCDateTimeUtils.lastDayOfMonth(payrolldate));
        filter.and("withholddate", ">=", SWCDateTimeUtils.firstDayOfMonth(payrolldate));
        filter.and("person", "in", personIds);

        // The combined filter is month AND person AND (usestatus "0" OR calperson among these calc
        // persons), so rows already bound to these calc persons are included again.
        QFilter filter1 = new QFilter("usestatus", "=", "0");
        filter1.or("calperson", "in", calpersonIds);
        filter.and(filter1);

        DynamicObjectCollection insurancedata = helper.queryOriginalCollection("id,perioddate,withholddate,withholdtype,"
                + "employee.id,person.id,entryentity.insuranceitem,entryentity.numvalue,entryentity.amountvalue,entryentity.isnull,entryentity.currency.id,entryentity.storagetype", filter.toArray());
        // Builds person id → insurance item id → rows, so each mapping below needs two lookups to
        // find its rows.
        Map<Long, Map<Long, List<DynamicObject>>> insuancedataMap = insurancedata.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("person.id"), Collectors.groupingBy(o -> o.getLong("entryentity.insuranceitem"))));


        // Shared by all persons and items in this call, so each currency pair is fetched at most
        // once when a rate exists.
        Map<String, ExchangeRateInfo> exrateCacheMap = new HashMap<>(16);

        for (DynamicObject calperson : calPersonList) {
            long personId = calperson.getLong("personhrv.boid");
            long calpersonId = calperson.getLong("id");
            long fileId = calperson.getLong("salaryfile.id");
            Map<Long, List<DynamicObject>> insuranItemDataMap = insuancedataMap.get(personId);
            // Keeps values already stored for this calc person; a new map is written back after
            // the item loop.
            Map<String, Object> dataMap = insuranceResultMap.getOrDefault(calpersonId,new HashMap<>(16));
            HashSet<Long> allowItems = fileItemMap.get(fileId);
            for (Map.Entry<String, InsuranceItemMapping> entry : insuranceItemMap.entrySet()) {
                String unicode = entry.getKey();

                InsuranceItemMapping mapping = entry.getValue();
                List<DynamicObject> dynamicObjects = null;
                // Rows are used only when the person's salary file allows this salary item and the
                // person has insurance data. Otherwise the item gets no entry at all, not a zero.
                if (allowItems != null && allowItems.contains(mapping.getSalaryItemId()) && insuranItemDataMap != null) {
                    dynamicObjects = insuranItemDataMap.get(mapping.getInsuranceItemId());
                }
                if (dynamicObjects != null) {
                    String method = mapping.getMethod();
                    String withholdtype = mapping.getWithholdtype();
                    // Works on a copy, so the filtering here and the removeIf in getLatestValue
                    // and getEarliestValue do not change the lists in the grouped map.
                    List<DynamicObject> filterDatas = new ArrayList<>(dynamicObjects);
                    // Withholding type "all" keeps every row; any other value keeps only rows
                    // whose withholdtype matches exactly.
                    if (!SWCStringUtils.equals(withholdtype, "all")) {
                        filterDatas = filterDatas.stream().filter(o -> SWCStringUtils.equals(o.getString("withholdtype"), withholdtype)).collect(Collectors.toList());
                    }
                    if (filterDatas.size() > 0) {
                        BigDecimal value = new BigDecimal("0");
                        // A method other than sum, latest or earliest leaves the value at 0, which
                        // is still stored, and its rows are still mapped.
                        switch (method) {
                            case "sum":
                                value = getSumValue(filterDatas, task, exrateCacheMap);
                                break;
                            case "latest":
                                value = getLatestValue(filterDatas, task, exrateCacheMap);
                                break;
                            case "earliest":
                                value = getEarliestValue(filterDatas, task, exrateCacheMap);
                                break;
                            default:
                                break;
                        }

                        // After latest or earliest only the chosen row remains here, so only its
                        // id is mapped; sum maps every matching row.
                        for (DynamicObject dynamicObject : filterDatas) {
                            insuranceCalpersonMap.put(dynamicObject.getLong("id"), calpersonId);
                        }

                        SalaryItemVO item = uniqueCodeMap.get(unicode);
                        // A null from latest or earliest is stored as is. Otherwise the value
                        // takes the item's scale and rounding mode, e.g. scale 2 turns 12.3456
                        // into 12.35 under half-up.
                        if (item != null && value != null) {
                            value = value.setScale(item.getScale(), ItemDataUtils.getRoundingMode(item.getDataroundId()));
                        }
                        dataMap.put(unicode, value);
                    }
                }
            }
            // Written back every time, so each calc person gets an entry, even an empty map when
            // no item matched.
            insuranceResultMap.put(calpersonId, dataMap);
        }
        return insuranceCalpersonMap;
    }


    /**
     * 回滚保险数据
     *
     * @param calPersonIds 计算人员对象ID列表
     */
    public static void rollbackInsuranceData(List<Long> calPersonIds) {
        SWCDataServiceHelper insuranceDataHelper = new SWCDataServiceHelper("hsas_insurancedata");
        // Resets every row bound to these calc persons to usestatus "0" with no task, calc person
        // or file. Such rows then match the usestatus branch of the month query again. All rows
        // are saved in one batch.
        QFilter qFilter = new QFilter("calperson", "in", calPersonIds);
        DynamicObject[] insuranceDatas = insuranceDataHelper.query("id,calperson,salaryfile,caltask,usestatus", qFilter.toArray());
        for (DynamicObject insuranceData : insuranceDatas) {
            insuranceData.set("usestatus", "0");
            insuranceData.set("caltask", null);
            insuranceData.set("calperson", null);
            insuranceData.set("salaryfile", null);
        }
        insuranceDataHelper.save(insuranceDatas);
    }
}

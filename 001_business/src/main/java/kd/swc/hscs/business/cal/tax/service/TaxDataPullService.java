/*
 * Pulls individual-tax item values from the tax service for the calculation persons of one task,
 * record and batch, saves them, and then starts automatic calculation. The public pullTaxData
 * loads the persons once, splits the ids into groups of 1000 and hands each group to
 * batchPullTaxData. batchPullTaxData resets the counters, runs the private pullTaxData and, in its
 * finally block, records progress and an operation step. The private pullTaxData reads the country
 * and pay date that TaxDataPushService cached, calls the remote getDataValue service, maps each
 * returned person to item values and a currency, and saves persons and calculation-table rows in a
 * new transaction. successCount and failCount are instance fields: the worker sets them and the
 * batch wrapper reads them.
 */
package kd.swc.hscs.business.cal.tax.service;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxDataBizStatusEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

/**
 * Description: 获取个税项目数据
 */
public class TaxDataPullService {

    private static final Log logger = LogFactory.getLog(TaxDataPullService.class);

    private long calTaskId;
    private long calRecordId;
    private long calBatchId;
    /**
     * Reset to zero at the start of each group and set by the worker or by failure handling, so
     * the finally block in batchPullTaxData reports only the current group.
     */
    private int successCount;
    private int failCount;

    public TaxDataPullService(long calTaskId, long calRecordId, long calBatchId) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calBatchId = calBatchId;
    }

    /**
     * Entry point. It returns at once if the record has been terminated. resultCheck is only
     * passed through to the automatic calculation that runs after a group is saved.
     */
    public void pullTaxData(List<Long> calPersonIdList, boolean resultCheck) {
        logger.info("pullTaxData begin,recordId = {},calBatchId= {}", calRecordId, calBatchId);

        if (CalUtils.isTerminationCal(this.calRecordId)) {
            // 终止计算
            return;
        }

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        // One query loads every person, and each group later picks its own persons from this
        // array. Ids that match no row are left out of the group's map but stay in its id list.
        DynamicObject[] calPersons = calPersonHelper.query(
                "id,calresultid,calstatus,pushtime,pulltime,taxstatus,salaryfile.id,personhrv.personindexid",
                new QFilter[] {filter});

        // 按每批1000人分批拉取
        Map<Long, DynamicObject> calPersonMap = null;
        // For example, 2500 ids give groups of 1000, 1000 and 500. Each group gets its own
        // counters, progress update and operation record.
        List<List<Long>> batchCalPersonIdList = SWCListUtils.split(calPersonIdList, 1000);
        for (List<Long> tempList : batchCalPersonIdList) {
            // Filters the whole array by group membership. List.contains is linear, so the cost
            // grows with the total number of persons times the group size.
            calPersonMap =
                Arrays.stream(calPersons).filter(person -> tempList.contains(person.getLong("id")))
                    .collect(Collectors.toMap(calperson -> calperson.getLong("id"), calperson -> calperson));
            batchPullTaxData(tempList, calPersonMap, resultCheck);
        }
        logger.info("pullTaxData end,recordId = {},calBatchId= {}", calRecordId, calBatchId);

    }

    private void batchPullTaxData(List<Long> calPersonIdList, Map<Long, DynamicObject> calPersonMap, boolean resultCheck) {
        successCount = 0;
        failCount = 0;

        // 计时：拉取个税开始时间
        Date startDate = new Date();
        // Any exception from the worker, including the KDBizException thrown when saving fails,
        // marks the whole group failed. That fail count is the number of persons found, not the
        // number of ids requested.
        try {
            pullTaxData(calPersonMap, calPersonIdList, resultCheck);
        } catch (Exception e) {
            logger.error("push tax error,", e);
            successCount = 0;
            failCount = calPersonMap.size();
            String msg = ResManager.loadKDString("获取个税项目数据过程中处理失败。", "TaxDataPullService_1", "swc-hscs-business", new Object[0]);
            CalOperationHelper.handleFailData(calPersonMap, FailureTypeEnum.PULLTAX_FAIL.getCode(), msg,
                CalStateEnum.PULLTAX_ERROR.getCode(), this.calTaskId, this.calRecordId);
        } finally {
            // 更新计算任务状态，计算记录成功人数、失败人数
            CalOperationHelper.updateTaxCalProgress(successCount, failCount, this.calRecordId, calTaskId);
            // 新增记录明细步骤
            CalOperationVO operationVO =
                CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), "pullTax", successCount, failCount);
            // The finally block runs on success, on failure and on every early return. On a
            // termination return both counts are still zero.
            CalUtils.addCalOperation(this.calRecordId, this.calBatchId, OperationTypeEnum.PULLTAX.getCode(), startDate,
                operationVO);
        }
    }

    private void pullTaxData(Map<Long, DynamicObject> calPersonMap, List<Long> calPersonIdList, boolean resultCheck)
        throws ParseException {

        // 3 从个税取个税数据
        // 3.1 获取个税请求的参数,国家地区,发薪日期,计算人员id
        Map<String, Object> pullParamMap = getItemMappingParamsMap(this.calTaskId, this.calRecordId);
        String countryId = (String)pullParamMap.get("country");
        String payDateStr = (String)pullParamMap.get("payDate");
        // payDate must be in yyyy-MM-dd form. A ParseException reaches the catch in
        // batchPullTaxData and fails the group.
        Date payDate = SWCDateTimeUtils.parseDate(payDateStr, "yyyy-MM-dd");

        // data carries this group's ids. The service echoes each one back as srcDataKey, which
        // handleResponseData uses to find the person.
        Map<String, Object> pullRequest = new HashMap<>(6);
        pullRequest.put("srcType", "1");
        pullRequest.put("country", countryId);
        pullRequest.put("payDate", payDate);
        pullRequest.put("langCode", Lang.get().getLangTag());
        pullRequest.put("data", calPersonIdList);

        CalUtils.printLog("invokeGetDataValue request==>", pullRequest);
        Map<String, Object> response = null;
        // 调用个税取数RPC接口
        try {
            response = invokeGetDataValue(pullRequest);
        } catch (Exception e) {
            logger.error("invokeGetDataValue fail,", e);
            successCount = 0;
            // Unlike the group-level catch, this path counts the requested ids, including any that
            // had no person row.
            failCount = calPersonIdList.size();
            String msg = ResManager.loadKDString("调用个税获取推送值接口失败。", "TaxDataPullService_0", "swc-hscs-business", new Object[0]);
            CalOperationHelper.handleFailData(calPersonMap, FailureTypeEnum.PULLTAX_FAIL.getCode(), msg,
                CalStateEnum.PULLTAX_ERROR.getCode(), this.calTaskId, this.calRecordId);
            return;
        }
        
        // Termination is checked again after the remote call and before anything is written.
        // Returning here leaves both counters at zero.
        if(CalUtils.isTerminationCal(this.calRecordId)) {
            return;
        }
        
        CalUtils.printLog("invokeGetDataValue response==>", response);

        // 3.2 个税接口返回数据处理
        if (!(Boolean)response.get("success")) {
            logger.info("invokeTaxCal response fail");
            successCount = 0;
            failCount = calPersonIdList.size();
            CalOperationHelper.handleFailData(calPersonMap, FailureTypeEnum.PULLTAX_FAIL.getCode(),
                (String)response.get("message"), CalStateEnum.PULLTAX_ERROR.getCode(), this.calTaskId, this.calRecordId);
            return;
        }

        // 每个计算人员对应的个税项目值
        Map<Long, Map<String, String>> calPersonItemValMap = new HashMap<>(calPersonMap.size());
        // 每个人对应发薪货币
        Map<Long, Long> taxCurrencyMap = new HashMap<>(16);

        // 获取返回个税项目，税项类别值并更新计算人员状态
        handleResponseData((List<Map<String, Object>>)response.get("data"), calPersonMap, calPersonItemValMap,
            taxCurrencyMap);

        // Builds the calculation-table rows from the cached parameters, the per-person item values
        // and the currencies.
        DynamicObject[] updateCalTableArray = CalOperationHelper.addCalTableEntryDataAndReturn(pullParamMap,
            calPersonItemValMap, calPersonMap, taxCurrencyMap, this.calTaskId);

        // Every person in the group is saved, including those the response did not mention; their
        // fields are left as loaded.
        DynamicObject[] updateCalPersonArray = new DynamicObject[calPersonMap.size()];
        calPersonMap.values().toArray(updateCalPersonArray);
        
        if(CalUtils.isTerminationCal(this.calRecordId)) {
            return;
        }
        
        // The person and table updates commit or roll back together in their own transaction. Any
        // failure is rethrown so that batchPullTaxData marks the group failed.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            if (updateCalPersonArray.length > 0) {
                helper.update(updateCalPersonArray);
            }
            // 更新计算表数据
            helper.setEntityName("hsas_caltable");
            if (updateCalTableArray.length > 0) {
                helper.update(updateCalTableArray);
            }
            successCount = calPersonIdList.size();
            txHandle.commit();
        } catch (Exception e) {
            logger.error("save data fail,", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        } finally {
            // The source-data status update and the automatic calculation below run after the
            // transaction has closed. An exception from them also reaches the catch in
            // batchPullTaxData.
            txHandle.close();
        }
        // 更新取数中间表状态
        CalUtils.invokeTaxUpdateSrcDataStatus(calPersonIdList, countryId, payDate, TaxDataBizStatusEnum.NEW.getCode());
        // 拉取个税数据后自动计算
        CalOperationHelper.autoCalAfterTax(calPersonIdList, this.calTaskId, this.calRecordId, this.calBatchId,
            resultCheck);
    }

    // 处理个税拉取结果
    private void handleResponseData(List<Map<String, Object>> data, Map<Long, DynamicObject> calPersonMap,
        Map<Long, Map<String, String>> calPersonItemValMap, Map<Long, Long> taxCurrencyMap) {
        DynamicObject calPerson = null;
        String calPersonId = null;
        List<Map<String, Object>> itemList = null;
        String currency = null;
        // 对拉取回来的数据进行处理
        for (Map<String, Object> dataMap : data) {
            // srcDataKey is a numeric string such as "1001". A key that is not in calPersonMap
            // gives a null person, and the set call below then throws. A missing currency makes
            // Long.valueOf throw.
            calPersonId = (String)dataMap.get("srcDataKey");
            calPerson = calPersonMap.get(Long.valueOf(calPersonId));
            currency = (String)dataMap.get("currency");
            itemList = (List<Map<String, Object>>)dataMap.get("items");
            // 更新计算人员数据
            calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
            calPerson.set("taxstatus", TaxStateEnum.PULLED.getCode());
            calPerson.set("pulltime", new Date());
            calPersonItemValMap.put(Long.valueOf(calPersonId), getTaxItemValue(itemList));
            taxCurrencyMap.put(Long.valueOf(calPersonId), Long.valueOf(currency));
        }
    }

    // 获取税项数据
    private Map<String, String> getTaxItemValue(List<Map<String, Object>> taxItemList) {
        // An empty or null item list yields an empty value map, so the person still gets an entry.
        if (SWCListUtils.isEmpty(taxItemList)) {
            return new HashMap<>(0);
        }
        Map<String, String> taxItemValueMap = new HashMap<String, String>(taxItemList.size());
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> tempMap : taxItemList) {
            // The key joins item and category, for example item 11 and category 22 give "11@@22".
            // A repeated pair keeps the last value, and a null itemValue is stored as the text
            // "null". The builder is cleared after each entry so it can be reused.
            sb.append(tempMap.get("taxItemId")).append("@@")
                .append(tempMap.get("taxCategoryId"));
            taxItemValueMap.put(sb.toString(), String.valueOf(tempMap.get("itemValue")));
            sb.setLength(0);
        }
        return taxItemValueMap;
    }

    private Map<String, Object> invokeGetDataValue(Map<String, Object> pullRequest) {
        // Calls getDataValue of IndividualTaxCalService in the sitcs application, passing the
        // request map as its only argument, and casts the result without checking it.
        return (Map<String, Object>)SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService",
            "getDataValue", new Object[] {pullRequest});
    }

    /**
     * 1.获取调用个税接口选人，推送，拉取所需动态参数
     * @param calTaskId 计算任务id
     * @param calRecordId 计算记录id
     */
    private Map<String, Object> getItemMappingParamsMap(long calTaskId, long calRecordId) {
        // 计算个税专用推送和拉取参数,国家地区,发放日期
        // 从缓存中取出，其中发薪日期 为yyyy-MM-dd
        TaxDataPushService pushService = new TaxDataPushService(calTaskId, calRecordId, this.calBatchId);
        // Reads the parameters that the push step cached for this task and record. The caller
        // expects the keys "country" and "payDate" to hold strings.
        return pushService.getMethodParamFromCache(calTaskId, calRecordId);
    }

}

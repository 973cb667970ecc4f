/*
 * Instantiates accumulation results for each person in a payroll calculation task and builds the
 * per-person detail objects that later calculation reads. instanceAcc drives the flow. It may
 * first clear earlier data, then loads the existing results inside a date window, the highest
 * instance numbers and the highest detail indexes. For every person and accumulation setting it
 * either matches a stored result whose period covers a base date or queues a new one with a
 * computed period. New results are saved in a separate transaction, and their generated ids are
 * written back into the detail objects returned to the caller. Matching relies on a composite
 * string key, so getAccDimensionKey, getExistAccResultMap and getAccResultKey must keep one key
 * format, and the exchange-rate cache passed in is shared state that currency conversion reads and
 * fills.
 */
package kd.swc.hscs.business.cal.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccDimensionInfo;
import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;
import kd.swc.hscs.common.vo.acc.AccResultVO;

import org.apache.commons.collections.MapUtils;

/**
 *
 * 专项累计服务类
 */
public class AccService {

	private static final String CONNECTOR = "@;@";
	/**
	 * Stored text for a true Boolean dimension value; STRING_FALSE is the text for false and is
	 * also written as the isadjust flag of new results.
	 */
	private static final String STRING_TRUE = "1";
	private static final String STRING_FALSE = "0";

	/**
	 * Used only in log messages, to tie together the entries of one run.
	 */
	private String traceId;

	/**
	 * Rate cache keyed by target currency id, '@', source currency id. dealAccResultValue reads it
	 * and adds each rate it looks up. The field keeps the caller's map reference, so the caller
	 * also sees those entries.
	 */
	private Map<String, ExchangeRateInfo> exrateCacheMap;
	
	/**仅计算**/
	private boolean isOnlyCal;

	private static final Log logger = LogFactory.getLog(AccService.class);
	
	/**
	 * When isOnlyCal is set, the up-front deletion of accumulation data is skipped and
	 * saveAccResultData uses a different early-exit rule.
	 */
	public AccService(String traceId,Map<String, ExchangeRateInfo> exrateCacheMap,boolean isOnlyCal){
	    this.traceId = traceId;
	    this.exrateCacheMap = exrateCacheMap;
	    this.isOnlyCal = isOnlyCal;
	}
	


	/**
	 * Copies the fields of one accumulation setting row into an AccInfo, including the referenced
	 * start date item code and the rounding, precision and data type ids. It sets no dimension or
	 * member list; setAccDimensionInfoList fills the dimension list.
	 */
	public static AccInfo getAccInfoObj(DynamicObject obj) {
		AccInfo accInfo = new AccInfo();
		accInfo.setId(obj.getLong("id"));
		accInfo.setUniqueCode(obj.getString("uniquecode"));
		accInfo.setUpdateStrategy(obj.getString("updatestrategy"));
		accInfo.setPeriodType(obj.getString("periodtype"));
		accInfo.setStartDateType(obj.getString("startdatetype"));
		accInfo.setStartDate(obj.getDate("startdate"));
		accInfo.setStartDateItemCode(obj.getString("startdateitem.uniquecode"));
		accInfo.setStartMonth(obj.getString("startmonth"));
		accInfo.setStartDay(obj.getInt("startday"));
		accInfo.setBsedStrategy(obj.getString("bsedstrategy"));
		accInfo.setAccDimension(obj.getString("accdimension"));
		accInfo.setDataRoundId(obj.getLong("dataround.id"));
		accInfo.setDataPrecisionId(obj.getLong("dataprecision.id"));
		accInfo.setDataTypeId(obj.getLong("datatype.id"));
		return accInfo;
	}

	/**
	 * Converts every member entry of the setting into an AccMemberInfo and appends it to
	 * accMemberList. Returns true when at least one entry references a salary item or business
	 * item in the given id lists and is valid for part of the period. An entry is valid when its
	 * start is not after endDate and its end is empty or not before startDate, so an open-ended
	 * entry that began before the period matches. Matching entries get used=true, entries with an
	 * unlisted item get used=false, and listed entries outside the period keep their used value
	 * unchanged.
	 */
	public static boolean checkAccMember(DynamicObject acc,List<Long> salaryItemIdList,List<Long> bizItemIdList,
			Date startDate,Date endDate,List<AccMemberInfo> accMemberList){
		boolean isMatch = false;
		DynamicObjectCollection entryList = acc.getDynamicObjectCollection("accmemberentry");
		// A setting with no member entries never matches and adds nothing to accMemberList.
		if(entryList.size() == 0){
			return false;
		}
		AccMemberInfo memberInfo;
		for(DynamicObject entry:entryList){
			memberInfo = getAccMemberObj(acc, entry);
			accMemberList.add(memberInfo);
			if(salaryItemIdList.contains(entry.getLong("salaryitem.id"))
					|| bizItemIdList.contains(entry.getLong("bizitem.id"))){
				if(!entry.getDate("accmemstartdate").after(endDate)
						&& (entry.getDate("accmemenddate") == null || !entry.getDate("accmemenddate").before(startDate))){
					isMatch = true;
					memberInfo.setUsed(true);
				}
			}else{
				memberInfo.setUsed(false);
			}
		}
		return isMatch;
	}

	/**
	 * Builds the setting's dimension list in entry order, and that order decides which of the five
	 * dimension columns each value lands in. For dimension type "1" it also adds the fetch item
	 * code to fetchItemCodeList once, skipping empty codes and codes already present. With no
	 * entries the method returns before setting any list on accInfo.
	 */
	public static void setAccDimensionInfoList(AccInfo accInfo,DynamicObject obj,List<String> fetchItemCodeList){
		DynamicObjectCollection dimensionEntryList = obj.getDynamicObjectCollection("accdimitementry");
		if(CollectionUtils.isEmpty(dimensionEntryList)){
			return;
		}
		List<AccDimensionInfo> list = Lists.newArrayListWithExpectedSize(dimensionEntryList.size());
		AccDimensionInfo dimension;
		for (DynamicObject entry : dimensionEntryList) {
			dimension = new AccDimensionInfo();
			dimension.setDimitemType(entry.getString("dimitemtype"));
			dimension.setFetchItemCode(entry.getString("fetchitem.uniquecode"));
			if(SWCStringUtils.equals("1", dimension.getDimitemType())
					&& !fetchItemCodeList.contains(dimension.getFetchItemCode())
					&& SWCStringUtils.isNotEmpty(dimension.getFetchItemCode())){
				fetchItemCodeList.add(dimension.getFetchItemCode());
			}
			list.add(dimension);
		}
		accInfo.setDimensionInfoList(list);
	}

	/**
	 * Combines the owning setting's id and unique code with one member entry's item references,
	 * validity dates, operator and percentage settings.
	 */
	public static AccMemberInfo getAccMemberObj(DynamicObject acc,DynamicObject entry) {
		AccMemberInfo memberInfo = new AccMemberInfo();
		memberInfo.setId(acc.getLong("id"));
		memberInfo.setUniqueCode(acc.getString("uniquecode"));
		memberInfo.setMemberType(entry.getString("membertype"));
		memberInfo.setSalaryItemId(entry.getLong("salaryitem.id"));
		memberInfo.setSlUniqueCode(entry.getString("salaryitem.uniquecode"));
		memberInfo.setBizItemId(entry.getLong("bizitem.id"));
		memberInfo.setBsUniqueCode(entry.getString("bizitem.uniquecode"));
		memberInfo.setStartDate(entry.getDate("accmemstartdate"));
		memberInfo.setEndDate(entry.getDate("accmemenddate"));
		memberInfo.setOperator(entry.getString("operator"));
		memberInfo.setAccPercentType(entry.getString("accpercenttype"));
		memberInfo.setPercentFixVal(entry.getBigDecimal("percentfixval"));
		return memberInfo;
	}

	/**
	 * Runs the deletion in a transaction of its own, so it commits independently of any
	 * transaction the caller holds. On failure it rolls back and rethrows as a KDBizException that
	 * carries the original message.
	 */
	private void deleteAccData(List<Long> calPersonIdList, Date exRateDate, Long exRateTableId){
		logger.info("deleteAccData begin,traceId={}", traceId);
		TXHandle txHandle = TX.requiresNew();
		try{
			CalOperationHelper.deleteAccData(calPersonIdList,exRateDate,exRateTableId);
			txHandle.commit();
		}catch (Exception e){
			txHandle.markRollback();
			logger.error("deleteAccData error", e);
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}finally {
			txHandle.close();
		}
		logger.info("deleteAccData end,traceId={}", traceId);
	}

	/**
	 * 人员服务期间实例化专项累计
	 * @param calPersonData
	 * @throws Exception
	 */
	public Map<Long,Map<String,AccDetailsVO>> instanceAcc(CalParamCacheInfo calParamInfo,
			DynamicObjectCollection calPersonData, Map<Long, Map<String, Object>> periodProrationRowMap,
			Long calTaskId,Long recordId) throws Exception {
		// Returns, for each calc person id, a map from accumulation unique code to that person's
		// detail object.
		logger.info("instanceAcc start,calTaskId = {},traceId = {}", calTaskId, traceId);
		List<Long> calPersonIdList = (List<Long>) calPersonData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
		Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
		// Checked before the deletion, so a record marked for termination leaves stored data
		// untouched and yields an empty map.
		if (CalUtils.isTerminationCal(recordId)){
			return new HashMap<>(0);
		}
		Date exRateDate = SWCDateTimeUtils.parseDate((String)calTaskMap.get("exratedate"), "yyyy-MM-dd");
		Long exRateTableId = MapUtils.getLong(calTaskMap, "exratetableId");
		String calType = calParamInfo.getCalType();
		/*非税后计算且非仅计算时清除数据*/
		if(!SWCStringUtils.equals("afterTaxCal",calType) && !isOnlyCal){
			deleteAccData(calPersonIdList,exRateDate,exRateTableId);
		}
		//返回值
		Map<Long,Map<String,AccDetailsVO>> allAccDetailsMap = new HashMap<>(16);
		List<AccInfo> accInfoList = calParamInfo.getAccInfoList();
		// Without any settings only the after-tax path has work left: it still copies the pre-tax
		// detail values stored for this task.
		if(CollectionUtils.isEmpty(accInfoList)){
			logger.info("accDataList is empty,traceId= {}", traceId);
			if("afterTaxCal".equals(calType)){
				handPreTaxAccDetailData(allAccDetailsMap, calPersonIdList, calTaskId, calParamInfo);
			}
			return allAccDetailsMap;
		}

		// These lists follow the order of calPersonData. Person index ids drive the result
		// queries, and salary file ids drive the lookup of each file's salary items.
		List<Long> personIndexIdList = (List<Long>) calPersonData.stream().map(obj -> obj.getLong("personhrv.personindexid")).collect(Collectors.toList());
		List<Long> salaryFileIdList = (List<Long>) calPersonData.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toList());
		Date payDate = SWCDateTimeUtils.formatDateToDate(calParamInfo.getPayDate(),"yyyy-MM-dd");
		Date startDate = SWCDateTimeUtils.formatDateToDate(calParamInfo.getStartDate(),"yyyy-MM-dd");
		Date endDate = SWCDateTimeUtils.formatDateToDate(calParamInfo.getEndDate(),"yyyy-MM-dd");
		//人员所有薪资项目
		Map<Long, HashSet<Long>> salaryItemIdForFileMap = SalaryCalServiceHelper.getFileSalaryItemMap(calParamInfo,salaryFileIdList);
		//专项累计明细
		Map<Long, Map<Long, DynamicObject>> accDetailMap = getAccDetailDataMap(calPersonIdList, calTaskId);
		List<Long> accResultIdList = new ArrayList<>(10);
		//人员已有专项累计数据
		QFilter dateQFilter = getDateQFilter(startDate, endDate, payDate);
		List<Long> accIdList = accInfoList.stream().map(AccInfo::getId).collect(Collectors.toList());
		// Also fills accResultIdList with the ids of the loaded results, which
		// getAccDetailsIndexMap needs, so this call must run first.
		Map<String, List<DynamicObject>> accResultMap = getExistAccResultMap(personIndexIdList, accIdList, accResultIdList, dateQFilter);
		//根据业务规则得到实例个数
		Map<String, Integer> accResultNumMap = getAccResultNumMap(accIdList, personIndexIdList);
		//缓存专项累计明细最大index
		Map<Long, Integer> accDetailsIndexMap = getAccDetailsIndexMap(accResultIdList, calTaskId);
		List<AccResultVO> accResultList = new ArrayList<>(10);
		AccDetailsVO tempAccDetail = null;
		// A detail map is created for every person up front, so every person appears in the
		// returned map even when no setting applies.
		for(DynamicObject calPerson:calPersonData){
			Long calPersonId = calPerson.getLong("id");
			//人员所有专项累计
			Map<String, AccDetailsVO> tempAccDetailsMap = allAccDetailsMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16));
			//人员专项累计明细
			Map<Long, DynamicObject> existAccDetailsMap = accDetailMap.get(calPersonId);
			for(AccInfo accInfo:accInfoList){
				// Formula-only settings skip this member check. Other settings need a used member
				// that is either type "2" or a type "1" salary item present in the person's salary
				// file.
				if((!accInfo.isOnlyFormulaUse()) && !checkAccIsCanUsedForFile(salaryItemIdForFileMap.get(calPerson.getLong("salaryfile.id")), accInfo.getMemberInfoList())){
					continue;
				}
				Map<String,Object> itemValueMap = periodProrationRowMap.get(calPersonId);
				//维度key
				String accKey = getAccDimensionKey(accInfo, itemValueMap, calPerson);
				List<DynamicObject> tempAccObjList = accResultMap.get(accKey);
				// Null for period type "4"; in that case matchAccResultObj takes the first loaded
				// result for the key.
				Date bsedStrategyDate = getBsedStrategyDate(startDate, endDate, payDate, accInfo);
				if(accInfo.isOnlyFormulaUse()){/* 仅公式使用*/
					// Formula-only settings never create results. They are skipped when no loaded
					// result exists for the key or none covers the base date.
					if(SWCListUtils.isEmpty(tempAccObjList)){
						continue;
					}
					DynamicObject accResultObj = matchAccResultObj(tempAccObjList,bsedStrategyDate);
					if(accResultObj == null){
						continue;
					}
					tempAccDetail = buildAccDetailsObj(calPerson, accInfo, existAccDetailsMap,accResultObj, calTaskMap,accDetailsIndexMap);
					tempAccDetail.setOnlyFormulaUse(true);
					tempAccDetailsMap.put(accInfo.getUniqueCode(),tempAccDetail);
				}else{
					if(tempAccObjList == null || tempAccObjList.isEmpty()){/* 第一次构建专项累计*/
						// The new result has no id until it is saved. Its detail is built without
						// a result object, and getSaveAccResultList fills in the id later through
						// the person and unique code.
						accResultList.add(buildAccResultObj(accInfo, itemValueMap, calPerson,accResultNumMap.get(accKey),
								MapUtils.getLong(calTaskMap,"calCurrencyId"), bsedStrategyDate));
						tempAccDetailsMap.put(accInfo.getUniqueCode(),
								buildAccDetailsObj(calPerson, accInfo, existAccDetailsMap,null, calTaskMap,accDetailsIndexMap));
					}else{/* 非第一次校验段*/
						DynamicObject accResultObj = matchAccResultObj(tempAccObjList,bsedStrategyDate);
						// No loaded result covers the base date, so a new instance for that period
						// is queued. The detail below is still built with the null match and
						// receives the new id on save.
						if(accResultObj == null){/*构建新专项累计*/
							accResultList.add(buildAccResultObj(accInfo, itemValueMap, calPerson,accResultNumMap.get(accKey),
									MapUtils.getLong(calTaskMap,"calCurrencyId"), bsedStrategyDate));
						}
						tempAccDetailsMap.put(accInfo.getUniqueCode(),
								buildAccDetailsObj(calPerson, accInfo, existAccDetailsMap, accResultObj, calTaskMap,accDetailsIndexMap));
					}
				}

			}
		}

		// Pre-tax details are applied after the loop, so they replace any entry built above that
		// has the same unique code.
		if ("afterTaxCal".equals(calType)) {
			handPreTaxAccDetailData(allAccDetailsMap, calPersonIdList, calTaskId, calParamInfo);
		}
		// Saving last means every queued result already has a detail entry to receive its
		// generated id.
		saveAccResultData(allAccDetailsMap, accResultList, recordId);

		logger.info("instanceAcc end,calTaskId = {},traceId = {}", calTaskId, traceId);
		return allAccDetailsMap;
	}

	/**
	 * 税后计算：专项累计明细取税前值
	 * @param allAccDetailsMap
	 * @param calPersonIdList
	 */
	private void handPreTaxAccDetailData(Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap,
										 List<Long> calPersonIdList, Long calTaskId, CalParamCacheInfo calParamInfo) {
		// For after-tax calculation, rebuilds detail objects for the pre-tax accumulation settings
		// from the details already stored for this task, taking index, initial value and current
		// value as stored. Rows whose setting is not in preTaxAccMap are skipped.
		Map<Long, AccInfo> preTaxAccMap = calParamInfo.getPreTaxAccMap();
		if (preTaxAccMap == null || preTaxAccMap.size() == 0) {
			return;
		}
		logger.info("handPreTaxAccDetailData start,traceId = {}", traceId);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
		QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
		filter.and("caltask.id", "=", calTaskId);
		filter.and("accresult.acc.id", "in", preTaxAccMap.keySet());
		String fields = "calpersonid,accresult.id,currency.id,index,initvalue,currentvalue,updatestatus,memberinfo,accresult.acc.id";
		DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter});
		if (result.size() == 0) {
			return;
		}
		Map<String, AccDetailsVO> tempMap = null;
		AccDetailsVO accDetails = null;
		AccInfo accInfo = null;
		for (DynamicObject accDetail : result) {
			accInfo = preTaxAccMap.get(accDetail.getLong("accresult.acc.id"));
			if(accInfo == null){
				continue;
			}
			// getOrDefault together with the put below stores a new inner map for a person who is
			// missing from the result map.
			tempMap = allAccDetailsMap.getOrDefault(accDetail.getLong("calpersonid"), new HashMap<>(16));
			accDetails = new AccDetailsVO();
			accDetails.setAccId(accInfo.getId());
			accDetails.setCalPersonId(accDetail.getLong("calpersonid"));
			accDetails.setCurrencyId(accDetail.getLong("currency.id"));
			accDetails.setAccInfo(accInfo);
			accDetails.setInitValue(accDetail.getBigDecimal("initvalue"));
			accDetails.setIndex(accDetail.getInt("index"));
			accDetails.setAccResultId(accDetail.getLong("accresult.id"));

			accDetails.setCurrentValue(accDetail.getBigDecimal("currentvalue"));
			tempMap.put(accInfo.getUniqueCode(), accDetails);
			allAccDetailsMap.put(accDetail.getLong("calpersonid"), tempMap);
		}
		logger.info("handPreTaxAccDetailData end,traceId = {}", traceId);
	}

	/**
	 * Builds the window used to load existing results: results that end on or after the earlier of
	 * startDate and payDate and start on or before the later of endDate and payDate. For a period
	 * from the 1st to the 31st paid on the 5th of the next month, it keeps results ending on or
	 * after the 1st and starting on or before that 5th.
	 */
	private QFilter getDateQFilter(Date startDate,Date endDate,Date payDate){
		QFilter dateQFilter = null;
		if(startDate.before(payDate)){
			dateQFilter = new QFilter("endDate",">=",startDate);
		}else{
			dateQFilter = new QFilter("endDate",">=",payDate);
		}
		if(endDate.after(payDate)){
			dateQFilter.and("startdate","<=",endDate);
		}else{
			dateQFilter.and("startdate","<=",payDate);
		}
		return dateQFilter;
	}

	/**
	 * Persists the queued new results in a transaction of its own. When the record is marked for
	 * termination the transaction is marked for rollback, so nothing written here remains.
	 */
	private void saveAccResultData(Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap,List<AccResultVO> accResultList, Long recordId) throws KDBizException{
	    // With no new results the method stops here unless isOnlyCal is set. In that case it
	    // continues, but the list it builds is empty and nothing is saved.
	    if(SWCListUtils.isEmpty(accResultList) && !isOnlyCal){
	        return;
	    }
		SWCDataServiceHelper accResultHelper = new SWCDataServiceHelper("hsas_accresult");
		DynamicObjectCollection data = getSaveAccResultList(allAccDetailsMap, accResultList, accResultHelper);
		TXHandle txHandle = TX.requiresNew();
		try{
			if(!data.isEmpty()){
				accResultHelper.save(data);
			}
			if (CalUtils.isTerminationCal(recordId)){
				txHandle.markRollback();
			}
		}catch (Exception e){
			txHandle.markRollback();
			logger.error("saveAccResultData error", e);
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}finally {
			txHandle.close();
		}
	}

	/**
	 * Reserves one id per queued result in a single call and pairs ids with results by position,
	 * so the i-th result gets the i-th id. Each id is also written into the detail object stored
	 * under the result's calc person and unique code, which links the returned details to the rows
	 * being saved.
	 */
	private DynamicObjectCollection getSaveAccResultList(Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap, List<AccResultVO> accResultList,
	    SWCDataServiceHelper accResultHelper) {
	    //持久化专项累计
        DynamicObjectCollection data = new DynamicObjectCollection();
        if (SWCListUtils.isEmpty(accResultList)) {
            return data;
        }
        AccResultVO accResult;
        AccDetailsVO tempDetails;
        Map<String, AccDetailsVO> tempMap;
        long[] accResultArray = DB.genLongIds("t_hsas_accresult", accResultList.size());
        int length = accResultList.size();
        DynamicObject accResultObj;
        for (int index = 0; index < length; index++) {
            accResult = accResultList.get(index);
            tempMap = allAccDetailsMap.get(accResult.getCalPersonId());
            // instanceAcc adds a detail under the same person and unique code for every result it
            // queues, so this lookup finds an entry.
            tempDetails = tempMap.get(accResult.getUniqueCode());
            tempDetails.setAccResultId(accResultArray[index]);
            accResultObj = accResultHelper.generateEmptyDynamicObject();
            accResultObj.set("id", accResultArray[index]);
            accResultObj.set("personindexid", accResult.getPersonIndexId());
            accResultObj.set("employee", accResult.getEmployeeId());
            accResultObj.set("salaryfile", accResult.getSalaryFileId());
            accResultObj.set("acc", accResult.getAccId());
            accResultObj.set("instancenum", accResult.getInstanceNum());
            accResultObj.set("startdate", accResult.getStartDate());
            accResultObj.set("enddate", accResult.getEndDate());
            accResultObj.set("dimension1", accResult.getDimension1());
            accResultObj.set("dimension2", accResult.getDimension2());
            accResultObj.set("dimension3", accResult.getDimension3());
            accResultObj.set("dimension4", accResult.getDimension4());
            accResultObj.set("dimension5", accResult.getDimension5());
            accResultObj.set("currency", accResult.getCurrencyId());
            accResultObj.set("resultvalue", accResult.getResultValue());
            // Creator and modifier are both the current request user, and the adjust flag starts
            // as "0".
            accResultObj.set("creator", RequestContext.get().getCurrUserId());
            accResultObj.set("createtime", new Date());
            accResultObj.set("modifier", RequestContext.get().getCurrUserId());
            accResultObj.set("modifytime", new Date());
            accResultObj.set("isadjust", STRING_FALSE);
            data.add(accResultObj);
        }
        return data;
    }

	/**
	 * Builds one detail object that starts at initial value 0, current value 0 and index 1. When a
	 * matched result is given, the index becomes the highest index recorded for that result by
	 * other tasks plus one (3 becomes 4), and the initial value becomes the result's stored value.
	 * A detail row already stored for this task and the same result then supplies member info, and
	 * its current value when its updatestatus is "1".
	 */
	private AccDetailsVO buildAccDetailsObj(DynamicObject calPerson,AccInfo accInfo, Map<Long, DynamicObject> existAccDetailsMap,
			DynamicObject accResultObj, Map<String, Object> calTaskMap, Map<Long, Integer> accIndexMap) throws Exception {
		AccDetailsVO accDetails = new AccDetailsVO();
		Long targetCurId = MapUtils.getLong(calTaskMap,"calCurrencyId");
		Date exratedate = SWCDateTimeUtils.parseDate((String) calTaskMap.get("exratedate"), "yyyy-MM-dd");
		Long exratetableId = MapUtils.getLong(calTaskMap,"exratetableId");
		accDetails.setAccId(accInfo.getId());
		accDetails.setCalPersonId(calPerson.getLong("id"));
		// Only data type id 1020 carries a currency, taken from the task's calculation currency;
		// every other data type uses 0.
		if(accInfo.getDataTypeId() == 1020L){
			accDetails.setCurrencyId(targetCurId);
		}else{
			accDetails.setCurrencyId(0L);
		}
		accDetails.setAccInfo(accInfo);

		accDetails.setInitValue(BigDecimal.ZERO);
		accDetails.setIndex(1);

		accDetails.setCurrentValue(BigDecimal.ZERO);
		long accResultId = 0L;
		if (accResultObj != null) {
			accDetails.setAccResultId(accResultObj.getLong("id"));
			Integer index = accIndexMap.get(accResultObj.getLong("id"));
			if(index != null){
				accDetails.setIndex(index + 1);
			}
			// For data type 1020 the stored value is converted from the result's currency into the
			// task currency.
			if(accInfo.getDataTypeId() == 1020L){
				accDetails.setInitValue(dealAccResultValue(accResultObj.getBigDecimal("resultvalue"),
						accResultObj.getLong("currency.id"), targetCurId, exratedate, exratetableId));
			}else{
				accDetails.setInitValue(accResultObj.getBigDecimal("resultvalue"));
			}
			accResultId = accResultObj.getLong("id");
		}
		if(existAccDetailsMap == null){
			return accDetails;
		}
		// With no matched result the lookup key is 0, so only a stored detail row whose result id
		// is 0 would apply.
		DynamicObject existAccDetailObj = existAccDetailsMap.get(accResultId);
		if(existAccDetailObj == null){
			return accDetails;
		}
		String memberInfo = existAccDetailObj.getString("memberinfo");
		if(!SWCStringUtils.isEmpty(memberInfo)){
			accDetails.setMemberInfo((Map) SerializationUtils.fromJsonString(memberInfo,Map.class));
		}
		if (SWCStringUtils.equals(existAccDetailObj.getString("updatestatus"), "1")) {
			accDetails.setCurrentValue(existAccDetailObj.getBigDecimal("currentvalue"));
		}
		return accDetails;
	}

	/**
	 * Converts resultValue from oriCurId into targetCurId. A zero value or equal currencies return
	 * the value unchanged, and so does a currency pair with no rate available, which is logged.
	 * When the quote type flag is true the value is divided by the rate at the system default
	 * scale with HALF_UP rounding, so 100 with rate 4 gives 25. Otherwise it is multiplied, so 100
	 * with rate 0.5 gives 50.
	 */
	private BigDecimal dealAccResultValue(BigDecimal resultValue,Long oriCurId,Long targetCurId,Date exratedate,Long exratetableId){
		if(BigDecimal.ZERO.compareTo(resultValue) == 0 || targetCurId.equals(oriCurId)){
			return resultValue;
		}
		String key = targetCurId + "@" + oriCurId;
		ExchangeRateInfo rateInfo = exrateCacheMap.get(key);
		if(rateInfo == null){
			rateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurId, targetCurId, exratetableId,exratedate);
		}
		if(null == rateInfo){
			logger.error("rateInfo null,targetCurId= {},orgCurId = {}", targetCurId, oriCurId);
			return resultValue;
		}
		// Found rates are cached, so later persons with the same currency pair skip the lookup.
		exrateCacheMap.put(key,rateInfo);
		BigDecimal value;
		if(rateInfo.getQuoteType()){
			value = resultValue.divide(rateInfo.getExchangeRate(), CalUtils.getSystemDefaultScal(), RoundingMode.HALF_UP);
		}else{
			value = resultValue.multiply(rateInfo.getExchangeRate());
		}
		return value;
	}

	/**
	 * Builds a new result for one person and setting with value 0. Employee and salary file follow
	 * the accumulation dimension: "0" stores 0 for both, "2" stores both from the salary file, and
	 * any other value stores the employee with salary file 0. getAccDimensionKey applies the same
	 * rule.
	 */
	private AccResultVO buildAccResultObj(AccInfo accInfo,Map<String, Object> itemValueMap,
			DynamicObject calPerson,Integer instanceNum,Long currencyId,Date bsedStrategyDate){
		AccResultVO accResult = new AccResultVO();
		accResult.setAccId(accInfo.getId());
		accResult.setUniqueCode(accInfo.getUniqueCode());
		accResult.setCalPersonId(calPerson.getLong("id"));
		accResult.setPersonIndexId(calPerson.getLong("personhrv.personindexid"));
		if(SWCStringUtils.equals(accInfo.getAccDimension(),"0")){
			accResult.setEmployeeId(0L);
			accResult.setSalaryFileId(0L);
		}else{
			accResult.setEmployeeId(calPerson.getLong("salaryfile.employee.id"));
			if(SWCStringUtils.equals(accInfo.getAccDimension(), "2")){
				accResult.setSalaryFileId(calPerson.getLong("salaryfile.id"));
			}else{
				accResult.setSalaryFileId(0L);
			}
		}
		// instanceNum is the highest stored instance for the key, so the new result takes the next
		// number, or 1 when none exists.
		if(null == instanceNum){
			accResult.setInstanceNum(1);
		}else{
			accResult.setInstanceNum(instanceNum + 1);
		}
		if(accInfo.getDataTypeId() == 1020L){
			accResult.setCurrencyId(currencyId);
		}else{
			accResult.setCurrencyId(0L);
		}
		accResult.setResultValue(BigDecimal.ZERO);
		setAccResultDimension(accResult,accInfo, itemValueMap);
		//计算期间
		if(SWCStringUtils.equals(accInfo.getPeriodType(), "1")){//年
			setDateRangeByYear(accResult,accInfo,bsedStrategyDate);
		}else if(SWCStringUtils.equals(accInfo.getPeriodType(), "5")){//半年
			setDateRangeByHalfYear(accResult,accInfo,bsedStrategyDate);
		}else if(SWCStringUtils.equals(accInfo.getPeriodType(), "2")){//季
			setDateRangeByQuarter(accResult,accInfo,bsedStrategyDate);
		}else if(SWCStringUtils.equals(accInfo.getPeriodType(), "3")){//月
			setDateRangeByMonth(accResult,accInfo,bsedStrategyDate);
		}else if(SWCStringUtils.equals(accInfo.getPeriodType(), "4")){//指定取值项
			setDateRangeByCustom(accResult,accInfo,itemValueMap);
		}
		return accResult;
	}

	/**
	 * Yearly period. The start is startMonth/startDay in the base date's year, moved back one year
	 * if that is later than the base date, and the end is the day before the next start at
	 * 23:59:59. With start month 4, day 1 and a base date of 15 February, 1 April of the same year
	 * is later, so the period runs from 1 April of the previous year to 31 March.
	 */
	private void setDateRangeByYear(AccResultVO accResult,AccInfo accInfo,Date bsedStrategyDate){
		Calendar bsedCal = Calendar.getInstance();
		bsedCal.setTime(bsedStrategyDate);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, Integer.parseInt(accInfo.getStartMonth())-1);
		cal.set(Calendar.DATE, accInfo.getStartDay());
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		if(checkGtCalendar(cal, bsedCal)){
			cal.add(Calendar.YEAR,-1);
		}
		accResult.setStartDate(cal.getTime());

		cal.add(Calendar.YEAR, 1);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		accResult.setEndDate(cal.getTime());
	}

	/**
	 * Compares only year, month and day of month and ignores time. Returns true only when cal1's
	 * day is strictly later, so an equal day returns false.
	 */
	private boolean checkGtCalendar(Calendar cal1,Calendar cal2){
		if(cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)){
			return true;
		}else if(cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR)){
			return false;
		}else{
			if(cal1.get(Calendar.MONTH) > cal2.get(Calendar.MONTH)){
				return true;
			}else if(cal1.get(Calendar.MONTH) < cal2.get(Calendar.MONTH)){
				return false;
			}else{
				if(cal1.get(Calendar.DAY_OF_MONTH) > cal2.get(Calendar.DAY_OF_MONTH)){
					return true;
				}else{
					return false;
				}
			}
		}
	}

	/**
	 * Quarterly period. It finds the quarter start, aligned to startMonth/startDay, that is not
	 * later than the base date. num is the whole number of quarters between the two months,
	 * truncated toward zero, and a negative gap that is not a whole quarter is rounded down one
	 * more quarter. With start month 3, day 10 and a base date of 5 February, num is 0 and the
	 * base month is earlier, so the start moves back 3 months to 10 December and the end is 9
	 * March.
	 */
	private void setDateRangeByQuarter(AccResultVO accResult,AccInfo accInfo,Date bsedStrategyDate){
		Calendar bsedCal = Calendar.getInstance();
		bsedCal.setTime(bsedStrategyDate);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, Integer.parseInt(accInfo.getStartMonth())-1);
		cal.set(Calendar.DATE, accInfo.getStartDay());
		// These are 0-based Calendar months; only their difference is used.
		int bsedMonth = bsedCal.get(Calendar.MONTH);
		int calMonth = cal.get(Calendar.MONTH);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		int num = (bsedMonth-calMonth)/3;
		int addMonth = 0;
		if(num == 0){
			if(bsedMonth < calMonth){
				addMonth = -3;
			}
		}else{
			if(num < 0){
				addMonth = (bsedMonth-calMonth)%3 == 0 ? num*3 : (num-1)*3 ;
			}else{
				addMonth = num*3;
			}
		}
		cal.add(Calendar.MONTH, addMonth);
		// Handles a base date in the same month as the computed start but before its day, which
		// the month arithmetic alone misses.
		if(checkGtCalendar(cal, bsedCal)){
			cal.add(Calendar.MONTH,-3);
		}
		accResult.setStartDate(cal.getTime());

		cal.add(Calendar.MONTH, 3);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		accResult.setEndDate(cal.getTime());
	}

	/**
	 * Half-year period. Both calendars are cut to midnight so the comparisons use dates only. A
	 * start later than the base date steps back 6 months until it is no longer later. Otherwise
	 * the start steps forward once by 6 months and keeps that step only if the base date has
	 * reached it. With start month 1, day 1 and a base date in August, the start becomes 1 July
	 * and the end 31 December.
	 */
	private void setDateRangeByHalfYear(AccResultVO accResult,AccInfo accInfo,Date bsedStrategyDate){
		Calendar bsedCal = Calendar.getInstance();
		bsedCal.setTime(bsedStrategyDate);
        bsedCal.set(Calendar.HOUR_OF_DAY, 0);
        bsedCal.set(Calendar.MINUTE, 0);
        bsedCal.set(Calendar.SECOND, 0);
        bsedCal.set(Calendar.MILLISECOND, 0);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, Integer.parseInt(accInfo.getStartMonth())-1);
		cal.set(Calendar.DATE, accInfo.getStartDay());
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if(cal.after(bsedCal)){
            while(cal.after(bsedCal)){
                cal.add(Calendar.MONTH, -6);
            }
        }else{
			cal.add(Calendar.MONTH, 6);
			if(bsedCal.before(cal)){
				cal.add(Calendar.MONTH, -6);
			}
		}

		accResult.setStartDate(cal.getTime());

		cal.add(Calendar.MONTH, 6);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		accResult.setEndDate(cal.getTime());
	}

	/**
	 * Monthly period. The start is the start day in the base date's month, or in the previous
	 * month when that day is later than the base date. With start day 26 and a base date on the
	 * 10th, the period runs from the 26th of the previous month to the 25th of this month.
	 */
	private void setDateRangeByMonth(AccResultVO accResult,AccInfo accInfo,Date bsedStrategyDate){
		Calendar bsedCal = Calendar.getInstance();
		bsedCal.setTime(bsedStrategyDate);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, bsedCal.get(Calendar.MONTH));
		cal.set(Calendar.DATE, accInfo.getStartDay());
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		if(checkGtCalendar(cal, bsedCal)){
			cal.add(Calendar.MONTH,-1);
		}
		accResult.setStartDate(cal.getTime());

		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		accResult.setEndDate(cal.getTime());
	}

	/**
	 * Period driven by a specified item. The end is fixed far in the future. When startDateType is
	 * "2" the start is the value of the configured start date item, or the current time if there
	 * are no item values; otherwise it is the configured start date.
	 */
	private void setDateRangeByCustom(AccResultVO accResult,AccInfo accInfo,Map<String, Object> itemValueMap){
		Calendar cal = Calendar.getInstance();
		cal.set(2199, 11, 31, 23, 59, 59);
		accResult.setEndDate(cal.getTime());

		if(SWCStringUtils.equals(accInfo.getStartDateType(), "2")){
		    if(itemValueMap == null){
		        accResult.setStartDate(new Date());
		    }else{
                accResult.setStartDate((Date) itemValueMap.get(accInfo.getStartDateItemCode()));
            }
		}else{
			accResult.setStartDate(accInfo.getStartDate());
		}
	}

	/**
	 * Writes dimension values into dimension1 to dimension5 according to each dimension's position
	 * in the setting's list. A missing value still uses up its position, and dimensions beyond the
	 * fifth are dropped. Dates become yyyy-MM-dd text and Booleans become "1" or "0", the same
	 * conversion getAccDimensionKey applies.
	 */
	private void setAccResultDimension(AccResultVO accResult, AccInfo accInfo, Map<String, Object> itemValueMap){
		if(SWCListUtils.isEmpty(accInfo.getDimensionInfoList())){
			return;
		}
		int index = 1;
		for(AccDimensionInfo info:accInfo.getDimensionInfoList()){
		    // Without item values every position is skipped, and all five columns stay unset.
		    if(itemValueMap == null){
		        index ++;
		        continue;
            }
            Object itemValueObj = itemValueMap.get(info.getFetchItemCode());
	        if(itemValueObj == null){
	            index ++;
                continue;
            }
			String value;
	        if(itemValueObj instanceof Date){
	            value = SWCDateTimeUtils.format((Date)itemValueObj, "yyyy-MM-dd");
	        }else if(itemValueObj instanceof Boolean){
	            if((Boolean)itemValueObj){
	                value = STRING_TRUE;
                }else{
                    value = STRING_FALSE;
                }
            }else{
                value = itemValueObj.toString();
            }
            switch(index){
            case 1:
                accResult.setDimension1(value);
                break;
            case 2:
                accResult.setDimension2(value);
                break;
            case 3:
                accResult.setDimension3(value);
                break;
            case 4:
                accResult.setDimension4(value);
                break;
            case 5:
                accResult.setDimension5(value);
                break;
            default:
                break;
            }
            index ++;
		}
	}



	/**
	 * Returns the first result, in query order, whose start and end enclose the base date (both
	 * ends inclusive), or null if none does. A null base date takes the first result
	 * unconditionally.
	 */
	private DynamicObject matchAccResultObj(List<DynamicObject> tempAccObjList, Date bsedStrategyDate) {
		DynamicObject resultObj = null;
		for(DynamicObject accResultObj:tempAccObjList){
			if(bsedStrategyDate == null){
				resultObj = accResultObj;
				break;
			}else if((!bsedStrategyDate.before(accResultObj.getDate("startdate")))
					&& (!bsedStrategyDate.after(accResultObj.getDate("endDate")))){
				resultObj = accResultObj;
				break;
			}
		}
		return resultObj;

	}

	/**
	 * Returns the date that decides which period a result must cover. Period type "4" needs no
	 * such date and gets null, and an unknown strategy code also yields null.
	 */
	private Date getBsedStrategyDate(Date startDate, Date endDate, Date payDate, AccInfo acc){
		//1:开始日期 2:结束日期 3:薪资发放日期
		if(SWCStringUtils.equals("4", acc.getPeriodType())){
			return null;
		}

		Date bsedStrategyDate = null;
		switch(acc.getBsedStrategy()){
			case "1":
				bsedStrategyDate = startDate;
				break;
			case "2":
				bsedStrategyDate = endDate;
				break;
			case "3":
				bsedStrategyDate = payDate;
				break;
			default:
		}
		return bsedStrategyDate;
	}



	private String getAccDimensionKey(AccInfo acc,Map<String, Object> itemValueMap,DynamicObject calTable) {
		StringBuilder key = new StringBuilder();
		key.append(calTable.getLong("personhrv.personindexid"));
		if(SWCStringUtils.equals(acc.getAccDimension(),"0")){
			key.append(CONNECTOR).append(0L).append(CONNECTOR).append(0L);
		}else{
			key.append(CONNECTOR).append(calTable.getLong("salaryfile.employee.id"));
			if(SWCStringUtils.equals(acc.getAccDimension(), "2")){
				key.append(CONNECTOR).append(calTable.getLong("salaryfile.id"));
			}else{
				key.append(CONNECTOR).append(0L);
			}
		}
		key.append(CONNECTOR).append(acc.getId());
		if(SWCListUtils.isEmpty(acc.getDimensionInfoList())){
			return key.toString();
		}

		for(AccDimensionInfo info:acc.getDimensionInfoList()){
		    if(itemValueMap == null){
		        continue;
		    }
		    Object valueObj = itemValueMap.get(info.getFetchItemCode());
		    if(valueObj == null){
		        continue;
            }
		    String itemValue;
		    //仅处理日期、bol 和文本
		    if(valueObj instanceof Date){
		        itemValue = SWCDateTimeUtils.format((Date)valueObj, "yyyy-MM-dd");
            }else if(valueObj instanceof Boolean){
                if((Boolean)valueObj){
                    itemValue = STRING_TRUE;
                }else{
                    itemValue = STRING_FALSE;
                }
            }else{
                itemValue = valueObj.toString();
            }
			if(SWCStringUtils.isNotEmpty(itemValue)){
				key.append(CONNECTOR).append(itemValue);
			}
		}
		return key.toString();
	}

	/**
	 * Maps each stored result key to its highest instance number. Setting ids are split into
	 * batches of 500 and bound as parameters, while person index ids are written into the SQL
	 * text. Each grouped row gives one key, built by getAccResultKey.
	 */
	private Map<String,Integer> getAccResultNumMap(List<Long> accIdList,List<Long> personIndexIdList){
		logger.info("getAccResultNumMap begin,traceId = {}", traceId);
		Map<String, Integer> accResultNumMap = new HashMap<>(16);
		List<List<Long>> batchAccIdList = SWCListUtils.split(accIdList,500);
		for(List<Long> tempAccIdList:batchAccIdList){
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("SELECT FPERSONINDEXID,FEMPLOYEEID,FSALARYFILEID,FACCID,")
					.append("FDIMENSIONONE,FDIMENSIONTWO,FDIMENSIONTHREE,FDIMENSIONFOUR,FDIMENSIONFIVE,")
					.append("MAX(FINSTANCENUM) FINSTANCENUM  FROM T_HSAS_ACCRESULT ")
					.append(" WHERE FPERSONINDEXID IN (")
					.append(listToString(personIndexIdList))
					.append(')');
			sqlBuilder	.append(" AND   FACCID IN (").append(getParamsByData(tempAccIdList)).append(')')
                        .append(" GROUP BY FPERSONINDEXID,FEMPLOYEEID,FSALARYFILEID,FACCID,")
                        .append("FDIMENSIONONE,FDIMENSIONTWO,FDIMENSIONTHREE,FDIMENSIONFOUR,FDIMENSIONFIVE");
			Object[] params = new Object[tempAccIdList.size()];
			tempAccIdList.toArray(params);
			try (DataSet dateSet = SWCDbUtil.queryDataSet("queryAccResultMaxNumService", SWCConstants.SWC_ROUETE, sqlBuilder.toString(), params)) {
				Row row;
				while (dateSet.hasNext()) {
					row = dateSet.next();
					accResultNumMap.put(getAccResultKey(row), row.getInteger("FINSTANCENUM"));
				}
			}
		}
		logger.info("getAccResultNumMap end,traceId = {}", traceId);
		return accResultNumMap;
	}

	/**
	 * Returns one ? per element, comma separated, so three ids give ?,?,?. An empty list gives a
	 * single space.
	 */
	private String getParamsByData(List<Long> paramList) {
        StringBuilder param = new StringBuilder();
        if (SWCListUtils.isEmpty(paramList)) {
            return param.append(' ').toString();
        }
        paramList.forEach(key -> param.append('?').append(','));
        return param.substring(0, param.length() - 1);
    }

	/**
	 * Joins ids with commas, so 7, 8 and 9 give 7,8,9. An empty list gives 0, which keeps the IN
	 * clause well-formed.
	 */
	private String listToString(List<Long> idList){
		StringBuilder sb = new StringBuilder();
		if(CollectionUtils.isEmpty(idList)){
			return sb.append(0L).toString();
		}
		idList.forEach(id -> sb.append(id).append(','));
		return sb.substring(0, sb.length()-1);
	}

	/**
	 * Builds the same key format as getAccDimensionKey from a grouped row, appending only the
	 * dimension columns that are not empty.
	 */
	private String getAccResultKey(Row accResult) {
		StringBuilder key = new StringBuilder();
		key.append(accResult.getLong("FPERSONINDEXID")).append(CONNECTOR)
		.append(accResult.getLong("FEMPLOYEEID")).append(CONNECTOR)
		.append(accResult.getLong("FSALARYFILEID")).append(CONNECTOR)
		.append(accResult.getLong("FACCID"));
		if(SWCStringUtils.isNotEmpty(accResult.getString("FDIMENSIONONE"))){
			key.append(CONNECTOR).append(accResult.getString("FDIMENSIONONE"));
		}
		if(SWCStringUtils.isNotEmpty(accResult.getString("FDIMENSIONTWO"))){
			key.append(CONNECTOR).append(accResult.getString("FDIMENSIONTWO"));
		}
		if(SWCStringUtils.isNotEmpty(accResult.getString("FDIMENSIONTHREE"))){
			key.append(CONNECTOR).append(accResult.getString("FDIMENSIONTHREE"));
		}
		if(SWCStringUtils.isNotEmpty(accResult.getString("FDIMENSIONFOUR"))){
			key.append(CONNECTOR).append(accResult.getString("FDIMENSIONFOUR"));
		}
        if(SWCStringUtils.isNotEmpty(accResult.getString("FDIMENSIONFIVE"))){
            key.append(CONNECTOR).append(accResult.getString("FDIMENSIONFIVE"));
        }
		return key.toString();
	}

	/**
	 * Maps each result id to the highest detail index recorded by tasks other than calTaskId, so
	 * recalculating the same task does not count its own details. Ids are bound in batches of
	 * 30000, and an empty id list returns an empty map without querying.
	 */
	private Map<Long,Integer> getAccDetailsIndexMap(List<Long> accResultIdList,Long calTaskId){
		if(accResultIdList.size() == 0){
			return new HashMap<>(0);
		}
		logger.info("getAccDetailsIndexMap begin,traceId = {}", traceId);
		Map<Long,Integer> accIndexMap = new HashMap<>(16);
		List<List<Long>> batchAccResultIdList = SWCListUtils.split(accResultIdList,30000);
		for(List<Long> tempAccResultIdList:batchAccResultIdList){
			StringBuilder sqlBuilder = new StringBuilder("SELECT ")
					.append(" FACCRESULTID,MAX(FINDEX) FINDEX ")
					.append(" FROM T_HSAS_ACCDETAILS ")
					.append(" WHERE FACCRESULTID IN (").append(getParamsByData(tempAccResultIdList)).append(") ");
			sqlBuilder.append(" AND FCALTASKID != ").append(calTaskId);
			sqlBuilder.append("  GROUP BY FACCRESULTID");
			Object[] params = new Object[tempAccResultIdList.size()];
			tempAccResultIdList.toArray(params);
			try (DataSet dateSet = SWCDbUtil.queryDataSet("queryAccDetailMaxIndexService", SWCConstants.SWC_ROUETE, sqlBuilder.toString(), params)) {
				Row row;
				while (dateSet.hasNext()) {
					row = dateSet.next();
					accIndexMap.put(row.getLong("FACCRESULTID"), row.getInteger("FINDEX"));
				}
			}
		}
		logger.info("getAccDetailsIndexMap end,traceId = {}", traceId);
		return accIndexMap;
	}

	/**
	 * Loads this task's stored detail rows for the given persons and nests them by calc person id
	 * and then by result id. If two rows share both ids, the later row replaces the earlier one.
	 */
	private Map<Long, Map<Long, DynamicObject>> getAccDetailDataMap(List<Long> calPersonIdList, Long calTaskId) {
		logger.info("getAccDetailDataMap begin,calTaskId = {},traceId = {}", calTaskId, traceId);
        Map<Long, Map<Long, DynamicObject>> accDetailMap = new HashMap<>(16);
        SWCDataServiceHelper accDetailHelper = new SWCDataServiceHelper("hsas_accdetails");
        String fields = "calpersonid,accresult.id,updatestatus,currentvalue,memberinfo";
        QFilter qFilter = new QFilter("calpersonid","in",calPersonIdList);
        qFilter.and("caltask","=",calTaskId);
        DynamicObjectCollection accDetailList = accDetailHelper.queryOriginalCollection(fields, new QFilter[]{qFilter});
        Map<Long, DynamicObject> tempMap = null;
        for (DynamicObject obj : accDetailList) {
            tempMap = accDetailMap.get(obj.getLong("calpersonid"));
            if (null == tempMap) {
                tempMap = new HashMap<>(16);
                accDetailMap.put(obj.getLong("calpersonid"), tempMap);
            }
            tempMap.put(obj.getLong("accresult.id"), obj);
        }
		logger.info("getAccDetailDataMap end,calTaskId = {},traceId = {}", calTaskId, traceId);
		return accDetailMap;
	}

	/**
	 * 判断可用专项累计是否可以用于该人员
	 * @return
	 */
	private boolean checkAccIsCanUsedForFile(Set<Long> salaryItemIdList,List<AccMemberInfo> memberInfoList){
		// Only members flagged as used by checkAccMember qualify. A null salary item set is
		// treated as empty, so then only member type "2" can qualify. Because && binds tighter
		// than ||, the salary item check applies only to type "1".
		boolean isUsed = false;
		if(salaryItemIdList == null){
			salaryItemIdList = new HashSet<>(0);
		}
		for(AccMemberInfo member : memberInfoList){
			if(member.isUsed()
					&& (SWCStringUtils.equals("2", member.getMemberType())
					|| SWCStringUtils.equals("1", member.getMemberType()) && salaryItemIdList.contains(member.getSalaryItemId()))){
				isUsed = true;
				break;
			}
		}
		return isUsed;
	}

	/**
	 * Groups loaded results by the composite key and keeps query order within each list, which
	 * matchAccResultObj depends on. It also appends every loaded result id to accResultIdList as
	 * output for getAccDetailsIndexMap. One StringBuilder is reset and reused for each row.
	 */
	private Map<String, List<DynamicObject>> getExistAccResultMap(List<Long> personIndexIdList,
			List<Long> accIdList, List<Long> accResultIdList, QFilter dateQFilter) {
		logger.info("getExistAccResultMap begin,traceId = {}", traceId);
		DynamicObject[] accResultList = getAccResultData(personIndexIdList, accIdList, dateQFilter);
		Map<String, List<DynamicObject>> accResultMap = Maps.newLinkedHashMapWithExpectedSize(accResultList.length);
		StringBuilder key = new StringBuilder();
		List<DynamicObject> tempObjList;
		for(DynamicObject accResult:accResultList){
			key.setLength(0);
			key.append(accResult.getLong("personindexid")).append(CONNECTOR)
			.append(accResult.getLong("employee.id")).append(CONNECTOR)
			.append(accResult.getLong("salaryfile.id")).append(CONNECTOR)
			.append(accResult.getLong("acc.id"));
			if(SWCStringUtils.isNotEmpty(accResult.getString("dimension1"))){
				key.append(CONNECTOR).append(accResult.getString("dimension1"));
			}
			if(SWCStringUtils.isNotEmpty(accResult.getString("dimension2"))){
				key.append(CONNECTOR).append(accResult.getString("dimension2"));
			}
			if(SWCStringUtils.isNotEmpty(accResult.getString("dimension3"))){
				key.append(CONNECTOR).append(accResult.getString("dimension3"));
			}
			if(SWCStringUtils.isNotEmpty(accResult.getString("dimension4"))){
				key.append(CONNECTOR).append(accResult.getString("dimension4"));
			}
            if(SWCStringUtils.isNotEmpty(accResult.getString("dimension5"))){
                key.append(CONNECTOR).append(accResult.getString("dimension5"));
            }
			tempObjList = accResultMap.computeIfAbsent(key.toString(), value -> new ArrayList<>(10));
			tempObjList.add(accResult);
			accResultIdList.add(accResult.getLong("id"));
		}
		logger.info("getExistAccResultMap end,traceId = {}", traceId);
		return accResultMap;
	}

	/**
	 * Loads results for the given persons and settings that also fall inside the date window from
	 * getDateQFilter.
	 */
	private DynamicObject[] getAccResultData(List<Long> personIndexIdList, List<Long> accIdList,
			QFilter dateQFilter) {
		SWCDataServiceHelper accResultHelper = new SWCDataServiceHelper("hsas_accresult");
		String fields = "id,personindexid,employee.id,salaryfile.id,acc.id,instancenum,"
				+ "startdate,enddate,dimension1,dimension2,dimension3,dimension4,dimension5,currency.id,resultvalue";
		QFilter qFilter = new QFilter("personindexid","in",personIndexIdList);
		qFilter.and("acc.id","in",accIdList);
		qFilter.and(dateQFilter);
		return accResultHelper.query(fields, new QFilter[]{qFilter});
	}

}

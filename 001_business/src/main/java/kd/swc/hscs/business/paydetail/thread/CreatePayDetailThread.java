/*
 * Builds salary payment detail records for one slice of calculation persons. It is a Callable that
 * the caller runs on a pool and waits on through a shared CountDownLatch. call() loads persons,
 * the payroll group, pay-out items of the calculation rule, calculation results, current pay
 * settings, pay subjects and bank cards into a PayDetailDataBuild holder, then turns each person
 * into a CreatePayDetailDTO. DTOs that fail validation or yield no pay amount are dropped, and the
 * rest become detail objects saved in a new transaction in NORMAL or RESEND mode. Counts and error
 * texts are merged into a shared app cache keyed by batch and payroll task, under distributed
 * locks, so results from several threads of one task accumulate.
 */
package kd.swc.hscs.business.paydetail.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.PayDetailResult;
import kd.swc.hscs.business.paydetail.createobject.CalPayDetailInfoService;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailCommonDTO;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.CreatePayInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayInfoDTO;
import kd.swc.hscs.business.paydetail.payamount.CalPayDetailPayAmountService;
import kd.swc.hscs.business.paydetail.payinfo.CalPayDetailPayService;
import kd.swc.hscs.business.paydetail.validator.CalPayDetailValidatorService;

/**
 * The type Create pay detail thread.
 */
public class CreatePayDetailThread implements Callable<PayDetailResult> {

    private static final Log logger = LogFactory.getLog(CreatePayDetailThread.class);

    /**
     * Context of the submitting thread, copied onto the worker thread at the start of call() so
     * that data services and getCurrUserId() see the same user and trace.
     */
    private RequestContext requestContext;

    /**
     * Shared with the submitter and counted down exactly once per call(), in its finally block,
     * whether the run succeeds, returns early or throws.
     */
    private CountDownLatch latch;

    /**
     * 核算人员ID
     */
    private List<Long> calPersonIdList;

    /**
     * 当前发薪核算引用的人员档案
     */
    private List<Long> salaryFileIdList;

    /**
     * 当前人员档案的发薪支付方案，发薪科目，银行卡
     */
    private Set<Long> paySubjectIdList;
    /**
     * Filled by queryRecentPaySetting from the pay setting entries and read by
     * queryPaySubBankCardPaySetting. Being sets, each subject or card id is looked up once even
     * when many persons share it.
     */
    private Set<Long> perBankCardIdList;

    /**
     * Built by createPayDetailEntity, then shrunk in place by the two removeIf passes in call().
     * Whatever remains decides which persons dealDataNormal or dealDataResend update.
     */
    private List<CreatePayDetailDTO> createPayDetailDTOList;
    /**
     * Subject and bank card lookups shared by every DTO when pay infos are built.
     */
    private CreatePayInfoDTO createPayInfo;

    /**
     * Collects validator messages across the whole run. The same list is handed to PayDetailResult
     * and merged into the cache.
     */
    private List<String> errorMsgList;

    /**
     * Starts as the number of requested persons and is lowered as persons are dropped. It is
     * forced to 0 when any step throws or a save fails, so the fail count is always the request
     * size minus this value.
     */
    private Integer successNum;


    /**
     * Chooses the save path in dealData. Only NORMAL and RESEND write anything.
     */
    private CreatePayDetailType type;
    /**
     * When empty, progress and error texts are not written to the cache. The success id cache in
     * NORMAL mode is still written.
     */
    private String batchId;
    private Long calPayRollTaskId;
    private String entityName;

    /**
     * Only stores arguments and creates the collections. All queries run later inside call() on
     * the worker thread.
     */
    public CreatePayDetailThread(RequestContext requestContext, CountDownLatch latch, CreatePayDetailType type, List<Long> calPersonIdList, Long calPayRollTaskId, String batchId, String entityName) {
        this.requestContext = requestContext;
        this.latch = latch;
        this.calPersonIdList = calPersonIdList;
        this.paySubjectIdList = new HashSet<>(16);
        this.perBankCardIdList = new HashSet<>(16);
        this.errorMsgList = new ArrayList<>(10);
        // 参与生成的人员数量
        this.successNum = calPersonIdList.size();
        this.batchId = batchId;
        this.calPayRollTaskId = calPayRollTaskId;
        this.type = type;
        this.entityName = entityName;
    }

    /**
     * Flow: load and assemble, validate, build amounts and details, save, then run the currency
     * and bank card checks. Any exception zeroes successNum. If every DTO fails validation, the
     * early return still runs the finally block, so progress and the latch are updated before the
     * result reaches the caller. Example: 10 persons, 2 invalid, 1 without amounts gives a result
     * of 7 succeeded and 3 failed.
     */
    @Override
    public PayDetailResult call() {
        // 设置多线程上下文
        RequestContext.copyAndSet(requestContext);
        String traceId = requestContext.getTraceId();
        logger.info("Begin Create PayDetail TraceId ：{}", traceId);
        CalPayDetailValidatorService validatorService = new CalPayDetailValidatorService(type);
        try {
            // Must run before validation because it creates createPayDetailDTOList. If no person
            // is found, the get(0) calls inside throw and the catch reports 0 successes.
            initData();
            validatorService.init();

            // 校验 剔除错误异常数据
            createPayDetailDTOList.removeIf(dto -> {
                // Each DTO's messages are kept even when it is removed, so they reach the result
                // and the cache.
                List<String> errorMsg = validatorService.validator(dto);
                errorMsgList.addAll(errorMsg);
                return !errorMsg.isEmpty();
            });
            if (createPayDetailDTOList.isEmpty()) {
                this.successNum = 0;
                return getPayDetailResult(this.successNum, calPersonIdList.size());
            }

            // 更新生成成功的数量
            this.successNum = createPayDetailDTOList.size();
            logger.info("Validator End SuccessNum :{}", this.successNum);
            // 组装明细主数据
            CalPayDetailPayAmountService service = new CalPayDetailPayAmountService();
            CalPayDetailInfoService infoService = new CalPayDetailInfoService();
            CalPayDetailPayService payService = new CalPayDetailPayService();
            DynamicObjectCollection saveDetailCollection = new DynamicObjectCollection();
            // 组装入库数据
            createPayDetailDTOList.removeIf(detailDTO -> {
                DynamicObject calPerson = detailDTO.getCalPerson();
                // The shared service is rebuilt per DTO from that DTO's data, and
                // payAmountFormQueue reads from it right after, so these two calls must stay
                // paired and in this order.
                service.createPriorityQueue(detailDTO);

                List<PayAmountInfoDTO> amountInfoList = service.payAmountFormQueue();
                if (amountInfoList.isEmpty()) {
                    this.successNum--;
                    return true;
                }

                List<PayInfoDTO> payInfoDTOList = payService.getPaySubjectPayInfo(detailDTO, amountInfoList, this.createPayInfo);
                infoService.createPayDetailInfo(calPerson, payInfoDTOList, saveDetailCollection);
                return false;
            });
            logger.info("Create PayDetail End SuccessNum :{}", this.successNum);

            // 数据入库
            dealData(saveDetailCollection);
            // 校验币别是否一致
            errorMsgList.addAll(validatorService.validatorExchange(service.getCurrencyIdsMapCurrencyNames()));
            errorMsgList.addAll(validatorService.validatorBankCard(infoService.getSalaryFileNotBankCardMap()));
        } catch (Exception e) {
            logger.error("Create PayDetail Error:", e);
            this.successNum = 0;
        } finally {
            // The lock wait, the error merge and the progress update happen only for batched runs.
            if (SWCStringUtils.isNotEmpty(this.batchId)) {
                updateProcessAndHandelOperationResult();
            }
            latch.countDown();
        }
        // The fail count is derived rather than tracked. With 5 requested persons and successNum 0
        // after an exception, the result is 0 succeeded and 5 failed.
        return getPayDetailResult(this.successNum, calPersonIdList.size() - this.successNum);
    }


    /**
     * Holds a per-task distributed lock while merging error texts and counts, because both are
     * read-modify-write on shared cache entries and other threads of the same task do the same. If
     * the lock cannot be taken within 5 * 60 * 1000 = 300000 ms, this thread's results are not
     * merged. Lock and cache errors are only logged.
     */
    private void updateProcessAndHandelOperationResult() {
        final String lockKey = "updateCalPayRollTaskOperationProcess" + this.calPayRollTaskId;
        try (DLock lock = DLock.create(lockKey)) {
                if (lock.tryLock(5 * 60 * 1000L)) {
                    handelOperationResult();
                    updateProcess();
                }
        } catch (Exception err) {
            logger.error("updateProgress error  :", err);
        }
    }

    /**
     * Appends the ids saved by this thread to the task's cached id list under its own lock.
     * Reading, appending and putting back without the lock could lose ids written by a concurrent
     * thread. The list is created when the key is absent.
     */
    private void cacheCreatePayDetailSuccessIds(Long calPayRollTaskId, List<Long> successPkIds) {
        final String lockKey = "cachePayDetailSuccessIds" + calPayRollTaskId;
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(5 * 60 * 1000L)) {
                ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");

                List<Long> successIds = (List) appCache.get(this.batchId + '_' + calPayRollTaskId + "createPayDetailIds", ArrayList.class);
                if (successIds == null) {
                    successIds = new ArrayList<>(10);
                }
                successIds.addAll(successPkIds);
                appCache.put(this.batchId + '_' + calPayRollTaskId + "createPayDetailIds", successIds);
            }

        } catch (Exception err) {
            logger.error("cachePayDetailSuccessIds error  :", err);
        }
    }


    /**
     * Merges this thread's messages into the task's cached set of failure texts, so identical
     * texts from several threads appear once. Callers must hold the task lock.
     */
    private void handelOperationResult() {
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        HashSet<String> errorInfos = (HashSet) appCache.get(this.batchId + '_' + this.calPayRollTaskId + "opfail", HashSet.class);
        if (errorInfos == null) {
            errorInfos = new HashSet<>(this.errorMsgList.size());
        }
        if (!SWCStringUtils.equals(this.entityName, "hsas_calperson")) {
            String fileMarker = ResManager.loadKDString("的档案：", "AbstractCalPayRollTaskList_7", "swc-hsas-formplugin");
            for (String err : this.errorMsgList) {
                // For entities other than hsas_calperson, only the text after the archive marker
                // is kept. The offset is the length of the loaded marker text.
                if (err.contains(fileMarker)) {
                    // Only the first occurrence of the marker counts. If the marker starts at
                    // index 5 and is 4 characters long, the kept text starts at index 9. Messages
                    // without the marker are kept whole.
                    errorInfos.add(err.substring(err.indexOf(fileMarker) + fileMarker.length()));
                } else {
                    errorInfos.add(err);
                }
            }
        } else {
            errorInfos.addAll(this.errorMsgList);
        }
        appCache.put(this.batchId + '_' + this.calPayRollTaskId + "opfail", errorInfos);
    }


    /**
     * Adds this thread's counts to the task totals. If the first thread stores 8 succeeded and 2
     * failed, and a second thread with 5 persons all succeeding runs next, the totals become 13
     * and 2. The key joins batch and task id with no separator.
     */
    private void updateProcess() {
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        HashMap<String, Integer> process = (HashMap) appCache.get("process" + this.batchId + this.calPayRollTaskId, HashMap.class);
        if (process == null) {
            process = new HashMap<>(2);
            process.put("successCount", this.successNum);
            process.put("failCount", this.calPersonIdList.size() - this.successNum);
        } else {
            process.put("successCount", process.get("successCount") + this.successNum);
            process.put("failCount", process.get("failCount") + this.calPersonIdList.size() - this.successNum);
        }
        appCache.put("process" + this.batchId + this.calPayRollTaskId, process);

    }

    /**
     * Order matters. queryCalPersonList fills salaryFileIdList and the person list that the next
     * queries read. The rule query must run before queryCalTableList, which filters on its pay-out
     * item ids. queryRecentPaySetting collects the subject and card ids that
     * queryPaySubBankCardPaySetting looks up.
     */
    private void initData() {
        // 查询核算数据
        PayDetailDataBuild payDetailData = new PayDetailDataBuild();
        queryCalPersonList(payDetailData);

        queryPayRollGroupInfo(payDetailData);
        queryCalRuleGetPayOutItem(payDetailData);

        queryCalTableList(payDetailData);
        queryRecentPaySetting(payDetailData);

        queryPaySubBankCardPaySetting(payDetailData);

        // 组装数据
        createPayDetailEntity(payDetailData);
    }



    /**
     * 组装明细主数据实体数据
     *
     * @param payDetailData 薪酬明细相关数据
     */
    private void createPayDetailEntity(PayDetailDataBuild payDetailData) {
        // Creates one DTO per loaded person, not per requested id. Ids that no longer exist are
        // absent here but still counted by successNum.
        List<DynamicObject> calPersonList = payDetailData.getCalPersonList();
        Map<Long, List<DynamicObject>> calPersonIdMapCalResult = payDetailData.getCalPersonIdMapCalResult();
        Map<Long, DynamicObject> salaryFileMapPaySetting = payDetailData.getSalaryFileMapPaySetting();
        DynamicObject payRollGroupHis = payDetailData.getPayRollGroupHis();
        Map<Long, Long> payOutItemIdDataRoundIdMap = payDetailData.getPayOutItemIdDataRoundIdMap();
        // A single common DTO holding group and rule data is shared by every person's DTO.
        CreatePayDetailCommonDTO detailCommonDTO = new CreatePayDetailCommonDTO(payRollGroupHis, payOutItemIdDataRoundIdMap);

        this.createPayDetailDTOList = new ArrayList<>(calPersonList.size());
        for (DynamicObject calPerson : calPersonList) {
            long calPersonId = calPerson.getLong("id");
            long salaryFileId = calPerson.getLong("salaryfile.id");
            // Either lookup may yield null: a person with no result rows gets no list, and a
            // salary file with no current pay setting gets no setting.
            CreatePayDetailDTO detailDTO = new CreatePayDetailDTO(calPerson, calPersonIdMapCalResult.get(calPersonId), salaryFileMapPaySetting.get(salaryFileId));
            // 设置公共数据
            detailDTO.setCommonDTO(detailCommonDTO);
            this.createPayDetailDTOList.add(detailDTO);
        }
        this.createPayInfo = new CreatePayInfoDTO(payDetailData.getPaySubjectIdMap(), payDetailData.getPerBankCardIdMap());
    }

    private void queryPayRollGroupInfo(PayDetailDataBuild payDetailData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        // Taken from the first person only, so every person in the slice is treated as belonging
        // to that person's calculation task.
        QFilter filter = new QFilter("id", "=", payDetailData.calPersonList.get(0).getLong("caltask.payrollgroupv.id"));
        //取主实体db直取发放组基础信息
        DynamicObject payRollGroupHis = helper.queryOne("name,exratetable,currency,calruleitementry.ispayoutitem,calruleitementry.salaryitem", new QFilter[]{filter});
        payDetailData.setPayRollGroupHis(payRollGroupHis);
    }

    private void queryCalRuleGetPayOutItem(PayDetailDataBuild payDetailData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        // 1.根据核算规则版本ID 查询 hsas_calrule 核算规则
        QFilter filter = new QFilter("id", "=", payDetailData.calPersonList.get(0).getLong("caltask.calrulev.id"));
        // The rule version id also comes from the first person, like the payroll group.
        DynamicObject calRuleHis = helper.queryOne("calruleitementry.ispayoutitem,calruleitementry.salaryitem", new QFilter[]{filter});

        DynamicObjectCollection calRuleEntry = calRuleHis.getDynamicObjectCollection("calruleitementry");
        // 2.收集发放薪酬项及其数据精度
        Map<Long, Long> payOutItemIdDataRoundIdMap = new HashMap<>(16);
        // Only pay-out entries are kept. If one salary item appears in several such entries, the
        // last one's rounding id wins.
        for (DynamicObject entry : calRuleEntry) {
            if (entry.getBoolean("ispayoutitem")) {
                Long itemId = entry.getLong("salaryitem.id");
                Long dataRoundId = entry.getLong("salaryitem.dataround.id");
                payOutItemIdDataRoundIdMap.put(itemId, dataRoundId);
            }
        }
        payDetailData.setPayOutItemIdDataRoundIdMap(payOutItemIdDataRoundIdMap);
    }


    /**
     * Populates salaryFileIdList as a side effect, one entry per person, so a shared salary file
     * is listed more than once. The result order follows the query, not calPersonIdList.
     */
    private void queryCalPersonList(PayDetailDataBuild payDetailData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", this.calPersonIdList);
        //薪资发放需要的属性
        String selectProperties = "paystatus,calstatus,caltask,onholdstatus,salarystatus,org,salaryfile,person,caltask.payrollgroup,salaryfilev,calresultid,orgnempgroupv.empgroup,caltask,adminorg,empposorgrelhrv, entrydate,empentrelv,laborreltype,regulardate,actualquitdate,payrollgroupv,payperiod,belongperiod,trialperiodv";
        DynamicObject[] query = helper.query(selectProperties, new QFilter[]{filter});
        List<DynamicObject> calPersonList = new ArrayList<>(query.length);
        List<Long> calResultIdList = new ArrayList<>(query.length);
        this.salaryFileIdList = new ArrayList<>(query.length);
        for (DynamicObject calPerson : query) {
            long salaryFileId = calPerson.getLong("salaryfile.id");
            long calResultId = calPerson.getLong("calresultid");
            this.salaryFileIdList.add(salaryFileId);
            calPersonList.add(calPerson);
            // An id of 0 means the person has no calculation result, so nothing is added to the
            // result query for that person.
            if (calResultId != 0) {
                // 薪酬结果可允许为空
                calResultIdList.add(calResultId);
            }
        }
        payDetailData.setCalPersonList(calPersonList);
        payDetailData.setCalResultIdList(calResultIdList);
    }


    private void queryCalTableList(PayDetailDataBuild payDetailData) {
        logger.info(" query calTable begin: {}", System.currentTimeMillis());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", payDetailData.getCalResultIdList());
        // Limits the result entries to pay-out items of the rule. This depends on
        // queryCalRuleGetPayOutItem having run.
        filter.and(new QFilter("hsas_caltableentry.salaryitem", "in", payDetailData.getPayOutItemIdDataRoundIdMap().keySet()));
        DynamicObject[] query = helper.queryOriginalArray("calpersonid,hsas_caltableentry.calamountvalue,hsas_caltableentry.salaryitem.id,hsas_caltableentry.slprorationindex", new QFilter[]{filter});
        Map<Long, List<DynamicObject>> calPersonIdMapCalResult = new HashMap<>(query.length);
        for (DynamicObject calTable : query) {
            // Groups result rows by person. A new list is built only when the person has none yet,
            // and put stores it back under the same key.
            List<DynamicObject> calTableList = calPersonIdMapCalResult.getOrDefault(calTable.getLong("calpersonid"), new ArrayList<>(10));
            calTableList.add(calTable);
            calPersonIdMapCalResult.put(calTable.getLong("calpersonid"), calTableList);
        }
        payDetailData.setCalPersonIdMapCalResult(calPersonIdMapCalResult);
        logger.info(" query calTable end: {}", System.currentTimeMillis());
    }


    /**
     * Loads the active historical version of each person's pay setting and indexes it by salary
     * file id. If several rows match one file, the one read last is kept. It also gathers the
     * subject and bank card ids of every entry for the next lookup.
     */
    private void queryRecentPaySetting(PayDetailDataBuild payDetailData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        String selectProperties = "id,sourcevid,salaryfile.id,salaryfile.sourcevid,entryentity.salaryitem,entryentity.salaryitemmark,entryentity.salaryitem.dataprecision.scale,entryentity.payrate,entryentity.paytype,entryentity.currency,entryentity.perbankcard,entryentity.paymentway,entryentity,payamount,entryentity.paysubject,entryentity.seq";
        QFilter salaryFileFilter = new QFilter("salaryfile", "in", this.salaryFileIdList);
        BaseDataHisHelper.addHisVerFilter(salaryFileFilter);
        salaryFileFilter.and(new QFilter("datastatus", "=", "1"));
        QFilter[] filters = new QFilter[]{salaryFileFilter};
        DynamicObject[] query = helper.query(selectProperties, filters);
        Map<Long, DynamicObject> salaryFileMapPaySetting = new HashMap<>(query.length);
        for (DynamicObject paySetting : query) {
            salaryFileMapPaySetting.put(paySetting.getLong("salaryfile.id"), paySetting);
            DynamicObjectCollection paySettingEntryCol = paySetting.getDynamicObjectCollection("entryentity");
            paySettingEntryCol.forEach(obj -> {
                paySubjectIdList.add(obj.getLong("paysubject.id"));
                perBankCardIdList.add(obj.getLong("perbankcard.id"));
            });
        }
        payDetailData.setSalaryFileMapPaySetting(salaryFileMapPaySetting);
    }

    /**
     * Two id-to-object lookups: pay subjects with their paying-organization entries, then personal
     * bank cards with their purpose. Ids with no stored row are simply absent from the maps.
     */
    private void queryPaySubBankCardPaySetting(PayDetailDataBuild payDetailData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_paysubject");
        String selectProperties = "id,sourcevid,cashintergration,payorgent.agentpayorg,payorgent.agentpayaccount,payorgent.agentpaybank,payorgent.isdefault,payorgent.applicationscope,payorgent.salaryitemmul,payorgent.paymethodmul,payorgent.currencymul,payorgent.bankpurposemul";
        QFilter filter = new QFilter("id", "in", this.paySubjectIdList);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject[] query = helper.query(selectProperties, filters);
        Map<Long, DynamicObject> paySubjectIdMap = new HashMap<>(query.length);
        for (DynamicObject paySubject : query) {
            paySubjectIdMap.put(paySubject.getLong("id"), paySubject);
        }
        payDetailData.setPaySubjectIdMap(paySubjectIdMap);

        helper = new SWCDataServiceHelper("hrpi_perbankcard");
        selectProperties = "id,sourcevid,cardpurpose";
        filter = new QFilter("id", "in", this.perBankCardIdList);
        filters = new QFilter[]{filter};
        query = helper.query(selectProperties, filters);
        Map<Long, DynamicObject> perBankCardIdMap = new HashMap<>(query.length);
        for (DynamicObject perBankCard : query) {
            perBankCardIdMap.put(perBankCard.getLong("id"), perBankCard);
        }
        payDetailData.setPerBankCardIdMap(perBankCardIdMap);
    }


    /**
     * Any type other than NORMAL or RESEND saves nothing, although successNum keeps its value.
     */
    private void dealData(DynamicObjectCollection payDetails) {
        switch (type) {
            case NORMAL:
                this.dealDataNormal(payDetails);
                break;
            case RESEND:
                this.dealDataResend(payDetails);
                break;
            default:
                break;
        }
    }

    /**
     * 处理明细相关数据
     *
     * @param payDetails 明细集合
     */
    private void dealDataNormal(DynamicObjectCollection payDetails) {
        // With no details, nothing is written and the persons' pay status stays unchanged.
        if (payDetails.isEmpty()) {
            return;
        }

        // 批量生产明细的ID
        long[] payDetailIds = DB.genLongIds("hsas_paydetail", payDetails.size());
        logger.info("Create PayDetail Id[0] :{}", payDetailIds[0]);

        for (int index = 0; index < payDetails.size(); index++) {
            DynamicObject payDetail = payDetails.get(index);
            payDetail.set("id", payDetailIds[index]);
        }
        // 获取传入的核算人员
        DynamicObject[] calPersons = new SWCDataServiceHelper("hsas_calperson")
                .query("paystatus,modifier,modifytime", new QFilter[]{new QFilter("id", "in", this.createPayDetailDTOList.stream()
                        .map(obj -> obj.getCalPerson().getLong("id")).collect(Collectors.toList()))});

        // 更新核算人员的发放状态及修改信息
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("paystatus", PayStateEnum.UNPAY.getCode());
            calPerson.set("modifier", currUserId);
            calPerson.set("modifytime", date);
        }
        // A new transaction wraps the person update, the detail insert and the id caching. On any
        // error it is marked for rollback and the thread reports 0 successes.
        TXHandle txHandle = TX.requiresNew();
        try {
            new SWCDataServiceHelper("hsas_calperson").save(calPersons);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            helper.save(payDetails);
            cacheCreatePayDetailSuccessIds(calPayRollTaskId, Arrays.stream(payDetailIds).boxed().collect(Collectors.toList()));

        } catch (Exception e) {
            logger.error("Create PayDetail Error:", e.getMessage());
            txHandle.markRollback();
            this.successNum = 0;
        } finally {
            txHandle.close();
        }
    }





    /**
     * 处理明细相关数据
     *
     * @param payDetails 明细集合
     */
    private void dealDataResend(DynamicObjectCollection payDetails) {
        logger.info(" insert payDetail begin: {}", System.currentTimeMillis());
        // Reason text written onto every detail this method abandons.
        String abandonedRes = ResManager.loadKDString("重新生成明细", "CreatePayDetailThread_0", "swc-hscs-business");
        if (payDetails.isEmpty()) {
            return;
        }

        // 批量生产明细的ID
        long[] payDetailIds = DB.genLongIds("hsas_paydetail", payDetails.size());
        for (int index = 0; index < payDetails.size(); index++) {
            DynamicObject payDetail = payDetails.get(index);
            payDetail.set("id", payDetailIds[index]);
        }
        // 获取传入的核算人员
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Only the modifier fields are changed here. Unlike the normal path, pay status is left as
        // it is.
        DynamicObject[] calPersons = calPersonHelper
                .query("modifier,modifytime", new QFilter[]{new QFilter("id", "in", this.createPayDetailDTOList.stream()
                        .map(obj -> obj.getCalPerson().getLong("id")).collect(Collectors.toList()))});

        // 设置重新生成明细后 核算人员的修改信息
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("modifier", currUserId);
            calPerson.set("modifytime", date);
        }

        // 查询同一个核算人员的 旧明细 进行作废
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Selects the person's details that are not yet abandoned. The query runs before the new
        // details are saved, so the new rows are never abandoned by it.
        QFilter filter = new QFilter("calpersonid", "in", this.createPayDetailDTOList.stream()
                .map(obj -> obj.getCalPerson().getLong("id")).collect(Collectors.toList()));
        filter.and(new QFilter("abandonedstatus", "in", Boolean.FALSE));
        DynamicObject[] payDetailAbandon = helper.query("abandonedstatus,abandonedres", new QFilter[]{filter});
        for (DynamicObject payDetail : payDetailAbandon) {
            payDetail.set("abandonedstatus", Boolean.TRUE);
            payDetail.set("abandonedres", abandonedRes);
        }
        // Abandons the old details, inserts the new ones and then touches the persons, all
        // committed together. A failure rolls back all three and zeroes successNum. This path does
        // not cache success ids.
        TXHandle txHandle = TX.requiresNew();
        try {
            helper.save(payDetailAbandon);
            helper.save(payDetails);
            calPersonHelper.save(calPersons);
            txHandle.commit();
        } catch (Exception e) {
            logger.error("Resend PayDetail Error:", e.getMessage());
            txHandle.markRollback();
            this.successNum = 0;
        } finally {
            txHandle.close();
            logger.info(" insert payDetail end:{} ", System.currentTimeMillis());
        }
    }


    /**
     * 处理 薪酬明细过程中 需要的数据
     */
    static class PayDetailDataBuild {
        /**
         * 核算人员
         */
        private List<DynamicObject> calPersonList;

        /**
         * Calculation result ids of the persons that have one. Zero ids are filtered out before
         * this is set.
         */
        private List<Long> calResultIdList;
        /**
         * 发薪核算结果
         */
        private Map<Long, List<DynamicObject>> calPersonIdMapCalResult;

        /**
         * 发薪支付方案 ，最新的支付方案
         */
        private Map<Long, DynamicObject> salaryFileMapPaySetting;

        /**
         * 核算规则中的发放薪酬项及数据精度
         */
        private Map<Long, Long> payOutItemIdDataRoundIdMap;

        /**
         * 发放组版本信息
         */
        private DynamicObject payRollGroupHis;
        /**
         * 发放科目
         */
        private Map<Long, DynamicObject> paySubjectIdMap;
        /**
         * 支付银行卡
         */
        private Map<Long, DynamicObject> perBankCardIdMap;

        /**
         * Only the enclosing thread creates it, and it reads calPersonList directly as well as
         * through the getter.
         */
        private PayDetailDataBuild() {
        }


        public List<DynamicObject> getCalPersonList() {
            return calPersonList;
        }

        public void setCalPersonList(List<DynamicObject> calPersonList) {
            this.calPersonList = calPersonList;
        }

        public Map<Long, List<DynamicObject>> getCalPersonIdMapCalResult() {
            return calPersonIdMapCalResult;
        }

        public void setCalPersonIdMapCalResult(Map<Long, List<DynamicObject>> calPersonIdMapCalResult) {
            this.calPersonIdMapCalResult = calPersonIdMapCalResult;
        }

        public Map<Long, DynamicObject> getSalaryFileMapPaySetting() {
            return salaryFileMapPaySetting;
        }

        public void setSalaryFileMapPaySetting(Map<Long, DynamicObject> salaryFileMapPaySetting) {
            this.salaryFileMapPaySetting = salaryFileMapPaySetting;
        }

        public Map<Long, Long> getPayOutItemIdDataRoundIdMap() {
            return payOutItemIdDataRoundIdMap;
        }

        public void setPayOutItemIdDataRoundIdMap(Map<Long, Long> payOutItemIdDataRoundIdMap) {
            this.payOutItemIdDataRoundIdMap = payOutItemIdDataRoundIdMap;
        }

        public DynamicObject getPayRollGroupHis() {
            return payRollGroupHis;
        }

        public void setPayRollGroupHis(DynamicObject payRollGroupHis) {
            this.payRollGroupHis = payRollGroupHis;
        }

        public Map<Long, DynamicObject> getPaySubjectIdMap() {
            return paySubjectIdMap;
        }

        public void setPaySubjectIdMap(Map<Long, DynamicObject> paySubjectIdMap) {
            this.paySubjectIdMap = paySubjectIdMap;
        }

        public Map<Long, DynamicObject> getPerBankCardIdMap() {
            return perBankCardIdMap;
        }

        public void setPerBankCardIdMap(Map<Long, DynamicObject> perBankCardIdMap) {
            this.perBankCardIdMap = perBankCardIdMap;
        }

        public List<Long> getCalResultIdList() {
            return calResultIdList;
        }

        public void setCalResultIdList(List<Long> calResultIdList) {
            this.calResultIdList = calResultIdList;
        }
    }


    /**
     * Hands over errorMsgList itself, not a copy, with the given counts.
     */
    private PayDetailResult getPayDetailResult(int success, int error) {
        return new PayDetailResult(success, error, this.errorMsgList);
    }

}

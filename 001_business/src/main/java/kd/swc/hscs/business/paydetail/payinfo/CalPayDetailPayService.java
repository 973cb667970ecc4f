/*
 * Turns each pay amount record into a payout info record and, where the pay subject has advanced
 * allocation entries, picks the pay-org entry that applies. The person's scope values (payroll
 * group, organisation and labour-relation names) are read once per call by getPaySubjectRangeInfo
 * and shared by every amount record. Each record's pay setting supplies the salary item, pay type,
 * currency and bank card, and these are checked against the subject's entries by setPayInfoDTO.
 * The caller must fill the pay-subject and bank-card maps in CreatePayInfoDTO before the call,
 * because records are resolved only by id lookup in them.
 */
package kd.swc.hscs.business.paydetail.payinfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.GeneralFilterCompareService;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.CreatePayInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PaySubjectAdvancedDTO;
import kd.swc.hscs.business.paydetail.entity.PaySubjectRangeDTO;

/**
 * 发放信息服务类
 *
 */
public class CalPayDetailPayService {
    private static final Log logger = LogFactory.getLog(CalPayDetailPayService.class);


    /**
     * Returns one PayInfoDTO per amount record, in input order. As a side effect it writes the pay
     * subject's source version id into each PayAmountInfoDTO, so callers that read that id later
     * depend on this method having run.
     */
    public List<PayInfoDTO> getPaySubjectPayInfo(CreatePayDetailDTO createPayDetail, List<PayAmountInfoDTO> amountInfoList, CreatePayInfoDTO createPayInfo) {

        logger.info("Begin Get PaySubject Info :{}", amountInfoList.size());
        // 组织发放项目信息
        List<PayInfoDTO> payInfoList = new ArrayList<>(amountInfoList.size());

        // 发放设置的高级分配权
        // 新建一个高级筛选器
        GeneralFilterCompareService service = new GeneralFilterCompareService();
        // 获取发放对象信息
        PaySubjectRangeDTO paySubjectRangeInfo = getPaySubjectRangeInfo(createPayDetail);

        // Prefetched lookups keyed by id: the pay subject comes from the pay setting's
        // "paysubject.id" and the bank card from its "perbankcard.id".
        Map<Long, DynamicObject> paySubjectIdMap = createPayInfo.getPaySubjectIdMap();
        Map<Long, DynamicObject> perBankCardIdMap = createPayInfo.getPerBankCardIdMap();
        // 遍历发放金额信息
        for (PayAmountInfoDTO amountInfo : amountInfoList) {
            // 发放设置
            DynamicObject paySetting = amountInfo.getPaySetting();
            Long paySubjectId = paySetting.getLong("paysubject.id");
            // 获取发放主体
            DynamicObject paySubject = paySubjectIdMap.get(paySubjectId);

            // 设置发放主体版本
            amountInfo.setPaySubjectVid(paySubject.getLong("sourcevid"));

            // An empty "payorgent" collection means the subject has no advanced allocation
            // entries, so the DTO is added with no pay-org entry and no cash-integration value
            // set.
            DynamicObjectCollection payOrgEnt = paySubject.getDynamicObjectCollection("payorgent");
            PayInfoDTO payInfoDTO = new PayInfoDTO(amountInfo);
            // 如果发放主体未启用高级分配权，则直接使用
            if (payOrgEnt.isEmpty()) {
                payInfoList.add(payInfoDTO);
                continue;
            }

            // 如果启用了高级分配权，则判断适用范围
            Long salaryItemId = amountInfo.getSalaryItemId();
            long currencyId = paySetting.getLong("currency.id");
            long payTypeId = paySetting.getLong("paytype.id");
            Long perBankCardId = paySetting.getLong("perbankcard.id");
            // A pay setting with no matching card leaves the purpose set empty, and that empty set
            // is what the advanced match receives.
            DynamicObject perBankCard = perBankCardIdMap.get(perBankCardId);
            Set<Long> cardPurposeIdSet = new HashSet<>(16);
            if (perBankCard != null) {
                // 账户用途
                DynamicObjectCollection cardPurpose = perBankCard.getDynamicObjectCollection("cardpurpose");
                cardPurposeIdSet = cardPurpose.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
            }

            // Bundles the four values that setPayInfoDTO checks against each entry's multi-select
            // lists.
            PaySubjectAdvancedDTO paySubjectAdvanced = new PaySubjectAdvancedDTO(salaryItemId, payTypeId, currencyId, cardPurposeIdSet);
            // 匹配对应的发放组织分录
            setPayInfoDTO(service, paySubjectRangeInfo, paySubjectAdvanced, payOrgEnt, payInfoDTO);
            // The cash-integration flag is copied only on this advanced path. Records added at the
            // early continue keep whatever PayInfoDTO holds by default.
            payInfoDTO.setCashInterGration(paySubject.getString("cashintergration"));
            // 加入项目信息列表中
            payInfoList.add(payInfoDTO);


        }

        return payInfoList;
    }

    /**
     * 获取对应的高级筛选方案
     *
     * @param service        筛选器服务
     * @param rangeParamCode 当前发放对象信息
     * @param advancedDTO    当前发放对象高级筛选信息
     * @param payOrgEnt      发放设置
     * @param payItemInfoDTO 待填充发放信息
     */
    private void setPayInfoDTO(GeneralFilterCompareService service, PaySubjectRangeDTO rangeParamCode,
                               PaySubjectAdvancedDTO advancedDTO, DynamicObjectCollection payOrgEnt,
                               PayInfoDTO payItemInfoDTO) {
        // 匹配到的发放设置
        DynamicObject payOrgEntry = null;
        // 默认发放设置
        DynamicObject defaultEnt = null;
        // Reassigned on every non-default row, so after the loop it is true only if the loop left
        // through the break.
        boolean matchAdvanced = false;

        // The first non-default row whose advanced config and scope filter both match wins.
        // Example: rows [D(default), R1 no match, R2 match, R3 match] give R2. Rows [R1 no match,
        // D1, D2] give D2, because each default row overwrites the last one seen.
        for (DynamicObject row : payOrgEnt) {
            boolean isDefault = row.getBoolean("isdefault");
            if (isDefault) {
                defaultEnt = row;
                continue;
            }
            String filterRang = row.getString("applicationscope");
            Set<Long> salaryItemIds = row.getDynamicObjectCollection("salaryitemmul").stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
            Set<Long> payMethodIds = row.getDynamicObjectCollection("paymethodmul").stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
            Set<Long> currencyIds = row.getDynamicObjectCollection("currencymul").stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
            Set<Long> cardPurposeIds = row.getDynamicObjectCollection("bankpurposemul").stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // Both conditions must hold. The scope filter string stored on the row is evaluated
            // against the person's name map by the filter service.
            matchAdvanced = advancedDTO.isMatchByAdvancedCfg(salaryItemIds, payMethodIds, currencyIds, cardPurposeIds) && service.isMatch(filterRang, rangeParamCode.getDtoNameLangMap());
            if (matchAdvanced) {
                payOrgEntry = row;
                break;
            }
        }
        // With no match, the last default row is used. If the subject has no default row either,
        // null is stored as the pay-org entry.
        if (!matchAdvanced) {
            payOrgEntry = defaultEnt;
        }
        // 存储发放设置
        payItemInfoDTO.setPayOrgEnt(payOrgEntry);
    }

    /**
     * 获取当前计算人员发放信息 组装
     *
     * @return 自定义发放对象
     */
    private PaySubjectRangeDTO getPaySubjectRangeInfo(CreatePayDetailDTO createPayDetail) {
        // The payroll group history comes from the shared common DTO, while the person record
        // supplies the remaining values through dotted property paths.
        DynamicObject payrollGroupHis = createPayDetail.getCommonDTO().getPayrollGroupHis();
        DynamicObject calPerson = createPayDetail.getCalPerson();
        // 薪资核算组
        String payrollGroupName = payrollGroupHis.getString("name");
        // 行政组织
        String adminOrg = calPerson.getString("adminorg.name");
        // 所属公司
        String companyName = calPerson.getString("empposorgrelhrv.company.name");
        // 所属部门
        String departmentName = calPerson.getString("empposorgrelhrv.adminorg.name");
        // 用工关系类型
        String labTypeName = calPerson.getString("empentrelv.laborreltype.name");
        // 用工关系状态
        String labStatusName = calPerson.getString("empentrelv.laborrelstatus.name");

        // Holds names rather than ids, so the scope filter matches on these display strings.
        return new PaySubjectRangeDTO(payrollGroupName, adminOrg, companyName, departmentName, labTypeName, labStatusName);

    }


}

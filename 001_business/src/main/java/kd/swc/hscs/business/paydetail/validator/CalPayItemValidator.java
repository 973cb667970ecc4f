/*
 * Rejects a person whose pay-out salary items are missing, all zero, or include a negative amount.
 * It stops the chain with one message, and otherwise forwards to the next validator.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

/**
 * 计算项目校验类
 */
public class CalPayItemValidator extends PayDetailBaseValidator {

    /**
     * @param detailDTO DTO
     * @return 异常信息
     */
    @Override
    List<String> validator(CreatePayDetailDTO detailDTO) {
        // At most one message is added, since the two failure branches share the same text.
        List<String> errMsg = new ArrayList<>(10);
        // 实发项目Id
        Set<Long> payOutItemIdList = detailDTO.getCommonDTO().getPayOutItemIdDataRoundIdMap().keySet();
        List<DynamicObject> calTableEntry = detailDTO.getCalTableList();
        // A null or empty calculation table fails outright, before any amount is looked at.
        if (calTableEntry == null || calTableEntry.isEmpty()) {
            String salaryFileNumber = detailDTO.getCalPerson().getString("salaryfilev.number");
            errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：实发项目均为0为空或存在值小于0，无法生成发放明细。",
                    "CalPayItemValidator_0", "swc-hsas-business", new Object[0]), salaryFileNumber));
        } else {
            // Fails if any pay-out item is below zero, or if every pay-out item equals zero. The
            // second test is also true when no entry is a pay-out item, because allMatch on an
            // empty stream returns true. Example: with pay-out amounts 100 and 0 the check passes,
            // with 0 and 0 it fails, and with 100 and -5 it fails.
            boolean isError = calTableEntry.stream().anyMatch(x ->
                    payOutItemIdList.contains(x.getLong("hsas_caltableentry.salaryitem.id"))
                            && BigDecimal.ZERO.compareTo(x.getBigDecimal("hsas_caltableentry.calamountvalue")) > 0)
                    || calTableEntry.stream().filter(x -> payOutItemIdList.contains(x.getLong("hsas_caltableentry.salaryitem.id"))).allMatch(x ->
                    BigDecimal.ZERO.compareTo(x.getBigDecimal("hsas_caltableentry.calamountvalue")) == 0);
            if (isError) {
                String salaryFileNumber = detailDTO.getCalPerson().getString("salaryfilev.number");
                errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：实发项目均为0为空或存在值小于0，无法生成发放明细。",
                        "CalPayItemValidator_0", "swc-hsas-business", new Object[0]), salaryFileNumber));
            }
        }
        // Forwards only on success, so the returned list is either this check's message or
        // whatever the rest of the chain returns.
        if (errMsg.isEmpty() && this.getNextValidator() != null) {
            // 继续向后校验
            return this.getNextValidator().validator(detailDTO);
        }
        return errMsg;
    }
}

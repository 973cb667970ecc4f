/*
 * Checks that a person's calculation record may produce pay details. Termination of payment fails
 * at once, a calculation status outside the allowed set fails, and an allowed status fails if pay
 * details already exist. On success it forwards to the next validator.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

/**
 * 核算状态校验类
 */
public class CalStatusValidator extends PayDetailBaseValidator {

    /**
     * 支持生成发放状态集合
     */
    private Set<String> enablePayDetailCalStatusSet = new HashSet<>(
            Arrays.asList(
                    // 已审核
                    CalStateEnum.AUDIT.getCode(),
                    // 待审批
                    CalStateEnum.WAIT_APPROVALED.getCode(),
                    // 审批中
                    CalStateEnum.APPROVALING.getCode(),
                    // 审批不通过
                    CalStateEnum.APPROVALED_NOT_PASS.getCode(),
                    // 审批通过
                    CalStateEnum.APPROVAL.getCode(),
                    // 已审批
                    CalStateEnum.APPROVALED.getCode()
            )
    );


    /**
     * @param detailDTO DTO
     * @return 异常信息
     */
    @Override
    List<String> validator(CreatePayDetailDTO detailDTO) {
        // At most one message is ever added, because the branches below are exclusive.
        List<String> errMsg = new ArrayList<>(10);

        DynamicObject calPerson = detailDTO.getCalPerson();
        String onHoldStatus = calPerson.getString("onholdstatus");
        // The enum code is turned into a string so it can be compared with the string read from
        // the record.
        String stopPay = String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode());
        // A stop-pay person returns here without reaching the next validator, so no later check
        // runs for them.
        if (stopPay.equals(onHoldStatus)) {
            String salaryFileNumber = detailDTO.getCalPerson().getString("salaryfilev.number");
            errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：停缓发状态为终止发放，无法生成发放明细。",
                    "CalStatusValidator_0", "swc-hsas-business", new Object[0]), salaryFileNumber));
            return errMsg;
        }
        // The status must equal one of the six codes in the allowed set exactly. Any other value,
        // null included, takes the else branch.
        String calStatus = calPerson.getString("calStatus");
        // 核算状态为支持生成发放明细的状态
        if (enablePayDetailCalStatusSet.contains(calStatus)) {
            // 发放状态不为未生成
            String payStatus = calPerson.getString("payStatus");
            // Any pay status other than the not-created code means details were already generated,
            // which blocks generating them again.
            if (!SWCStringUtils.equals(payStatus, PayStateEnum.UNCREATE.getCode())) {
                String salaryFileNumber = calPerson.getString("salaryfilev.number");
                errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：已生成发放明细，无法重复生成。",
                        "CalStatusValidator_1", "swc-hsas-business", new Object[0]), salaryFileNumber));
            }
        } else {
            String salaryFileNumber = calPerson.getString("salaryfilev.number");
            errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算状态不为已审核，无法生成发放明细。",
                    "CalStatusValidator_2", "swc-hsas-business", new Object[0]), salaryFileNumber));
        }

        // Forwarding happens only when both status checks passed.
        if (errMsg.isEmpty() && this.getNextValidator() != null) {
            // 继续向后校验
            return this.getNextValidator().validator(detailDTO);
        }

        return errMsg;
    }
}

/*
 * Blocks regenerating pay details for a person whose salary slip is already released. Otherwise it
 * passes the person to the next validator in the chain.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

/**
 * 重新生成状态校验类
 */
public class ResendStatusValidator extends PayDetailBaseValidator {
    @Override
    List<String> validator(CreatePayDetailDTO detailDTO) {
        List<String> errMsg = new ArrayList<>(10);

        DynamicObject calPerson = detailDTO.getCalPerson();
        String salarySlipStatus = calPerson.getString("salarystatus");
        // Only the released code fails. Any other slip status, null included, passes because
        // equals is called on the enum code.
        if (ReleaseStateEnum.RELEASED.getCode().equals(salarySlipStatus)) {
            String salaryFileNumber = calPerson.getString("salaryfilev.number");
            errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算记录已发布工资条，不允许重新生成明细。请先回收工资条。",
                    "ResendStatusValidator_0", "swc-hsas-business", new Object[0]), salaryFileNumber));
        }
        // Unlike the stop-pay case in CalStatusValidator, this one does not return early. It
        // relies on the shared errMsg.isEmpty() test to stop forwarding.
        if (errMsg.isEmpty() && this.getNextValidator() != null) {
            // 继续向后校验
            return this.getNextValidator().validator(detailDTO);
        }
        return errMsg;
    }
}

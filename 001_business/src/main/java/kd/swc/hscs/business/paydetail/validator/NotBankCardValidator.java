/*
 * Turns each person file that uses bank transfer but has no receiving account into one warning
 * message.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 无银行账户校验类
 */
public class NotBankCardValidator {

    /**
     * @param notBankCardMap key：勾选了发放方式为银行转账，但未维护收款账号的人员档案Id  value：对应人员档案编号
     * @return 异常信息
     */
    List<String> validator(Map<Long, String> notBankCardMap) {
        // Only the map values (file numbers) go into the messages. The ids in the keys are
        // ignored.
        List<String> errorMsgList = new ArrayList<>(10);
        notBankCardMap.forEach((k, v) -> errorMsgList.add(
                MessageFormat.format(ResManager.loadKDString("编号为{0}的档案：生成的发放明细中包含需要但未维护银行卡的明细，将无法进行薪资发放，请及时更新。",
                                "NotBankCardValidator_0", "swc-hsas-business", new Object[0]),
                        v)));
        return errorMsgList;

    }

}

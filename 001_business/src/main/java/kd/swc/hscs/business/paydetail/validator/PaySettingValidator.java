/*
 * Checks that a person has a pay setting and that the setting covers every pay-out salary item of
 * the calculation rule. On success it forwards to the next validator.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

/**
 * 发放设置校验类
 */
public class PaySettingValidator extends PayDetailBaseValidator {
    /**
     * Salary-item marks that the loop below treats as covering every item.
     */
    private static final HashSet<String> NOTTARGET = new HashSet<>(Arrays.asList("0", "2"));

    /**
     * @param detailDTO DTO
     * @return 异常信息
     */
    @Override
    List<String> validator(CreatePayDetailDTO detailDTO) {
        List<String> errMsg = new ArrayList<>(10);
        DynamicObject paySetting = detailDTO.getPaySetting();
        // A missing pay setting returns at once, without the coverage check or the next validator.
        if (paySetting == null) {
            DynamicObject calPerson = detailDTO.getCalPerson();
            String salaryFileNumber = calPerson.getString("salaryfilev.number");
            errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：无可用发放设置，请前往人员薪资档案进行设置。",
                    "HSASPaydetailService_3", "swc-hsas-business", new Object[0]), salaryFileNumber));
            return errMsg;
        }
        // 筛选出发放项目的薪资项目
        Set<Long> payOutItemIdList = new HashSet<>(detailDTO.getCommonDTO().getPayOutItemIdDataRoundIdMap().keySet());
        DynamicObjectCollection collection = paySetting.getDynamicObjectCollection("entryentity");
        boolean isHaveCover = false;
        // java8 lambda forEach 中不允许break
        for (DynamicObject entity : collection) {
            String salaryItemMark = entity.getString("salaryitemmark");
            // 如果=0或2，则视为覆盖所有薪资项目，只进行校验，不在进行移除
            if (NOTTARGET.contains(salaryItemMark)) {
                isHaveCover = true;
                break;
            }
            long salaryItemId = entity.getLong("salaryitem.id");
            payOutItemIdList.remove(salaryItemId);
        }
        // Coverage fails only when no covering mark was seen and at least one pay-out item was
        // left unassigned.
        if (!isHaveCover && !payOutItemIdList.isEmpty()) {
            DynamicObject calPerson = detailDTO.getCalPerson();
            String salaryFileNumber = calPerson.getString("salaryfilev.number");
            errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：未对当前计算规则下的所有实发项目进行发放设置，请前往人员薪资档案进行设置。",
                    "PaySettingValidator_0", "swc-hsas-business", new Object[0]), salaryFileNumber));
        }
        if (errMsg.isEmpty() && this.getNextValidator() != null) {
            // 继续向后校验
            return this.getNextValidator().validator(detailDTO);
        }

        return errMsg;
    }
}

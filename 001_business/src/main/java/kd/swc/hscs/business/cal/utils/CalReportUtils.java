/*
 * Turns the salary item that a formula was calculating into a readable error element for
 * calculation results. Any missing piece yields "-", from an empty failure type to a null formula
 * or an item code absent from the formula's lookup map.
 */
package kd.swc.hscs.business.cal.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.common.vo.SalaryItemVO;

/**
 * 薪酬核算结果相关信息工具类
 */
public class CalReportUtils {

    public static String getErrorElement(String failType, FormulaParse formulaCalImpl) {
        if (SWCStringUtils.isEmpty(failType)) {
            return "-";
        }
        if (formulaCalImpl == null) {
            return "-";
        }
        String salaryItemUniqueCode = formulaCalImpl.getSalaryItemUniqueCode();
        if (SWCStringUtils.isEmpty(salaryItemUniqueCode)) {
            return "-";
        }

        Map<String, SalaryItemVO> uniqueCodeMap = formulaCalImpl.getUniqueCodeMap();
        if (uniqueCodeMap == null || uniqueCodeMap.size() == 0) {
            return "-";
        }
        SalaryItemVO vo = uniqueCodeMap.get(salaryItemUniqueCode);
        if (vo == null) {
            return "-";
        }
        // Only a found item gets a label, made of its name, a hyphen and the localised 薪酬项目 text,
        // for example "Base pay-薪酬项目" when the Chinese resource is used.
        StringBuilder sb = new StringBuilder();
        sb.append(vo.getName()).append('-');
        sb.append(ResManager.loadKDString("薪酬项目", "CalReportUtils_0", "swc-hscs-business",
            new Object[0]));
        return sb.toString();
    }

}

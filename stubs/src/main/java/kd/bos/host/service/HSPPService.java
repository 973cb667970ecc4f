// Stand-in for another application's service (hspp IHSPPService): the payslip app keeps the slips it is sent, by slip
// id, in entity "hspp_salaryslip"; SWCMServiceUtils records each call with its payslips.
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dto.salary.RepeatSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.SalaryCalTableDTO;
import kd.swc.hsbp.common.dto.salary.SalarySlipDTO;

public class HSPPService {
    private static final String SLIPS = "hspp_salaryslip";

    // Keeps one slip per calculation result row of the payslip.
    public String releaseSalary(SalarySlipDTO salarySlip) {
        for (SalaryCalTableDTO calTable : salarySlip.getSalaryCalTableDTOList()) {
            keep(calTable, salarySlip.getCaption(), salarySlip.getSendTime());
        }
        return "success";
    }

    // Replaces the slips held under the same ids.
    public String repeatReleaseSalary(List<RepeatSalarySlipDTO> salarySlips) {
        for (RepeatSalarySlipDTO salarySlip : salarySlips) {
            keep(salarySlip.getSalaryCalTableDTO(), salarySlip.getCaption(), salarySlip.getSendTime());
        }
        return "success";
    }

    // Removes the slips it holds; an id it does not hold is answered with an error text.
    public String clearSalaryByIds(List<Long> salarySlipIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SLIPS);
        QFilter[] filters = {new QFilter("id", "in", salarySlipIds)};
        List<Long> unknown = new ArrayList<>(salarySlipIds);
        for (DynamicObject slip : helper.query("id", filters)) {
            unknown.remove(Long.valueOf(slip.getLong("id")));
        }
        helper.deleteByFilter(filters);
        return unknown.isEmpty() ? "success" : "No payslip with id " + unknown + ".";
    }

    private static void keep(SalaryCalTableDTO calTable, String caption, Date sendTime) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SLIPS);
        DynamicObject slip = helper.generateEmptyDynamicObject();
        slip.set("id", calTable.getSlipId());
        slip.set("person", calTable.getPersonId());
        slip.set("caption", caption);
        slip.set("sendtime", sendTime);
        helper.saveOne(slip);
    }
}

// Stand-in for another application's service (hspp IHSPPService): the payslip app accepts every release and clear;
// SWCMServiceUtils records each call with its payslips.
package kd.bos.host.service;

import java.util.List;

public class HSPPService {
    public String releaseSalary(Object salarySlip) {
        return "success";
    }

    public String repeatReleaseSalary(List<?> salarySlips) {
        return "success";
    }

    public String clearSalaryByIds(List<Long> salarySlipIds) {
        return "success";
    }
}

/*
 * Collects the salary files that hit a bank card error, keyed by salary file id with the file
 * number as value; getErrorMap hands back the live map itself.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 银行卡错误map
 */
public class BankCardObserver implements BaseObserver {

    private Map<Long, String> salaryFileMap;

    public BankCardObserver() {
        salaryFileMap = new HashMap<>(16);
    }

    /**
     * A repeated salary file id overwrites the earlier number, so each file is listed once.
     */
    public void setErrorMap(PaySalaryFileDTO salaryFile) {
        salaryFileMap.put(salaryFile.getSalaryFileId(), salaryFile.getSalaryFileNumber());
    }

    public Map<Long, String> getErrorMap() {
        return salaryFileMap;
    }
}

// Stand-in for the sister module (kd.swc.hsbp): result of one payslip release/recover batch, passed through the cache.
package kd.swc.hsbp.common.dto.salary;

import java.util.List;

public class CalSalarySlipRecordDTO {
    private String recordId;
    private Long calTaskId;
    private String batchId;
    private String operationType;
    private List<CalSalarySlipPersonRecordDTO> calPersonList;
    private List<CalSalarySlipDTO> calSalarySlipList;

    public CalSalarySlipRecordDTO() {
    }

    public CalSalarySlipRecordDTO(String recordId, Long calTaskId, String batchId, String operationType,
            List<CalSalarySlipPersonRecordDTO> calPersonList, List<CalSalarySlipDTO> calSalarySlipList) {
        this.recordId = recordId;
        this.calTaskId = calTaskId;
        this.batchId = batchId;
        this.operationType = operationType;
        this.calPersonList = calPersonList;
        this.calSalarySlipList = calSalarySlipList;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public List<CalSalarySlipPersonRecordDTO> getCalPersonList() {
        return calPersonList;
    }

    public void setCalPersonList(List<CalSalarySlipPersonRecordDTO> calPersonList) {
        this.calPersonList = calPersonList;
    }

    public List<CalSalarySlipDTO> getCalSalarySlipList() {
        return calSalarySlipList;
    }

    public void setCalSalarySlipList(List<CalSalarySlipDTO> calSalarySlipList) {
        this.calSalarySlipList = calSalarySlipList;
    }
}

// Stand-in for the sister module (kd.swc.hsbp): the structured content of one payslip.
package kd.swc.hsbp.common.dto.salary;

import java.util.List;

public class StructureSalaryDTO {
    private List<IssueFlowInfoDTO> issueFlowInfoDTOList;
    private List<SalaryItemInfoDTO> salaryItemInfoDTOList;
    private SummaryInfoDTO summaryInfoDTO;

    public List<IssueFlowInfoDTO> getIssueFlowInfoDTOList() {
        return issueFlowInfoDTOList;
    }

    public StructureSalaryDTO setIssueFlowInfoDTOList(List<IssueFlowInfoDTO> issueFlowInfoDTOList) {
        this.issueFlowInfoDTOList = issueFlowInfoDTOList;
        return this;
    }

    public List<SalaryItemInfoDTO> getSalaryItemInfoDTOList() {
        return salaryItemInfoDTOList;
    }

    public StructureSalaryDTO setSalaryItemInfoDTOList(List<SalaryItemInfoDTO> salaryItemInfoDTOList) {
        this.salaryItemInfoDTOList = salaryItemInfoDTOList;
        return this;
    }

    public SummaryInfoDTO getSummaryInfoDTO() {
        return summaryInfoDTO;
    }

    public StructureSalaryDTO setSummaryInfoDTO(SummaryInfoDTO summaryInfoDTO) {
        this.summaryInfoDTO = summaryInfoDTO;
        return this;
    }
}

/*
 * Holds the names that describe where a person sits, such as payroll group, admin org, company,
 * department, labor relation type and status, for matching pay subject ranges. The constructor
 * copies the six names into dtoNameLangMap, keyed by each field's property path, so a matcher can
 * read a value by path. The map is a snapshot taken at construction: the name setters change only
 * the fields, and setDtoNameLangMap replaces the whole map. The optional advanced values are not
 * part of the constructor and stay null until setPaySubjectAdvanced is called.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 发薪主体范围匹配参数
 */
public class PaySubjectRangeDTO {

    private String payrollGroupName; // 薪酬福利组 payrollgroup.name
    private String adminOrgName; // 行政组织 adminorg.name
    private String companyName; // 任职信息公司 hsas_empposorgrelhr.company.name
    private String departmentName; // 任职信息部门 hsas_empposorgrelhr.adminorg.name
    private String labTypeName; // 劳动关系类型 hsas_empentrel.laborreltype.name
    private String labStatusName; // 劳动关系状态 hsas_empentrel.laborrelstatus.name

    private PaySubjectAdvancedDTO paySubjectAdvanced;

    /**
     * Property path to name, e.g. "hsas_empposorgrelhr.company.name" to the company name; null
     * names are stored as null values.
     */
    private Map<String, Object> dtoNameLangMap;

    public PaySubjectRangeDTO(String payrollGroupName, String adminOrgName, String companyName, String departmentName, String labTypeName, String labStatusName) {
        this.payrollGroupName = payrollGroupName;
        this.adminOrgName = adminOrgName;
        this.companyName = companyName;
        this.departmentName = departmentName;
        this.labTypeName = labTypeName;
        this.labStatusName = labStatusName;
        this.dtoNameLangMap = new HashMap<>(16);
        // Runs after all six fields are assigned, since it reads them through the getters; called
        // earlier it would store only nulls.
        setPaySubjectMap();
    }

    public String getPayrollGroupName() {
        return payrollGroupName;
    }

    public void setPayrollGroupName(String payrollGroupName) {
        this.payrollGroupName = payrollGroupName;
    }

    public String getAdminOrgName() {
        return adminOrgName;
    }

    public void setAdminOrgName(String adminOrgName) {
        this.adminOrgName = adminOrgName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getLabTypeName() {
        return labTypeName;
    }

    public void setLabTypeName(String labTypeName) {
        this.labTypeName = labTypeName;
    }

    public String getLabStatusName() {
        return labStatusName;
    }

    public void setLabStatusName(String labStatusName) {
        this.labStatusName = labStatusName;
    }

    public PaySubjectAdvancedDTO getPaySubjectAdvanced() {
        return paySubjectAdvanced;
    }

    public void setPaySubjectAdvanced(PaySubjectAdvancedDTO paySubjectAdvanced) {
        this.paySubjectAdvanced = paySubjectAdvanced;
    }

    public Map<String, Object> getDtoNameLangMap() {
        return dtoNameLangMap;
    }

    public void setDtoNameLangMap(Map<String, Object> dtoNameLangMap) {
        this.dtoNameLangMap = dtoNameLangMap;
    }

    /**
     * Writes exactly six keys, one per name field; a repeat call would overwrite them with the
     * current field values.
     */
    private void setPaySubjectMap(){
        this.dtoNameLangMap.put("adminorg.name", this.getAdminOrgName());
        this.dtoNameLangMap.put("hsas_empposorgrelhr.company.name", this.getCompanyName());
        this.dtoNameLangMap.put("hsas_empposorgrelhr.adminorg.name", this.getDepartmentName());
        this.dtoNameLangMap.put("hsas_empentrel.laborreltype.name", this.getLabTypeName());
        this.dtoNameLangMap.put("hsas_empentrel.laborrelstatus.name", this.getLabStatusName());
        this.dtoNameLangMap.put("payrollgroup.name", this.getPayrollGroupName());
    }
}

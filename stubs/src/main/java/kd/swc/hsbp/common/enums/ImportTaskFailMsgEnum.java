// Stand-in for the sister module (kd.swc.hsbp): failure reasons of history-data import rows.
package kd.swc.hsbp.common.enums;

// The code goes to hsas_verifydetail.failmsg, the error element (the field at fault) to errorelement.
public enum ImportTaskFailMsgEnum {
    CALTASK_NOT_EXIST("1001", "caltaskname"),
    CALTASK_HAS_MULTIPLE_FORCHECK("1002", "caltaskname"),
    PAYROLLGROUP_NOT_EXIST("1003", "payrollgroup"),
    CALTASK_AND_PAYROLLGROUP_NOT_MATCH("1004", "payrollgroup"),
    PAYROLLSCENCE_NOT_EXIST("1005", "payrollscene"),
    CALTASK_AND_PAYROLLSCENCE_NOT_MATCH("1006", "payrollscene"),
    CALPERIODTYPE_NOT_EXIST("1007", "calperiodtype"),
    CALTASK_AND_CALPERIOD_NOT_MATCH("1008", "calperiod"),
    SALARYFILE_HAS_EXIST("1009", "filenumber"),
    SALARYFILE_NOT_EXIST("1010", "filenumber"),
    SALARYFILE_AND_PAYROLLGROUP_NOT_MATCH("1011", "filenumber"),
    SALARYFILE_AND_PERSON_NOT_EXIST("1012", "filenumber"),
    PERSON_NOT_EXIST("1013", "empnumber"),
    EMPNUMBER_NAME_AND_WORKSTARTDATE_NOT_MATCH("1014", "workstartdate"),
    EMPNUMBER_AND_NAME_NOT_MATCH("1015", "empname"),
    EMPGROUP_NOT_EXIT("1016", "empgroup"),
    ADMINORG_NOT_EXIST("1017", "adminorg"),
    CAPPERIOD_NOT_EFFECTIVE_VERSION("1018", "filenumber"),
    SALARYFILE_AND_ADMINORG_NOT_MATCH("1019", "adminorg"),
    SALARYFILE_AND_EMPGROUP_NOT_MATCH("1020", "empgroup"),
    SALARYFILE_NOT_EXIST_IN_CALTASK("1021", "filenumber"),
    SALARYFILE_HAS_EXIST_IN_CALTASK("1022", "filenumber"),
    HAS_DEPLOY_RELEASE_SALARY_SLIP("1023", "salarystatus"),
    HAS_CREATE_RELEASE_DETAIL("1024", "paystatus"),
    HAS_CREATE_ALLOT_DETAIL("1025", "allotstatus"),
    CALPERSON_NEED_UNCAL("1026", "calstatus"),
    CALPERSON_HAS_OVER_STEP("1027", "calstatus"),
    CALPERSON_IS_CALLING("1028", "calstatus"),
    UNDEFINE_EXCEPTION("1029", "-"),
    CAPPERIOD_NOT_EFFECTIVE_EMPLOYEEVERSION("1030", "empnumber"),
    PERIOD_BEFORE_PERSON_STARTDATE("1031", "workstartdate");

    private final String code;
    private final String errorElement;

    ImportTaskFailMsgEnum(String code, String errorElement) {
        this.code = code;
        this.errorElement = errorElement;
    }

    public String getCode() {
        return code;
    }

    public String getErrorElement() {
        return errorElement;
    }
}

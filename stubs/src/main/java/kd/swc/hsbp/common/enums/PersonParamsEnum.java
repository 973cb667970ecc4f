// Stand-in for the sister module (kd.swc.hsbp): person parameter a fetch condition is valued from.
package kd.swc.hsbp.common.enums;

public enum PersonParamsEnum {
    PARAM_CALPERSON("calperson"),
    PARAM_SALARYFILE("salaryfile"),
    PARAM_ERPPEROSN("employee"),
    PARAM_PERSON("person"),
    PARAM_ORGPERSON("orgperson");

    private final String code;

    PersonParamsEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

// Stand-in for the sister module (kd.swc.hsbp): where a calculation rule item gets its value (calruleitementry.datasource).
package kd.swc.hsbp.common.enums;

public enum CalRuleDataSourceEnum {
    FORMULA("1"),
    RESULTCOVER("2"),
    INSURANCECLOUDSERVICE("3");

    private final String code;

    CalRuleDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

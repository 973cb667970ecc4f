// Stand-in for the sister module (kd.swc.hsbp): error messages of the working-day functions.
package kd.swc.hsbp.common.enums;

// Also imported by the formula classes generated at run time.
public enum FunctionErrorCodeEnum {
    FUNCTION_100049("100049", "getPayDays: the start date is empty."),
    FUNCTION_100050("100050", "getPayDays: the end date is empty."),
    FUNCTION_100051("100051", "getPayDays: the working plan number is empty."),
    FUNCTION_100052("100052", "getPayDays: no working plan has this number."),
    FUNCTION_100053("100053", "getPayDays: the working plan has no day type for a date in the range."),
    FUNCTION_100057("100057", "Pay days function: the start date is empty."),
    FUNCTION_100058("100058", "Pay days function: the end date is empty."),
    FUNCTION_100059("100059", "Pay days function: the working plan number is empty."),
    FUNCTION_100060("100060", "Pay days function: no working plan has this number."),
    FUNCTION_100061("100061", "Pay days function: the working plan has no day type for a date in the range.");

    private final String code;
    private final String desc;

    FunctionErrorCodeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}

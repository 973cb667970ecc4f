package kd.swc.hscs.common.enums;

/**
 * Steps of a calculation run, stored as "optype" in the calculation operation records. Codes follow
 * the order of the run: expand into batches, analyse a batch, fetch and calculate, save, then push
 * to and pull from the tax engine.
 */
public enum OperationTypeEnum {

    EXPAND("1"),

    ANALYSIS("2"),

    FECTHDATA("3"),

    SAVE("4"),

    PUSHTAX("5"),

    PULLTAX("6");

    private String code;

    private OperationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

package kd.swc.hscs.common.enums;

/**
 * Feedback types of cost allotment detail generation. The code is stored as "feedbacktype" and the
 * description as "feedbackdetail". Codes and descriptions hold no '#', because the runnable joins
 * them as "code#message" and splits them again. NOAUDIT's description takes the calculation state
 * and AMT_FORMAT_ERROR's the salary item name.
 */
public enum CostAllotFeedbackEnum {

    NORMAL("0", "正常"),

    NOAUDIT("1", "核算状态为%s，不能生成分摊明细"),

    ALLOTCREATED("2", "人员已生成分摊明细，请手工删除后再生成"),

    NOCOSTSETUP("3", "人员没有成本设置，不能生成分摊明细"),

    AMT_FORMAT_ERROR("4", "薪酬项目%s的分摊金额超出金额字段的长度范围");

    private String code;
    private Description desc;

    private CostAllotFeedbackEnum(String code, String description) {
        this.code = code;
        this.desc = new Description(description);
    }

    public String getCode() {
        return code;
    }

    public Description getDesc() {
        return desc;
    }

    /**
     * The text of a feedback type.
     */
    public static final class Description {

        private final String description;

        private Description(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}

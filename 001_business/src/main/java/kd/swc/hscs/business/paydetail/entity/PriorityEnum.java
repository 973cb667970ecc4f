/*
 * Turns a pay setting row's salary item mark and payment way into an allocation priority. The
 * calculation service's queue polls higher codes first, so target rows are handled before cover
 * rows, and fixed amounts before proportions within each group.
 */
package kd.swc.hscs.business.paydetail.entity;

/**
 *  核算项目应发主表分摊优先级
 */

public enum PriorityEnum {

    DEFAULT(-1),

    COVER_PROPORTION(0),

    COVER_AMOUNT(1),

    TARGET_PROPORTION(2),

    TARGET_AMOUNT(3);

    private int code;

    private PriorityEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private final static String ALL = "0";
    private final static String TARGET = "1";
    private final static String OTHER = "2";
    private final static String PAY_BY_PROPORTION = "0";
    private final static String PAY_BY_AMOUNY = "1";

    /**
     * A mark of "1" makes the row a target row, and any other mark (including null) makes it a
     * cover row. A payment way other than "0" or "1" falls through to DEFAULT. For example, mark
     * "2" with way "1" gives COVER_AMOUNT (code 1).
     */
    public static PriorityEnum getProportionEnumByPaymentWay(String mark, String paymentWay) {
        if (TARGET.equals(mark) && PAY_BY_PROPORTION.equals(paymentWay)) {
            return PriorityEnum.TARGET_PROPORTION;
        } else if (TARGET.equals(mark) && PAY_BY_AMOUNY.equals(paymentWay)) {
            return PriorityEnum.TARGET_AMOUNT;
        } else if (!TARGET.equals(mark) && PAY_BY_PROPORTION.equals(paymentWay)) {
            return PriorityEnum.COVER_PROPORTION;
        } else if (!TARGET.equals(mark) && PAY_BY_AMOUNY.equals(paymentWay)) {
            return PriorityEnum.COVER_AMOUNT;
        } else {
            return PriorityEnum.DEFAULT;
        }
    }
}

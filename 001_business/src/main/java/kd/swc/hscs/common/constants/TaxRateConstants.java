package kd.swc.hscs.common.constants;

/**
 * Keys of the seven bands of the annual tax rate table, from the lowest band (up to 36000, 3%) to
 * the highest (above 960000, 45%).
 */
public class TaxRateConstants {

    public static final Integer TAX_BAND_ONE = 1;
    public static final Integer TAX_BAND_TWO = 2;
    public static final Integer TAX_BAND_THREE = 3;
    public static final Integer TAX_BAND_FOUR = 4;
    public static final Integer TAX_BAND_FIVE = 5;
    public static final Integer TAX_BAND_SIX = 6;
    public static final Integer TAX_BAND_SEVEN = 7;

    private TaxRateConstants() {
    }
}

/*
 * Holds the three display names shown for a missing or failed exchange rate: the rate table, the
 * currency converted from and the currency converted to.
 */
package kd.swc.hscs.business.paydetail.entity;

/**
 * @Description 汇率错误页面信息
 */
public class ExchangeRateError {

    private String exrateTableName;
    private String transformedCurrencyName;
    private String exchangeCurrencyName;

    /**
     * ExchangeRateObserver fills all three from the "name" property of the rate table, the
     * calculation currency and the pay currency, in that order.
     */
    public ExchangeRateError(String exrateTableName, String transformedCurrencyName,String exchangeCurrencyName){
        this.exrateTableName = exrateTableName;
        this.transformedCurrencyName = transformedCurrencyName;
        this.exchangeCurrencyName = exchangeCurrencyName;
    }

    public String getExrateTableName() {
        return exrateTableName;
    }

    public void setExrateTableName(String exrateTableName) {
        this.exrateTableName = exrateTableName;
    }

    public String getTransformedCurrencyName() {
        return transformedCurrencyName;
    }

    public void setTransformedCurrencyName(String transformedCurrencyName) {
        this.transformedCurrencyName = transformedCurrencyName;
    }

    public String getExchangeCurrencyName() {
        return exchangeCurrencyName;
    }

    public void setExchangeCurrencyName(String exchangeCurrencyName) {
        this.exchangeCurrencyName = exchangeCurrencyName;
    }
}

/*
 * Collects exchange rate errors, one per ordered pair of calculation currency and pay currency,
 * each holding the names of the rate table and both currencies as an ExchangeRateError.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 汇率错误map
 */
public class ExchangeRateObserver implements BaseObserver {

    private Map<String, ExchangeRateError> currencyIdsMapCurrencyNames;

    public ExchangeRateObserver() {
        currencyIdsMapCurrencyNames = new HashMap<>(16);
    }

    public void setErrorMap(DynamicObject exrateTable, DynamicObject calCurrency, DynamicObject payCurrency) {
        // The key is "calcId,payId", e.g. ids 1001 and 2002 give "1001,2002"; the reversed pair
        // gives a different key, and the same pair again replaces the earlier error even if it
        // came from another rate table.
        StringBuilder key = new StringBuilder();
        key.append(calCurrency.getString("id"));
        key.append(',');
        key.append(payCurrency.getString("id"));
        ExchangeRateError error = new ExchangeRateError(exrateTable.getString("name"),
                calCurrency.getString("name"), payCurrency.getString("name"));
        currencyIdsMapCurrencyNames.put(key.toString(), error);
    }

    public Map<String, ExchangeRateError> getErrorMap() {
        return currencyIdsMapCurrencyNames;
    }
}

// Stand-in for the sister module (kd.swc.hsbp): an exchange rate and its quote type.
package kd.swc.hsbp.business.exchangerate;

import java.math.BigDecimal;

// A new instance is the identity rate (1, multiply), as callers use it for equal currencies.
public class ExchangeRateInfo {
    private BigDecimal exchangeRate = BigDecimal.ONE;
    private boolean quoteType;

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public boolean getQuoteType() {
        return quoteType;
    }

    public void setQuoteType(boolean quoteType) {
        this.quoteType = quoteType;
    }
}

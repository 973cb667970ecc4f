// Stand-in for the sister module (kd.swc.hsbp): exchange rates from entity "bd_exrate" (exratetable, oricurrency,
// tarcurrency, exchangerate, quotetype "1" = divide, effectdate).
package kd.swc.hsbp.business.exchangerate.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ExchangeRateHelper {
    // The table's latest rate effective on the date from one currency to the other; null when there is none.
    // Equal currencies convert at 1.
    public static ExchangeRateInfo getExchangeRateInfo(Long oriCurrencyId, Long tarCurrencyId, Long exrateTableId,
            Date date) {
        if (oriCurrencyId.equals(tarCurrencyId)) {
            return new ExchangeRateInfo();
        }
        QFilter filter = new QFilter("exratetable.id", "=", exrateTableId);
        filter.and("oricurrency.id", "=", oriCurrencyId);
        filter.and("tarcurrency.id", "=", tarCurrencyId);
        filter.and("effectdate", "<=", date);
        DynamicObject rate = new SWCDataServiceHelper("bd_exrate").queryOne("id,exchangerate,quotetype",
                new QFilter[] {filter}, "effectdate desc");
        if (rate == null) {
            return null;
        }
        ExchangeRateInfo info = new ExchangeRateInfo();
        info.setExchangeRate(rate.getBigDecimal("exchangerate"));
        info.setQuoteType("1".equals(rate.getString("quotetype")));
        return info;
    }
}

/*
 * Supplies two lookups for building pay details. The first finds the exchange rate between the
 * calculation currency and the payment currency for a given rate table and date, and memoises it
 * in a map that the caller passes in and shares across calls. The second maps a data rounding id
 * to a RoundingMode.
 */
package kd.swc.hscs.business.paydetail;

import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CreatePayDetailHelper {

    private static final Log log = LogFactory.getLog(CreatePayDetailHelper.class);

    /**
     * 获取配置汇率与本位币的汇率值
     * 
     * @param calCurrency 薪酬核算币种
     * @param payCurrency 发放币种
     * @param exrateDate 汇率日期
     * @param exrateTable 汇率表
     * @param exrateMap 汇率集合
     */
    public static ExchangeRateInfo getExrate(DynamicObject calCurrency, DynamicObject payCurrency, Date exrateDate,
        DynamicObject exrateTable, Map<String, ExchangeRateInfo> exrateMap) {
        Long calCurrencyId = calCurrency.getLong("id");
        Long payCurrencyId = payCurrency.getLong("id");
        Long exratetableId = exrateTable.getLong("id");
        // Matching currencies need no conversion, so an empty ExchangeRateInfo is returned before
        // any lookup and nothing is cached.
        if (SWCStringUtils.equals(payCurrency.getString("id"), calCurrency.getString("id"))) {
            return new ExchangeRateInfo();
        }
        // Example: payment currency 2, calculation currency 1 and rate table 3 give
        // exrate_2_1_<date>_3, with the date written by Date.toString.
        String exrateKey = String.format("exrate_%d_%d_%s_%d", payCurrencyId, calCurrencyId, exrateDate, exratetableId);

        log.info("payCurrencyId :{} calCurrencyId :{}", payCurrencyId, calCurrencyId);
        ExchangeRateInfo info = exrateMap.get(exrateKey);
        if (info == null) {
            info = ExchangeRateHelper.getExchangeRateInfo(calCurrencyId, payCurrencyId, exratetableId, exrateDate);
            // A missing rate is not stored in the map, so the next call with the same key queries
            // again, and callers must handle null.
            if (info == null) {
                return null;
            }
            log.info("exchangeRate quoteType :{} exchangeRate :{}", info.getQuoteType(), info.getExchangeRate());
            exrateMap.put(exrateKey, info);
            return info;
        } else {
            return info;
        }
    }

    /**
     * 获取捨入方式
     */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        // 四舍五入
        if (dataRoundId == 1010) {
            return RoundingMode.HALF_UP;
        }
        // 向下捨入
        if (dataRoundId == 1020) {
            return RoundingMode.DOWN;
        }
        // 向上捨入
        if (dataRoundId == 1030) {
            return RoundingMode.UP;
        }
        // Any other id, including 0, falls back to half-up.
        return RoundingMode.HALF_UP;
    }

}

/*
 * Converts money amounts between currencies and caches the exchange rates it fetches through
 * ExchangeRateHelper. getExratedAmount gets its rate from getExrate, and both skip any lookup when
 * the two currencies are the same. Fetched rates live in a map owned by the instance, so a rate is
 * looked up once per instance for each currency pair, rate table and day. clearPageCache sets that
 * map to null, so it belongs at the end of the instance's use. exchangeDataround and
 * getScaleFormatValue handle the final rounding.
 */
package kd.swc.hscs.business.costallot.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class AllotExrateService {
    public final Log logger = LogFactory.getLog(AllotExrateService.class);

    private Map<String, ExchangeRateInfo> exrateMap=new HashMap<>();

    /**
     * 按汇率计算金额
     * @param oriCurId 原币币种
     * @param targetCurId 目标币种
     * @param exrateDate 汇率日期
     * @param exrateTableId 汇率表
     * @param oriAmount 原始金额
     * @return 计算结果金额
     */
    public BigDecimal getExratedAmount(Long oriCurId, Long targetCurId, Date exrateDate, Long exrateTableId, BigDecimal oriAmount) {
        // When the currencies match, the amount is returned as is, with its own scale and no
        // rounding.
        if (oriCurId.equals(targetCurId)) {
            return oriAmount;
        }
        ExchangeRateInfo exchangeRateInfo = this.getExrate(oriCurId, targetCurId, exrateDate, exrateTableId);
        if (exchangeRateInfo == null) {
            // Null means no usable rate was found, so callers must handle a null amount.
            return null;
        }
        BigDecimal exchangeRate = exchangeRateInfo.getExchangeRate();
        Boolean quoteType = exchangeRateInfo.getQuoteType();
        BigDecimal resultAmount;
        // When quoteType is true the rate is applied by dividing, at 10 decimals rounded half up;
        // otherwise it multiplies with no rounding. For example, 100 at rate 4 gives 25.0000000000
        // when true and 400 when false.
        if (quoteType) {
            resultAmount = oriAmount.divide(exchangeRate, 10, BigDecimal.ROUND_HALF_UP);
        } else {
            resultAmount = oriAmount.multiply(exchangeRate);
        }
        return resultAmount;
    }

    /**
     * 获取汇率
     * @param oriCurId 原币币种
     * @param targetCurId 目标币种
     * @param exrateDate 汇率日期
     * @param exrateTableId 汇率表
     * @return 汇率信息
     */
    public ExchangeRateInfo getExrate(Long oriCurId, Long targetCurId, Date exrateDate, Long exrateTableId) {
        // A new rate of one is built for the same currency; it is not cached, and quoteType is
        // left unset.
        if (oriCurId.equals(targetCurId)) {
            ExchangeRateInfo exchangeRateInfo=new  ExchangeRateInfo();
            exchangeRateInfo.setExchangeRate(BigDecimal.ONE);
            return exchangeRateInfo;
        }
        // The key holds both currency ids, the rate table and the date to the day, so any times on
        // the same day share one cached rate.
        String exrateKey=String.format("exrate_%d_%d_%d_%s", oriCurId, targetCurId, exrateTableId, SWCDateTimeUtils.format(exrateDate, "yyyyMMdd"));
        ExchangeRateInfo exchangeRateInfo = exrateMap.get(exrateKey) ;
        if(exchangeRateInfo==null) {
            try {
                exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurId, targetCurId, exrateTableId, exrateDate);
            }
            catch(Exception e)
            {
                // A failed lookup is only logged and then treated as a missing rate, so the same
                // key is tried again on the next call.
                logger.error("获取汇率失败：{}", e.getMessage());
            }
            if (exchangeRateInfo==null || exchangeRateInfo.getExchangeRate() == null) {
                return null;
            }
            // Only rates that carry a non-null value are cached.
            exrateMap.put(exrateKey, exchangeRateInfo);
        }
        return exchangeRateInfo;
    }

    public void clearPageCache() {
        if(exrateMap!=null) {
            exrateMap.clear();
            exrateMap = null;
        }
    }

    /**
     * Returns a BigDecimal legacy rounding-mode constant for use in getScaleFormatValue: 5 is half
     * down, 2 is ceiling and 3 is floor, and any other code gives 0, which is round up. A null
     * dataround throws NullPointerException, because switching on a null String does.
     */
    public int exchangeDataround(String dataround) {
        int round = 0;
        switch (dataround) {
            case "1010_S":
                round = 5;
                break;
            case "1030_S":
                round = 2;
                break;
            case "1020_S":
                round = 3;
                break;
            default:
                break;
        }
        return round;
    }

    public BigDecimal getScaleFormatValue(BigDecimal value, int scale, int round) {
        return value.setScale(scale, round);
    }

}

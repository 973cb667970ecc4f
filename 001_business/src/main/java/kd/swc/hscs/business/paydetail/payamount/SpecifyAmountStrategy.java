/*
 * Allocates a fixed amount, given in the setting's currency, against an item's remaining
 * calculated amount. The fixed amount is first converted into the calculation currency. If the
 * remainder cannot cover it, the whole remainder is paid and converted back with a second lookup
 * in the reverse direction. Otherwise the fixed amount is paid and the remainder reduced. Any
 * missing rate is reported to the observer and gives null.
 */
package kd.swc.hscs.business.paydetail.payamount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hscs.business.paydetail.CreatePayDetailHelper;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountCommonDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;

public class SpecifyAmountStrategy extends BasePayItemStrategy {

    SpecifyAmountStrategy(ExchangeRateObserver observer) {
        OBSERVER = observer;
    }

    @Override
    public PayAmountInfoDTO strategyMethod(PayItemPriorityDTO payItemPriorityDTO) {
        DynamicObject paySetting = payItemPriorityDTO.getPaySetting();
        BigDecimal payAmount = paySetting.getBigDecimal("payamount");
        //定额币别
        DynamicObject payCurrency = paySetting.getDynamicObject("currency");

        PayAmountDTO amountDTO = payItemPriorityDTO.getAmountDTO();
        Long salaryItemId = amountDTO.getSalaryItemId();
        Long dataRoundId = amountDTO.getDataRoundId();
        BigDecimal calRemain = amountDTO.getCalRemain();
        PayAmountCommonDTO payAmountCommon = amountDTO.getPayAmountCommon();
        DynamicObject calCurrency = payAmountCommon.getCalCurrency();
        Date exrateDate = payAmountCommon.getExrateDate();
        DynamicObject exrateTable = payAmountCommon.getExrateTable();
        Map<String, ExchangeRateInfo> exrateMap = payAmountCommon.getExrateMap();
        Integer calScaleInt = calCurrency.getInt("amtprecision");

        // An item with nothing left returns before any rate lookup, so it can never raise a rate
        // error.
        if (BigDecimal.ZERO.compareTo(calRemain) == 0) {
            return null;
        }
        PayAmountInfoDTO payAmountInfo = new PayAmountInfoDTO(salaryItemId,
                paySetting, calCurrency, payAmountCommon.getSalaryFileDTO());

        //定币币别-核算金额币别
        ExchangeRateInfo exrateInfo = CreatePayDetailHelper.
                getExrate(payCurrency, calCurrency, exrateDate, exrateTable, exrateMap);
        if (exrateInfo == null) {
            OBSERVER.setErrorMap(exrateTable, payCurrency, calCurrency);
            return null;
        }
        Boolean quoteType = exrateInfo.getQuoteType();
        BigDecimal rate = exrateInfo.getExchangeRate();
        RoundingMode roundingMode = CreatePayDetailHelper.getRoundingMode(dataRoundId);
        // When quoteType is true the amount is divided by the rate, and when false it is
        // multiplied. Division is given a scale so it cannot fail on non-terminating results. For
        // example, 1000 at rate 7 with precision 2 gives 7000.00, or 142.86 under half-up
        // rounding.
        BigDecimal payTotal = (quoteType ? payAmount.divide(rate, calScaleInt, roundingMode) : payAmount.multiply(rate));
        payTotal = payTotal.setScale(calScaleInt, roundingMode);
        // For example, with a converted cost of 7000, a remainder of 5000 is paid out whole. A
        // remainder of 8000 instead pays 7000 and keeps 1000.
        if (calRemain.compareTo(payTotal) <= 0) {
            //计算分摊金额
            amountDTO.setCalRemain(BigDecimal.ZERO);
            amountDTO.setCalAmountTotal(amountDTO.getCalAmountTotal().add(calRemain));
            //核算金额币别-发放币别
            exrateInfo = CreatePayDetailHelper.getExrate(calCurrency, payCurrency, exrateDate, exrateTable, exrateMap);
            if (exrateInfo == null) {
                OBSERVER.setErrorMap(exrateTable, calCurrency, payCurrency);
                return null;
            }
            quoteType = exrateInfo.getQuoteType();
            int payScaleInt = payCurrency.getInt("amtprecision");
            rate = exrateInfo.getExchangeRate();
            payTotal = (quoteType ? calRemain.divide(rate, payScaleInt, roundingMode) : calRemain.multiply(rate));
            payTotal = payTotal.setScale(payScaleInt, roundingMode);
            payAmountInfo.setCalAmount(calRemain);
            payAmountInfo.setPayAmount(payTotal);
            payAmountInfo.setExrateInfo(exrateInfo);
        } else {
            payAmountInfo.setCalAmount(payTotal);
            payAmountInfo.setPayAmount(payAmount);
            payAmountInfo.setExrateInfo(exrateInfo);
            // Both the remainder and the running total change only on this branch or the one
            // above, and by the same calculated amount.
            amountDTO.setCalRemain(calRemain.subtract(payTotal));
            amountDTO.setCalAmountTotal(amountDTO.getCalAmountTotal().add(payTotal));
        }
        payAmountCommon.setExrateMap(exrateMap);
        payAmountInfo.setSalaryFilePaySettingVId(payAmountCommon.getSalaryFilePaySettingVId());
        return payAmountInfo;
    }
}

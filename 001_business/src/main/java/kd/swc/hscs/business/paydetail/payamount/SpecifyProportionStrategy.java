/*
 * Pays a percentage of an item's proportion base in the calculation currency and converts it to
 * the pay currency. When the item's PayAmountDTO reports isLastCounter, the entry takes the whole
 * remaining amount instead, which absorbs rounding differences. Any missing rate is reported to
 * the observer and gives null.
 */
package kd.swc.hscs.business.paydetail.payamount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hscs.business.paydetail.CreatePayDetailHelper;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountCommonDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;

public class SpecifyProportionStrategy extends BasePayItemStrategy {

    SpecifyProportionStrategy(ExchangeRateObserver observer) {
        OBSERVER = observer;
    }

    @Override
    public PayAmountInfoDTO strategyMethod(PayItemPriorityDTO payItemPriorityDTO) {
        DynamicObject paySetting = payItemPriorityDTO.getPaySetting();
        BigDecimal payRate = paySetting.getBigDecimal("payrate");
        DynamicObject payCurrency = paySetting.getDynamicObject("currency");
        Integer payScaleInt = payCurrency.getInt("amtprecision");

        PayAmountDTO amountDTO = payItemPriorityDTO.getAmountDTO();
        PayAmountCommonDTO payAmountCommon = amountDTO.getPayAmountCommon();
        DynamicObject calCurrency = payAmountCommon.getCalCurrency();
        DynamicObject exrateTable = payAmountCommon.getExrateTable();
        Map<String, ExchangeRateInfo> exrateMap = payAmountCommon.getExrateMap();

        Long salaryItemId = amountDTO.getSalaryItemId();
        Long dataRoundId = amountDTO.getDataRoundId();
        // Percentages apply to this fixed base rather than to the shrinking remainder, so each
        // entry takes its share of the same total.
        BigDecimal calTotal = amountDTO.getCalProportionTotal();
        BigDecimal calRemain = amountDTO.getCalRemain();

        // An item with nothing left gives null before any rate lookup.
        if (BigDecimal.ZERO.compareTo(calRemain) == 0) {
            return null;
        }

        PayAmountInfoDTO payAmountInfo = new PayAmountInfoDTO(salaryItemId, paySetting, calCurrency, payAmountCommon.getSalaryFileDTO());
        ExchangeRateInfo exrateInfo =
                CreatePayDetailHelper.getExrate(calCurrency, payCurrency, payAmountCommon.getExrateDate(), exrateTable, exrateMap);
        if (exrateInfo == null) {
            OBSERVER.setErrorMap(exrateTable, calCurrency, payCurrency);
            return null;
        }

        Boolean quoteType = exrateInfo.getQuoteType();
        BigDecimal rate = exrateInfo.getExchangeRate();
        RoundingMode roundingMode = CreatePayDetailHelper.getRoundingMode(dataRoundId);
        BigDecimal payTotal;
        // The last entry converts exactly what remains and sets the remainder to zero, so the paid
        // calculated amounts add up to the item's total.
        if (amountDTO.isLastCounter()) {
            //最后一条发放金额尾差调整
            payTotal = (quoteType ? calRemain.divide(rate, payScaleInt, roundingMode) : calRemain.multiply(rate));
            payTotal = payTotal.setScale(payScaleInt, roundingMode);
            amountDTO.setCalRemain(BigDecimal.ZERO);
            payAmountInfo.setCalAmount(calRemain);
        } else {
            Integer calScaleInt = calCurrency.getInt("amtprecision");
            //核算金额精度
            BigDecimal calAmount = calTotal.multiply(payRate).divide(new BigDecimal("100"));
            calAmount = calAmount.setScale(calScaleInt, roundingMode);
            //核算金额按汇率折算为发放金额
            payTotal = (quoteType ? calAmount.divide(rate, payScaleInt, roundingMode) : calAmount.multiply(rate));
            payTotal = payTotal.setScale(payScaleInt, roundingMode);
            amountDTO.setCalRemain(calRemain.subtract(calAmount));
            payAmountInfo.setCalAmount(calAmount);
        }
        payAmountInfo.setPayAmount(payTotal);
        payAmountInfo.setExrateInfo(exrateInfo);
        payAmountInfo.setSalaryFilePaySettingVId(payAmountCommon.getSalaryFilePaySettingVId());
        return payAmountInfo;
    }
}

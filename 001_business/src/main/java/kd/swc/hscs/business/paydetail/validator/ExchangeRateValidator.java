/*
 * Turns each recorded exchange-rate gap into a message naming the rate table and the source and
 * target currencies.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateError;

/**
 * 汇率校验类
 */
public class ExchangeRateValidator {

    /**
     * @param currencyIdsMapCurrencyNames 币种转换 key：币种Id字符串，value：币种转换错误对象
     * @return 异常信息
     */
    List<String> validator(Map<String, ExchangeRateError> currencyIdsMapCurrencyNames) {
        // The map keys are not used. Each message is built only from the error object's three
        // names.
        List<String> errorMsgList = new ArrayList<>(10);
        currencyIdsMapCurrencyNames.forEach((k, v) -> errorMsgList.add(
                MessageFormat.format(ResManager.loadKDString("汇率表-{0}中找不到{1}->{2}的汇率，请前往基础资料-公共数据-汇率进行设置。",
                                "ExchangeRateValidator_0", "swc-hsas-business", new Object[0]),
                        v.getExrateTableName(), v.getTransformedCurrencyName(), v.getExchangeCurrencyName())));
        // The list order follows the map's iteration order.
        return errorMsgList;
    }
}

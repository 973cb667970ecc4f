/*
 * Adds the amount, currency, pay type and bank card fields of one pay entry to the object that the
 * wrapped layer creates. It reports through the observer when a pay type whose category demands a
 * bank card has none. The wrapped createInfo must run first because these fields are set on its
 * result.
 */
package kd.swc.hscs.business.paydetail.createobject;

import java.util.Arrays;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hscs.business.paydetail.entity.BankCardObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;

/**
 * 获取发放金额信息
 */
public class PayAmountInfoDecorator extends PayDetailDecorator {

    private PayAmountInfoDTO payAmountInfo;
    private BankCardObserver observer;

    // 需要银行卡的发放类别
    private static final HashSet<Long> NEEDBANKCARDIDS =
        new HashSet<>(Arrays.asList(1010L, 1020L));

    public PayAmountInfoDecorator(PayDetailInterface payDetailInfo, PayAmountInfoDTO payAmountInfo,
        BankCardObserver observer) {
        super(payDetailInfo);
        this.payAmountInfo = payAmountInfo;
        this.observer = observer;
    }

    /**
     * 设置发放金额信息
     */
    @Override
    public DynamicObject createInfo() {
        DynamicObject payDetail = super.createInfo();

        DynamicObject paySetting = payAmountInfo.getPaySetting();
        payDetail.set("salaryitem", payAmountInfo.getSalaryItemId());
        payDetail.set("calcurrency", payAmountInfo.getCalCurrency());
        // 获取发放币种
        payDetail.set("paycurrency", paySetting.getDynamicObject("currency"));
        payDetail.set("paysubjecthis", payAmountInfo.getPaySubjectVid());
        payDetail.set("calamount", payAmountInfo.getCalAmount());
        payDetail.set("payamount", payAmountInfo.getPayAmount());
        payDetail.set("paysettinghis", payAmountInfo.getSalaryFilePaySettingVId());
        // 获取发放类型
        DynamicObject payType = paySetting.getDynamicObject("paytype");
        long payTypeId = payType.getLong("id");
        // This is true only when the pay type's paycategory.id is in NEEDBANKCARDIDS. For example,
        // category 1010 gives true and any other category gives false.
        boolean isMustBankCard = NEEDBANKCARDIDS.contains(payType.getLong("paycategory.id"));
        payDetail.set("paytype", payTypeId);
        // 判断发放方式是否必须需要发放在银行卡中
        payDetail.set("ismustbankcard", isMustBankCard);
        // 获取个人银行卡
        payDetail.set("perbankcard", paySetting.getLong("perbankcard.id"));
        // 获取发放银行
        payDetail.set("bank", paySetting.getLong("perbankcard.bankdeposit.id"));
        payDetail.set("paysettingentryid", paySetting.getLong("id"));

        // 必须银行卡发放的发放类型,若未录入个人银行卡,则记录错误
        if (isMustBankCard && paySetting.getLong("perbankcard.id") == 0) {
            observer.setErrorMap(payAmountInfo.getSalaryFileDTO());
        }
        return payDetail;
    }
}

/*
 * Builds and runs a chain of per-person checks for creating pay details, chosen by the detail
 * type. It also runs two stand-alone checks for exchange rates and missing bank cards. init must
 * be called before any validator method, because the constructor only stores the type and every
 * validator field starts as null. NORMAL chains calculation status, then calculation items, then
 * pay settings. RESEND swaps the first link for the resend-status check.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateError;

/**
 * 校验项校验类
 */
public class CalPayDetailValidatorService {
    /**
     * Fixed at construction, and read by both init and validator to pick the same branch.
     */
    private CreatePayDetailType type;

    private PayDetailBaseValidator calStatusValidator;
    private PayDetailBaseValidator calPayItemValidator;
    private PayDetailBaseValidator paySettingValidator;
    private ExchangeRateValidator exchangeRateValidator;
    private ResendStatusValidator resendStatusValidator;
    private NotBankCardValidator notBankCardValidator;

    public CalPayDetailValidatorService(CreatePayDetailType type) {
        this.type = type;
    }


    /**
     * Creates new validator instances on each call and relinks them, so calling it again resets
     * the chain.
     */
    public void init() {
        // 初始化校验器对象
        switch (type) {
            case NORMAL:
                // 核算状态校验器
                calStatusValidator = new CalStatusValidator();
                // 计算项目校验器
                calPayItemValidator = new CalPayItemValidator();
                // 发放设置校验器
                paySettingValidator = new PaySettingValidator();
                // 汇率校验器
                exchangeRateValidator = new ExchangeRateValidator();
                // 无银行账户校验器
                notBankCardValidator = new NotBankCardValidator();
                // The exchange-rate and bank-card validators are not linked into the chain. They
                // run only through validatorExchange and validatorBankCard.
                setValidatorALG();
                break;
            case RESEND:
                // 重新生成状态校验器
                resendStatusValidator = new ResendStatusValidator();
                // 计算项目校验器
                calPayItemValidator = new CalPayItemValidator();
                // 发放设置校验器
                paySettingValidator = new PaySettingValidator();
                // 汇率校验器
                exchangeRateValidator = new ExchangeRateValidator();
                // 无银行账户校验器
                notBankCardValidator = new NotBankCardValidator();
                // The calculation-item and pay-setting links are the same as in NORMAL. Only the
                // head of the chain differs.
                setValidatorResendALG();
                break;
            // Any other type creates no validators, so the fields stay null.
            default:

        }


    }

    /**
     * 生成发放明细 算法
     */
    private void setValidatorALG() {
        calStatusValidator.setNextValidator(calPayItemValidator);
        calPayItemValidator.setNextValidator(paySettingValidator);
    }

    /**
     * 重新生成发放明细 算法
     */
    private void setValidatorResendALG() {
        resendStatusValidator.setNextValidator(calPayItemValidator);
        calPayItemValidator.setNextValidator(paySettingValidator);
    }

    /**
     * 开始执行计算器校验
     *
     * @param calPerson 计算人员
     */
    public List<String> validator(CreatePayDetailDTO calPerson) {
        // Stays an empty list for types that are neither NORMAL nor RESEND.
        List<String> validator = new ArrayList<String>(10);
        // 根据类型选择不同算法
        switch (type) {
            case NORMAL:
                // 从核算状态开始顺序校验
                validator = calStatusValidator.validator(calPerson);
                break;
            case RESEND:
                // 从重新生成状态开始顺序校验
                validator = resendStatusValidator.validator(calPerson);
                break;
            default:

        }

        // Holds only the messages of the first link that failed, because each link forwards to the
        // next only when it found no error.
        return validator;

    }

    /**
     * 开始执行汇率校验
     *
     * @param currencyIdsMapCurrencyNames 币种转换 key：币种Id字符串，value：币种转换错误对象
     * @return 异常信息
     */
    public List<String> validatorExchange(Map<String, ExchangeRateError> currencyIdsMapCurrencyNames) {
        // Produces one message per map entry, and an empty list for an empty map.
        return exchangeRateValidator.validator(currencyIdsMapCurrencyNames);

    }

    /**
     * 开始执行银行卡校验
     *
     * @param salaryFileNotBankCardMap key：勾选了发放方式为银行转账，但未维护收款账号的人员档案Id  value：对应人员档案编号
     * @return 异常信息
     */
    public List<String> validatorBankCard(Map<Long, String> salaryFileNotBankCardMap) {
        // Produces one message per person-file entry.
        return notBankCardValidator.validator(salaryFileNotBankCardMap);
    }
}

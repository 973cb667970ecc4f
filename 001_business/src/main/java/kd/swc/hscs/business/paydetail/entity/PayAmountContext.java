/*
 * Runs one BasePayItemStrategy for a receiving-item priority: getPayAmount logs the priority code
 * and returns whatever the strategy computes from the PayItemPriorityDTO.
 */
package kd.swc.hscs.business.paydetail.entity;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.paydetail.payamount.BasePayItemStrategy;

/**
 * @Description 按收款项优先级策略计算收款金额
 */
public class PayAmountContext {
    private static final Log logger = LogFactory.getLog(PayAmountContext.class);

    private BasePayItemStrategy strategy;

    public PayAmountContext(BasePayItemStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * The priority must be set on the DTO first; a null priority throws at the log call before the
     * strategy runs.
     */
    public PayAmountInfoDTO getPayAmount(PayItemPriorityDTO payItemPriorityDTO){
        logger.info("Priority is {}",payItemPriorityDTO.getPriority().getCode());
        return strategy.strategyMethod(payItemPriorityDTO);
    }
}

/*
 * Base for the strategies that turn one queued pay setting entry into a paid amount, reporting
 * missing exchange rates through the shared OBSERVER.
 */
package kd.swc.hscs.business.paydetail.payamount;

import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;

/**
 * 核算项目应发
 */
public abstract class BasePayItemStrategy {

    ExchangeRateObserver OBSERVER;

    public abstract PayAmountInfoDTO strategyMethod(PayItemPriorityDTO payItemPriorityDTO);
}

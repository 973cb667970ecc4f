/*
 * Pairs a PayAmountDTO with one pay setting and a priority mode, and keeps the PayAmountDTO's
 * pending counter in step. The constructor raises the counter and each getAmountDTO call lowers
 * it, so PayAmountDTO.isLastCounter turns true once every holder has read its amount.
 */
package kd.swc.hscs.business.paydetail.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 收款项优先级DTO
 */
public class PayItemPriorityDTO {
    // 收款项优先级模式
    private PriorityEnum priority;

    private PayAmountDTO amountDTO;
    private DynamicObject paySetting;
    public PayItemPriorityDTO(PayAmountDTO amountDTO,DynamicObject paySetting){
        // Counted before storing, so a null amountDTO throws here.
        amountDTO.addCounter();
        this.amountDTO = amountDTO;
        this.paySetting = paySetting;
    }

    public PriorityEnum getPriority() {
        return priority;
    }

    public void setPriority(PriorityEnum priority) {
        this.priority = priority;
    }

    /**
     * Each call lowers the shared counter, so read it once per holder; extra calls would make
     * isLastCounter true too early or drive the count below zero.
     */
    public PayAmountDTO getAmountDTO() {
        amountDTO.subtractCounter();
        return amountDTO;
    }

    /**
     * Replacing the DTO does not move any counter.
     */
    public void setAmountDTO(PayAmountDTO amountDTO) {
        this.amountDTO = amountDTO;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public void setPaySetting(DynamicObject paySetting) {
        this.paySetting = paySetting;
    }

    /**
     * True for COVER_AMOUNT and TARGET_AMOUNT; false for every other mode, including an unset
     * priority.
     */
    public boolean isAmount(){
        return PriorityEnum.COVER_AMOUNT == priority || PriorityEnum.TARGET_AMOUNT == priority;
    }
}

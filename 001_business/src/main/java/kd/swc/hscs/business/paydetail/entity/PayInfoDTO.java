/*
 * Wraps one PayAmountInfoDTO with the payment routing data: the in-system transfer interconnection
 * flag and the receiving organization, both null until their setters are called.
 */
package kd.swc.hscs.business.paydetail.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class PayInfoDTO {
    private PayAmountInfoDTO payAmountInfo;

    /**
     * 系统内转账互联标识
     */
    private String cashInterGration;

    /**
     * 收款组织
     */
    private DynamicObject payOrgEnt;

    public PayInfoDTO(PayAmountInfoDTO payAmountInfo){
        this.payAmountInfo = payAmountInfo;
    }

    public PayAmountInfoDTO getPayAmountInfo() {
        return payAmountInfo;
    }

    public void setPayAmountInfo(PayAmountInfoDTO payAmountInfo) {
        this.payAmountInfo = payAmountInfo;
    }

    public String getCashInterGration() {
        return cashInterGration;
    }

    public void setCashInterGration(String cashInterGration) {
        this.cashInterGration = cashInterGration;
    }

    public DynamicObject getPayOrgEnt() {
        return payOrgEnt;
    }

    public void setPayOrgEnt(DynamicObject payOrgEnt) {
        this.payOrgEnt = payOrgEnt;
    }
}

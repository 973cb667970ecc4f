/*
 * Holds two lookup maps keyed by Long id, one of pay subject records and one of personal bank card
 * records, so later steps can resolve a receiving account by id. Both maps are kept by reference.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 收款银行信息
 */
public class CreatePayInfoDTO {

    private Map<Long, DynamicObject> paySubjectIdMap;
    private Map<Long, DynamicObject> perBankCardIdMap;

    public CreatePayInfoDTO(Map<Long, DynamicObject> paySubjectIdMap, Map<Long, DynamicObject> perBankCardIdMap) {
        this.paySubjectIdMap = paySubjectIdMap;
        this.perBankCardIdMap = perBankCardIdMap;
    }

    public Map<Long, DynamicObject> getPaySubjectIdMap() {
        return paySubjectIdMap;
    }

    public void setPaySubjectIdMap(Map<Long, DynamicObject> paySubjectIdMap) {
        this.paySubjectIdMap = paySubjectIdMap;
    }

    public Map<Long, DynamicObject> getPerBankCardIdMap() {
        return perBankCardIdMap;
    }

    public void setPerBankCardIdMap(Map<Long, DynamicObject> perBankCardIdMap) {
        this.perBankCardIdMap = perBankCardIdMap;
    }
}

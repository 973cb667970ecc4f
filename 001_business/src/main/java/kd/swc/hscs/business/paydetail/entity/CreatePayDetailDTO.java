/*
 * Carries one person's input for pay detail generation: the calculation person, that person's
 * calculation table rows and the pay setting. The shared CreatePayDetailCommonDTO is not a
 * constructor argument, so it must be attached with setCommonDTO before any step that reads
 * getCommonDTO.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 生成工资明细核算过程中传递参数DTO
 */
public class CreatePayDetailDTO {

    private DynamicObject calPerson;
    private List<DynamicObject> calTableList;
    private DynamicObject paySetting;

    /**
     * Null until setCommonDTO is called; many per-person DTOs can point to the same shared
     * instance.
     */
    private CreatePayDetailCommonDTO commonDTO;

    public CreatePayDetailDTO(DynamicObject calPerson, List<DynamicObject> calTableList, DynamicObject paySetting ) {
        this.calPerson = calPerson;
        this.calTableList = calTableList;
        this.paySetting = paySetting;
    }

    public DynamicObject getCalPerson() {
        return calPerson;
    }

    public void setCalPerson(DynamicObject calPerson) {
        this.calPerson = calPerson;
    }

    public List<DynamicObject> getCalTableList() {
        return calTableList;
    }

    public void setCalTableList(List<DynamicObject> calTableList) {
        this.calTableList = calTableList;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public void setPaySetting(DynamicObject paySetting) {
        this.paySetting = paySetting;
    }

    public CreatePayDetailCommonDTO getCommonDTO() {
        return commonDTO;
    }

    public void setCommonDTO(CreatePayDetailCommonDTO commonDTO) {
        this.commonDTO = commonDTO;
    }
}

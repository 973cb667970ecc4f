/*
 * Base link of a validation chain. Each subclass runs its own check and then decides whether to
 * pass the same DTO to the link stored here.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.List;

import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

/**
 * 基础校验类
 */
public abstract class PayDetailBaseValidator {

    /**
     * 下一个校验类
     */
    private PayDetailBaseValidator nextValidator;

    /**
     * Null marks the end of the chain, and subclasses test for it before forwarding.
     */
    public PayDetailBaseValidator getNextValidator() {
        return nextValidator;
    }

    public void setNextValidator(PayDetailBaseValidator nextValidator) {
        this.nextValidator = nextValidator;
    }

    /**
     * 校验流程
     *
     * @param detailDTO DTO
     * @return 异常信息
     */
    abstract List<String> validator(CreatePayDetailDTO detailDTO);


}

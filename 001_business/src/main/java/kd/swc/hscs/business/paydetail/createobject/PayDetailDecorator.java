/*
 * Base of the decorator chain. It holds the wrapped layer and by default returns that layer's
 * object unchanged, so subclasses call super.createInfo() and then add their fields.
 */
package kd.swc.hscs.business.paydetail.createobject;

import kd.bos.dataentity.entity.DynamicObject;

public class PayDetailDecorator implements PayDetailInterface {

    protected PayDetailInterface payDetailInfo;

    public PayDetailDecorator(PayDetailInterface payDetailInfo) {
        this.payDetailInfo = payDetailInfo;
    }

    @Override
    public DynamicObject createInfo() {
       return payDetailInfo.createInfo();
    }
}

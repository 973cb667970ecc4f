/*
 * One layer of pay-detail building, where each call returns the pay-detail object built so far.
 */
package kd.swc.hscs.business.paydetail.createobject;

import kd.bos.dataentity.entity.DynamicObject;

public interface PayDetailInterface {

    DynamicObject createInfo();
}

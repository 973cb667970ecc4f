/*
 * Outermost layer, which adds the agency payer organization, account and bank to the detail built
 * by the wrapped layers.
 */
package kd.swc.hscs.business.paydetail.createobject;

import kd.bos.dataentity.entity.DynamicObject;

public class PayInfoDecorator extends PayDetailDecorator {

    private DynamicObject payOrgEnt;

    public PayInfoDecorator(PayDetailInterface payDetailInfo, DynamicObject payOrgEnt) {
        super(payDetailInfo);
        this.payOrgEnt = payOrgEnt;
    }

    @Override
    public DynamicObject createInfo() {
        DynamicObject payDetail = super.createInfo();

        // With no agency payment entry, the three agency fields stay unset and the inner object is
        // returned as is.
        if (payOrgEnt == null) {
            return payDetail;
        }

        payDetail.set("agentpayorg", payOrgEnt.getLong("agentpayorg.id"));
        payDetail.set("agentpayaccount", payOrgEnt.getString("agentpayaccount"));
        payDetail.set("agentpaybank", payOrgEnt.getLong("agentpaybank.id"));
        return payDetail;
    }
}

// Stand-in for the platform SDK (kd.sdk.swc): event carrying the calculation persons built before saving.
package kd.sdk.swc.hsas.common.events.calperson;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AfterAddCalpersonEvent {
    private final DynamicObjectCollection calPersons;

    public AfterAddCalpersonEvent(DynamicObjectCollection calPersons) {
        this.calPersons = calPersons;
    }
}

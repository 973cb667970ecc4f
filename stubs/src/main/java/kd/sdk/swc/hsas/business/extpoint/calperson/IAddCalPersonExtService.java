// Stand-in for the platform SDK (kd.sdk.swc): extension point around building calculation persons.
package kd.sdk.swc.hsas.business.extpoint.calperson;

import kd.sdk.swc.hsas.common.events.calperson.AddJudeUpdateFieldsEvent;
import kd.sdk.swc.hsas.common.events.calperson.AfterAddCalpersonEvent;

public interface IAddCalPersonExtService {
    default void addJudeUpdateFields(AddJudeUpdateFieldsEvent event) {
    }

    default void afterPackagePerson(AfterAddCalpersonEvent event) {
    }
}

// Stand-in for the platform SDK (kd.sdk.swc): event carrying the extra fields compared when refreshing persons.
package kd.sdk.swc.hsas.common.events.calperson;

import java.util.List;

public class AddJudeUpdateFieldsEvent {
    private final List<String> fields;

    public AddJudeUpdateFieldsEvent(List<String> fields) {
        this.fields = fields;
    }
}

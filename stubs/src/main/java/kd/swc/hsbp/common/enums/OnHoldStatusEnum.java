// Stand-in for the sister module (kd.swc.hsbp): status of an on-hold bill.
package kd.swc.hsbp.common.enums;

// Release 1, on hold 2 and stop pay 4 agree with hsas_calperson.onholdstatus.
public enum OnHoldStatusEnum {
    STATUS_SAVE(0),
    STATUS_RELEASE(1),
    STATUS_ONHOLD(2),
    STATUS_TOPAY(3),
    STATUS_STOPPAY(4);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

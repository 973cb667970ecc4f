// Stand-in for the sister module (kd.swc.hsbp): which calc-person lock a task operation takes.
package kd.swc.hsbp.common.enums;

public enum CalPersonLockEnum {
    ADD,
    UPDATE
}

// Stand-in for the sister module (kd.swc.hsbp): how pay details are created (switch selector).
package kd.swc.hsbp.common.enums;

public enum CreatePayDetailType {
    NORMAL,
    RESEND
}

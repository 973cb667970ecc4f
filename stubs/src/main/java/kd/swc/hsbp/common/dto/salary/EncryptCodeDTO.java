// Stand-in for the sister module (kd.swc.hsbp): an encryption type or level of a payslip view (only its code is read).
package kd.swc.hsbp.common.dto.salary;

public class EncryptCodeDTO {
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

package kd.swc.hscs.mservice.api;

/**
 * Releases or recovers one salary slip by ID, returning a text result.
 */
public interface ISalarySlipService {

    /**
     * 工资条下发
     * 
     * @param slipId 单据id
     */
    String calSalarySlipRelease(Long slipId);

    /**
     * 取消工资条下发
     * 
     * @param slipId 单据id
     */
    String calSalarySlipRecover(Long slipId);
}

package kd.swc.hscs.common.constants;

import java.math.BigDecimal;

import kd.swc.hsbp.common.constants.SWCCostConstants;

/**
 * Constants of cost configuration. Cost proportions are percentages, so a full allotment is
 * HUNDRED.
 */
public class CostCfgConstants {

    public static final BigDecimal HUNDRED = new BigDecimal(100);

    private CostCfgConstants() {
    }

    /**
     * The cost source types a cost configuration can come from: employee, position, salary file
     * item, salary file, salary item and department.
     */
    public static Long[] getAvailableSourceType() {
        return new Long[] {SWCCostConstants.COST_TYPE_EMP, SWCCostConstants.COST_TYPE_POST,
                SWCCostConstants.COST_TYPE_SALARYFILEITEM, SWCCostConstants.COST_TYPE_SALARYFILE,
                SWCCostConstants.COST_TYPE_ITEM, SWCCostConstants.COST_TYPE_DEPT};
    }
}

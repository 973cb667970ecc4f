// Stand-in for the sister module (kd.swc.hsbp): cost allocation constants.
package kd.swc.hsbp.common.constants;

public class SWCCostConstants {
    // Ids of the cost source types (sourcetype of cost configurations).
    public static final Long COST_TYPE_EMP = 1010L;
    public static final Long COST_TYPE_POST = 1020L;
    public static final Long COST_TYPE_DEPT = 1030L;
    public static final Long COST_TYPE_SALARYFILE = 1040L;
    public static final Long COST_TYPE_SALARYFILEITEM = 1050L;
    public static final Long COST_TYPE_ITEM = 1060L;
    // Ids of the cost mapping objects (mapobj).
    public static final Long MAPOBJ_SALARYITEM = 2010L;
    public static final Long MAPOBJ_PAYROLLGROUP = 2020L;
}

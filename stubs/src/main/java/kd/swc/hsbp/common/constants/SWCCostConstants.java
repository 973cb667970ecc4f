// Stand-in for the sister module (kd.swc.hsbp): cost allocation constants.
package kd.swc.hsbp.common.constants;

public class SWCCostConstants {
    // Ids of the cost source types (sourcetype of cost configurations); the module's SQL names 1080 (salary file
    // item), 1070 (salary file) and 1050/1030/1060 (the basic ones: employee, department, position).
    public static final Long COST_TYPE_EMP = 1050L;
    public static final Long COST_TYPE_POST = 1060L;
    public static final Long COST_TYPE_DEPT = 1030L;
    public static final Long COST_TYPE_SALARYFILE = 1070L;
    public static final Long COST_TYPE_SALARYFILEITEM = 1080L;
    public static final Long COST_TYPE_ITEM = 1010L;
    // Ids of the cost mapping objects (mapobj).
    public static final Long MAPOBJ_SALARYITEM = 2010L;
    public static final Long MAPOBJ_PAYROLLGROUP = 2020L;
}

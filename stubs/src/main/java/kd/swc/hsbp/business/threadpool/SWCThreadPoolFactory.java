// Stand-in for the sister module (kd.swc.hsbp): the module's named thread pools.
package kd.swc.hsbp.business.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Async;

public class SWCThreadPoolFactory {
    private static final int THREADS = 8;
    private static final Map<String, SWCThreadPool> POOLS = new ConcurrentHashMap<>();

    private static SWCThreadPool pool(String name) {
        return POOLS.computeIfAbsent(name, k -> new SWCThreadPool(Async.pool(k, THREADS)));
    }

    public static SWCThreadPool getAftercalAsyncThreadpool() {
        return pool("SWC_AFTERCAL_ASYNC");
    }

    public static SWCThreadPool getCalCancelThreadpool() {
        return pool("SWC_CALCANCEL");
    }

    public static SWCThreadPool getCalpersonQueryThreadPool() {
        return pool("SWC_CALPERSON_QUERY");
    }

    public static SWCThreadPool getCalpersonSaveThreadPool() {
        return pool("SWC_CALPERSON_SAVE");
    }

    public static SWCThreadPool getCommonAsyncThreadpool() {
        return pool("SWC_COMMON_ASYNC");
    }

    public static SWCThreadPool getCostdetailCalThreadpool() {
        return pool("SWC_COSTDETAIL_CAL");
    }

    public static SWCThreadPool getCostsetupCalThreadpool() {
        return pool("SWC_COSTSETUP_CAL");
    }

    public static SWCThreadPool getCostsetupSaveThreadpool() {
        return pool("SWC_COSTSETUP_SAVE");
    }

    public static SWCThreadPool getFormulaCalThreadpool() {
        return pool("SWC_FORMULA_CAL");
    }

    public static SWCThreadPool getHisdataIntegrateThreadpool() {
        return pool("SWC_HISDATA_INTEGRATE");
    }

    public static SWCThreadPool getPaydetailCreateThreadpool() {
        return pool("SWC_PAYDETAIL_CREATE");
    }

    public static SWCThreadPool getSalarySlipOpThreadpool() {
        return pool("SWC_SALARYSLIP_OP");
    }

    public static SWCThreadPool getServerlessCreateThreadpool() {
        return pool("SWC_SERVERLESS_CREATE");
    }
}

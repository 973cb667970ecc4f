/*
 * Generates pay details on the calling thread by delegating to a new CreatePayDetailService and
 * returning its PayDetailResult as is.
 */
package kd.swc.hscs.mservice;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.vo.PayDetailResult;
import kd.swc.hscs.business.paydetail.CreatePayDetailService;
import kd.swc.hscs.mservice.api.IPayDetailService;

public class PayDetailService implements IPayDetailService {
    private static final Log log = LogFactory.getLog(PayDetailService.class);

    /**
     * 工资单生成
     *
     * @param calPersonIds
     * @param type
     * @param calPayRollTaskId
     * @return
     */
    @Override
    public PayDetailResult synCreatePayDetail(List<Long> calPersonIds, CreatePayDetailType type, Long calPayRollTaskId) {
        CreatePayDetailService payDetailService = new CreatePayDetailService();
        // The last two arguments are always null from this entry point; only person ids, type and
        // task id come from the caller.
        return payDetailService.createPayDetail(calPersonIds, type, calPayRollTaskId, null, null);
    }
}

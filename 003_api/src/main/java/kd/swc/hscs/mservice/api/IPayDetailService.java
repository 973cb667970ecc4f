/*
 * Declares one operation that creates pay details for a list of persons, given a
 * CreatePayDetailType and an import issue, and returns a PayDetailResult.
 */
package kd.swc.hscs.mservice.api;

import java.util.List;

import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.vo.PayDetailResult;

public interface IPayDetailService {

    public PayDetailResult synCreatePayDetail(List<Long> persons, CreatePayDetailType createPayDetailType,
        Long importIssueId);

}

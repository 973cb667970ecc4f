/*
 * Declares one calculation entry point that takes and returns string-keyed maps of untyped values.
 */
package kd.swc.hscs.mservice.api;

import java.util.Map;

public interface IDataGradeCalService {

    /**
     * 数据分级计算入口
     */
    public Map<String, Object> calculation(Map<String, Object> param);

}

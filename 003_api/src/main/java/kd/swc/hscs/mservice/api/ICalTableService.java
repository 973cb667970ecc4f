package kd.swc.hscs.mservice.api;

import java.util.Map;

/**
 * 核算结果单数据服务
 */
public interface ICalTableService {

    /**
     * 校验是否可以修改状态
     * @param param 入参
     * @return data 校验结果
     */
    @Deprecated
    public Map<String, Object> validateCalState(Map<String, Object> param);

    /**
     * 更新个税数据状态
     *
     * @param param 入参
     */
    @Deprecated
    public void updateTaxDataState(Map<String, Object> param);

}

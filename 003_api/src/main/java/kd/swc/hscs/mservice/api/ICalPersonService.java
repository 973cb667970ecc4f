package kd.swc.hscs.mservice.api;

import java.util.List;

/**
 * 核算人员服务
 */
public interface ICalPersonService {

    /**
     * 校验并生成核算人员
     * 
     * @param taskId 核算任务ID
     * @return 校验结果
     */
    public String addCalPersonWhenCreateTask(Long taskId);

    /**
     * 校验并生成核算人员
     *
     * @param taskId 核算任务ID
     * @param alentId 模板ID
     * @return 校验结果
     */
    String addCalPersonByTemplateWhenCreateTask(Long taskId, Long alentId);

    /**
     * 校验并生成核算人员
     *
     * @param taskId 核算任务ID
     * @param personIds 人员ID集合
     * @param alsoGenNormal 是否同时生成
     * @return 校验结果
     */
    String addCalPerson(Long taskId, List<Long> personIds, Boolean alsoGenNormal);

    /**
     * 添加核算人员
     * 
     * @param taskId 核算任务ID
     * @param personIds 人员ID集合
     * @return 人员ID集合
     */
    List<Long> addCalPersonForApi(Long taskId, List<Long> personIds);

    /**
     * 修改核算人员
     * 
     * @param taskId 核算任务ID
     * @param addPersonIds 新增人员
     * @param updatePersonIds 修改人员
     * @param delPersonIds 删除人员
     * @return 处理结果
     */
    String updateCalPerson(Long taskId, List<Long> addPersonIds, List<Long> updatePersonIds,
        List<Long> delPersonIds);

    /**
     * 查询需要刷新的人员信息
     * 
     * @param taskId 核算任务ID
     * @param imPersonIds 人员ID集合
     * @param source 场景
     * @return 查询结果
     */
    String getCalRefreshList(Long taskId, List<Long> imPersonIds, String source);

}

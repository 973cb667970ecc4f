package kd.swc.hscs.mservice.api;

/**
 * Import task operations, each scoped by organization and import issue ID; only the data check
 * also takes a group ID.
 */
public interface IImportTaskService {
    /**
     * 数据校验
     * 
     * @param orgId 组织id
     * @param importIssueId 导入任务id
     * @param importGroupId 导入分组id
     */
    void hisDataCheck(Long orgId, Long importIssueId, String importGroupId);

    /**
     * 写入核算动态表
     * 
     * @param orgId 组织id
     * @param importIssueId 导入任务id
     */
    void writeIn(Long orgId, Long importIssueId);

    /**
     * 取消写入核算动态表
     * 
     * @param orgId 组织id
     * @param importIssueId 导入任务id
     */
    void unWriteIn(Long orgId, Long importIssueId);
}

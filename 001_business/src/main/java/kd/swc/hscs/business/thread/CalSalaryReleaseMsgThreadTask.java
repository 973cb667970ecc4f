/*
 * Sends in-app notifications for issued salary slips on a pool thread. run() installs the captured
 * request context and then calls releaseSendMsg. That method resolves person ids to user ids
 * through the hrpi getUserIdByPersonInfo service and writes each user id onto the caller's DTOs.
 * It then builds one message per template entry of each slip with initMessageInfo and sends each
 * message. A slip whose person has no mapped user gets no messages.
 */
package kd.swc.hscs.business.thread;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 *薪酬发放发送通知
 *
 */
public class CalSalaryReleaseMsgThreadTask implements Runnable {
    private static final Log log = LogFactory.getLog(CalSalaryReleaseMsgThreadTask.class);
    private RequestContext requestContext;
    private List<CalSalarySlipDTO> calSalarySlipList;

    public CalSalaryReleaseMsgThreadTask(RequestContext requestContext, List<CalSalarySlipDTO> calSalarySlipList) {
        this.requestContext=requestContext;
        this.calSalarySlipList=calSalarySlipList;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(this.requestContext);
        releaseSendMsg(this.calSalarySlipList);
    }
    /**
     * 发放发送通知
     */
    private void releaseSendMsg(List<CalSalarySlipDTO> calSalarySlipList) {
        // 根据人员ids,获取人员关联的用户id
        Map<Long, Long> personIdMapByUserIds=getPersonIdsMapByUserIdIds(calSalarySlipList.stream().map(CalSalarySlipDTO::getPersonId).collect(Collectors.toList()));
        // Persons missing from the map get a null user id, which makes the loop below skip them.
        // If the lookup reports failure, the map is empty and every slip is skipped.
        calSalarySlipList.forEach(calSalarySlipDTO -> {
            calSalarySlipDTO.setUserId(personIdMapByUserIds.get(calSalarySlipDTO.getPersonId()));
        });
        // Each template entry of each slip becomes its own message, sent one at a time. Slips
        // without a user id are skipped, and a failed send is logged without stopping the rest.
        for(CalSalarySlipDTO salarySlipDTO:calSalarySlipList){
            if (salarySlipDTO.getUserId() == null) {
                continue;
            }
            List<MessageInfo> infos=initMessageInfo(salarySlipDTO);
            for(MessageInfo info:infos){
                try {
                    MessageCenterServiceHelper.sendMessage(info);
                } catch (Exception e) {
                    log.error("CalSalaryReleaseMsgThreadTask sendMessage error", e);
                }
            }
        }
    }
    private List<MessageInfo> initMessageInfo(CalSalarySlipDTO salarySlipDTO){
        List<CalSalarySlipMSGDTO> msgdtos=salarySlipDTO.getMsgdtos();
        // One message per template entry, so a slip with an empty entry list produces no messages.
        List<MessageInfo> infos =new ArrayList(msgdtos.size());
        for(CalSalarySlipMSGDTO msgdto:msgdtos){
            MessageInfo info=new MessageInfo();
            // Each message is addressed only to the owner of this slip.
            info.setUserIds(Collections.singletonList(salarySlipDTO.getUserId()));
            info.setType("message");
            // 工资条展示实体
            info.setEntityNumber("hsas_salaryslip");
            // Links the message to this slip's record in the hsas_salaryslip entity named above.
            info.setBizDataId(salarySlipDTO.getPrimaryKey());
            // 消息模板场景
            info.setTplScene(msgdto.getTplScenel());
            // 通知类型
            info.setNotifyType(msgdto.getNotifyType());
            // 消息的标签
            info.setTag(ResManager.loadKDString("工资条查询通知","CalSalaryReleaseMsgThreadTask_0","swc-hscs-business",new Object[0]));
            info.setTitle(ResManager.loadKDString("工资条查询通知","CalSalaryReleaseMsgThreadTask_0","swc-hscs-business",new Object[0]));
            // A missing start or end date becomes an empty string, so a slip without an end date
            // reads as the start date followed by a bare dash.
            String startDate=salarySlipDTO.getStartdate()==null ? "": SWCDateTimeUtils.format(salarySlipDTO.getStartdate(),"yyyy-MM-dd");
            String endDate=salarySlipDTO.getEnddate()==null?"":SWCDateTimeUtils.format(salarySlipDTO.getEnddate(),"yyyy-MM-dd");
            // {0} and {1} in the localized text receive the start and end strings built above.
            info.setContent(MessageFormat.format(ResManager.loadKDString("您好:\r\n您{0}-{1}的薪资数据已发至移动端工资条应用中，可前往查询，谢谢！","CalSalaryReleaseMsgThreadTask_1",
                    "swc-hscs-business",new Object[0]),
                    startDate, endDate));
            infos.add(info);
        }
        return infos;
    }
    /**
     * person和user关联获取
     * @param personIds 工资条的人员Ids
     * @return 人员id到用户id的映射
     */
    private Map<Long,Long> getPersonIdsMapByUserIdIds(List<Long> personIds ){
        // Stays empty when the service reports failure, which leaves every user id null for the
        // caller.
        Map<Long,Long> personUserRelMap = new HashMap<>(16);
        Map<String, List<Long>> idMaps = new HashMap<>(16);
        idMaps.put("person",personIds);
        Map<String, Object> resultMap = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo",new Object[] {idMaps});
        // The code relies on this flag alone; data is read only when it is true.
        Boolean success = (Boolean)resultMap.get("success");
        if (success) {
            Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) resultMap.get("data");
            // Each entry's "user" value is cast to Long. Persons absent from data stay unmapped.
            data.forEach((personId, userInfo) -> personUserRelMap.put(personId, (Long) userInfo.get("user")));
        }
        return personUserRelMap;
    }
}

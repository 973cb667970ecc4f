/*
 * Fills a new hsas_paydetail object with the data that every pay detail of one calculation person
 * shares: result and task ids, pay state, organization and position data, period text, and default
 * offer and agency states. It is the innermost layer that the decorators wrap. Each createInfo
 * call returns a fresh object built from the same person.
 */
package kd.swc.hscs.business.paydetail.createobject;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PayDetailBaseInfo implements PayDetailInterface {

    private static final String STORAGE_STATUS = "0";

    private static final String PREPARE_STATUS = "1";

    private Set<String> preparePayDetailCalStatusSet =
        new HashSet<>(Arrays.asList(CalStateEnum.APPROVAL.getCode(), CalStateEnum.APPROVALED.getCode()));

    /**
     * The helper is used only to make an empty object of the pay detail entity, and nothing is
     * read or saved through it here.
     */
    private SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");

    private DynamicObject payCalPerson;

    public PayDetailBaseInfo(DynamicObject payCalPerson) {
        this.payCalPerson = payCalPerson;
    }

    /**
     * 发放明细基础数据
     */
    @Override
    public DynamicObject createInfo() {

        DynamicObject payDetail = helper.generateEmptyDynamicObject();

        // The person must have a calculation task and a salary file version, since both are
        // dereferenced without a null check.
        DynamicObject calTask = payCalPerson.getDynamicObject("caltask");
        // 核算结果
        payDetail.set("caltableid", payCalPerson.getLong("calresultid"));
        Long calPersonId = payCalPerson.getLong("id");
        payDetail.set("calpersonid", calPersonId);
        payDetail.set("caltask", calTask.getLong("id"));
        // 暂存状态根据核算状态判断
        String calStatus = payCalPerson.getString("calstatus");
        // Example: a calstatus equal to the APPROVALED code gives paystate 1, while any other
        // value, including null, gives 0.
        String payState = preparePayDetailCalStatusSet.contains(calStatus) ? PREPARE_STATUS : STORAGE_STATUS;
        payDetail.set("paystate", payState);
        // 停发状态
        String onHoldStatus = payCalPerson.getString("onholdstatus");
        payDetail.set("onholdstatus", onHoldStatus);

        DynamicObject salaryFilev = payCalPerson.getDynamicObject("salaryfilev");
        // 人员组
        payDetail.set("empgroup", salaryFilev.getLong("empgroup.id"));
        // 员工号
        payDetail.set("number", salaryFilev.getString("person.number"));
        // 薪资核算组
        payDetail.set("payrollgroup", payCalPerson.getLong("caltask.payrollgroup.id"));
        long orgId = payCalPerson.getLong("org.id") ;
        payDetail.set("org",orgId);
        long adminOrgId = payCalPerson.getLong("adminorg.id");
        payDetail.set("adminorg",adminOrgId);
        // Company, department, position and job come from the person's position-organization
        // relation, while org and adminorg above come directly from the person.
        long company = payCalPerson.getLong("empposorgrelhrv.company.id");
        // 公司
        payDetail.set("company",company);
        long department = payCalPerson.getLong("empposorgrelhrv.adminorg.id");
        // 部门
        payDetail.set("department",department);
        long position = payCalPerson.getLong("empposorgrelhrv.position.id");
        // 岗位
        payDetail.set("position",position);
        long job = payCalPerson.getLong("empposorgrelhrv.job.id");
        // 职位
        payDetail.set("job",job);
        long laborRelStatus = payCalPerson.getLong("empentrelv.laborrelstatus.id");
        payDetail.set("laborrelstatus",laborRelStatus);
        long laborRelType = payCalPerson.getLong("empentrelv.laborreltype.id");
        payDetail.set("laborreltype",laborRelType);
        Date payRollDate = calTask.getDate("payrolldate");
        payDetail.set("payrolldate", calTask.getDate("payrolldate"));
        // 获取核算期间
        String calCount = calTask.getString("calcount");
        // calperiod is left unset when the payroll date is missing or calcount is empty. Otherwise
        // the localized pattern is filled with year, month and count. The year is passed as a
        // string so MessageFormat prints it without a grouping separator.
        if (null != payRollDate && SWCStringUtils.isNotEmpty(calCount)) {
            String calPeriod = MessageFormat.format(ResManager.loadKDString("{0}年{1}月第{2}次", "PayDetailBaseInfo_0", "swc-hscs-business", new Object[0]),
                String.valueOf(SWCDateTimeUtils.getYear(payRollDate)),
                SWCDateTimeUtils.getMonth(payRollDate), calCount);
            payDetail.set("calperiod", calPeriod);
        }
        // 默认发放
        payDetail.set("bankofferstatus", "1");
        payDetail.set("bankoffertimes", 0);
        payDetail.set("abandonedstatus",Boolean.FALSE);
        payDetail.set("agencypaystate", "0");
        // 薪资档案
        payDetail.set("salaryfilehis", payCalPerson.getLong("salaryfilev.id"));
        payDetail.set("payrollscene",calTask.getLong("payrollscene.id"));
        // createtime is the server time when the object is built, not when it is saved.
        payDetail.set("createtime", new Date());
        return payDetail;
    }
}

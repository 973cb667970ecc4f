/*
 * Finds the payroll period just before a calculation task's period. It loads the task's start date
 * and period type, then lists all periods of that type ordered by start date and numbers them from
 * 1. It locates the task's start date among them and returns the previous period's start and end
 * dates under "startdate" and "enddate". A missing task, a start date that matches no period, or a
 * task in the first period yields an empty map.
 */
package kd.swc.hscs.business.cal.fetchdata.custfetch;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hscs.service.api.ICustFetchService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 计算规则扩展demo ---- 取核算任务上一核薪期间的起止日期
 */
public class PeriodInfoServiceImplDemo implements ICustFetchService {

    @Override
    public Map<Long, Map<String, Object>> fetchDataCalPerson(List<Long> calPersonIdList,
            Map<Long, Map<String, Object>> paramsMap) {
        // Not used by this task-level rule; callers get null.
        return null;
    }

    @Override
    public Map<String, Object> fetchDataCalTask(Long calTaskId, Map<String, Object> paramsMap) {

        Map<String, Object> result = new HashMap<>(2);
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            QFilter filter = new QFilter("id", "=", calTaskId);
            // 核算任务主键，核算任务开始日期，核算任务的核薪期间类型
            DynamicObject calTask = helper.queryOriginalOne("id,startdate,periodtype.id", new QFilter[] { filter });

            // An unknown task id gives an empty result instead of an error.
            if (calTask == null) {
                return result;
            }

            long periodTypeId = calTask.getLong("periodtype.id");

            Map<Integer, Map<String, Date>> periodDatesByIndex = new HashMap<>(16);

            // Both sides of the start-date lookup go through the same formatDateToDate call, so
            // the keys compare equal; if two periods share a start date, the later index wins.
            Map<Date, Integer> periodIndexByStartDate = new HashMap<>(16);
            // 查询出核薪期间数据
            helper = new SWCDataServiceHelper("hsbs_calperiod");
            filter = new QFilter("periodtypeid", "=", periodTypeId);
            // 核薪期间主键，核薪期间开始日期，核薪期间结束日期
            DynamicObjectCollection dynamicObjects =
                    helper.queryOriginalCollection("id,startdate,enddate", new QFilter[] { filter }, "startdate asc");

            for (int i = 0; i < dynamicObjects.size(); i++) {
                Date startDate = dynamicObjects.get(i).getDate("startdate");
                Date endDate = dynamicObjects.get(i).getDate("enddate");
                // 日期与下标 应该从1开始
                periodIndexByStartDate.put(SWCDateTimeUtils.formatDateToDate(startDate, "yyyy-MM-dd"), i + 1);

                Map<String, Date> singleMap = new HashMap<>(2);
                singleMap.put("startdate", startDate);
                singleMap.put("enddate", endDate);

                // periodDatesByIndex, key为期间的下标(例如1,2,3等)，value为当前期间对应的Map对象，Map对象中设置了开始、结束日期
                periodDatesByIndex.put(i + 1, singleMap);
            }

            // Example: with periods numbered 1, 2 and 3 and the task starting on period 3's start
            // date, index is 3 and period 2's dates are returned; a task in period 1 looks up
            // index 0, finds nothing and returns an empty map.
            Integer index = periodIndexByStartDate.get(SWCDateTimeUtils.formatDateToDate(calTask.getDate("startdate"), "yyyy-MM-dd"));
            if (index == null) {
                return result;
            }

            // 取上一期间
            index = index - 1;

            Map<String, Date> tempMap = periodDatesByIndex.get(index);
            if (tempMap != null) {
                result.put("startdate", tempMap.get("startdate"));
                result.put("enddate", tempMap.get("enddate"));
            }

            return result;
        } catch (Exception e) {
            // Any failure in the queries or date handling is rewrapped as a KDBizException
            // carrying the original message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }
}

/*
 * Custom data fetch for recalculation. It resolves each recalculated person to an employee number,
 * queries the matching salary files, and returns each person's deployment type name and admin org
 * name, keyed by recalculated person id. The parameters can narrow the files by file number and by
 * a latest effective date. The task-level fetch only echoes the input name.
 */
package kd.swc.hscs.business.cal.fetchdata.custfetch;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.sdk.swc.hscs.service.api.ICustFetchService;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CustFetchServiceImpl implements ICustFetchService {
    @Override
    public Map<Long, Map<String, Object>> fetchDataCalPerson(List<Long> calPersonIdList, Map<Long, Map<String, Object>> map) {
        //重算人员id为key，期望获得数据为value的map
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(calPersonIdList.size());

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] queryNumber = calPersonHelper.query("id,empnumber",new QFilter[]{new QFilter("id", QCP.in, calPersonIdList)});
        // When no persons match, the result is empty and no salary files are queried.
        if(queryNumber == null || queryNumber.length < 1){
            return resultMap;
        }
        // Blank or null employee numbers are kept out of the salary file filter.
        List<String> empNumberIdList = Arrays.asList(queryNumber).stream().map(obj -> obj.getString("empnumber")).filter(param -> {
            return param != null && param.length() > 0;
        }).collect(Collectors.toList());

        // Maps an employee number back to the recalculated person id; if two persons share a
        // number, the later one wins.
        Map<String,Long> empNumberMap = new HashMap<>(queryNumber.length);
        for (DynamicObject emNumberObj : queryNumber) {
            empNumberMap.put(emNumberObj.getString("empnumber"),emNumberObj.getLong("id"));
        }



        //获取人员数据的代码
        Set<String> numberList = new HashSet<>(16);
        // Only the first person's parameters are read for minbsed, so that date limits the files
        // for everyone.
        Map<String, Object> inputMap = map.get(calPersonIdList.get(0));
        // File numbers from all persons are pooled into one set, so each person may match any
        // listed file, not only their own.
        for (Map.Entry<Long, Map<String, Object>> mapEntry : map.entrySet()) {
            String number = (String)mapEntry.getValue().get("number");
            if (!StringUtils.isEmpty(number)){
                numberList.add(number);
            }
        }

        SWCDataServiceHelper fetchConfigItemHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter qFilter = new QFilter("employee.empnumber", QCP.in, empNumberIdList);
        if (null != numberList && numberList.size() > 0){
            qFilter.and(new QFilter("number", QCP.in, numberList));
        }

        // When minbsed converts to a date, only files effective on or before it remain.
        Date minbsed = (Date) ObjectConverter.convert(inputMap.get("minbsed"), Date.class, true);
        if (null != minbsed){
            qFilter.and(new QFilter("bsed", QCP.less_equals, minbsed));
        }
        //添加历史版本过滤条件
        BaseDataHisHelper.addHisVerFilter(qFilter);


        // Sorted by bsed ascending so that, for an employee with several files, the last put wins;
        // the result keeps the latest-effective file within the filter.
        DynamicObject[] DynamicObjects = fetchConfigItemHelper.query("id,number,employee.empnumber,bsed,depcytype.name,adminorg.name",
                new QFilter[]{qFilter},"bsed asc");
        for (DynamicObject dynamicObject : DynamicObjects) {
            Map<String, Object> calPersonMap = new HashMap<>();
            calPersonMap.put("depcytype", dynamicObject.getString("depcytype.name"));
            calPersonMap.put("adminorg", dynamicObject.getString("adminorg.name"));

            String empNumber = dynamicObject.getString("employee.empnumber");
            //key为重算人员id
            resultMap.put(empNumberMap.get(empNumber),calPersonMap);
        }
        return resultMap;
    }

    @Override
    public Map<String, Object> fetchDataCalTask(Long CalTaskId, Map<String, Object> map) {
        //获取并返回数据的代码
        Map<String, Object> calPersonMap = new HashMap<>();

        // Returns only the "name" entry of the input, which is null when absent.
        calPersonMap.put("name", map.get("name"));

        return calPersonMap;
    }


}

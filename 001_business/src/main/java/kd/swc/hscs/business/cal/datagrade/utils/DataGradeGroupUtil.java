/*
 * Groups cells into rows by their integer "rownum", one list per rownum from the first cell's
 * value to the last cell's, with cells kept in input order.
 */
package kd.swc.hscs.business.cal.datagrade.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description 分组集合
 */
public class DataGradeGroupUtil {

	public static List<List<Map<String, Object>>> groupCollection(List<Map<String, Object>> datas){
		List<List<Map<String, Object>>> list = new ArrayList<>(10);
		Map<String, Object> firstObj = datas.get(0);
		Map<String, Object> lastObj = datas.get(datas.size()-1);
		int lastIndex = (int)lastObj.get("rownum");
		int index = (int)firstObj.get("rownum");
		// Each pass scans every cell, so a missing rownum yields an empty row and cells outside
		// the range are dropped.
		while (index <= lastIndex){
			List<Map<String, Object>> coll = new ArrayList<>();
			for(Map<String, Object> obj : datas){
				int rowNum = (int)obj.get("rownum");
				if(rowNum == index){
					coll.add(obj);
				}
			}
			index ++;
			list.add(coll);
		}
		return list;
	}
}

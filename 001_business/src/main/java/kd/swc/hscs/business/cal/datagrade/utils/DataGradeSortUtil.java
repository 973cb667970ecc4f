package kd.swc.hscs.business.cal.datagrade.utils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 对集合进行排序
 */
public class DataGradeSortUtil {

	/**
	 * Sorts rows in place, ascending by the cell at index. The type is read from o1's fieldid. A
	 * blank fieldid, an id without '-' or a text type compares as equal; an empty integer sorts
	 * before a non-empty one, and two empty integers compare as equal.
	 * Collections.sort is stable, so such rows keep their input order. Decimal, amount and date
	 * values must be non-null.
	 */
	public static void sortList(List<List<Map<String, Object>>> dataList, int index){
		Collections.sort(dataList, new Comparator<List<Map<String, Object>>>() {
			@Override
			public int compare(List<Map<String, Object>> o1, List<Map<String, Object>> o2) {

				Map<String, Object> obj1 = o1.get(index);
				Map<String, Object> obj2 = o2.get(index);

				String fieldId1 =  (String) obj1.get("fieldid");
				if (SWCStringUtils.isEmpty(fieldId1)) {
					return 0;
				}
				//"number-decimal-01"
				int idx = fieldId1.indexOf('-');
				if (idx != -1) {
					String valueType = fieldId1.substring(idx + 1, fieldId1.lastIndexOf('-'));

					Object value1 = obj1.get("value");
					Object value2 = obj2.get("value");

					if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {

						BigDecimal b1 = (BigDecimal) value1;
						BigDecimal b2 = (BigDecimal) value2;

						if (b1.compareTo(b2) < 0) {
							return -1;
						} else if (b1.compareTo(b2) == 0) {
							return 0;
						} else {
							return 1;
						}

					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {

						if (SWCObjectUtils.isEmpty(value1) || SWCObjectUtils.isEmpty(value2)) {
							return Boolean.compare(!SWCObjectUtils.isEmpty(value1), !SWCObjectUtils.isEmpty(value2));
						} else {

							// The cast unboxes, so integer cells must hold Integer values.
							int i1 = (int) value1;
							int i2 = (int) value2;

							if (i1 < i2) {
								return -1;
							} else if (i1 == i2) {
								return 0;
							} else if (i1 > i2) {
								return 1;
							}

						}

					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {

						BigDecimal b1 = (BigDecimal) value1;
						BigDecimal b2 = (BigDecimal) value2;

						if (b1.compareTo(b2) < 0) {
							return -1;
						} else if (b1.compareTo(b2) == 0) {
							return 0;
						} else {
							return 1;
						}

					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {

						Date d1 = (Date) value1;
						Date d2 = (Date) value2;

						if (d1.getTime() < d2.getTime()) {
							return -1;
						} else if (d1.getTime() == d2.getTime()) {
							return 0;
						} else {
							return 1;
						}

					}
				}

				return 0;
			}
		});
	}
}

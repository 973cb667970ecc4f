// Stand-in for the sister module (kd.swc.hsbp): tests a stored range filter against one set of field values.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.EntityStore;
import kd.swc.hsbp.common.enums.ConditionLogicTypeEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;

/**
 * The filter text is JSON: {"conditionLogicType": "1" (and) | "2" (or), "conditions": [{"fieldId": "adminorg.name",
 * "condition": RuleOperatorEnum value, "value": "A" or ["A", "B"] for in / not in}]}. An empty filter or one without
 * conditions matches everything.
 */
public class GeneralFilterCompareService {
    public boolean isMatch(String filter, Map<String, Object> values) {
        if (filter == null || filter.trim().isEmpty()) {
            return true;
        }
        JSONObject json = JSON.parseObject(filter);
        JSONArray conditions = json.getJSONArray("conditions");
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }
        boolean or = ConditionLogicTypeEnum.OR.getCode().equals(json.getString("conditionLogicType"));
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject c = conditions.getJSONObject(i);
            boolean match = matches(values.get(c.getString("fieldId")), c.getString("condition"), c.get("value"));
            if (match == or) {
                return or;
            }
        }
        return !or;
    }

    private boolean matches(Object actual, String operator, Object expected) {
        String text = actual == null ? "" : actual.toString();
        String wanted = expected == null ? "" : expected.toString();
        Integer cmp = EntityStore.compareValues(actual, expected);
        if (RuleOperatorEnum.EQUAL.getValue().equals(operator)) {
            return cmp != null && cmp == 0;
        } else if (RuleOperatorEnum.NOT_EQUAL.getValue().equals(operator)) {
            return cmp == null || cmp != 0;
        } else if (RuleOperatorEnum.GREATER_THAN.getValue().equals(operator)) {
            return cmp != null && cmp > 0;
        } else if (RuleOperatorEnum.GREATER_OR_EQUAL.getValue().equals(operator)) {
            return cmp != null && cmp >= 0;
        } else if (RuleOperatorEnum.LESS_THAN.getValue().equals(operator)) {
            return cmp != null && cmp < 0;
        } else if (RuleOperatorEnum.LESS_OR_EQUAL.getValue().equals(operator)) {
            return cmp != null && cmp <= 0;
        } else if (RuleOperatorEnum.IN.getValue().equals(operator)) {
            return listOf(expected).contains(text);
        } else if (RuleOperatorEnum.NOT_IN.getValue().equals(operator)) {
            return !listOf(expected).contains(text);
        } else if (RuleOperatorEnum.IS_NULL.getValue().equals(operator)) {
            return text.isEmpty();
        } else if (RuleOperatorEnum.IS_NOT_NULL.getValue().equals(operator)) {
            return !text.isEmpty();
        } else if (RuleOperatorEnum.CONTAINS.getValue().equals(operator)) {
            return text.contains(wanted);
        } else if (RuleOperatorEnum.NOT_CONTAINS.getValue().equals(operator)) {
            return !text.contains(wanted);
        } else if (RuleOperatorEnum.STARTS_WITH.getValue().equals(operator)) {
            return text.startsWith(wanted);
        } else if (RuleOperatorEnum.ENDS_WITH.getValue().equals(operator)) {
            return text.endsWith(wanted);
        }
        throw new IllegalArgumentException("Unknown filter operator: " + operator);
    }

    // A JSON array, or a comma-separated text, as a list of texts.
    private List<String> listOf(Object expected) {
        List<String> list = new ArrayList<>();
        if (expected instanceof List) {
            for (Object o : (List<?>) expected) {
                list.add(String.valueOf(o));
            }
        } else if (expected != null) {
            for (String s : expected.toString().split(",")) {
                list.add(s.trim());
            }
        }
        return list;
    }
}

/*
 * Converts a data-grade definition map plus positional condition arguments into the flat parameter
 * map that a formula calculation reads, and post-processes support-item values. getDataGradeParams
 * is the entry point: it fills paramsMap with "gradeDatas", then "conditionIds" and
 * "conditionMap", then four policy keys, then "resultDatas". Condition and result fields are named
 * by keys of the form "condition-<type desc>-<id>" and "result-<type desc>-<id>", built from
 * DataGradeValueTypeEnum codes. buildGradeData reads the type back out of such keys, and
 * getResultFieldId rebuilds a result key from "resultDatas", so buildResultData must have run
 * before it. dealSpItemValue is independent and enforces a support item's length or scale.
 */
package kd.swc.hscs.business.cal.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.ItemInfo;

/**
 * 公式解析的处理用的通用工具类
 */
public class FormulaParseUtils {
    private static final Log logger = LogFactory.getLog(FormulaParseUtils.class);

    /**
     * 根据结果项id取的结果项字段名
     *
     * @param resultId
     * @param paramsMap
     * @return
     */
    public static String getResultFieldId(String resultId, Map<String, Object> paramsMap) {
        // Reads the list written by buildResultData, so this finds something only after
        // "resultDatas" has been filled; if the key is missing, the loop throws
        // NullPointerException.
        List<Map<String, Object>> resultList = (List<Map<String, Object>>)paramsMap.get("resultDatas");
        for (Map<String, Object> obj : resultList) {
            String id = (String)obj.get("resultid");
            if (SWCStringUtils.equals(resultId, id)) {
                String resultValTypeNumber = (String)obj.get("number");
                String type = "";
                // The stored "number" is a value-type code, and it is mapped to the enum
                // description so that the returned key matches keys built elsewhere. An unknown
                // code leaves type empty, giving for example "result--42".
                if (SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                    type = DataGradeValueTypeEnum.DECIMAL.getDesc();
                } else if (SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                    type = DataGradeValueTypeEnum.AMOUNT.getDesc();
                } else if (SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.TEXT.getCode())) {
                    type = DataGradeValueTypeEnum.TEXT.getDesc();
                } else if (SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.INTEGER.getCode())) {
                    type = DataGradeValueTypeEnum.INTEGER.getDesc();
                } else if (SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.DATE.getCode())) {
                    type = DataGradeValueTypeEnum.DATE.getDesc();
                }
                // Example: resultId "42" with the INTEGER code yields "result-" + the INTEGER
                // description + "-42"; the first matching entry wins.
                return "result-" + type + "-" + resultId;
            }
        }
        // An empty string means that no result entry has this id.
        return "";
    }

    /**
     * 获取数据等级参数
     *
     * @param params
     * @param paramsMap
     * @param gradeData
     */
    public static void getDataGradeParams(Object[] params, Map<String, Object> paramsMap, Map<String, Object> gradeData) {
        // Grade rows come first, then condition values from params, then the policy settings, then
        // results; each step writes its own keys into paramsMap.
        buildGradeData(paramsMap, gradeData);
        buildConditionData(paramsMap, params, gradeData);
        // Policy values are copied as they are, so a key absent in gradeData puts null into
        // paramsMap. The key "failpolice" is used with that spelling on both sides.
        String failPolicy = (String)gradeData.get("failpolice");
        paramsMap.put("failpolice", failPolicy);
        String beyondPolicy = (String)gradeData.get("beyondpolicy");
        paramsMap.put("beyondpolicy", beyondPolicy);
        String matchMethod = (String)gradeData.get("matchmethod");
        paramsMap.put("matchmethod", matchMethod);
        String dataRoundNumber = (String)gradeData.get("dataround");
        paramsMap.put("dataround", dataRoundNumber);
        buildResultData(paramsMap, gradeData);
    }

    /**
     * 构建结果部分数据
     *
     * @param paramsMap
     * @param gradeData
     */
    public static void buildResultData(Map<String, Object> paramsMap, Map<String, Object> gradeData) {
        // Each source entry uses camelCase keys, and the output maps use the lowercase keys that
        // getResultFieldId reads; for example "resultId" becomes "resultid" and the value-type
        // code goes under "number".
        List<Map<String, Object>> resultData = (List<Map<String, Object>>)gradeData.get("resultList");
        List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(10);
        for (Map<String, Object> dataObj : resultData) {
            Map<String, Object> retMap = new HashMap<String, Object>(16);
            String resultName = (String)dataObj.get("resultName");
            retMap.put("resultitemname", resultName);
            String resultValTypeNumber = (String)dataObj.get("resultValTypeNumber");
            String resultValTypeId = (String)dataObj.get("resultValTypeId");
            retMap.put("number", resultValTypeNumber);
            retMap.put("resultvaltype", resultValTypeId);
            String resultAccuracy = (String)dataObj.get("resultAccuracy");// 精度
            // Optional attributes are added only when present, so readers must treat a missing key
            // as unset rather than expect an empty value.
            if (!SWCStringUtils.isEmpty(resultAccuracy)) {
                retMap.put("resultaccuracy", resultAccuracy);
            }
            Integer resultLength = (Integer)dataObj.get("resultLength");// 长度
            if (resultLength != null) {
                retMap.put("resultlength", resultLength);
            }
            String resultCurrencyId = (String)dataObj.get("resultCurrencyId");
            if (!SWCStringUtils.isEmpty(resultCurrencyId)) {
                retMap.put("resultcurrency", resultCurrencyId);
                // A currency id means the entry must also carry resultCurrencyAmtp; the int cast
                // unboxes it, so a null there throws NullPointerException.
                int resultCurrencyAmtp = (int)dataObj.get("resultCurrencyAmtp");
                retMap.put("amtPrecision", resultCurrencyAmtp);
            }
            String resultId = (String)dataObj.get("resultId");
            retMap.put("resultid", resultId);
            String resultVal = (String)dataObj.get("resultVal");// 结果默认值
            if (!SWCStringUtils.isEmpty(resultVal)) {
                retMap.put("resultdefaultval", resultVal);
            }
            retList.add(retMap);
        }
        // Replaces any earlier "resultDatas" list as a whole.
        paramsMap.put("resultDatas", retList);
    }

    /**
     * 构建条件部分数据
     *
     * @param paramsMap
     * @param params
     * @param gradeData
     */
    public static void buildConditionData(Map<String, Object> paramsMap, Object[] params, Map<String, Object> gradeData) {
        // params is positional: params[i] is the value of the i-th entry of conditionList. Both
        // must be in the same order, and params must have at least as many elements, or
        // ArrayIndexOutOfBoundsException is thrown.
        List<Map<String, Object>> conditionData = (List<Map<String, Object>>)gradeData.get("conditionList");
        List<String> conditionIds = new ArrayList<String>(10);// 条件或结果值的key集合(用于获取结果值的conditionid+valtype，conditionMap中取结果值)
        Map<String, Object> conditionMap = new HashMap<String, Object>(16);// 条件值的map
        int index = 0;
        for (Map<String, Object> dataObj : conditionData) {
            Long conditionId = (Long)dataObj.get("conditionId");
            String conditionValType = (String)dataObj.get("conditionValType");// 条件或结果值的oldcode
            String type = "";
            if (SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                type = DataGradeValueTypeEnum.DECIMAL.getDesc();
            } else if (SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                type = DataGradeValueTypeEnum.AMOUNT.getDesc();
            } else if (SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.TEXT.getCode())) {
                type = DataGradeValueTypeEnum.TEXT.getDesc();
            } else if (SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.INTEGER.getCode())) {
                type = DataGradeValueTypeEnum.INTEGER.getDesc();
            } else if (SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.DATE.getCode())) {
                type = DataGradeValueTypeEnum.DATE.getDesc();
            }
            // Example: conditionId 7 with the DECIMAL code gives "condition-" + the DECIMAL
            // description + "-7"; conditionIds keeps these keys in list order.
            String conditionFieldId = "condition-" + type + "-" + conditionId;
            conditionIds.add(conditionFieldId);
            if (SWCStringUtils.equals(type, DataGradeValueTypeEnum.DATE.getDesc())) {
                // Date conditions are cut to day precision by formatting to yyyy-MM-dd and parsing
                // back, so two timestamps on the same day become equal Date values.
                Date date = (Date)params[index];
                if (date == null) {
                    conditionMap.put(conditionFieldId, null);
                } else {
                    // 由于日期带有时分秒，先格式化再解析
                    String dataStr = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
                    try {
                        conditionMap.put(conditionFieldId, SWCDateTimeUtils.parseDate(dataStr));
                    } catch (ParseException e) {
                        logger.info("FormulaParse date parse fail!");
                    }
                }
            } else {
                // Non-date values, including those whose type code matched nothing, are stored
                // unconverted.
                conditionMap.put(conditionFieldId, params[index]);
            }
            index++;
        }
        paramsMap.put("conditionIds", conditionIds);
        paramsMap.put("conditionMap", conditionMap);
    }

    /**
     * 构建等级部分数据
     *
     * @param paramsMap
     * @param gradeData
     */
    private static void buildGradeData(Map<String, Object> paramsMap, Map<String, Object> gradeData) {
        // Each grade row's text value is converted to the Java type named by its fieldid, which
        // has the same "<prefix>-<type desc>-<id>" form as the condition and result keys.
        List<Map<String, Object>> gradeList = (List<Map<String, Object>>)gradeData.get("gradeList");
        List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(10);
        for (Map<String, Object> gradeMap : gradeList) {
            Map<String, Object> dataMap = new HashMap<String, Object>(16);
            int rownum = (int)gradeMap.get("rownum");
            dataMap.put("rownum", rownum);
            String fieldid = (String)gradeMap.get("fieldid");
            dataMap.put("fieldid", fieldid);
            String value = (String)gradeMap.get("value");
            int index = fieldid.indexOf('-');
            if (index != -1) {
                // 等级项valtype, 其中等级引用valtype为等级要引用的结果项的valtype
                String valueType = fieldid.substring(index + 1, fieldid.lastIndexOf('-'));
                if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())
                    || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                    // Decimal and amount both become BigDecimal; non-numeric text throws
                    // NumberFormatException, which aborts the whole build.
                    dataMap.put("value", new BigDecimal(value));
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                    dataMap.put("value", value);
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                    dataMap.put("value", Integer.valueOf(value));
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                    try {
                        // A date that fails to parse is logged, and the row keeps no "value". An
                        // unrecognised type also leaves "value" unset.
                        dataMap.put("value", SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
                    } catch (ParseException e) {
                        logger.error(e);
                    }
                }
            }
            retList.add(dataMap);
        }
        paramsMap.put("gradeDatas", retList);
    }

    /**
     * 对支持项目按项目定义进行数据处理（精度和长度合法性校验）
     **/
    public static Object dealSpItemValue(String uniqueCode, Object value, Map<String, ItemInfo> spItemInfoMap) {
        // A null value, a null item map or no ItemInfo for uniqueCode each return the value
        // untouched. Only string and numeric items are checked or changed; other types pass
        // through.
        if (spItemInfoMap == null || value == null) {
            return value;
        }
        ItemInfo itemInfo = spItemInfoMap.get(uniqueCode);
        if (itemInfo == null) {
            return value;
        }
        // 文本类型
        if (DataTypeEnum.STRING.getDbId() == itemInfo.getDataTypeId()) {
            // Length is measured on String.valueOf(value), so non-string values are checked by
            // their text form. Going over dataLength throws KDBizException naming the item and the
            // limit; the value is not truncated.
            if (String.valueOf(value).length() > itemInfo.getDataLength()) {
                String msg = ResManager.loadKDString("支持项目[{0}]的计算结果数据长度过长，超出了此支持项目设置的数据长度[{1}]",
                    "FormulaParseUtils_0", "swc-hscs-business", itemInfo.getName(), itemInfo.getDataLength());
                throw new KDBizException(msg);
            }
        }
        // 数字类型
        else if (DataTypeEnum.NUMBERIC.getDbId() == itemInfo.getDataTypeId()) {
            BigDecimal val = null;
            if (value instanceof BigDecimal) {
                val = (BigDecimal)value;
            } else {
                // Non-BigDecimal values go through their text form, so a non-numeric value throws
                // NumberFormatException.
                val = new BigDecimal(String.valueOf(value));
            }
            // Rounds to the item's scale using the rounding mode mapped from its dataround id. For
            // example, 2.345 with scale 2 becomes 2.35 under HALF_UP and 2.34 under DOWN.
            value =
                val.setScale(itemInfo.getScale().intValue(), ItemDataUtils.getRoundingMode(itemInfo.getDataroundId()));
        }
        return value;
    }
}

/*
 * Serializable filter settings for a fetch, stored as plain fields with no validation or derived
 * values. The conditions live in filterEntryInfoList, while the logic strings, date-match fields,
 * scene list and level sit beside them as separate values. Nothing here ties these together, so
 * keeping them consistent is left to the code that sets them.
 */
package kd.swc.hscs.common.vo.fetch;

import java.io.Serializable;
import java.util.List;

/**
 * The filter of a fetch configuration: conditions, date matching and scene limits.
 */
public class FetchConfigFilterInfo implements Serializable {

    private static final long serialVersionUID = -9022796373018519420L;

    /**
     * A List, so duplicate ids and their order are kept as given; null until set.
     */
    private List<Long> calScene;
    private String conditionLogic;
    private String conditionLogicType;
    private String dateMatch;
    private String dateMatchMethod;
    /**
     * endFetchItemCode and startFetchItemCode are independent strings, and either can be set
     * without the other.
     */
    private String endFetchItemCode;
    private List<FilterEntryInfo> filterEntryInfoList;
    /**
     * Primitive int, so an unset count reads 0, and nothing here rejects a negative value.
     */
    private int prePeriodCount;
    private String sceneLimit;
    private String selectLevel;
    private String startFetchItemCode;
    private String custPath;

    public List<Long> getCalScene() {
        return calScene;
    }

    public void setCalScene(List<Long> calScene) {
        this.calScene = calScene;
    }

    public String getConditionLogic() {
        return conditionLogic;
    }

    public void setConditionLogic(String conditionLogic) {
        this.conditionLogic = conditionLogic;
    }

    public String getConditionLogicType() {
        return conditionLogicType;
    }

    public void setConditionLogicType(String conditionLogicType) {
        this.conditionLogicType = conditionLogicType;
    }

    public String getDateMatch() {
        return dateMatch;
    }

    public void setDateMatch(String dateMatch) {
        this.dateMatch = dateMatch;
    }

    public String getDateMatchMethod() {
        return dateMatchMethod;
    }

    public void setDateMatchMethod(String dateMatchMethod) {
        this.dateMatchMethod = dateMatchMethod;
    }

    public String getEndFetchItemCode() {
        return endFetchItemCode;
    }

    public void setEndFetchItemCode(String endFetchItemCode) {
        this.endFetchItemCode = endFetchItemCode;
    }

    /**
     * Returns the stored list itself, so edits by a caller change this filter.
     */
    public List<FilterEntryInfo> getFilterEntryInfoList() {
        return filterEntryInfoList;
    }

    public void setFilterEntryInfoList(List<FilterEntryInfo> filterEntryInfoList) {
        this.filterEntryInfoList = filterEntryInfoList;
    }

    public int getPrePeriodCount() {
        return prePeriodCount;
    }

    public void setPrePeriodCount(int prePeriodCount) {
        this.prePeriodCount = prePeriodCount;
    }

    public String getSceneLimit() {
        return sceneLimit;
    }

    public void setSceneLimit(String sceneLimit) {
        this.sceneLimit = sceneLimit;
    }

    public String getSelectLevel() {
        return selectLevel;
    }

    public void setSelectLevel(String selectLevel) {
        this.selectLevel = selectLevel;
    }

    public String getStartFetchItemCode() {
        return startFetchItemCode;
    }

    public void setStartFetchItemCode(String startFetchItemCode) {
        this.startFetchItemCode = startFetchItemCode;
    }

    public String getCustPath() {
        return custPath;
    }

    public void setCustPath(String custPath) {
        this.custPath = custPath;
    }
}

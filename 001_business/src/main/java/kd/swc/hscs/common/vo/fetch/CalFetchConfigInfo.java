/*
 * Serializable fetch configuration. It can be built empty and filled through setters, or built
 * with one of three constructors that all chain into the seven-argument one. The filter, field,
 * match-item and sort settings are separate serializable types held by reference, so serializing
 * this object carries them along. Apart from the constructors, each method reads or writes exactly
 * one field.
 */
package kd.swc.hscs.common.vo.fetch;

import java.io.Serializable;
import java.util.List;

/**
 * A fetch configuration: where the data comes from (select type "0" data source, "1" calculation
 * results, "2" custom class), its fields, filter and sort order.
 */
public class CalFetchConfigInfo implements Serializable {

    private static final long serialVersionUID = 3052300788000325047L;

    /**
     * Boxed Boolean, so it can be null as well as true or false; unboxing a null value in a
     * condition throws NullPointerException.
     */
    private Boolean calculationfetch;
    private Long configId;
    private String dimensionality;
    private String fetchNumber;
    private String fetchPath;
    private String fetchSourceId;
    private List<FetchFieldInfo> fieldInfoList;
    private FetchConfigFilterInfo filterInfo;
    private String prorationEndField;
    private String prorationStartField;
    private List<CalResultMatchItemInfo> resultMatchItemInfo;
    private String selectType;
    private List<FetchSortedInfo> sortedInfoList;
    /**
     * proration and sumFetch are primitives, so they read false unless set, and no constructor
     * sets them.
     */
    private boolean proration;
    private boolean sumFetch;
    private String fetchMethod;

    /**
     * Leaves every field at its default: null for objects and false for the two primitive flags.
     * configId is therefore null here, whereas the other constructors always set it.
     */
    public CalFetchConfigInfo() {
    }

    /**
     * The long configId is autoboxed into the Long field, so configurations built this way never
     * have a null id. The lists, filter, proration fields and fetchPath stay null.
     */
    public CalFetchConfigInfo(long configId, String fetchNumber, String selectType, String fetchSourceId,
            Boolean calculationfetch, String dimensionality, String fetchMethod) {
        this.configId = configId;
        this.fetchNumber = fetchNumber;
        this.selectType = selectType;
        this.fetchSourceId = fetchSourceId;
        this.calculationfetch = calculationfetch;
        this.dimensionality = dimensionality;
        this.fetchMethod = fetchMethod;
    }

    public CalFetchConfigInfo(long configId, String fetchNumber, String selectType, Boolean calculationfetch,
            String dimensionality) {
        // Passes null for fetchSourceId and fetchMethod, so only five fields get values. For
        // example, new CalFetchConfigInfo(5L, "F1", "1", Boolean.TRUE, "d") yields configId 5,
        // selectType "1", and null fetchSourceId and fetchMethod.
        this(configId, fetchNumber, selectType, null, calculationfetch, dimensionality, null);
    }

    public CalFetchConfigInfo(long configId, String fetchNumber, String selectType, Boolean calculationfetch,
            String dimensionality, String fetchPath) {
        // Delegates to the five-argument form first, because a this(...) call must come first in a
        // constructor, then sets fetchPath; fetchSourceId and fetchMethod remain null.
        this(configId, fetchNumber, selectType, calculationfetch, dimensionality);
        this.fetchPath = fetchPath;
    }

    public Boolean getCalculationfetch() {
        return calculationfetch;
    }

    public void setCalculationfetch(Boolean calculationfetch) {
        this.calculationfetch = calculationfetch;
    }

    public Long getConfigId() {
        return configId;
    }

    /**
     * Accepts null, which is the only way to clear an id that a constructor has set.
     */
    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public String getDimensionality() {
        return dimensionality;
    }

    public void setDimensionality(String dimensionality) {
        this.dimensionality = dimensionality;
    }

    public String getFetchNumber() {
        return fetchNumber;
    }

    public void setFetchNumber(String fetchNumber) {
        this.fetchNumber = fetchNumber;
    }

    public String getFetchPath() {
        return fetchPath;
    }

    public void setFetchPath(String fetchPath) {
        this.fetchPath = fetchPath;
    }

    public String getFetchSourceId() {
        return fetchSourceId;
    }

    public void setFetchSourceId(String fetchSourceId) {
        this.fetchSourceId = fetchSourceId;
    }

    public List<FetchFieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public void setFieldInfoList(List<FetchFieldInfo> fieldInfoList) {
        this.fieldInfoList = fieldInfoList;
    }

    public FetchConfigFilterInfo getFilterInfo() {
        return filterInfo;
    }

    public void setFilterInfo(FetchConfigFilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public String getProrationEndField() {
        return prorationEndField;
    }

    public void setProrationEndField(String prorationEndField) {
        this.prorationEndField = prorationEndField;
    }

    public String getProrationStartField() {
        return prorationStartField;
    }

    public void setProrationStartField(String prorationStartField) {
        this.prorationStartField = prorationStartField;
    }

    public List<CalResultMatchItemInfo> getResultMatchItemInfo() {
        return resultMatchItemInfo;
    }

    public void setResultMatchItemInfo(List<CalResultMatchItemInfo> resultMatchItemInfo) {
        this.resultMatchItemInfo = resultMatchItemInfo;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public List<FetchSortedInfo> getSortedInfoList() {
        return sortedInfoList;
    }

    public void setSortedInfoList(List<FetchSortedInfo> sortedInfoList) {
        this.sortedInfoList = sortedInfoList;
    }

    public boolean isProration() {
        return proration;
    }

    public void setProration(boolean proration) {
        this.proration = proration;
    }

    public boolean isSumFetch() {
        return sumFetch;
    }

    public void setSumFetch(boolean sumFetch) {
        this.sumFetch = sumFetch;
    }

    public String getFetchMethod() {
        return fetchMethod;
    }

    public void setFetchMethod(String fetchMethod) {
        this.fetchMethod = fetchMethod;
    }
}

/*
 * Plain serializable holder of nine item settings that are set and read only through getters and
 * setters. It has no logic of its own and checks nothing. Until set, the int and long fields read
 * 0 and the String and Integer fields read null.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * Display and rounding settings of a support item.
 */
public class ItemInfo implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable after compatible edits to the
     * class; changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 3017375220482498139L;

    private int dataLength;
    private long dataTypeId;
    private long dataroundId;
    private String name;
    /**
     * Boxed, unlike the other numeric fields, so an item can carry no scale at all: getScale
     * returns null until setScale is called, and unboxing that null into an int throws
     * NullPointerException.
     */
    private Integer scale;
    private long dataPrecisionId;
    private long id;
    private String showType;
    private String uniqueCode;

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public long getDataroundId() {
        return dataroundId;
    }

    public void setDataroundId(long dataroundId) {
        this.dataroundId = dataroundId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public long getDataPrecisionId() {
        return dataPrecisionId;
    }

    public void setDataPrecisionId(long dataPrecisionId) {
        this.dataPrecisionId = dataPrecisionId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }
}

/*
 * Serializable holder of seven salary item settings, moved around only through getters and
 * setters; nothing here validates or derives a value.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * A salary item's display and rounding settings, looked up by unique code.
 */
public class SalaryItemVO implements Serializable {

    private static final long serialVersionUID = 3889521338961411446L;

    private int dataLength;
    private long dataroundId;
    private long id;
    private String name;
    /**
     * A primitive int here, so an unset scale reads 0 rather than null; ItemInfo keeps the same
     * setting as a nullable Integer, and passing its null value into setScale unboxes it and
     * throws NullPointerException.
     */
    private int scale;
    private String showType;
    private String uniqueCode;

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public long getDataroundId() {
        return dataroundId;
    }

    public void setDataroundId(long dataroundId) {
        this.dataroundId = dataroundId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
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

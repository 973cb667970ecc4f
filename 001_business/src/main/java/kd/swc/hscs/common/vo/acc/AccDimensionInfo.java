package kd.swc.hscs.common.vo.acc;

import java.io.Serializable;

/**
 * A dimension of an accumulator; type "1" takes its value from a fetch item.
 */
public class AccDimensionInfo implements Serializable {

    private static final long serialVersionUID = 631200871636111610L;

    private String dimitemType;
    private String fetchItemCode;

    public String getDimitemType() {
        return dimitemType;
    }

    public void setDimitemType(String dimitemType) {
        this.dimitemType = dimitemType;
    }

    public String getFetchItemCode() {
        return fetchItemCode;
    }

    public void setFetchItemCode(String fetchItemCode) {
        this.fetchItemCode = fetchItemCode;
    }
}

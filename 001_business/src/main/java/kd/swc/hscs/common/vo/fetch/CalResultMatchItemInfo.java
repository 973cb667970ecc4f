/*
 * Serializable holder that links one result item to the fetch item it fills, together with its
 * precision, rounding mode, data type and handling strategy. The class has no logic and only
 * stores what its setters put in.
 */
package kd.swc.hscs.common.vo.fetch;

import java.io.Serializable;
import java.math.RoundingMode;

/**
 * An item of a calculation-result fetch and the fetch item it fills.
 */
public class CalResultMatchItemInfo implements Serializable {

    private static final long serialVersionUID = 4003377155545844410L;

    /**
     * Held as the java.math.RoundingMode enum rather than as a numeric id, so together with
     * precision it can be passed straight to BigDecimal.setScale.
     */
    private RoundingMode dataRound;
    private String dataType;
    private String handleStrategy;
    /**
     * itemId and matchFetchItemId are kept as strings, not numbers, so comparing them with numeric
     * ids needs a conversion.
     */
    private String itemId;
    private String itemType;
    private String matchFetchItemCode;
    /**
     * Primitive int that reads 0 when unset. Used as a BigDecimal scale with dataRound, 0 rounds
     * to whole numbers: 2.5 under HALF_UP becomes 3.
     */
    private int precision;
    private String itemCode;
    private String matchFetchItemId;

    public RoundingMode getDataRound() {
        return dataRound;
    }

    public void setDataRound(RoundingMode dataRound) {
        this.dataRound = dataRound;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getHandleStrategy() {
        return handleStrategy;
    }

    public void setHandleStrategy(String handleStrategy) {
        this.handleStrategy = handleStrategy;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getMatchFetchItemCode() {
        return matchFetchItemCode;
    }

    public void setMatchFetchItemCode(String matchFetchItemCode) {
        this.matchFetchItemCode = matchFetchItemCode;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getMatchFetchItemId() {
        return matchFetchItemId;
    }

    public void setMatchFetchItemId(String matchFetchItemId) {
        this.matchFetchItemId = matchFetchItemId;
    }
}

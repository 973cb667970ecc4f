/*
 * Result holder whose fields other than detail can only be written. count, itemId, itemName,
 * itemType and personList have setters but no getters, so detail is the only value this class
 * gives back.
 */
package kd.swc.hscs.common.vo.check;

import java.util.Set;

/**
 * The result of one check item: the persons it found and their statistics.
 */
public class BasicCheckResult {

    private DetailStatisticResult detail;
    /**
     * Stored on its own and never derived from personList's size, so the two can disagree if they
     * are set separately.
     */
    private int count;
    private Long itemId;
    private String itemName;
    private String itemType;
    private Set<Long> personList;

    public DetailStatisticResult getDetail() {
        return detail;
    }

    public void setDetail(DetailStatisticResult detail) {
        this.detail = detail;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setPersonList(Set<Long> personList) {
        this.personList = personList;
    }
}

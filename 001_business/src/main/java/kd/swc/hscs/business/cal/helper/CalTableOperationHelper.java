/*
 * Cleans the detail entries of a calculation table by their calculation-block flag, and picks the
 * block code for a calculation type or salary item. clearCalTableAfterTax passes four detail
 * collections through clearCalTableEntryByCalBlock, which drops rows flagged "1" and resets rows
 * flagged "2" to "0". It then writes the welfare, reward-penalty and back-pay collections back
 * onto the table. getCalBlock looks an item up in a per-item map first and falls back to
 * getCalBlockByCalType.
 */
package kd.swc.hscs.business.cal.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * HSCS_核算表计算块处理HELPER
 */

public class CalTableOperationHelper {

    /**
     * 按计算块清理核算表的项目/福利/奖惩/补发扣除明细
     * @param calTable
     */
    public static void clearCalTableAfterTax(DynamicObject calTable) {
        DynamicObjectCollection hsas_caltableentry = calTable.getDynamicObjectCollection("hsas_caltableentry");
        DynamicObjectCollection hsas_calbcentry = calTable.getDynamicObjectCollection("hsas_calbcentry");
        DynamicObjectCollection hsas_calspentry = calTable.getDynamicObjectCollection("hsas_calspentry");
        DynamicObjectCollection hsas_calbsentry = calTable.getDynamicObjectCollection("hsas_calbsentry");
        // Each detail type keeps its block flag in its own field; item detail rows read it through
        // the referenced salary item's calblock.
        clearCalTableEntryByCalBlock(hsas_caltableentry,"salaryitem.calblock");//项目明细清理
        clearCalTableEntryByCalBlock(hsas_calbcentry,"bccalblock");//福利明细
        clearCalTableEntryByCalBlock(hsas_calspentry,"spcalblock");//奖惩明细
        clearCalTableEntryByCalBlock(hsas_calbsentry,"bscalblock");//补发扣除明细
        calTable.set("hsas_calbcentry",hsas_calbcentry);
        calTable.set("hsas_calspentry",hsas_calspentry);
        calTable.set("hsas_calbsentry",hsas_calbsentry);
    }

    /**
     * 按计算块参数清理一类明细分录，当明细的计算块参数为1时，将它删除
     * 当明细的计算块参数为2时，将它的计算块复位为0
     * @param entryCollection 需要清理的明细分录
     * @param calBlockKey 分录专属的计算块字段，福利是bccalblock、奖惩是spcalblock、补发扣除是bscalblock、项目明细是salaryitem.calblock
     */
    public static void clearCalTableEntryByCalBlock(DynamicObjectCollection entryCollection, String calBlockKey) {

        // A null or empty collection needs no cleaning, so the method returns before any work.
        if (CollectionUtils.isEmpty(entryCollection)) {
            return;
        }
        // Rows to drop are only collected here and removed after the loop, so the collection is
        // not changed while it is being iterated.
        List<DynamicObject> removeList = new ArrayList<>(entryCollection.size());

        for (DynamicObject entry : entryCollection) {
            // For example, rows flagged "1", "2" and "0" end with the first removed, the second
            // set to "0" and the third untouched; any other value is left as it is.
            if (SWCStringUtils.equals(entry.getString(calBlockKey), "1")) {// 此项为1，需要删除该行
                removeList.add(entry);
            } else if (SWCStringUtils.equals(entry.getString(calBlockKey), "2")) {// 此项为2，需要重置为0
                entry.set(calBlockKey, "0");
            }
        }
        if (CollectionUtils.isNotEmpty(removeList)) {
            entryCollection.removeAll(removeList);
        }
    }

    /**
     * 根据计算类型映射参与本次计算的计算块（0/1）
     * @param calType 计算类型
     * @return 参与计算的计算块编码
     */
    public static String getCalBlockByCalType(String calType){
        String calBlock = null;
        // For example, "preTaxCal" and "onlyPreTaxCal" give "0", "afterTaxCal" gives "1", and any
        // other type gives the empty string rather than null.
        if (SWCStringUtils.equals(calType,"preTaxCal") || SWCStringUtils.equals(calType,"onlyPreTaxCal")) {
            calBlock = "0";
        } else if (SWCStringUtils.equals(calType,"afterTaxCal")) {
            calBlock = "1";
        }  else {//其他计算类型返回空
            calBlock = "";
        }
        return calBlock;
    }

    /**
     * 优先取calBlockMap中项目的计算块，没有则按计算类型取
     * @param calType 计算类型
     * @param calBlockMap 项目-计算块的map
     * @param itemCode 项目
     * @return 计算块编码
     */
    public static String getCalBlock(String calType, Map<Long,String> calBlockMap, Long itemCode){
        String calBlock = null;
        // The map may be null. An item that is missing from the map, or mapped to null, falls back
        // to the type-based block: with map {100:"1"}, item 100 gives "1", while item 200 under
        // "preTaxCal" gives "0".
        if(calBlockMap!=null){
            calBlock = calBlockMap.get(itemCode);
        }
        calBlock = calBlock == null?CalTableOperationHelper.getCalBlockByCalType(calType):calBlock;
        return calBlock;
    }

}

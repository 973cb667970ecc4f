/*
 * Writes support-item results into the hsas_calspentry collection of a calculation record. A
 * result whose item already has a stored entry updates that entry and marks its block "2".
 * Otherwise a new entry is added with the next sequence number, dates and proration index copied
 * from the result. Values are written by display type, and conversion errors are recorded per
 * person without stopping the loop. The collection is always written back, and the method returns
 * true.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.common.vo.CalResultItem;

/**
 * 支持项结果处理类
 */
public class CalSPHandle extends BaseCalItemHandle {

    public CalSPHandle(CalResultItemEnum itemEnum) {
        super(itemEnum);
    }

    /**
     * 处理支持结果
     *
     * @param calTable       核算流水表
     * @param itemResultList 结果集
     * @return true/false 处理成功或失败
     */
    @Override
    protected Boolean addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
        if (SWCListUtils.isEmpty(itemResultList)) {
            return Boolean.TRUE;
        }
        DynamicObjectCollection spEntryList = calTable.getDynamicObjectCollection("hsas_calspentry");
        if (spEntryList == null) {
            spEntryList = new DynamicObjectCollection();
        }

        //查询已存在的分组数据，更新值
        Map<Long, DynamicObject> spEntryMap = spEntryList.stream().collect(Collectors.toMap(obj -> obj.getLong("supportitem.id"), obj -> obj, (first, second) -> first));

        DynamicObject entry = null;
        Boolean isSucess = Boolean.TRUE;

        // Numbering continues after stored entries: with 4 present, the first new entry gets seq
        // 5.
        int seq = spEntryList.size() + 1;

        for (CalResultItem item : itemResultList) {

            // Entries added in this loop are not put into spEntryMap, so two results for the same
            // new item create two entries.
            entry = spEntryMap.get(item.getItemId());
            if (entry != null) {
                // The dates of the stored entry are left as they were; only the block and the
                // value change.
                entry.set("spcalblock", "2");
                setItemValue(item, entry);
            } else {
                entry = spEntryList.addNew();
                entry.set("seq", seq);
                entry.set("supportitem", item.getItemId());
                entry.set("spcalblock", SaveCalItemHelper.getCalBlock(getCalType()));
                entry.set("spstartdate", item.getStartDate());
                entry.set("spenddate", item.getEndDate());
                // The proration index is taken from the result as given; nothing is computed here.
                entry.set("spprorationindex", item.getProrationIndex());
                setItemValue(item, entry);
                seq++;
            }
        }

        calTable.set("hsas_calspentry", spEntryList);
        return isSucess;
    }

    /**
     * 设置结果数值
     *
     * @param itemParam 结果集
     */
    private boolean setItemValue(CalResultItem itemParam, DynamicObject entry) {
        // The display type chooses the value column. AMOUNT and any other type write nothing and
        // return true.
        SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
        Long calPersonId = itemParam.getCalPersonId();
        try {
            switch (dataType) {
                case NUM:
                    entry.set("spnumvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getItemResult()));
                    break;
                case DATE:
                    entry.set("spdatevalue", SaveCalItemHelper.getItemDateResult(itemParam.getItemResult()));
                    break;
                case TEXT:
                    entry.set("sptextvalue", SaveCalItemHelper.getItemStringResult(itemParam.getItemResult()));
                    break;
                default:
                    break;
            }
            return true;
        } catch (KDBizException e) {
            this.setErrorCalPersonId(calPersonId, e.getMessage());
            return false;
        }
    }
}

/*
 * Appends salary results to the hsas_caltableentry collection of a calculation record. Every
 * result becomes a new entry, and no stored entry is looked up or updated. Each item must be a
 * CalResultVO, because it is cast before use. Its value is written to a column chosen by display
 * type, and conversion errors are recorded per person while the loop continues. The collection is
 * always written back, and the method returns true.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultVO;

/**
 * 薪资数据处理类
 */
public class CalSLHandle extends BaseCalItemHandle {

    CalSLHandle(CalResultItemEnum itemEnum) {
        super(itemEnum);
    }

    /**
     * 薪资结果添加流水表头分录，该方法不存在更新值
     *
     * @param calTable       核算流水表
     * @param itemResultList 结果集
     * @return true/flase 处理成功或失败
     */
    @Override
    protected Boolean addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
        if (SWCListUtils.isEmpty(itemResultList)) {
            return Boolean.TRUE;
        }
        DynamicObjectCollection slEntryList = calTable.getDynamicObjectCollection("hsas_caltableentry");
        if (slEntryList == null) {
            slEntryList = new DynamicObjectCollection();
        }

        DynamicObject entry = null;
        Boolean isSucess = Boolean.TRUE;
        // New entries are numbered after the stored ones: with 2 present, the first new entry gets
        // seq 3.
        int seq = slEntryList.size() + 1;
        CalResultVO calResult = null;
        for (CalResultItem item : itemResultList) {
            entry = slEntryList.addNew();
            // An item of any other type throws ClassCastException here and stops the whole method.
            calResult = (CalResultVO) item;
            entry.set("seq", seq);
            entry.set("salaryitem", calResult.getSalaryItemId());
            // A missing proration is stored as zero.
            entry.set("proportion", calResult.getProration() == null ? BigDecimal.ZERO : calResult.getProration());
            entry.set("slstartdate", calResult.getStartDate());
            entry.set("slenddate", calResult.getEndDate());
            // The proration index is copied from the result as given; nothing is computed here.
            entry.set("slprorationindex", calResult.getProrationIndex());
            entry.set("resultcover", calResult.isResultCover());
            setItemValue(calResult, entry);
            seq++;
        }

        calTable.set("hsas_caltableentry", slEntryList);
        return isSucess;
    }

    /**
     * 设置薪资结果值
     */
    private boolean setItemValue(CalResultVO itemParam, DynamicObject entry) {
        // The display type chooses the value column. Any other type writes nothing and returns
        // true.
        SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
        Long calPersonId = itemParam.getCalPersonId();
        try {
            switch (dataType) {
                case NUM:
                    // Salary results read getCalResultValue, not getItemResult.
                    entry.set("numvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getCalResultValue()));
                    break;
                case DATE:
                    entry.set("datevalue", SaveCalItemHelper.getItemDateResult(itemParam.getCalResultValue()));
                    break;
                case TEXT:
                    entry.set("textvalue", SaveCalItemHelper.getItemStringResult(itemParam.getCalResultValue()));
                    break;
                case AMOUNT:
                    // Amount results store only the calculated amount; no original currency or
                    // exchange-rate fields are written.
                    entry.set("calamountvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getCalResultValue()));
                    break;
                default:
                    break;
            }
            return true;
        } catch (KDBizException e) {
            //calPersonId：核算人员id，errorMessage：核算人员错误结果
            this.setErrorCalPersonId(calPersonId, e.getMessage());
            return false;
        }
    }
}

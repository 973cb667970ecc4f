/*
 * Splits one person's positive calculated pay-out amounts across pay setting entries.
 * createPriorityQueue builds the item amounts and pairs them with setting entries in a
 * comparator-ordered queue, and payAmountFormQueue drains that queue afterwards. Each polled entry
 * goes to the fixed-amount or proportion strategy, which uses up the item's remaining amount. All
 * strategies in one run share one ExchangeRateObserver, and the first missing rate discards the
 * results and is recorded for getCurrencyIdsMapCurrencyNames.
 */
package kd.swc.hscs.business.paydetail.payamount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateError;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountCommonDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountContext;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;
import kd.swc.hscs.business.paydetail.entity.PaySalaryFileDTO;
import kd.swc.hscs.business.paydetail.entity.PriorityEnum;

public class CalPayDetailPayAmountService {

    private static final Log logger = LogFactory.getLog(CalPayDetailPayAmountService.class);

    /**
     * Filled by createPriorityQueue and emptied by payAmountFormQueue, so a second drain without
     * rebuilding returns an empty list.
     */
    private Queue<PayItemPriorityDTO> priorityQueue = new PriorityQueue<>(new PayComparator());
    /**
     * Only ever added to with putAll, so rate errors from several runs on the same instance pile
     * up here.
     */
    private Map<String, ExchangeRateError> currencyIdsMapCurrencyNames = new HashMap<>(16);

    /**
     * Must be called before payAmountFormQueue. The queue is cleared and rebuilt each time,
     * dropping any entries left over from an aborted run.
     */
    public void createPriorityQueue(CreatePayDetailDTO detailDTO) {

        Map<Long, PayAmountDTO> payAmountMap = createPayAmountMap(detailDTO);

        DynamicObject paySetting = detailDTO.getPaySetting();
        createPayItemPriority(paySetting, payAmountMap);
    }

    public List<PayAmountInfoDTO> payAmountFormQueue() {
        logger.info("Begin Calculate PayDetail Amount :{}", Integer.valueOf(priorityQueue.size()));
        List<PayAmountInfoDTO> amountInfoDTOList = new ArrayList<>(priorityQueue.size());

        PayAmountContext context;
        ExchangeRateObserver observer = new ExchangeRateObserver();

        // Entries come out in PayComparator order, and entries for one salary item were built from
        // the same PayAmountDTO. Earlier entries therefore lower the remaining amount that later
        // ones see.
        while (!priorityQueue.isEmpty()) {
            PayItemPriorityDTO payItemPriorityDTO = priorityQueue.poll();

            // A new strategy is built for every entry, but all of them get the same observer, so
            // errors from any entry land in one map.
            if (payItemPriorityDTO.isAmount()) {
                BasePayItemStrategy strategy;
                strategy = new SpecifyAmountStrategy(observer);
                context = new PayAmountContext(strategy);
            } else {
                BasePayItemStrategy strategy;
                strategy = new SpecifyProportionStrategy(observer);
                context = new PayAmountContext(strategy);
            }

            PayAmountInfoDTO payAmount = context.getPayAmount(payItemPriorityDTO);

            // The observer is checked after every entry. On the first missing rate, everything
            // gathered so far is discarded, the loop stops, and the rest stays queued until the
            // next createPriorityQueue.
            if (!observer.getErrorMap().isEmpty()) {
                amountInfoDTOList.clear();
                currencyIdsMapCurrencyNames.putAll(observer.getErrorMap());
                break;
            } else {
                // A null result means the item had nothing left or a rate was missing. The
                // missing-rate case has already been handled above.
                if (payAmount != null) {
                    amountInfoDTOList.add(payAmount);
                }
            }
        }
        return amountInfoDTOList;
    }

    public Map<String, ExchangeRateError> getCurrencyIdsMapCurrencyNames() {
        return currencyIdsMapCurrencyNames;
    }

    /**
     * Target rows get one queue entry each, but only for items that have a positive amount. Cover
     * rows ("0" or "2") are then repeated for every item that no target row used. For example,
     * with items A and B, one target row on A and two cover rows, the queue holds A-target,
     * B-cover1 and B-cover2.
     */
    private void createPayItemPriority(DynamicObject paySetting, Map<Long, PayAmountDTO> payAmountMap) {

        priorityQueue.clear();
        DynamicObjectCollection settingCol = paySetting.getDynamicObjectCollection("entryentity");
        //全部（非目标） 标记（0）和取其他（2）
        List<DynamicObject> coverPaySettingList = new ArrayList<>(10);

        //这个用于处理分摊时无对应核算项目应发的情况
        Set<Long> salaryItemUsedSet = new HashSet<>(16);

        for (DynamicObject entity : settingCol) {
            String salaryItemMark = entity.getString("salaryitemmark");
            //是全部(非目标)分摊设置
            if (NOTTARGET.contains(salaryItemMark)) {
                coverPaySettingList.add(entity);
                // Cover rows are set aside because which items they apply to is only known once
                // all target rows have been seen.
                continue;
            }
            long salaryItemId = entity.getLong("salaryitem.id");
            PayAmountDTO amountDTO = payAmountMap.get(salaryItemId);
            //分摊设置的目标核算项目未定义,不进行分摊
            if (amountDTO == null) {
                logger.info("Not This SalaryItem :{}", Long.valueOf(salaryItemId));
                // The item is not added to the used set here, which makes no difference because it
                // has no amount to cover.
                continue;
            }
            PayItemPriorityDTO priorityDTO = new PayItemPriorityDTO(amountDTO, entity);
            String paymentWay = entity.getString("paymentway");
            priorityDTO.setPriority(PriorityEnum.getProportionEnumByPaymentWay(salaryItemMark, paymentWay));
            priorityQueue.add(priorityDTO);
            salaryItemUsedSet.add(salaryItemId);
        }
        //核算项目应发不是目标进行兜底分摊
        payAmountMap.keySet().removeAll(salaryItemUsedSet);
        payAmountMap.forEach((k, v) -> coverPaySettingList.forEach(entity -> {
            String salaryItemMark = entity.getString("salaryitemmark");
            PayItemPriorityDTO priorityDTO = new PayItemPriorityDTO(v, entity);
            String paymentWay = entity.getString("paymentway");
            priorityDTO.setPriority(PriorityEnum.getProportionEnumByPaymentWay(salaryItemMark, paymentWay));
            priorityQueue.add(priorityDTO);
        }));
    }


    /**
     * Keys are salary item ids. Every value shares one PayAmountCommonDTO holding the currency,
     * rate table, rate date, setting id and salary file, and the calculated value is passed as
     * both amount arguments.
     */
    private Map<Long, PayAmountDTO> createPayAmountMap(CreatePayDetailDTO detailDTO) {

        Map<Long, PayAmountDTO> map = new HashMap<>(16);

        Map<Long, Long> payOutItemIdDataRoundIdMap = detailDTO.getCommonDTO().getPayOutItemIdDataRoundIdMap();

        Set<Long> payOutItemIdList = payOutItemIdDataRoundIdMap.keySet();

        DynamicObject paySetting = detailDTO.getPaySetting();
        DynamicObject calPerson = detailDTO.getCalPerson();

        List<DynamicObject> calTableEntry = detailDTO.getCalTableList();
        DynamicObject payrollGroupHis = detailDTO.getCommonDTO().getPayrollGroupHis();

        DynamicObject calCurrency = payrollGroupHis.getDynamicObject("currency");
        DynamicObject exrateTable = payrollGroupHis.getDynamicObject("exratetable");
        Date exrateDate = calPerson.getDate("caltask.exratedate");
        long paySettingVId = paySetting.getLong("id");

        PaySalaryFileDTO salaryFileDTO = new PaySalaryFileDTO(detailDTO.getCalPerson().getLong("salaryfile.id"),
                detailDTO.getCalPerson().getString("salaryfile.number"));
        PayAmountCommonDTO amountCommon = new PayAmountCommonDTO(calCurrency, exrateTable, exrateDate, paySettingVId, salaryFileDTO);
        logger.info("PayOutItemIds :{}", Integer.valueOf(payOutItemIdList.size()));

        calTableEntry.forEach(obj -> {
            //只处理 slprorationindex 为 0 的分录
            if (obj.getInt("hsas_caltableentry.slprorationindex") == 0) {
                Long salaryItemId = obj.getLong("hsas_caltableentry.salaryitem.id");
                Long dataRoundId = payOutItemIdDataRoundIdMap.get(salaryItemId);
                logger.info("salaryItemId :{}", salaryItemId);
                if (payOutItemIdList.contains(salaryItemId)) {
                    BigDecimal calAmountValue = obj.getBigDecimal("hsas_caltableentry.calamountvalue");
                    // Only strictly positive values are kept, so zero and negative amounts never
                    // reach the queue.
                    if (BigDecimal.ZERO.compareTo(calAmountValue) < 0) {
                        PayAmountDTO amountDTO = new PayAmountDTO(salaryItemId, dataRoundId, calAmountValue, calAmountValue, amountCommon);
                        map.put(salaryItemId, amountDTO);
                    }
                }

            }
        });
        logger.info("PayOutItemIdMap Size :{}", Integer.valueOf(map.size()));
        return map;
    }

    /**
     * Orders entries by descending priority code, so TARGET_AMOUNT(3) comes before
     * TARGET_PROPORTION(2), then COVER_AMOUNT(1), COVER_PROPORTION(0) and DEFAULT(-1). Equal codes
     * go by ascending seq, for example seq 2 before seq 5.
     */
    static class PayComparator implements Comparator<PayItemPriorityDTO> {
        @Override
        public int compare(PayItemPriorityDTO o1, PayItemPriorityDTO o2) {
            PriorityEnum priority1 = o1.getPriority();
            PriorityEnum priority2 = o2.getPriority();
            return priority2.getCode() == priority1.getCode()
                ? o1.getPaySetting().getInt("seq") - o2.getPaySetting().getInt("seq")
                : priority2.getCode() - priority1.getCode();
        }
    }

    /**
     * Marks treated as cover rows, and any other mark counts as a target row.
     */
    private static final HashSet<String> NOTTARGET = new HashSet<>(Arrays.asList("0", "2"));
}

/*
 * Builds one pay-detail object for each pay entry of a calculation person and appends it to the
 * caller's collection. Each object is built by stacking three layers: base person data, then
 * amount and bank card fields, then agency payment fields. Along the way it gathers the salary
 * files that lack a required bank card.
 */
package kd.swc.hscs.business.paydetail.createobject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.paydetail.entity.BankCardObserver;
import kd.swc.hscs.business.paydetail.entity.PayInfoDTO;

public class CalPayDetailInfoService {
    
    private static final Log logger = LogFactory.getLog(CalPayDetailInfoService.class);
    
    /**
     * Accumulates across calls on the same instance, and a later entry with the same key
     * overwrites the earlier one.
     */
    private Map<Long, String> salaryFileNotBankCardMap = new HashMap<>(16);
    
    public void createPayDetailInfo(DynamicObject calPerson, List<PayInfoDTO> payInfoList,DynamicObjectCollection saveDetailCollection){
        logger.info("Begin Get PayDetail Info :{}",payInfoList.size());
        // One base layer is shared by every pay entry, so its createInfo runs again for each entry
        // and yields a fresh object each time.
        PayDetailBaseInfo baseInfo = new PayDetailBaseInfo(calPerson);
        payInfoList.forEach(payInfo ->{
            // A new observer per entry keeps each entry's errors apart until they are merged
            // below.
            BankCardObserver observer = new BankCardObserver();
            PayAmountInfoDecorator amountInfoDecorator = new PayAmountInfoDecorator(baseInfo,payInfo.getPayAmountInfo(),observer);
            PayInfoDecorator payInfoDecorator = new PayInfoDecorator(amountInfoDecorator,payInfo.getPayOrgEnt());
            DynamicObject payDetail = payInfoDecorator.createInfo();
            salaryFileNotBankCardMap.putAll(observer.getErrorMap());
            saveDetailCollection.add(payDetail);
        });
    }
    
    public Map<Long, String> getSalaryFileNotBankCardMap() {
        return salaryFileNotBankCardMap;
    }
}

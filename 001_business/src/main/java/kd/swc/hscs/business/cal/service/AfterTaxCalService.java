/*
 * Runs the after-tax calculation for a batch of people by delegating to CalService with the
 * "afterTaxCal" step.
 */
package kd.swc.hscs.business.cal.service;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AfterTaxCalService {
    private static final Log logger = LogFactory.getLog(AfterTaxCalService.class);

    public void autoAfterTaxCal(long calTaskId, long calRecordId, long calBatchId, List<Long> calPersonList, boolean resultCheck){
       logger.info("autoAfterTaxCal begin,calRecordId={},calBatchId ={} ",calRecordId,calBatchId);
       CalService calService=new CalService(String.valueOf(calTaskId),String.valueOf(calRecordId),String.valueOf(calBatchId));
       // The record and batch ids are passed as strings; the last argument is fixed at false.
       calService.cal(calPersonList,"afterTaxCal",resultCheck,false);
        logger.info("autoAfterTaxCal end,calRecordId={},calBatchId ={} ",calRecordId,calBatchId);
    }
}

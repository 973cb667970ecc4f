/*
 * Splits the list of batch ids into chunks and runs each chunk as a CostAllotDetailRunnable on the
 * cost-detail thread pool. Every task gets the same task, record, strategy, adapter, total,
 * salary-file list and batch id. generateCostAllotDetail returns as soon as the tasks are
 * submitted, not when they finish.
 */
package kd.swc.hscs.business.costallot.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hscs.business.costallot.runnable.CostAllotDetailRunnable;

public class AllotService {

    private Long calTaskId;

    private Long costAllotDyId;

    private Long recordId;

    private int total;

    private String strategy;

    private String batchId;

    private List<Long> salaryFileList;

    private List<Long> batchList;

    private DynamicObject costAdapterObj;

    // 按500个一批拆分明细
    private static final int BATCH_SIZE = 500;

    public AllotService(Long calTaskId, Long costAllotDyId, Long recordId, String strategy,
            DynamicObject costAdapterObj, List<Long> batchList, int total, List<Long> salaryFileList, String batchId) {
        this.calTaskId = calTaskId;
        this.costAllotDyId = costAllotDyId;
        this.recordId = recordId;
        this.strategy = strategy;
        this.costAdapterObj = costAdapterObj;
        this.batchList = batchList;
        this.total = total;
        this.salaryFileList = salaryFileList;
        this.batchId = batchId;
    }

    /****
     * 生成成本分摊明细调用方法
     */
    public void generateCostAllotDetail() {
        // The caller's request context is captured here and handed to every task, because the
        // tasks run on pool threads rather than this one.
        RequestContext requestContext = RequestContext.get();
        // For example, 1200 ids give chunks of 500, 500 and 200, and an empty list submits no
        // tasks. The chunks are views of batchList, so the list must not change while the tasks
        // run.
        List<List<Long>> batchSubLists = Lists.partition(batchList, BATCH_SIZE);

        for (List<Long> subList : batchSubLists) {
            CostAllotDetailRunnable task = new CostAllotDetailRunnable(requestContext, calTaskId,
                    costAllotDyId, recordId, strategy, costAdapterObj, subList, total, salaryFileList, batchId);
            SWCThreadPoolFactory.getCostdetailCalThreadpool().execute(task);
        }
    }

}

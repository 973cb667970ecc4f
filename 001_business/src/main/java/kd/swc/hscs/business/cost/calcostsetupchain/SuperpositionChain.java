/*
 * Runs an ordered list of Superposition nodes over one shared result list until the cost setup is
 * full. Callers add nodes with add, then call doSuperposition with the shared setup data. The
 * first node whose output passes validateSetUpRstIsFull stops the run, and a DynamicObject built
 * from that output is appended to costSetupRstColl. getLogString afterwards joins the nodes' own
 * log builders in the same order.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.SalaryfileInfo;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

/**
 * 叠加责任链模式
 *
 */
public class SuperpositionChain {

    // 成本设置叠加节点集合
    private List<Superposition> superpositionNodeList;
    private SalaryfileInfo salaryfileInfo;
    // 核算薪资项目ID
    private Long salaryItemId;
    // 余数百分比
    private BigDecimal restPercentage;
    private ORM orm;
    // 设置结果单据体明细每条记录数据模型
    private DynamicObject costSetupRst;
    // 设置结果单据体明细集合
    private DynamicObjectCollection costSetupRstColl;

    public SuperpositionChain(SalaryfileInfo salaryfileInfo, Long salaryItemId, BigDecimal restPercentage, ORM orm,
                              DynamicObject costSetupRst, DynamicObjectCollection costSetupRstColl) {
        this.superpositionNodeList = new ArrayList<>(10);

        this.costSetupRst = costSetupRst;
        this.salaryfileInfo = salaryfileInfo;
        this.restPercentage = restPercentage;
        this.orm = orm;
        this.costSetupRstColl = costSetupRstColl;
        this.salaryItemId = salaryItemId;
    }

    /**
     * 添加叠加节点
     *
     * @param superposition 叠加节点
     * @return 叠加责任链
     */
    public SuperpositionChain add(Superposition superposition) {
        // Nodes run in insertion order, so an earlier node's result is checked for fullness before
        // any later node is applied. add returns this so calls can be chained.
        superpositionNodeList.add(superposition);
        return this;
    }

    /**
     * 执行叠加
     *
     * @param setUpCommonInfo       设置结果的公共信息
     * @param costSegstoreIdRefObjeMap 成本段存储ID与引用对象数据模型映射
     * @return 叠加结果是否满足和叠加后结果
     */
    public Map<String, Object> doSuperposition(SetUpCommonInfo setUpCommonInfo,
                                               Map<Long, DynamicObject> costSegstoreIdRefObjeMap,
                                               Map<String, Long> costSetupConstMap,
                                               List<String> newCostSetupKeyList) {
        // One service is built per call from the caller's shared data and handed to every node, so
        // all nodes merge with the same context.
        GenerateCostSetUpService generateCostSetUpService = new GenerateCostSetUpService(setUpCommonInfo,
                costSegstoreIdRefObjeMap, costSetupConstMap, newCostSetupKeyList);

        Map<String, Object> resultMap = new HashMap<>(2);
        // 叠加结果
        List<Map<String, Object>> superpositionRstList = new ArrayList<>(10);

        // Each node receives the list returned by the previous node; the first node starts from
        // the empty list.
        for (Superposition node : superpositionNodeList) {
            superpositionRstList = node.superpositionRst(generateCostSetUpService, superpositionRstList);

            // 每次叠加一次就检查是否满足
            if (generateCostSetUpService.validateSetUpRstIsFull(superpositionRstList)) {
                // 满足时创建设置结果数据并结束叠加
                DynamicObject costSetupRstObj = generateCostSetUpService.createCostSetUpDynamicObj(salaryItemId, salaryfileInfo,
                        superpositionRstList, restPercentage, orm, costSetupRst);
                // The method returns right after this, so later nodes never run and their logs
                // keep only their constructor line.
                costSetupRstColl.add(costSetupRstObj);
                resultMap.put("isFull", Boolean.TRUE);
                resultMap.put("superpositionRstList", superpositionRstList);
                return resultMap;
            }
        }

        // This is reached when no node filled the setup, including when no nodes were added. The
        // list is then the last node's output, or empty if there were no nodes.
        resultMap.put("isFull", Boolean.FALSE);
        resultMap.put("superpositionRstList", superpositionRstList);
        return resultMap;
    }

    public StringBuilder getLogString() {
        StringBuilder builder = new StringBuilder();
        for (Superposition node : this.superpositionNodeList) {
            StringBuilder logBuilder = node.getLogBuilder();
            // Empty node logs are skipped, and non-empty ones are appended as they stand, with no
            // separators added.
            if (logBuilder.length() > 0) {
                builder.append(logBuilder);
            }
        }
        return builder;
    }

}

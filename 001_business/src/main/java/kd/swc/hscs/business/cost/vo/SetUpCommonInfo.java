/*
 * Carries the shared context for a cost allocation calculation as one serializable value built
 * through the nested Builder: allocation and record ids, adapter, task and organisation ids, two
 * dates, and several lookup maps of salary items, cost items and cost configurations. A caller
 * creates a Builder, usually with the two-id constructor, chains the fluent setters it needs, then
 * calls builder() to copy every builder field into a new instance. The outer class has getters
 * only, so its field references stay fixed after construction. The maps, list, dates and array it
 * returns are still the same objects the builder was given, though, and can be changed through
 * them.
 */
package kd.swc.hscs.business.cost.vo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * No method assigns a field after construction, so an instance can be handed around as read-only
 * context, provided nobody mutates the collections it shares.
 */
public class SetUpCommonInfo implements Serializable {

    /**
     * Explicit serialVersionUID: changing it makes previously serialized instances fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1240405142291148979L;
    /**
     * 分摊计算方案ID
     */
    private Long costAllocationId;
    /**
     * 分摊单主计id
     */
    private Long costAllocationRecordId;
    /**
     * 适配方案
     */
    private Long costAdapterId;
    /**
     * 薪酬计算任务id
     */
    private Long calTaskId;
    /**
     * 创建组织
     */
    private Long createOrgId;
    /**
     * 成本费用划分策略
     */
    private String generateStrategy;
    /**
     * 计算任务的计算结束时间
     */

    private Date calTaskEndDate;
    /**
     * 批次业务日期
     */

    private Date payRollDate;
    /**
     * 核算维度编码id
     */
    private Long costStruId;
    /**
     * 薪酬项目基础信息数据  薪酬项目ID 到薪酬项目 动态对象映射
     */
    private Map<Long, DynamicObject> salaryItemInfoMap;
    /**
     * 薪酬项目ID 到核算项目ID 映射
     */
    private Map<Long, Long> salaryItemRefCostItemMap;
    /**
     * key:薪酬核算档案适配方案内核算项目ID
     * value: Map
     *    value.key: TYPE_DEFAULT,TYPE_INCOME,TYPE_COST
     *    value.value: List<Map<String, Object>> 薪酬核算档案对应章节核算项目配置内容
     */
    private Map<Long, Map<String, List<Map<String, Object>>>> costItemCfgMap;

    /**
     * key: 核算项目ID
     * value: Map
     *    value.key: TYPE_INCOME,TYPE_COST
     *    value.value: List<Map<String, Object>> 薪酬核算档案对应章节核算项目配置内容
     *            薪酬项目Id  分摊比例 成本费用质量维度值 基础资料核算质量维度字段编码
     */
    private Map<String, Map<String, List<Map<String, Object>>>>  costSalaryItemAndQualityCfgMap;

    /**
     * key:基础资料核算质量维度id
     * value:基础资料核算质量维度字段编码（drillnumber）
     */
    private Map<Long, String> costCfgQualityFieldMap;
    /**
     * 核算项目Id  成本分摊档案字段
     */
    private String salaryFileField;
    /**
     * 核算资源区间 0精准  1，模糊  2，公有
     */
    private int[]storageArr;
    /**
     * Stored and returned as given; nothing in this class reads, checks or copies it.
     */
    private List<String> isRequiredFieldList;
    /**
     * 基础资料薪酬核算设置配置
     * key：核算类型
     * value: Map
     *    value.key: "000" 默认配置  "001" 特殊配置
     *    value.value: CostCfg 薪酬核算配置档案信息  适应方案 人员成本核算配置  职务成本核算配置 组织架构默认配置
     */
    private Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap;
    /**
     * key：基础资料薪酬核算设置
     * value:表单id
     */
    private Map<String, Long> existedCostSetupConstInfoMap;
    /**
     * key:企业结构编码
     * value:CostCfg
     */
    private Map<String, CostCfg> adminOrgStructNumberMap;

    /**
     * Leaves every field at its default, so every getter on an instance made this way returns
     * null.
     */
    public SetUpCommonInfo() {
        super();
    }

    /**
     * Copies all twenty builder fields across by reference, so any field left unset on the builder
     * arrives here as null. The maps, list, Date objects and int array are shared rather than
     * cloned, so later changes made to them through the caller's own references also show up in
     * this instance.
     */
    public SetUpCommonInfo(Builder builder){
        this.costAllocationId = builder.costAllocationId;
        this.costAllocationRecordId = builder.costAllocationRecordId;
        this.costAdapterId = builder.costAdapterId;
        this.calTaskId = builder.calTaskId;
        this.createOrgId = builder.createOrgId;
        this.generateStrategy = builder.generateStrategy;
        this.calTaskEndDate = builder.calTaskEndDate;
        this.payRollDate = builder.payRollDate;
        this.salaryItemInfoMap = builder.salaryItemInfoMap;
        this.salaryItemRefCostItemMap = builder.salaryItemRefCostItemMap;
        this.costStruId = builder.costStruId;
        this.costItemCfgMap = builder.costItemCfgMap;
        this.costSalaryItemAndQualityCfgMap = builder.costSalaryItemAndQualityCfgMap;
        this.costCfgQualityFieldMap = builder.costCfgQualityFieldMap;
        this.salaryFileField = builder.salaryFileField;
        this.storageArr = builder.storageArr;
        this.isRequiredFieldList = builder.isRequiredFieldList;
        this.costBasicCfgInfoMap = builder.costBasicCfgInfoMap;
        this.existedCostSetupConstInfoMap = builder.existedCostSetupConstInfoMap;
        this.adminOrgStructNumberMap = builder.adminOrgStructNumberMap;
    }

    /**
     * Mutable staging object for SetUpCommonInfo. Each setter overwrites one field and returns
     * this same builder so calls can chain; setting a field twice keeps only the last value.
     */
    public static class Builder implements Serializable{

        private static final long serialVersionUID = 1240405142293687458L;

        /**
         * These fields mirror the outer class fields one to one and are read directly by the
         * SetUpCommonInfo(Builder) constructor.
         */
        private Long costAllocationId;
        private Long costAllocationRecordId;
        private Long costAdapterId;
        private Long calTaskId;
        private Long createOrgId;
        private String generateStrategy;
        private Date calTaskEndDate;
        private Date payRollDate;
        private Long costStruId;
        private Map<Long, DynamicObject> salaryItemInfoMap;
        private Map<Long, Long> salaryItemRefCostItemMap;
        private Map<Long, Map<String, List<Map<String, Object>>>> costItemCfgMap;
        private Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap;
        private Map<Long, String> costCfgQualityFieldMap;
        private String salaryFileField;
        private int[]storageArr;
        private List<String> isRequiredFieldList;
        private Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap;
        private Map<String, Long> existedCostSetupConstInfoMap;
        private Map<String, CostCfg> adminOrgStructNumberMap;

        /**
         * Starts with every field null, including the two allocation ids.
         */
        public Builder() {
        }

        /**
         * Seeds only the two allocation ids; every other field stays null until its setter is
         * called.
         */
        public Builder(Long costAllocationId, Long costAllocationRecordId) {
            this.costAllocationId = costAllocationId;
            this.costAllocationRecordId = costAllocationRecordId;
        }

        /**
         * Sets the costAdapterId field, which getCostAdapterId later returns.
         */
        public Builder costAdaterId(Long costAdapterId) {
            this.costAdapterId = costAdapterId;
            return this;
        }

        public Builder calTaskId(Long calTaskId) {
            this.calTaskId = calTaskId;
            return this;
        }

        public Builder createOrgId(Long createOrgId) {
            this.createOrgId = createOrgId;
            return this;
        }

        public Builder generateStrategy(String generateStrategy) {
            this.generateStrategy = generateStrategy;
            return this;
        }

        /**
         * The Date is kept by reference, so changing it afterwards through the caller's reference
         * also changes the value read from the built instance.
         */
        public Builder calTaskEndDate(Date calTaskEndDate) {
            this.calTaskEndDate = calTaskEndDate;
            return this;
        }

        public Builder payRollDate(Date payRollDate) {
            this.payRollDate = payRollDate;
            return this;
        }

        public Builder costStruId(Long costStruId) {
            this.costStruId = costStruId;
            return this;
        }

        public Builder salaryItemInfoMap(Map<Long, DynamicObject> salaryItemInfoMap) {
            this.salaryItemInfoMap = salaryItemInfoMap;
            return this;
        }

        public Builder salaryItemRefCostItemMap(Map<Long, Long> salaryItemRefCostItemMap) {
            this.salaryItemRefCostItemMap = salaryItemRefCostItemMap;
            return this;
        }

        /**
         * Stores the nested map itself, so entries added to it or its inner maps and lists after
         * this call are visible in every instance built from this builder.
         */
        public Builder costItemCfgMap(Map<Long, Map<String, List<Map<String, Object>>>> costItemCfgMap) {
            this.costItemCfgMap = costItemCfgMap;
            return this;
        }

        public Builder costCfgQualityFieldMap(Map<Long, String> costCfgQualityFieldMap) {
            this.costCfgQualityFieldMap = costCfgQualityFieldMap;
            return this;
        }

        public Builder salaryFileField(String salaryFileField) {
            this.salaryFileField = salaryFileField;
            return this;
        }

        public Builder costSalaryItemAndQualityCfgMap(Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap) {
            this.costSalaryItemAndQualityCfgMap = costSalaryItemAndQualityCfgMap;
            return this;
        }

        /**
         * Keeps the caller's array itself, not a copy, so writes to that array after this call are
         * visible through getStorageArr of the built instance.
         */
        public Builder storageArr(int[] storageArr) {
            this.storageArr = storageArr;
            return this;
        }

        public Builder isRequiredFieldList(List<String> isRequiredFieldList) {
            this.isRequiredFieldList = isRequiredFieldList;
            return this;
        }

        /**
         * Stores the outer map as given; its inner maps and CostCfg values stay shared with the
         * caller too.
         */
        public Builder costBasicCfgInfoMap(Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap) {
            this.costBasicCfgInfoMap = costBasicCfgInfoMap;
            return this;
        }

        public Builder existedCostSetupConstInfoMap(Map<String, Long> existedCostSetupConstInfoMap) {
            this.existedCostSetupConstInfoMap = existedCostSetupConstInfoMap;
            return this;
        }

        public Builder adminOrgStructNumberMap(Map<String, CostCfg> adminOrgStructNumberMap) {
            this.adminOrgStructNumberMap = adminOrgStructNumberMap;
            return this;
        }

        /**
         * Can be called more than once: each call returns a new SetUpCommonInfo holding the
         * builder's current values, and instances built from the same builder share its maps,
         * list, dates and array.
         */
        public SetUpCommonInfo builder() {
            return new SetUpCommonInfo(this);
        }
    }

    /**
     * Null when the instance came from the no-arg constructor or from a Builder made without the
     * two-id constructor.
     */
    public Long getCostAllocationId() {
        return costAllocationId;
    }

    public Long getCostAllocationRecordId() {
        return costAllocationRecordId;
    }

    public Long getCostAdapterId() {
        return costAdapterId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public String getGenerateStrategy() {
        return generateStrategy;
    }

    public Date getCalTaskEndDate() {
        return calTaskEndDate;
    }

    public Date getPayRollDate() {
        return payRollDate;
    }

    public Long getCostStruId() {
        return costStruId;
    }

    /**
     * Returns the stored map itself, so a caller that modifies it changes what every other holder
     * of this instance sees.
     */
    public Map<Long, DynamicObject> getSalaryItemInfoMap() {
        return salaryItemInfoMap;
    }

    public Map<Long, Long> getSalaryItemRefCostItemMap() {
        return salaryItemRefCostItemMap;
    }

    /**
     * Returns the nested map as stored, or null if the builder never set it, so callers must check
     * before walking its inner maps and lists.
     */
    public Map<Long, Map<String, List<Map<String, Object>>>> getCostItemCfgMap() {
        return costItemCfgMap;
    }

    public Map<String, Map<String, List<Map<String, Object>>>> getCostSalaryItemAndQualityCfgMap() {
        return costSalaryItemAndQualityCfgMap;
    }

    public Map<Long, String> getCostCfgQualityFieldMap() {
        return costCfgQualityFieldMap;
    }

    public String getSalaryFileField() {
        return salaryFileField;
    }

    /**
     * Returns the stored array, not a copy, or null if it was never set.
     */
    public int[] getStorageArr() {
        return storageArr;
    }

    public List<String> getIsRequiredFieldList() {
        return isRequiredFieldList;
    }

    /**
     * Returns the stored map, whose inner maps and CostCfg objects are the same ones the builder
     * received.
     */
    public Map<Long, Map<String, CostCfg>> getCostBasicCfgInfoMap() {
        return costBasicCfgInfoMap;
    }

    public Map<String, Long> getExistedCostSetupConstInfoMap() {
        return existedCostSetupConstInfoMap;
    }

    /**
     * Returns the stored map itself, or null if it was never set.
     */
    public Map<String, CostCfg> getAdminOrgStructNumberMap() {
        return adminOrgStructNumberMap;
    }

    /**
     * Prints all twenty fields in declaration order, with nested maps printed through their own
     * toString, so the output can grow long when the configuration maps are large.
     */
    @Override
    public String toString() {
        // Arrays.toString makes storageArr print its element values rather than the array's
        // identity. Null fields print as null, and the two String fields are wrapped in single
        // quotes.
        return "SetUpCommonInfo{" +
                "costAllocationId=" + costAllocationId +
                ", costAllocationRecordId=" + costAllocationRecordId +
                ", costAdapterId=" + costAdapterId +
                ", calTaskId=" + calTaskId +
                ", createOrgId=" + createOrgId +
                ", generateStrategy='" + generateStrategy + '\'' +
                ", calTaskEndDate=" + calTaskEndDate +
                ", payRollDate=" + payRollDate +
                ", costStruId=" + costStruId +
                ", salaryItemInfoMap=" + salaryItemInfoMap +
                ", salaryItemRefCostItemMap=" + salaryItemRefCostItemMap +
                ", costItemCfgMap=" + costItemCfgMap +
                ", costSalaryItemAndQualityCfgMap=" + costSalaryItemAndQualityCfgMap +
                ", costCfgQualityFieldMap=" + costCfgQualityFieldMap +
                ", salaryFileField='" + salaryFileField + '\'' +
                ", storageArr=" + Arrays.toString(storageArr) +
                ", isRequiredFieldList=" + isRequiredFieldList +
                ", costBasicCfgInfoMap=" + costBasicCfgInfoMap +
                ", existedCostSetupConstInfoMap=" + existedCostSetupConstInfoMap +
                ", adminOrgStructNumberMap=" + adminOrgStructNumberMap +
                '}';
    }
}

/*
 * Plain data holder for one record that release matching can consume: a record id, its demand
 * entry, quantities in three units, material and units, and a map of match parameters keyed by
 * standard inventory fields. It has no logic. Every field is a nullable wrapper with no default,
 * so callers must handle null ids, quantities and params themselves.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 释放匹配用的记录数据
 * <p>
 * 一条可参与匹配的预留记录（释放时）或释放记录（撤销释放时）：记录内码、所属分录、数量、单位及匹配参数。
 * 所有字段都可以为空：撤销释放时只填写释放记录的内容，物料和单位为空。
 */
public class RecordData {
    // 预留记录内码
    private Long pkValue;
    // 需求分录内码（预留记录的 billentry_id，或释放记录的 entryid）
    private Long entryId;
    // 释放记录内码，只在撤销释放时有值
    private Long releaseId;
    // 单据实体标识
    private String billObjId;
    // 预留基础数量
    private BigDecimal baseQty;
    // 预留主数量
    private BigDecimal qty;
    // 预留副数量
    private BigDecimal qty2nd;
    // 物料
    private Long materialId;
    // 基本单位
    private Long baseUnitId;
    // 单位
    private Long unitId;
    // 匹配参数，key 为标准库存字段
    private Map<String, Object> params;

    public Long getPkValue() {
        return pkValue;
    }

    public void setPkValue(Long pkValue) {
        this.pkValue = pkValue;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * Per the field comment, only reversal data fills this, so a null here marks reserve-record
     * data rather than release-record data.
     */
    public Long getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(Long releaseId) {
        this.releaseId = releaseId;
    }

    public String getBillObjId() {
        return billObjId;
    }

    public void setBillObjId(String billObjId) {
        this.billObjId = billObjId;
    }

    /**
     * Unlike ReleaseData, quantities here start as null rather than zero, so arithmetic on them
     * needs a null check first.
     */
    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(Long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    /**
     * Returns the stored map itself rather than a copy, so changes made through it are seen by
     * every holder of this RecordData.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}

/*
 * Holds the reservation outcome of one demand entry: entry id and sequence, the reservation object
 * and its type, error text, a result type, running totals of reserved base, business and secondary
 * quantities, and the supply rows reserved. EntryReserveResultHelper appends supply rows to the
 * list and adds their quantities to the three totals. It then sets the type from the base total.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 分录预留结果
 */
public class EntryReserveResult implements Serializable {

    private static final long serialVersionUID = -2371845902853176617L;

    /** 需求分录ID */
    private Object entryId;

    /** 分录序号 */
    private int seq;

    /** 预留对象类型（预留单） */
    private Object reserveObjTypeId;

    /** 预留对象（预留单） */
    private Object reserveObj;

    /** 错误信息 */
    private String errorMsg;

    // A fresh result counts as failed until something is reserved for it.
    private ReserveResultType reserveResultType = ReserveResultType.Failed;

    /** 已预留基本数量 */
    private BigDecimal reservedBaseQty = BigDecimal.ZERO;

    /** 已预留数量 */
    private BigDecimal reservedQty = BigDecimal.ZERO;

    /** 已预留辅助数量 */
    private BigDecimal reservedQty2nd = BigDecimal.ZERO;

    /** 预留的供应 */
    private List<StdInvResult> stdInvResultList = new ArrayList<>(8);

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Object getReserveObjTypeId() {
        return reserveObjTypeId;
    }

    public void setReserveObjTypeId(Object reserveObjTypeId) {
        this.reserveObjTypeId = reserveObjTypeId;
    }

    public Object getReserveObj() {
        return reserveObj;
    }

    public void setReserveObj(Object reserveObj) {
        this.reserveObj = reserveObj;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Starts as Failed, and EntryReserveResultHelper.addToEntryResult only changes it once the
     * reserved base total is above zero or covers the demand.
     */
    public ReserveResultType getReserveResultType() {
        return reserveResultType;
    }

    public void setReserveResultType(ReserveResultType reserveResultType) {
        this.reserveResultType = reserveResultType;
    }

    /**
     * Sum of base quantities over the supply rows added so far. It is compared with the demand
     * base quantity to choose FullSuccess or PartSuccess.
     */
    public BigDecimal getReservedBaseQty() {
        return reservedBaseQty;
    }

    /**
     * Must stay non-null, because the helper adds to all three totals without a null check. The
     * initial zero is what lets the first add work.
     */
    public void setReservedBaseQty(BigDecimal reservedBaseQty) {
        this.reservedBaseQty = reservedBaseQty;
    }

    public BigDecimal getReservedQty() {
        return reservedQty;
    }

    public void setReservedQty(BigDecimal reservedQty) {
        this.reservedQty = reservedQty;
    }

    public BigDecimal getReservedQty2nd() {
        return reservedQty2nd;
    }

    public void setReservedQty2nd(BigDecimal reservedQty2nd) {
        this.reservedQty2nd = reservedQty2nd;
    }

    /**
     * Returns the live list, which the helper appends to. Replacing it with null would break later
     * appends.
     */
    public List<StdInvResult> getStdInvResultList() {
        return stdInvResultList;
    }

    public void setStdInvResultList(List<StdInvResult> stdInvResultList) {
        this.stdInvResultList = stdInvResultList;
    }
}

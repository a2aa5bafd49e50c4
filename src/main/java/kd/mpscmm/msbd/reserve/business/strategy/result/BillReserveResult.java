/*
 * Holds the reservation outcome of one demand bill: its id, a list of per-entry results, an
 * overall result type, error text, and the scheme's supply-demand difference mode and result
 * handler code. Only the entry list is initialised, to an empty list. The other fields stay null
 * until set, so the bill-level result type starts null.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 单据预留结果
 */
public class BillReserveResult implements Serializable {

    private static final long serialVersionUID = 5043315573183012416L;

    /** 需求单据ID（源单据） */
    private Object billId;

    /** 分录预留结果 */
    private List<EntryReserveResult> entryResultList = new ArrayList<>(8);

    /** 单据预留结果类型 */
    private ReserveResultType reserveResultType;

    /** 错误信息 */
    private String errorMsg;

    /** 预留方案的供需差异处理方式 */
    private String supDiff;

    /** 预留方案的结果处理类型 */
    private String billResultHandler;

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    /**
     * Returns the stored list itself, so callers can add entry results straight into this bill
     * result without calling the setter.
     */
    public List<EntryReserveResult> getEntryResultList() {
        return entryResultList;
    }

    /**
     * Replaces the list. Passing null makes the getter return null, so callers that add to it
     * would then fail.
     */
    public void setEntryResultList(List<EntryReserveResult> entryResultList) {
        this.entryResultList = entryResultList;
    }

    public ReserveResultType getReserveResultType() {
        return reserveResultType;
    }

    public void setReserveResultType(ReserveResultType reserveResultType) {
        this.reserveResultType = reserveResultType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getSupDiff() {
        return supDiff;
    }

    public void setSupDiff(String supDiff) {
        this.supDiff = supDiff;
    }

    public String getBillResultHandler() {
        return billResultHandler;
    }

    public void setBillResultHandler(String billResultHandler) {
        this.billResultHandler = billResultHandler;
    }
}

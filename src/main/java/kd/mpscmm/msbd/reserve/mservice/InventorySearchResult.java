/*
 * Carries the outcome of an inventory or reservation-record query: the service sets the success
 * flag and then either the matched rows in col or the reason in errMsg. Callers such as the query
 * tests check isSuccess before reading getCol. It is Serializable with a fixed serialVersionUID.
 */
package kd.mpscmm.msbd.reserve.mservice;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 库存及预留记录查询结果
 * <p>
 * 查询成功时 col 为查询到的数据行；失败时 success 为 false，errMsg 为原因。
 */
public class InventorySearchResult implements Serializable {

    private static final long serialVersionUID = -3587126903416237850L;

    /** 是否成功 */
    private boolean success;

    /** 错误信息 */
    private String errMsg;

    /** 查询结果 */
    private DynamicObjectCollection col;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public DynamicObjectCollection getCol() {
        return col;
    }

    public void setCol(DynamicObjectCollection col) {
        this.col = col;
    }
}

/*
 * Holds one inventory allocation behind an entry's reservation: the inventory row it draws on, a
 * map of that row's fields, a forecast flag, and the reserved amount in the entry unit, the base
 * unit and the second unit.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 库存预留信息
 */
public class StdInvResult implements Serializable {

	private static final long serialVersionUID = -8919329006566619747L;
	// 记录库存及分录信息
	private Map<String, Object> invInfo;
	// 是否预测预留
	private boolean isPredict = false;
	private Object invID;
	private Object invEntryID;
	// 预留关联数量
	private BigDecimal qty = BigDecimal.ZERO;

	// 基本单位预留数量
	private BigDecimal baseQty = BigDecimal.ZERO;
	// 辅助单位预留数量
	private BigDecimal qty2nd = BigDecimal.ZERO;

	/**
	 * Keys read by subtractReserved include "entryid" and, in aggregate mode, "aggid". The setter
	 * stores the map reference it is given.
	 */
	public Map<String, Object> getInvInfo() {
		return invInfo;
	}

	public void setInvInfo(Map<String, Object> invInfo) {
		this.invInfo = invInfo;
	}

	public Object getInvID() {
		return invID;
	}

	public void setInvID(Object invID) {
		this.invID = invID;
	}

	public Object getInvEntryID() {
		return invEntryID;
	}

	public void setInvEntryID(Object invEntryID) {
		this.invEntryID = invEntryID;
	}

	/**
	 * All three quantities start at zero, so an allocation whose amounts are never set subtracts
	 * as nothing when usable quantities are reduced.
	 */
	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public BigDecimal getBaseQty() {
		return baseQty;
	}

	public void setBaseQty(BigDecimal baseQty) {
		this.baseQty = baseQty;
	}

	public BigDecimal getQty2nd() {
		return qty2nd;
	}

	public void setQty2nd(BigDecimal qty2nd) {
		this.qty2nd = qty2nd;
	}

	public boolean isPredict() {
		return isPredict;
	}

	public void setPredict(boolean isPredict) {
		this.isPredict = isPredict;
	}
}

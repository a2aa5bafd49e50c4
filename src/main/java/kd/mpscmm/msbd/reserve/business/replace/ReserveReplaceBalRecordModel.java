/*
 * Models one balance row considered for reserve replacement: its identifiers, the on-hand quantity
 * in base, stock and secondary units, and how much of each is already locked. Locked amounts start
 * at zero and only grow through the add methods. Available amounts are not stored but derived on
 * each call as on-hand minus locked, so the on-hand quantities must be set before any availability
 * is read.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import java.math.BigDecimal;

public class ReserveReplaceBalRecordModel {
	private String balFormId = null;
	/**
	 * The identifiers default to 0 rather than null, so their getters return 0 until a setter is
	 * called.
	 */
	private Long balId = 0L;
	private Long billId = 0L;
	private Long entryId=0L;
	
	/**
	 * The three on-hand quantities have no default and are only written by their setters; the
	 * getAvb methods subtract from them, so they must be set first.
	 */
	private BigDecimal baseQty;//台账.库存主单位数量
	private BigDecimal qty;//台账.库存数量
	private BigDecimal qty2nd;//台账.库存主辅单位数量
	private BigDecimal lockBaseQty = BigDecimal.ZERO;//锁定基本单位数量
	private BigDecimal lockQty = BigDecimal.ZERO;//锁定数量
	private BigDecimal lockQty2nd = BigDecimal.ZERO;//锁定辅单位数量
	/**
	 * Unlike the lock quantities, this total is replaced outright by its setter, not accumulated.
	 */
	private BigDecimal totalBaseQty = BigDecimal.ZERO;//总补库数量
	
	private Long materialId;
	private Long baseUnitId;
	private Long unitId;

	public Long getBalId() {
		return balId;
	}
	public void setBalId(Long balId) {
		this.balId = balId;
	}
	
	public void setBaseQty(BigDecimal baseQty) {
		this.baseQty = baseQty;
	}
	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}
	public void setQty2nd(BigDecimal qty2nd) {
		this.qty2nd = qty2nd;
	}
	

	public String getBalFormId() {
		return balFormId;
	}
	public void setBalFormId(String balFormId) {
		this.balFormId = balFormId;
	}
	
	public Long getBillId() {
		return billId;
	}
	public void setBillId(Long billId) {
		this.billId = billId;
	}
	
	public Long getEntryId() {
		return entryId;
	}
	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}	
	
	public BigDecimal getLockBaseQty() {
		return lockBaseQty;
	}
	
	public BigDecimal getLockQty() {
		return lockQty;
	}
	public BigDecimal getLockQty2nd() {
		return lockQty2nd;
	}
	
	public void addLockBaseQty(BigDecimal lockBaseQty) {
		// Accumulates rather than replaces: locking 3 and then 2 leaves 5.
		this.lockBaseQty = this.lockBaseQty.add(lockBaseQty);
	}
	public void addLockQty(BigDecimal lockQty) {
		this.lockQty = this.lockQty.add(lockQty);
	}
	public void addLockQty2nd(BigDecimal lockQty2nd) {
		this.lockQty2nd = this.lockQty2nd.add(lockQty2nd);
	}
	
	public BigDecimal getAvbBaseQty(){
		// Plain subtraction with no floor, e.g. on-hand 10 and locked 4 gives 6; locking more than
		// is on hand gives a negative result.
		return baseQty.subtract(lockBaseQty);
	}
	
	public BigDecimal getAvbQty(){
		return qty.subtract(lockQty);
	}
	public BigDecimal getAvbQty2nd(){
		return qty2nd.subtract(lockQty2nd);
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
	public BigDecimal getTotalBaseQty() {
		return totalBaseQty;
	}
	public void setTotalBaseQty(BigDecimal totalBaseQty) {
		this.totalBaseQty = totalBaseQty;
	}	
	
	
	
}

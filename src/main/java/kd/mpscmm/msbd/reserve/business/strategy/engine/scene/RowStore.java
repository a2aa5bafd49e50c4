package kd.mpscmm.msbd.reserve.business.strategy.engine.scene;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分录库存行及数量合计
 */
class RowStore
{
	/**
     * 总基本数量
     */
    private BigDecimal totalBaseQty = BigDecimal.ZERO;
    
    /**
     * 总主数量
     */
    private BigDecimal totalQty = BigDecimal.ZERO;
    
    /**
     * 总二辅数量
     */
    private BigDecimal totalQty2end = BigDecimal.ZERO;
    
    /**
     * 数据行集合
     */
    private List<Map<String,Object>> rowList = new ArrayList<Map<String,Object>>(8);
    
    
    /**
     * @Description 新增行，并叠加合计
     */
    public void addRow(Map<String,Object> row,BigDecimal usableQty)
    {
	    // Base total adds the usable quantity passed in, already net of earlier reservations, not
	    // the row's raw available amount.
	    totalBaseQty = totalBaseQty.add(usableQty);
	    // Main total adds the row's raw available main quantity, as the secondary total below does.
	    totalQty = totalQty.add((BigDecimal)row.get("avbqty"));
	    // The secondary total adds the row's raw available figure, not a reduced usable quantity,
	    // and fails on a null value.
	    totalQty2end = totalQty2end.add((BigDecimal)row.get("avbqty2nd"));
	    rowList.add(row);
    }

	/**
	 * 获取总基本数量
	 * @return totalBaseQty 总基本数量
	 */
	public BigDecimal getTotalBaseQty() {
		return totalBaseQty;
	}

	/**
	 * 设置总基本数量
	 * @param	totalBaseQty 总基本数量
	 */
	public void setTotalBaseQty(BigDecimal totalBaseQty) {
		this.totalBaseQty = totalBaseQty;
	}

	/**
	 * 获取总主数量
	 * @return totalQty 总主数量
	 */
	public BigDecimal getTotalQty() {
		return totalQty;
	}

	/**
	 * 设置总主数量
	 * @param	totalQty 总主数量
	 */
	public void setTotalQty(BigDecimal totalQty) {
		this.totalQty = totalQty;
	}

	/**
	 * 获取总 二辅数量
	 * @return totalQty2end 总 二辅数量
	 */
	public BigDecimal getTotalQty2end() {
		return totalQty2end;
	}

	/**
	 * 设置总 二辅数量
	 * @param	totalQty2end 总 二辅数量
	 */
	public void setTotalQty2end(BigDecimal totalQty2end) {
		this.totalQty2end = totalQty2end;
	}

	/**
	 * 获取数据行集合
	 * @return rowList 数据行集合
	 */
	public List<Map<String, Object>> getRowList() {
		return rowList;
	}

	/**
	 * 设置数据行集合
	 * @param	rowList 数据行集合
	 */
	public void setRowList(List<Map<String, Object>> rowList) {
		this.rowList = rowList;
	} 
    
    
}

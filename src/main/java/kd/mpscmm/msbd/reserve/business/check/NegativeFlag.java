/*
 * Holds an organisation's three negative-stock switches. NegativeResult reads them, so a negative
 * base quantity, quantity or auxiliary quantity counts only when its own switch is on.
 */
package kd.mpscmm.msbd.reserve.business.check;

/**
 * 库存组织的负库存检查参数
 * <p>
 * 分别表示是否检查基本数量、数量、辅助数量为负；默认都不检查。
 */
public class NegativeFlag {
    // 检查基本数量负库存
    private boolean checkBaseQty;
    // 检查数量负库存
    private boolean checkQty;
    // 检查辅助数量负库存
    private boolean checkTndQty;

    public NegativeFlag() {
    }

    public boolean isCheckBaseQty() {
        return checkBaseQty;
    }

    public void setCheckBaseQty(boolean checkBaseQty) {
        this.checkBaseQty = checkBaseQty;
    }

    public boolean isCheckQty() {
        return checkQty;
    }

    public void setCheckQty(boolean checkQty) {
        this.checkQty = checkQty;
    }

    public boolean isCheckTndQty() {
        return checkTndQty;
    }

    public void setCheckTndQty(boolean checkTndQty) {
        this.checkTndQty = checkTndQty;
    }
}

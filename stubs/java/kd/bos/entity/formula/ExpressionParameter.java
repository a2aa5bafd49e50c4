// Stand-in for the host platform: a formula with the row model and active row it is evaluated on.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {

    private final String expression;
    private final RowDataModel rowDataModel;
    private FunctionManage fcunLib;
    private DynamicObject activeRow;

    public ExpressionParameter(String expression, RowDataModel rowDataModel) {
        this.expression = expression;
        this.rowDataModel = rowDataModel;
    }

    public String getExpression() {
        return expression;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    public void setFcunLib(FunctionManage fcunLib) {
        this.fcunLib = fcunLib;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }
}

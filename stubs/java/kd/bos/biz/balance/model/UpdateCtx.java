// Stand-in for the host platform: the context of a balance update: the stock bill entity, its ids and the operation (filled by the host).
package kd.bos.biz.balance.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class UpdateCtx {

    private String entityNumber;
    private Set<Object> billIds = new LinkedHashSet<>();
    private String op;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }
}

// Stand-in for the host platform: a balance table: its entity, physical table, db route and key columns (filled by the host).
package kd.bos.biz.balance.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;

public class BalanceTB {

    private String name;
    private String tb;
    private DBRoute dbRoute;
    private List<String> keyCols = new ArrayList<>();

    /** The balance entity's form id, e.g. im_inv_realbalance. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The physical table, e.g. t_im_inv_realbalance. */
    public String getTb() {
        return tb;
    }

    public void setTb(String tb) {
        this.tb = tb;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    /** The balance dimension properties that make up its key. */
    public List<String> getKeyCols() {
        return keyCols;
    }
}

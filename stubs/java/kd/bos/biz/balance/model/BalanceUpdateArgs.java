// Stand-in for the host platform: what a balance update hands to its listeners: context, rule and the update's data sets (filled by the host).
package kd.bos.biz.balance.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The host sets four DataSets; each getter reads an independent copy, so the held sets stay unread.
 * <ul>
 * <li>balData: the updated balance rows by property name (id, keycol, warehouse, material, org,
 * baseqty, qty, qty2nd, lockbaseqty, lockqty, lockqty2nd, ...); getBalData4NegativeCheck reads
 * these rows (by id) afresh from the rule's balance entity, so it sees the locks the plug-in
 * changed in the same update;</li>
 * <li>updatedBalData: the updated balance rows by column name (fid, fkeycol, fmaterialid,
 * fbaseunitid, funitid, fbaseqty_sp, fqty_sp, fqty2nd_sp, ...), where *_sp is this update's change;</li>
 * <li>updatedSnapData: one row per bill entry and balance row the update touched (fbillid, fentryid,
 * fkeycol, fbillno, fentryseq, baseqty, qty, qty2nd, fbaseqty_sp, fqty_sp, fqty2nd_sp, ...);</li>
 * <li>balUpdatedInfo4ReserveTrans: the update rows joined with their balance rows (billid, entryid,
 * id, the balance's quantity, material and unit columns, baseqty, qty, qty2nd, ...); may stay null.</li>
 * </ul>
 * A getter whose set was never given returns an empty set with the selected columns (null for
 * balUpdatedInfo4ReserveTrans).
 */
public class BalanceUpdateArgs {

    private UpdateCtx ctx = new UpdateCtx();
    private UpdateRule rule = new UpdateRule();
    private DataSet balData;
    private DataSet updatedBalData;
    private DataSet updatedSnapData;
    private DataSet balUpdatedInfo4ReserveTrans;

    public UpdateCtx getCtx() {
        return ctx;
    }

    public UpdateRule getRule() {
        return rule;
    }

    /** The updated balance rows as they stand now, with the selected columns. */
    public DataSet getBalData4NegativeCheck(String[] cols) {
        if (balData == null) {
            return empty(cols);
        }
        List<Object> ids = new ArrayList<>();
        for (DataSet ds = balData.copy(); ds.hasNext(); ) {
            ids.add(ds.next().get("id"));
        }
        return QueryServiceHelper.queryDataSet(BalanceUpdateArgs.class.getName(), rule.getBalanceNo(),
                String.join(",", cols), new QFilter("id", "in", ids).toArray(), null);
    }

    /** Snapshot rows whose fkeycol is one of keyColValues, with selectCols then qtyCols. */
    public DataSet getUpdatedSnapData(String[] selectCols, String[] qtyCols, String[] keyColValues) {
        List<String> cols = new ArrayList<>(Arrays.asList(selectCols));
        if (qtyCols != null) {
            cols.addAll(Arrays.asList(qtyCols));
        }
        String[] all = cols.toArray(new String[0]);
        if (updatedSnapData == null) {
            return empty(all);
        }
        StringBuilder in = new StringBuilder();
        if (keyColValues != null) {
            for (String k : keyColValues) {
                if (k == null) {
                    continue;
                }
                in.append(in.length() == 0 ? "" : ",").append('\'').append(k.replace("'", "''")).append('\'');
            }
        }
        String filter = in.length() == 0 ? "1 = 0" : "fkeycol in (" + in + ")";
        return updatedSnapData.copy().filter(filter).select(all);
    }

    /** Snapshot rows matching the filter expression, with the comma-separated columns. */
    public DataSet getUpdatedSnapData(String cols, String filter) {
        return filterSelect(updatedSnapData, cols, filter);
    }

    /** Updated balance rows matching the filter expression, with the comma-separated columns; orderBy as in DataSet.orderBy, may be null. */
    public DataSet getUpdatedBalData(String cols, String orderBy, String filter) {
        DataSet ds = filterSelect(updatedBalData, cols, filter);
        return orderBy == null || orderBy.trim().isEmpty() ? ds : ds.orderBy(split(orderBy));
    }

    /** The update rows (all their columns; cols names the balance columns the caller needs), or null when not given. */
    public DataSet getBalUpdatedInfo4ReserveTrans(List<String> cols) {
        return balUpdatedInfo4ReserveTrans == null ? null : balUpdatedInfo4ReserveTrans.copy();
    }

    // ---- host side ----

    public void setBalData(DataSet balData) {
        this.balData = balData;
    }

    public void setUpdatedBalData(DataSet updatedBalData) {
        this.updatedBalData = updatedBalData;
    }

    public void setUpdatedSnapData(DataSet updatedSnapData) {
        this.updatedSnapData = updatedSnapData;
    }

    public void setBalUpdatedInfo4ReserveTrans(DataSet balUpdatedInfo4ReserveTrans) {
        this.balUpdatedInfo4ReserveTrans = balUpdatedInfo4ReserveTrans;
    }

    private static DataSet filterSelect(DataSet source, String cols, String filter) {
        String[] c = split(cols);
        if (source == null) {
            return empty(c);
        }
        DataSet ds = source.copy();
        if (filter != null && !filter.trim().isEmpty()) {
            ds = ds.filter(filter);
        }
        return ds.select(c);
    }

    /** An empty set with the selected columns' names (aliases where given). */
    private static DataSet empty(String[] cols) {
        String[] names = new String[cols.length];
        for (int i = 0; i < cols.length; i++) {
            String[] parts = cols[i].trim().split("(?i)\\s+as\\s+");
            names[i] = parts[parts.length - 1].trim();
        }
        return new MemDataSet(names, new ArrayList<>());
    }

    private static String[] split(String cols) {
        String[] parts = cols.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}

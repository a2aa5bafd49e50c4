package kd.mpscmm.msbd.reserve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.algo.MemDataSet;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.mpscmm.msbd.reserve.common.constant.ReserveSpuDiff;

/**
 * Sample data for the tests, saved through the platform API: a unit, a material, an org, two
 * warehouses, and builders for balances, rules, strategies, schemes and standard request bills.
 */
public class Fixture {

    public final DynamicObject pcs;
    public final DynamicObject m1;
    public final DynamicObject m2;
    public final DynamicObject org;
    public final DynamicObject w1;
    public final DynamicObject w2;

    public Fixture() {
        Host.reset();
        pcs = basic("bd_measureunits", "PCS");
        m1 = basic("bd_material", "M1");
        m2 = basic("bd_material", "M2");
        org = basic("bos_org", "O1");
        w1 = basic("bd_warehouse", "W1");
        w2 = basic("bd_warehouse", "W2");
    }

    public static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    public static DynamicObject basic(String entity, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("name", number);
        return save(o);
    }

    /** An inventory balance row of {@code qty} pieces of {@code material} in {@code warehouse}. */
    public DynamicObject balance(DynamicObject material, DynamicObject warehouse, String qty) {
        DynamicObject bal = BusinessDataServiceHelper.newDynamicObject("im_inv_realbalance");
        bal.set("org", org);
        bal.set("material", material);
        bal.set("warehouse", warehouse);
        bal.set("baseunit", pcs);
        bal.set("unit", pcs);
        bal.set("baseqty", new BigDecimal(qty));
        bal.set("qty", new BigDecimal(qty));
        bal.set("qty2nd", BigDecimal.ZERO);
        bal.set("lockbaseqty", BigDecimal.ZERO);
        bal.set("lockqty", BigDecimal.ZERO);
        bal.set("lockqty2nd", BigDecimal.ZERO);
        return save(bal);
    }

    /** The locked base quantity of a balance row, read back from the database. */
    public static BigDecimal locked(DynamicObject balance) {
        return QueryServiceHelper.queryOne("im_inv_realbalance", "lockbaseqty",
                new QFilter("id", "=", balance.getPkValue()).toArray()).getBigDecimal("lockbaseqty");
    }

    /** Changes a balance row's stock (base quantity and quantity) by {@code qty}, as a stock bill does. */
    public static void addStock(Object balanceId, BigDecimal qty) {
        DB.executeBatch(DBRoute.of("scm"), "update t_im_inv_realbalance set fbaseqty = fbaseqty + ?, fqty = fqty + ? where fid = ?",
                Collections.singletonList(new Object[]{qty, qty, balanceId}));
    }

    /** The warehouse, in the fixture's org, allows no negative stock at all. */
    public void forbidNegativeStock(DynamicObject warehouse) {
        DynamicObject setup = BusinessDataServiceHelper.newDynamicObject("im_warehousesetup");
        setup.set("org", org);
        setup.set("warehouse", warehouse);
        setup.set("isallowallneginv", false);
        setup.set("isallowpartialneginv", false);
        save(setup);
    }

    /** A reserve rule whose rows match each standard supply column to the request bill column. */
    public static DynamicObject rule(boolean predict, String... stdColAndBillCol) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_inv_rule");
        rule.set("number", "R" + System.nanoTime());
        rule.set("ispredict", predict);
        for (int i = 0; i < stdColAndBillCol.length; i += 2) {
            DynamicObject row = rule.getDynamicObjectCollection("rule_entry").addNew();
            row.set("std_inv_col_no", stdColAndBillCol[i]);
            row.set("compare_type", "G");
            row.set("require_bill_col_no", stdColAndBillCol[i + 1]);
        }
        return save(rule);
    }

    public static DynamicObject strategy(DynamicObject... rules) {
        DynamicObject st = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_strategy");
        st.set("number", "ST" + System.nanoTime());
        st.set("enable", true);
        int seq = 1;
        for (DynamicObject rule : rules) {
            DynamicObject row = st.getDynamicObjectCollection("rule_entry").addNew();
            row.set("reserve_inv_rule", rule);
            row.set("rule_seq", seq++);
            row.set("rule_way", "1");
        }
        return save(st);
    }

    /** An enabled automatic scheme for standard request bills; result handler 1 = entry by entry. */
    public static DynamicObject scheme(String resultHandler, DynamicObject... strategies) {
        DynamicObject sch = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_scheme");
        sch.set("number", "SCH" + System.nanoTime());
        sch.set("status", "A");
        sch.set("require_bill", "msmod_std_request_bill");
        sch.set("autoreserve", true);
        sch.set("aggregate", false);
        sch.set("result_handler", resultHandler);
        sch.set("supdiff", ReserveSpuDiff.SHOWMSG_RESERVE.getValue());
        sch.set("req_filter_value", "{\"filterRow\":[],\"forList\":false}");
        int seq = 1;
        for (DynamicObject st : strategies) {
            DynamicObject row = sch.getDynamicObjectCollection("strategy_entry").addNew();
            row.set("strategy", st);
            row.set("strategy_seq", seq++);
        }
        return save(sch);
    }

    /** The usual scheme: one strategy whose rule matches the material. */
    public static DynamicObject materialScheme() {
        return scheme("1", strategy(rule(false, "materiel", "bill_entry.material")));
    }

    /** A standard request bill (not saved) of {@code material}, one entry per quantity. */
    public DynamicObject requestBill(String billNo, long billId, DynamicObject material, String... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("msmod_std_request_bill");
        bill.set("bill_no", billNo);
        bill.set("bill_id", String.valueOf(billId));
        bill.set("bill_obj", "msmod_std_request_bill");
        bill.set("auto_reserve", true);
        bill.set("invorg", org);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("bill_entry");
        int seq = 1;
        for (String q : qtys) {
            DynamicObject e = entries.addNew();
            e.set("entry_id", billId * 10 + seq);
            e.set("material", material);
            e.set("unit", pcs);
            e.set("base_unit", pcs);
            e.set("qty", new BigDecimal(q));
            e.set("base_qty", new BigDecimal(q));
            e.set("aux_qty", BigDecimal.ZERO);
            e.set("seq", seq++);
        }
        return bill;
    }

    /** A saved sales order (demo_salesorder, a business demand bill) of M1, one entry per quantity. */
    public DynamicObject order(String no, String... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_salesorder");
        bill.set("billno", no);
        bill.set("org", org);
        for (String q : qtys) {
            DynamicObject e = bill.getDynamicObjectCollection("billentry").addNew();
            e.set("material", m1);
            e.set("unit", pcs);
            e.set("baseunit", pcs);
            e.set("qty", new BigDecimal(q));
            e.set("baseqty", new BigDecimal(q));
            e.set("qty2nd", BigDecimal.ZERO);
        }
        return save(bill);
    }

    /** The reserve records of a demand bill id. */
    public static DynamicObjectCollection records(long billId) {
        return QueryServiceHelper.query("msmod_reserve_record",
                "id,bill_id,billentry_id,bal_id,base_qty,qty,s_warehouse,s_materiel",
                new QFilter("bill_id", "=", billId).toArray());
    }

    /** An enabled reserve-service rule of the preset group for the bill entity: ops like ",audit,". */
    public static DynamicObject serviceCfg(String group, String billEntity, String ops, String transferType) {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_service_cfg");
        cfg.set("group", BusinessDataServiceHelper.loadSingle("msmod_reservesergroup", "id",
                new QFilter("number", "=", group).toArray()));
        cfg.set("billobject", billEntity);
        cfg.set("billoperation", ops);
        cfg.set("transfertype", transferType);
        return save(cfg);
    }

    /**
     * The host's part of a stock bill's balance update on im_inv_realbalance (entry "billentry"):
     * each row {balance, bill entry id, signed base quantity} changes the balance row's stock; the
     * returned arguments hold the rows as the update left them (locks as they were) and this
     * update's changes, ready for ReserveService.dealReserveForInvCheck.
     */
    public static BalanceUpdateArgs balanceUpdate(DynamicObject bill, String op, int updateType, Object[]... rows) {
        String entity = bill.getDataEntityType().getName();
        BalanceUpdateArgs args = new BalanceUpdateArgs();
        args.getCtx().setEntityNumber(entity);
        args.getCtx().setBillIds(new LinkedHashSet<>(Collections.singleton(bill.getPkValue())));
        args.getCtx().setOp(op);
        args.getRule().setBalanceNo("im_inv_realbalance");
        args.getRule().setEntityNumber(entity);
        args.getRule().setEntryName("billentry");
        args.getRule().setUpdateType(updateType);
        BalanceTB tb = new BalanceTB();
        tb.setName("im_inv_realbalance");
        tb.setTb("t_im_inv_realbalance");
        tb.setDbRoute(DBRoute.of("scm"));
        args.getRule().setBalanceTB(tb);
        List<Object[]> snap = new ArrayList<>();
        List<Object[]> upd = new ArrayList<>();
        List<Object[]> info = new ArrayList<>();
        List<Object> balIds = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            DynamicObject bal = (DynamicObject) rows[i][0];
            BigDecimal q = new BigDecimal(rows[i][2].toString());
            addStock(bal.getPkValue(), q);
            balIds.add(bal.getPkValue());
            snap.add(new Object[]{bill.getPkValue(), rows[i][1], bal.getString("keycol"), bill.getString("billno"), i + 1,
                    q, q, BigDecimal.ZERO, q, q, BigDecimal.ZERO});
            upd.add(new Object[]{bal.getPkValue(), bal.getString("keycol"), bal.getDynamicObject("material").getPkValue(),
                    bal.getDynamicObject("baseunit").getPkValue(), bal.getDynamicObject("unit").getPkValue(), q, q, BigDecimal.ZERO});
            info.add(new Object[]{bill.getPkValue(), rows[i][1], bal.getPkValue(), bal.getDynamicObject("material").getPkValue(),
                    bal.getDynamicObject("baseunit").getPkValue(), bal.getDynamicObject("unit").getPkValue(), 0L, q, q, BigDecimal.ZERO});
        }
        args.setBalData(QueryServiceHelper.queryDataSet("Fixture", "im_inv_realbalance",
                "id,keycol,warehouse,material,org,baseqty,qty,qty2nd,lockbaseqty,lockqty,lockqty2nd",
                new QFilter("id", "in", balIds).toArray(), null));
        args.setUpdatedSnapData(new MemDataSet(new String[]{"fbillid", "fentryid", "fkeycol", "fbillno", "fentryseq",
                "baseqty", "qty", "qty2nd", "fbaseqty_sp", "fqty_sp", "fqty2nd_sp"}, snap));
        args.setUpdatedBalData(new MemDataSet(new String[]{"fid", "fkeycol", "fmaterialid", "fbaseunitid", "funitid",
                "fbaseqty_sp", "fqty_sp", "fqty2nd_sp"}, upd));
        args.setBalUpdatedInfo4ReserveTrans(new MemDataSet(new String[]{"billid", "entryid", "id", "material", "baseunit",
                "unit", "unit2nd", "baseqty", "qty", "qty2nd"}, info));
        return args;
    }
}

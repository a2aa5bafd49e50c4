/*
 * Exercises every release path of the reservation micro-service against one balance row of 40 of
 * M1: audit release by upstream link or reserve object, transfer release, caller-built releases
 * and their undo, terminal and automatic release, reverse (un-release) operations, the
 * release-operation journal with its rollbacks and polling task, and removal of records. setUp
 * creates the balance and a material scheme, and reserved locks quantities on it. Most tests then
 * register an operation in the service configuration and a release rule before releasing, because
 * without them the service changes nothing or reports an error. Outcomes are read through state,
 * which prints a bill's record quantities followed by the balance lock.
 */
package kd.mpscmm.msbd.mservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.Fixture;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * Releasing and removing reservations through the micro-service and the balance callback.
 * A request bill of M1 is reserved on one balance row; an outbound bill (demo_saloutbill) pushed
 * from it releases the reservations.
 */
class ReserveServiceReleaseTest {

    private static final String OUT = "demo_saloutbill";
    private static final String REQ = "msmod_std_request_bill";

    private final ReserveServiceImpl service = new ReserveServiceImpl();
    private Fixture f;
    private DynamicObject bal;

    @BeforeEach
    void setUp() {
        f = new Fixture();
        // Forty in stock so every reserve below fits; each test's expected lock starts from the
        // sum of what it reserves.
        bal = f.balance(f.m1, f.w1, "40");
        // The scheme must exist before reserve runs, as in reserved.
        Fixture.materialScheme();
    }

    /** A reserved request bill whose pk is its bill_id, so the records' demand bill loads by their bill_id. */
    private DynamicObject reserved(long billId, String... qtys) {
        // The pk is forced to billId before saving so records whose bill_id is billId load this
        // bill as their demand bill.
        DynamicObject bill = f.requestBill("SR-" + billId, billId, f.m1, qtys);
        bill.set("id", billId);
        service.reserve(Fixture.save(bill));
        return bill;
    }

    /** An outbound bill of M1, entry i linked upstream to entry i of the request bill. */
    private DynamicObject outbound(DynamicObject req, String... qtys) {
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject(OUT);
        // nanoTime gives each outbound bill in a test a distinct bill number.
        out.set("billno", "OUT-" + System.nanoTime());
        out.set("org", f.org);
        for (String q : qtys) {
            DynamicObject e = out.getDynamicObjectCollection("billentry").addNew();
            e.set("material", f.m1);
            e.set("baseqty", new BigDecimal(q));
            e.set("qty", new BigDecimal(q));
            // Base quantity and quantity are set equal and the second quantity to zero, so base
            // quantities line up with the reserve records.
            e.set("qty2nd", BigDecimal.ZERO);
        }
        Fixture.save(out);
        // Links are written after the bill is saved because they need the pks of the saved
        // entries; entry i links to the entry_id of request entry i, so qtys longer than the
        // request's entries would fail.
        for (int i = 0; i < qtys.length; i++) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_bflink");
            link.set("sentity", REQ);
            link.set("sbillid", req.getPkValue());
            link.set("sentryid", req.getDynamicObjectCollection("bill_entry").get(i).get("entry_id"));
            link.set("tentity", OUT);
            link.set("tbillid", out.getPkValue());
            link.set("tentryid", out.getDynamicObjectCollection("billentry").get(i).getPkValue());
            Fixture.save(link);
        }
        return out;
    }

    private static void cfg(String group, String bill, String ops) {
        Fixture.serviceCfg(group, bill, ops, null);
    }

    /** The outbound bill's release rule: reserve records and bill entries match on the material. */
    private static DynamicObject releaseRule() {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_release_rule");
        rule.set("number", "RR-1");
        rule.set("release_bill", OUT);
        DynamicObject row = rule.getDynamicObjectCollection("rule_entry").addNew();
        // The only key pair maps the record field materiel to the outbound entry's material, so
        // any M1 entry matches any M1 record.
        row.set("std_inv_col_no", "materiel");
        row.set("release_col_no", "billentry.material");
        return Fixture.save(rule);
    }

    private static String ids(DynamicObject bill) {
        // Builds the bracketed id list the service takes, e.g. "[700001]".
        return "[" + bill.getPkValue() + "]";
    }

    private static BalanceUpdateArgs balanceUpdate(DynamicObject bill, String op) {
        BalanceUpdateArgs args = new BalanceUpdateArgs();
        args.getCtx().setEntityNumber(OUT);
        args.getCtx().setOp(op);
        // The balance callback reads entity, operation and bill ids from this context, as the
        // balance service would set them.
        args.getCtx().setBillIds(new LinkedHashSet<>(List.of(bill.getPkValue())));
        return args;
    }

    /** A caller-built release row of the given base quantity (qty alike). */
    private static Map<String, Object> release(Object record, long billId, String qty) {
        // A mutable map because undoCallerBuiltReleases adds the release id to it; entryid is
        // billId + 1, e.g. 201 for bill 200.
        return new HashMap<>(Map.of("reserve_record", record, "bill_obj", OUT, "billid", billId, "entryid", billId + 1,
                "base_qty", new BigDecimal(qty), "qty", new BigDecimal(qty), "qty2nd", BigDecimal.ZERO, "release_type", "release"));
    }

    /** The record ids of a bill in entry order. */
    private static List<Object> recordIds(long billId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("msmod_reserve_record", "id",
                new QFilter("bill_id", "=", billId).toArray(), "billentry_id")) {
            ids.add(r.get("id"));
        }
        return ids;
    }

    /** The bill's record base quantities in entry order, then the balance lock, e.g. "6 2 | 8". */
    private String state(long billId) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject r : QueryServiceHelper.query("msmod_reserve_record", "base_qty",
                new QFilter("bill_id", "=", billId).toArray(), "billentry_id")) {
            // stripTrailingZeros keeps "6" from printing as "6.0000"; a bill without records
            // prints only "| " and the lock, e.g. "| 13".
            sb.append(r.getBigDecimal("base_qty").stripTrailingZeros().toPlainString()).append(' ');
        }
        // The lock is the balance row's total, so it includes every bill reserved on it, not just
        // billId.
        return sb.append("| ").append(Fixture.locked(bal).stripTrailingZeros().toPlainString()).toString();
    }

    private static DynamicObjectCollection releases() {
        return QueryServiceHelper.query("msmod_release_record", "billid,base_qty,release_type,op,deletestatus", null, "id");
    }

    private static int opRows() {
        return QueryServiceHelper.query("msmod_release_op", "id", null).size();
    }

    @Test
    void releaseOnAuditOfIssueBill() {
        DynamicObject req = reserved(900001, "10", "5");
        // Registers audit as the operation that triggers ReleaseReserved on the outbound bill.
        cfg("ReleaseReserved", OUT, ",audit,");
        DynamicObject rule = releaseRule();
        DynamicObject out = outbound(req, "4", "3");
        assertTrue(service.doAuditReleaseReserve(OUT, ids(out), "audit").isSuccess());
        // Entries 4 and 3 release from the records of 10 and 5, giving 6 and 2, and the lock drops
        // 15 − 7 = 8.
        assertEquals("6 2 | 8", state(900001));
        service.doAuditReleaseReserve(OUT, ids(out), "audit");
        assertEquals("6 2 | 8", state(900001), "a released bill is not released twice");
        // No operation key: the configuration lets every operation through.
        assertTrue(service.doAuditReleaseReserve(OUT, ids(outbound(req, "1", "1"))).isSuccess());
        assertEquals("5 1 | 6", state(900001));
        // Release through the balance callback: 2 and 1 more give 3 0, lock 3; six release rows in
        // all, two per bill.
        ReserveService.dealReserveForInvCheck(balanceUpdate(outbound(req, "2", "1"), "audit"));
        assertEquals("3 0 | 3", state(900001));
        assertEquals(6, releases().size());

        // An empty id list fails with a message instead of throwing.
        assertEquals("预留释放操作失败：没有选择单据。", service.doAuditReleaseReserve(OUT, "", "audit").getMessage());
        rule.set("enable", false);
        Fixture.save(rule);
        // With the only rule disabled the service answers with a message, while the balance
        // callback below throws, and neither touches the quantities.
        assertEquals("预留释放操作失败：没有配置预留释放规则。",
                service.doAuditReleaseReserve(OUT, ids(outbound(req, "1")), "audit").getMessage());
        KDBizException ex = assertThrows(KDBizException.class,
                () -> ReserveService.dealReserveForInvCheck(balanceUpdate(outbound(req, "1"), "audit")));
        assertTrue(ex.getMessage().contains("没有配置预留释放规则"), ex.getMessage());
        assertEquals("3 0 | 3", state(900001));
    }

    @Test
    void releaseByReserveObjectWithoutUpstreamLink() {
        reserved(900001, "10", "5");
        DynamicObject reserveBill = BusinessDataServiceHelper.newDynamicObject("msmod_reservebill");
        reserveBill.set("billno", "RB-1");
        Fixture.save(reserveBill);
        for (Object id : recordIds(900001)) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "msmod_reserve_record");
            // Method 2 with reserveobj set ties both records to RB-1, the route this test releases
            // by, since the outbound bill below has no link.
            record.set("reservemethod", "2");
            record.set("reserveobj", reserveBill.getPkValue());
            Fixture.save(record);
        }
        cfg("ReleaseReserved", OUT, ",audit,");
        DynamicObject rule = releaseRule();
        // The rule reads the outbound bill's reservebill field to find the records.
        rule.getDynamicObjectCollection("objresentity").addNew().set("releasebillfield_no", "reservebill");
        Fixture.save(rule);
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject(OUT);
        out.set("reservebill", reserveBill);
        DynamicObject e = out.getDynamicObjectCollection("billentry").addNew();
        e.set("material", f.m1);
        e.set("baseqty", new BigDecimal("12"));
        e.set("qty", new BigDecimal("12"));
        Fixture.save(out);
        // 12 of M1 takes all 10 from the first record and 2 from the second, leaving 0 3 and a
        // lock of 15 − 12 = 3.
        assertTrue(service.doAuditReleaseReserve(OUT, ids(out), "audit").isSuccess());
        assertEquals("0 3 | 3", state(900001));
    }

    /** Sets fields of a reserve record. */
    private static void update(Object recordId, Object... fieldsAndValues) {
        // Pairs of field name and value, applied to one record and saved once.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "msmod_reserve_record");
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        Fixture.save(record);
    }

    /** Reserve bill RB-1, named on the outbound bill, holds the records (method 2); the rule reads it. */
    private static DynamicObject reserveObject(DynamicObject rule, DynamicObject out, List<Object> records) {
        DynamicObject reserveBill = BusinessDataServiceHelper.newDynamicObject("msmod_reservebill");
        reserveBill.set("billno", "RB-1");
        Fixture.save(reserveBill);
        for (Object id : records) {
            // Marks every given record as held by the reserve object, as
            // releaseByReserveObjectWithoutUpstreamLink does inline.
            update(id, "reservemethod", "2", "reserveobj", reserveBill.getPkValue());
        }
        rule.getDynamicObjectCollection("objresentity").addNew().set("releasebillfield_no", "reservebill");
        Fixture.save(rule);
        out.set("reservebill", reserveBill);
        // The outbound bill is saved again so its new reservebill value is stored.
        return Fixture.save(out);
    }

    /** Transfer rows of the demand bill that name the records as moved (the "trans" release reads them). */
    private static void transferred(long billId, Object... records) {
        for (Object id : records) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("msmod_reservetrans");
            row.set("billid", billId);
            // afrecordid names the record as moved; transRelease releases only records named this
            // way.
            row.set("afrecordid", id);
            Fixture.save(row);
        }
    }

    private static void assertReleased(OperationResult result) {
        assertTrue(result.isSuccess(), result.getMessage());
    }

    private static OperationResult transRelease(DynamicObject out) {
        // Goes through ReleaseHelper with release type "trans", the ReleaseReserved group and the
        // audit operation.
        return ReleaseHelper.reserveReleaseByBill(OUT, ids(out), "trans", "ReleaseReserved", "audit");
    }

    /** Aggregation on over the material: the records become lines of one aggregate row, or keep their balance row too. */
    private void aggregated(long billId, boolean keepBalance) {
        DynamicObject set = BusinessDataServiceHelper.loadSingle(1406552222187325440L, "msmod_total_reserveset");
        set.set("isenable", true);
        set.set("isinit", "1");
        // Only materiel is a dimension, so warehouse can be matched by a rule without being an
        // aggregate field.
        set.set("dim", "materiel");
        Fixture.save(set);
        DynamicObject agg = BusinessDataServiceHelper.newDynamicObject("msmod_reserveaggre");
        agg.set("barobj", "im_inv_realbalance");
        agg.set("org", f.org);
        agg.set("material", f.m1);
        agg.set("warehouse", f.w1);
        agg.set("baseunit", f.pcs);
        agg.set("unit", f.pcs);
        agg.set("baseqty", new BigDecimal("40"));
        // The aggregate row's lock of 15 equals what the two records reserve.
        agg.set("lockbaseqty", new BigDecimal("15"));
        Fixture.save(agg);
        for (Object id : recordIds(billId)) {
            update(id, "aggregateid", agg.getPkValue());
            if (!keepBalance) {
                // Zeroing the balance ids leaves the aggregate id as the records' only supply
                // reference; keepBalance keeps both.
                update(id, "bal_id", 0L, "bal_entryid", 0L);
            }
        }
    }

    @Test
    void recordReachedByLinkAndReserveObjectIsReleasedOnce() {
        DynamicObject req = reserved(900001, "10", "5");
        cfg("ReleaseReserved", OUT, ",audit,");
        // the one entry is pushed from SR's first entry and the bill also names the reserve object
        DynamicObject out = reserveObject(releaseRule(), outbound(req, "12"), recordIds(900001));
        // The first record is reached both by the link and through RB-1; 12 asked, only its 10 go,
        // so 0 5 and lock 5 show one release of it.
        assertReleased(service.doAuditReleaseReserve(OUT, ids(out), "audit"));
        assertEquals("0 5 | 5", state(900001));
    }

    @Test
    void transReleaseTakesNoPredictedRecordOfTheReserveObject() {
        DynamicObject req = reserved(900001, "10", "5");
        List<Object> rec = recordIds(900001);
        cfg("ReleaseReserved", OUT, ",audit,");
        DynamicObject out = reserveObject(releaseRule(), outbound(req, "4", "3"), rec);
        // The second record is predicted and the first is transferred, so only the first is
        // released: 10 − 4 = 6, the other stays 5, lock 11.
        update(rec.get(1), "ispredict", true);
        transferred(900001, rec.get(0));
        assertReleased(transRelease(out));
        assertEquals("6 5 | 11", state(900001));
    }

    @Test
    void aggregateRecordsReleaseByLinkAndByTransfer() {
        DynamicObject req = reserved(900001, "10", "5");
        List<Object> rec = recordIds(900001);
        aggregated(900001, false);
        update(rec.get(0), "reserveobjtype", "A");
        update(rec.get(1), "reserveobjtype", "B");
        cfg("ReleaseReserved", OUT, ",audit,");
        // warehouse is matched but is no aggregate field; the unit sorts; type B goes before A
        DynamicObject rule = releaseRule();
        DynamicObject key = rule.getDynamicObjectCollection("rule_entry").addNew();
        key.set("std_inv_col_no", "warehouse");
        key.set("release_col_no", "billentry.warehouse");
        DynamicObject sort = rule.getDynamicObjectCollection("sort_entry").addNew();
        sort.set("sort_field_no", "baseunit");
        sort.set("sort_way", "asc");
        for (String[] type : new String[][]{{"A", "2"}, {"B", "1"}}) {
            DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
            row.set("releasetype", type[0]);
            row.set("priority", Integer.valueOf(type[1]));
        }
        Fixture.save(rule);
        DynamicObject[] outs = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            // one entry pushed from both SR entries
            outs[i] = outbound(req, i == 0 ? "2" : "4");
            DynamicObject e = outs[i].getDynamicObjectCollection("billentry").get(0);
            e.set("warehouse", f.w1);
            Fixture.save(outs[i]);
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_bflink");
            link.set("sentity", REQ);
            link.set("sbillid", 900001L);
            link.set("sentryid", 9000012L);
            link.set("tentity", OUT);
            link.set("tbillid", outs[i].getPkValue());
            link.set("tentryid", e.getPkValue());
            Fixture.save(link);
        }
        // 2 come from type B first: 5 − 2 = 3 while A keeps 10; the balance lock stays 15 because
        // the records now sit on the aggregate row.
        assertReleased(service.doAuditReleaseReserve(OUT, ids(outs[0]), "audit"));
        assertEquals("10 3 | 15", state(900001));
        transferred(900001, rec.toArray());
        assertReleased(transRelease(outs[1]));
        // With both records transferred, 4 more empty B (3) then take 1 from A: 9 0, lock still
        // 15.
        assertEquals("9 0 | 15", state(900001));
    }

    @Test
    void transReleaseTakesADetailRecordWithAggregateOnce() {
        DynamicObject req = reserved(900001, "10", "5");
        aggregated(900001, true);
        cfg("ReleaseReserved", OUT, ",audit,");
        releaseRule();
        transferred(900001, recordIds(900001).toArray());
        // The records keep both balance and aggregate ids; 12 asked yet only the first record's 10
        // are released, so it is taken once.
        assertReleased(transRelease(outbound(req, "12")));
        assertEquals("0 5 | 5", state(900001));
    }

    @Test
    void postCallerBuiltReleases() {
        reserved(900001, "10", "5");
        List<Object> rec = recordIds(900001);
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> map : List.of(release(rec.get(0), 200, "4"), release(rec.get(1), 200, "2"))) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("msmod_release_record");
            map.forEach(row::set);
            rows.add(row);
        }
        // Pre-built release rows: 4 and 2 give 6 3 and lock 15 − 6 = 9.
        service.reserveReleaseQty(rows);
        assertEquals("6 3 | 9", state(900001));
        // Two rows on one record in one batch add up: 6 − 3 − 2 = 1.
        service.reserveReleaseBatch(List.of(release(rec.get(0), 300, "3"), release(rec.get(0), 300, "2")));
        assertEquals("1 3 | 4", state(900001));

        // The second row asks 4 of a record holding 3; the message names that record and the whole
        // batch is refused, including the first row's 1, so the state and the four release rows
        // stay.
        KDBizException ex = assertThrows(KDBizException.class, () -> service.reserveReleaseBatch(
                List.of(release(rec.get(0), 400, "1"), release(rec.get(1), 400, "4"))));
        assertTrue(ex.getMessage().startsWith("预留释放数量不能大于预留数量，预留记录ID【" + rec.get(1)), ex.getMessage());
        assertEquals("1 3 | 4", state(900001));
        assertEquals(4, releases().size());
    }

    @Test
    void undoCallerBuiltReleases() {
        reserved(900001, "10", "5");
        List<Object> rec = recordIds(900001);
        service.reserveReleaseBatch(List.of(release(rec.get(0), 200, "4"), release(rec.get(1), 200, "2")));
        List<Map<String, Object>> undo = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("msmod_release_record", "id,reserve_record,base_qty", null)) {
            Map<String, Object> map = release(row.get("reserve_record"), 200, row.getBigDecimal("base_qty").toPlainString());
            map.put("id", row.get("id"));
            undo.add(map);
        }
        // An empty list changes nothing.
        service.unDoReserveReleaseBatch(new ArrayList<>());
        assertEquals("6 3 | 9", state(900001));
        // Each undo map carries the release id, so both releases are reversed and their rows
        // deleted.
        service.unDoReserveReleaseBatch(undo);
        assertEquals("10 5 | 15", state(900001));
        assertTrue(releases().isEmpty());
    }

    @Test
    void terminalRelease() {
        reserved(900001, "10", "5");
        reserved(900002, "4");
        // Terminal release is configured for close only.
        cfg("TmlReleaseReserve", REQ, ",close,");
        // open is not configured, so nothing changes; the lock of 19 is 15 for this bill plus 4
        // for 900002.
        assertTrue(service.terminalReleaseReserve(REQ, List.of(900001L), "open").isSuccess());
        assertEquals("10 5 | 19", state(900001));
        assertTrue(service.terminalReleaseReserve(REQ, List.of(900001L, 900002L), "close").isSuccess());
        // close zeroes every record of both bills and writes one release row per record, three in
        // all, each endrelease for close.
        assertEquals("0 0 | 0", state(900001));
        assertEquals("0 | 0", state(900002));
        assertEquals(3, releases().size());
        for (DynamicObject row : releases()) {
            assertEquals("endrelease", row.getString("release_type"));
            assertEquals("close", row.getString("op"));
        }
    }

    @Test
    void unRelease() {
        DynamicObject req = reserved(900001, "10", "5");
        cfg("ReleaseReserved", OUT, ",audit,");
        // The second and third configurations register unaudit for the two reverse groups, so
        // close triggers neither.
        cfg("TmlUnReleaseReserve", OUT, ",unaudit,");
        cfg("UnReleaseReserved", OUT, ",unaudit,");
        releaseRule();
        DynamicObject out = outbound(req, "4", "3");
        String ids = ids(out);
        service.doAuditReleaseReserve(OUT, ids, "audit");
        // close succeeds but, not being configured, restores nothing.
        assertTrue(service.UnAuditUnReleaseReserve(OUT, ids, true, "close").isSuccess());
        assertEquals("6 2 | 8", state(900001), "an operation not configured changes nothing");
        // unaudit restores 10 5 and lock 15 and marks the release rows deleted rather than
        // removing them.
        assertTrue(service.UnAuditUnReleaseReserve(OUT, ids, true, "unaudit").isSuccess());
        assertEquals("10 5 | 15", state(900001));
        for (DynamicObject row : releases()) {
            assertTrue(row.getBoolean("deletestatus"));
        }
        service.doAuditReleaseReserve(OUT, ids, "audit");
        // Each release is redone first so the overloads without an operation key each have
        // something to restore.
        assertTrue(service.UnAuditUnReleaseReserve(OUT, ids, false).isSuccess());
        assertEquals("10 5 | 15", state(900001));
        service.doAuditReleaseReserve(OUT, ids, "audit");
        assertTrue(service.UnAuditUnReleaseReserve(OUT, ids).isSuccess());
        assertEquals("10 5 | 15", state(900001));
        service.doAuditReleaseReserve(OUT, ids, "audit");
        ReserveService.dealReserveForInvCheck(balanceUpdate(out, "close"));
        assertEquals("6 2 | 8", state(900001), "a reverse operation not configured changes nothing");
        ReserveService.dealReserveForInvCheck(balanceUpdate(out, "unaudit"));
        assertEquals("10 5 | 15", state(900001));

        // A malformed id list gives a failure message with this prefix.
        assertTrue(service.UnAuditUnReleaseReserve(OUT, "[x", true).getMessage().startsWith("预留释放反向操作失败："));
    }

    @Test
    void matchUnReleaseRecord() {
        reserved(900001, "10", "5");
        List<Object> rec = recordIds(900001);
        // Three releases: bill 200 on both records, bill 300 once on the first.
        service.reserveReleaseBatch(List.of(release(rec.get(0), 200, "4"), release(rec.get(1), 200, "2"),
                release(rec.get(0), 300, "1")));
        // Both bills' releases match, three rows.
        assertEquals(3, service.matchUnReleaseRecord(List.of(200L, 300L), OUT).size());
        service.UnAuditUnReleaseReserve(OUT, "[200]");
        // After un-releasing 200 none of its rows match, and bill 999 has none.
        assertEquals(0, service.matchUnReleaseRecord(List.of(200L, 999L), OUT).size());
    }

    @Test
    void releaseOpJournal() {
        // Each call stores a journal row; the query below reads back the one for [200].
        DynamicObject op = service.buildReleaseOpRecord(OUT, "[200]", "RELEASE");
        service.buildReleaseOpRecord(OUT, "[300]", "UNRELEASE");
        DynamicObject row = QueryServiceHelper.queryOne("msmod_release_op", "opstatus,billname,idlist_tag,optype,createdate",
                new QFilter("id", "=", op.getPkValue()).toArray());
        // A new row starts in status INIT with the bill name, id list and operation type as given,
        // and a creation date.
        assertEquals("INIT|demo_saloutbill|[200]|RELEASE", row.getString("opstatus") + '|' + row.getString("billname")
                + '|' + row.getString("idlist_tag") + '|' + row.getString("optype"));
        assertNotNull(row.getDate("createdate"));
        service.deleteReleaseOpRecord(op.getLong("id"));
        // Deleting by id leaves only the UNRELEASE row.
        assertEquals(1, opRows());
    }

    @Test
    void releaseReserveRollBack() {
        DynamicObject req = reserved(900001, "10", "5");
        cfg("ReleaseReserved", OUT, ",audit,");
        releaseRule();
        String ids = ids(outbound(req, "4", "3"));
        service.doAuditReleaseReserve(OUT, ids, "audit");
        DynamicObject op = service.buildReleaseOpRecord(OUT, ids, "RELEASE");
        // Rolling back the journal row undoes that bill's release: quantities return, release rows
        // and the journal row are removed.
        service.releaseReserveRollBack(op.getLong("id"), OUT, ids);
        assertEquals("10 5 | 15", state(900001));
        assertTrue(releases().isEmpty());
        assertEquals(0, opRows());
        // A bill without releases: only the journal row goes.
        DynamicObject other = service.buildReleaseOpRecord(OUT, "[1]", "RELEASE");
        // Bill 1 has no releases, so quantities stay and only its journal row is removed.
        service.releaseReserveRollBack(other.getLong("id"), OUT, "[1]");
        assertEquals("10 5 | 15", state(900001));
        assertEquals(0, opRows());
    }

    @Test
    void unReleaseRollBackAndPurge() {
        reserved(900001, "10", "5");
        List<Object> rec = recordIds(900001);
        // Two releases of one record: the rollback takes each once.
        service.reserveReleaseBatch(List.of(release(rec.get(0), 300, "3"), release(rec.get(0), 300, "2"),
                release(rec.get(1), 300, "1")));
        service.UnAuditUnReleaseReserve(OUT, "[300]");
        assertEquals("10 5 | 15", state(900001));
        DynamicObject op = service.buildReleaseOpRecord(OUT, "[300]", "UNRELEASE");
        // Rolling back the un-release re-applies all three releases once each, back to 5 4 | 9,
        // and deletes the journal row.
        service.unReleaseReserveRollBack(op.getLong("id"), "[300]");
        assertEquals("5 4 | 9", state(900001));
        assertEquals(3, service.matchUnReleaseRecord(List.of(300L), OUT).size());
        assertEquals(0, opRows());

        service.UnAuditUnReleaseReserve(OUT, "[300]");
        // Purging an unrelated id list leaves the three rows.
        service.deleteUnReleaseData("[999]");
        assertEquals(3, releases().size());
        // Purging [300] removes the un-released rows without touching quantities.
        service.deleteUnReleaseData("[300]");
        assertTrue(releases().isEmpty());
        assertEquals("10 5 | 15", state(900001));
    }

    @Test
    void pollingRollsBackStaleJournalRows() {
        DynamicObject req = reserved(900001, "10", "5");
        reserved(900002, "4");
        cfg("ReleaseReserved", OUT, ",audit,");
        releaseRule();
        String released = ids(outbound(req, "4", "3"));
        String unReleased = ids(outbound(req, "1", "1"));
        service.doAuditReleaseReserve(OUT, released, "audit");
        service.doAuditReleaseReserve(OUT, unReleased, "audit");
        service.UnAuditUnReleaseReserve(OUT, unReleased);
        // After both releases 10 − 4 − 1 = 5 and 5 − 3 − 1 = 1; un-releasing the second bill adds
        // 1 and 1 back: 6 2, lock 19 − 7 = 12.
        assertEquals("6 2 | 12", state(900001));
        Date threeHoursAgo = new Date(System.currentTimeMillis() - 3 * 3600_000L);
        for (DynamicObject op : List.of(service.buildReleaseOpRecord(OUT, released, "RELEASE"),
                service.buildReleaseOpRecord(OUT, unReleased, "UNRELEASE"),
                service.buildReleaseOpRecord(REQ, "[900002]", "UNAUTORE"))) {
            // Back-dated three hours so the polling task treats them as stale.
            op.set("createdate", threeHoursAgo);
            Fixture.save(op);
        }
        // A fresh journal row, under an hour old, which the task must leave.
        service.buildReleaseOpRecord(OUT, released, "RELEASE");
        service.reserveReplacePollingTask();
        // The stale RELEASE row is rolled back (+4, +3), the UNRELEASE row is re-released (−1,
        // −1): 9 4; the UNAUTORE row removes 900002's records, so the lock is 9 + 4 = 13.
        assertEquals("9 4 | 13", state(900001));
        assertEquals("| 13", state(900002));
        assertEquals(1, opRows(), "a journal row under an hour old stays");
    }

    @Test
    void pollingPurgesUnReleasedRowsOfStaleJournalRows() {
        DynamicObject req = reserved(900001, "10", "5");
        cfg("ReleaseReserved", OUT, ",audit,");
        releaseRule();
        // After both releases and the un-release the state is 8 5 | 13: only the bill of 2 stays
        // released.
        String kept = ids(outbound(req, "2"));
        String unReleased = ids(outbound(req, "4", "3"));
        service.doAuditReleaseReserve(OUT, kept, "audit");
        service.doAuditReleaseReserve(OUT, unReleased, "audit");
        service.UnAuditUnReleaseReserve(OUT, unReleased);
        // a journal row of no type the task rolls back, over an hour old, listing the un-released bill
        DynamicObject op = service.buildReleaseOpRecord(OUT, unReleased, null);
        op.set("createdate", new Date(System.currentTimeMillis() - 3 * 3600_000L));
        Fixture.save(op);
        service.reserveReplacePollingTask();
        // The kept bill's single release row remains and quantities are unchanged.
        assertEquals(1, releases().size());
        assertEquals("8 5 | 13", state(900001));
    }

    @Test
    void autoReleaseExpiredRecords() {
        reserved(900001, "10", "5");
        reserved(900002, "4");
        for (long billId : new long[] {900001, 900002}) {
            for (Object id : recordIds(billId)) {
                DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "msmod_reserve_record");
                // 900001's records expired a day ago, 900002's expire in a day.
                record.set("expiredate", new Date(System.currentTimeMillis() + (billId == 900001 ? -1 : 1) * 86400_000L));
                Fixture.save(record);
            }
        }
        service.autoReleaseReserveRecord();
        // Expired records drop to zero, so the lock goes from 19 to 4, with one release row per
        // expired record marked endrelease by autorelease.
        assertEquals("0 0 | 4", state(900001));
        assertEquals("4 | 4", state(900002));
        assertEquals(2, releases().size());
        assertEquals("endrelease autorelease", releases().get(0).getString("release_type") + ' '
                + releases().get(0).getString("op"));
    }

    @Test
    void removeRecordsByKey() {
        reserved(900001, "10", "5");
        reserved(900002, "4", "3");
        // Removing entry 9000011 deletes its record of 10: lock 22 − 10 = 12.
        service.reserveRemove(900001L, 9000011L);
        assertEquals("5 | 12", state(900001));
        // An empty id list removes nothing.
        service.removeReserveRecordByRecordId(new ArrayList<>());
        service.removeReserveRecordByRecordId(recordIds(900001));
        assertEquals("| 7", state(900001));
        // An unknown key is rejected with an exception whose message starts with this text.
        KDBizException ex = assertThrows(KDBizException.class,
                () -> service.reserveRemoveBySourceObj("xyz", Map.of(1L, Set.of(2L))));
        assertTrue(ex.getMessage().startsWith("请传入正确的标识"), ex.getMessage());
        Map<Long, Set<Long>> byBalance = new HashMap<>();
        byBalance.put((Long) bal.getPkValue(), null);
        // Keyed by the balance with no entry filter, every remaining record on it goes, 900002's 7
        // included, leaving lock 0 and no release rows.
        service.reserveRemoveBySourceObj("bal_id", byBalance);
        assertEquals("| 0", state(900002));
        assertTrue(releases().isEmpty());
    }

    @Test
    void unAutoReserve() {
        reserved(900001, "10", "5");
        reserved(900002, "4", "3");
        reserved(900003, "2", "1");
        // Un-reserve is configured for delete only.
        cfg("MpsUnAutoReserve", REQ, ",delete,");
        // With unaudit nothing changes; the lock of 25 is 15 + 7 + 3.
        service.unAutoReserve(REQ, List.of(900001L), "unaudit");
        assertEquals("10 5 | 25", state(900001), "an operation not configured changes nothing");
        service.unAutoReserve(REQ, List.of(900001L), "delete");
        assertEquals("| 10", state(900001));
        // The overload without an operation key is expected to remove too: 900002's 7 go, lock 3.
        service.unAutoReserve(REQ, List.of(900002L));
        assertEquals("| 3", state(900002));
        DynamicObject op = service.buildReleaseOpRecord(REQ, "[900003]", "UNAUTORE");
        // The journal variant removes 900003's records and deletes the journal row it was given.
        service.unAutoReserve(op.getLong("id"), REQ, List.of(900003L), "delete");
        assertEquals("| 0", state(900003));
        assertEquals(0, opRows());
    }
}

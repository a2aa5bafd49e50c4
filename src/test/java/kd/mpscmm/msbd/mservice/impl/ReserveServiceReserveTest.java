/*
 * Exercises the reservation entry points of ReserveServiceImpl: standard request bills, sales
 * orders by scheme, auto-reserve, prediction, warehouse lists, scheme-free rows and raw reserve
 * records. Each test starts from a fresh Fixture and builds balance rows, schemes and bills. It
 * calls the service and then reads back the locked base quantity of each balance row and the saved
 * reserve records. Several tests call the service twice on purpose, so that the second call must
 * replace or add to what the first one locked. The helpers summarize a bill result as a compact
 * string and compare quantities regardless of scale.
 */
package kd.mpscmm.msbd.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.Fixture;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.common.constant.ReserveSpuDiff;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;

/**
 * Reserving, called through the micro-service as the host does. The business
 * demand bill is demo_salesorder (stubs metadata; its demand map is test data).
 */
class ReserveServiceReserveTest {

    /**
     * Entity name of the sales order, used both as the scheme's require_bill and as the entity
     * argument of the auto-reserve calls.
     */
    private static final String SO = "demo_salesorder";
    private final ReserveServiceImpl service = new ReserveServiceImpl();
    private Fixture f;

    @BeforeEach
    void setUp() {
        // The Fixture constructor calls Host.reset and saves new base data, so no balance, scheme
        // or record leaks from one test into the next.
        f = new Fixture();
    }

    /** The material scheme for sales orders; order SO-X has no scheme. */
    private static DynamicObject orderScheme(ReserveSpuDiff supDiff) {
        // Result handler "1" with one non-predict rule that matches the material to the sales
        // order's billentry.material; the entry is named billentry here, where the request bill's
        // is bill_entry.
        DynamicObject sch = Fixture.scheme("1", Fixture.strategy(Fixture.rule(false, "materiel", "billentry.material")));
        sch.set("require_bill", SO);
        sch.set("supdiff", supDiff.getValue());
        // Excludes bill number SO-X from the demand filter, so an order numbered SO-X finds no
        // scheme; autoReserve and autoReservePredict rely on this.
        sch.set("req_filter_value", "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"!=\",\"value\":[\"SO-X\"]}]}");
        return Fixture.save(sch);
    }

    private static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    /** "type:reserved,reserved..." of a bill result, entries in seq order. */
    private static String summary(BillReserveResult r) {
        StringBuilder sb = new StringBuilder(String.valueOf(r.getReserveResultType()));
        List<EntryReserveResult> entries = new ArrayList<>(r.getEntryResultList());
        // Entries are sorted by seq so the summary does not depend on the order the service
        // returns them in.
        entries.sort((a, b) -> a.getSeq() - b.getSeq());
        for (EntryReserveResult e : entries) {
            // Puts a colon before the first quantity and commas after it, e.g. type PartSuccess
            // with entries 10 and 2 gives "PartSuccess:10,2".
            sb.append(entries.indexOf(e) == 0 ? ":" : ",").append(plain(e.getReservedBaseQty()));
        }
        return sb.toString();
    }

    private static String plain(BigDecimal qty) {
        // Strips trailing zeros so a stored 10.000 prints as "10".
        return qty.stripTrailingZeros().toPlainString();
    }

    private static BigDecimal sum(long billId) {
        // Total reserved base quantity of a bill id; zero when it has no records.
        return Fixture.records(billId).stream().map(r -> r.getBigDecimal("base_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static void assertQty(String expected, BigDecimal actual) {
        // Compares with compareTo, so 4 and 4.00 are equal.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void reserveStandardRequestBills() {
        DynamicObject bal = f.balance(f.m1, f.w1, "12");
        Fixture.materialScheme();
        // Entries of 10 and 5 against 12 in stock: the first entry gets 10 and the second gets the
        // remaining 2.
        assertEquals("PartSuccess:10,2", summary(service.reserve(f.requestBill("SR-1", 900001, f.m1, "10", "5"))));
        assertQty("12", Fixture.locked(bal));

        // Reserving SR-1 again only reserves what is still missing (3); SR-2 gets the rest.
        DynamicObject more = f.balance(f.m1, f.w2, "8");
        // The second entry of SR-1 still lacks 3 (5 - 2) and takes it from the new 8 in W2; SR-2
        // then gets the remaining 5 of its 8.
        List<BillReserveResult> results = service.reserveBills(Arrays.asList(
                f.requestBill("SR-1", 900001, f.m1, "10", "5"), f.requestBill("SR-2", 900002, f.m1, "8")));
        // Index 1 after the split is the second entry's reserved quantity.
        assertEquals("3", summary(results.get(0)).split(",")[1]);
        assertEquals("PartSuccess:5", summary(results.get(1)));
        // SR-1's records now total 10 + 2 + 3 = 15.
        assertQty("15", sum(900001));
        assertQty("8", Fixture.locked(more));

        // From maps: a bill with auto_reserve false is reserved, but its standard bill is not kept.
        DynamicObject m2w1 = f.balance(f.m2, f.w1, "5");
        Map<String, Object> entry = new HashMap<>();
        entry.put("entry_id", 9000031L);
        entry.put("material", f.m2.getPkValue());
        entry.put("unit", f.pcs.getPkValue());
        entry.put("base_unit", f.pcs.getPkValue());
        entry.put("qty", new BigDecimal("2"));
        entry.put("base_qty", new BigDecimal("2"));
        entry.put("aux_qty", BigDecimal.ZERO);
        Map<String, Object> kept = new HashMap<>();
        kept.put("bill_no", "SR-3");
        // bill_id is a string here, as requestBill also stores it.
        kept.put("bill_id", "900003");
        kept.put("invorg", f.org.getPkValue());
        kept.put("auto_reserve", true);
        kept.put("bill_entry", Collections.singletonList(entry));
        // A shallow copy, so SR-4 shares the same entry map and entry_id as SR-3.
        Map<String, Object> dropped = new HashMap<>(kept);
        dropped.put("bill_no", "SR-4");
        dropped.put("bill_id", "900004");
        dropped.put("auto_reserve", false);
        // reserveBatch returns a JSON array string with one result per input map, in input order.
        JSONArray json = JSON.parseArray(service.reserveBatch(Arrays.asList(kept, dropped)));
        assertEquals("FullSuccess", json.getJSONObject(1).getString("reserveResultType"));
        // Each bill reserves 2 of the 5 pieces of M2, so 4 are locked.
        assertQty("4", Fixture.locked(m2w1));
        assertEquals(1, Fixture.records(900004).size());
        assertTrue(QueryServiceHelper.exists("msmod_std_request_bill", new QFilter("bill_no", "=", "SR-3").toArray()));
        assertFalse(QueryServiceHelper.exists("msmod_std_request_bill", new QFilter("bill_no", "=", "SR-4").toArray()));
    }

    /** A reserve record of a standard bill entry on a balance row (not saved). */
    private static DynamicObject record(DynamicObject bal, long entryId, String qty, boolean predict) {
        // The record points at bill 900001, and both bal_id and bal_entryid hold the balance row's
        // id.
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        rec.set("bal_obj", "im_inv_realbalance");
        rec.set("bal_id", bal.getPkValue());
        rec.set("bal_entryid", bal.getPkValue());
        rec.set("bill_obj", "msmod_std_request_bill");
        rec.set("bill_id", 900001L);
        rec.set("billentry_id", entryId);
        rec.set("base_qty", new BigDecimal(qty));
        rec.set("qty", new BigDecimal(qty));
        rec.set("qty2nd", BigDecimal.ZERO);
        // A predicted record locks no stock, as createReserveRecord checks.
        rec.set("ispredict", predict);
        return rec;
    }

    @Test
    void subtractReserved() {
        DynamicObject bal = f.balance(f.m1, f.w1, "30");
        // Entry id 9000011 is 900001 * 10 + 1, the first entry of requestBill SR-1; the two
        // records total 6.
        Fixture.save(record(bal, 9000011, "4", false));
        Fixture.save(record(bal, 9000011, "2", false));
        DynamicObject bill = f.requestBill("SR-1", 900001, f.m1, "10", "5");
        // Lowers each entry by its existing reservation: entry 1 goes from 10 to 4, and entry 2
        // (id 9000012, no records) stays at 5.
        service.subtractReserved(bill);
        assertQty("4", bill.getDynamicObjectCollection("bill_entry").get(0).getBigDecimal("base_qty"));
        assertQty("4", bill.getDynamicObjectCollection("bill_entry").get(0).getBigDecimal("qty"));
        assertQty("5", bill.getDynamicObjectCollection("bill_entry").get(1).getBigDecimal("base_qty"));

        DynamicObject less = f.requestBill("SR-1", 900001, f.m1, "5");
        // A single entry of 5 against 6 already reserved makes the service throw, with the message
        // shown.
        assertEquals("超额预留", assertThrows(KDBizException.class, () -> service.subtractReserved(less)).getMessage());
    }

    @Test
    void reserveBusinessBills() {
        DynamicObject bal = f.balance(f.m1, f.w1, "20");
        orderScheme(ReserveSpuDiff.SHOWMSG_RESERVE);
        DynamicObject so1 = f.order("SO-1", "10", "5");
        // 10 + 5 fits in the 20 in stock, so both entries are reserved in full.
        assertEquals("FullSuccess:10,5", summary(service.reserveByBill(so1)));
        DynamicObject rec = QueryServiceHelper.queryOne("msmod_reserve_record", "bill_no,bill_obj,entry_name",
                new QFilter("bill_id", "=", id(so1)).toArray());
        // The record carries the business bill's number, entity and entry name, not those of a
        // standard request bill.
        assertEquals("SO-1/demo_salesorder/billentry", rec.getString("bill_no") + "/" + rec.getString("bill_obj") + "/" + rec.getString("entry_name"));

        // Reserving SO-1 again replaces its records; SO-2 gets what is left.
        DynamicObject so2 = f.order("SO-2", "8");
        JSONArray json = JSON.parseArray(service.reserveByBills(Arrays.asList(so1, so2)));
        assertEquals("FullSuccess", json.getJSONObject(0).getString("reserveResultType"));
        assertEquals("PartSuccess", json.getJSONObject(1).getString("reserveResultType"));
        // SO-1 still has exactly 2 records, so the second reservation replaced the first rather
        // than adding to it.
        assertEquals(2, Fixture.records(id(so1)).size());
        assertQty("5", sum(id(so2)));
        // SO-1's 15 plus SO-2's 5 use up all 20.
        assertQty("20", Fixture.locked(bal));
    }

    @Test
    void autoReserve() {
        DynamicObject bal = f.balance(f.m1, f.w1, "12");
        orderScheme(ReserveSpuDiff.SHOWMSG_RESERVE);
        DynamicObject so1 = f.order("SO-1", "4", "3");
        DynamicObject so2 = f.order("SO-2", "10");
        DynamicObject[] both = {so1, so2};
        // dealAuToReserve runs only for the operations of the MpsAutoReserve service configuration.
        assertTrue(service.dealAuToReserve(SO, both, false, "audit").isSuccess());
        assertQty("0", Fixture.locked(bal));
        // Registers the audit operation of the sales order under the MpsAutoReserve group; the
        // commas delimit operation names.
        Fixture.serviceCfg("MpsAutoReserve", SO, ",audit,", null);
        OperationResult r = service.dealAuToReserve(SO, both, false, "audit");
        // SO-1 takes 7 of the 12 and SO-2 gets the remaining 5 of its 10, so the message reports a
        // difference of 5.
        assertTrue(r.getMessage().contains("单据SO-2：分录1，物料（M1、M1）需求基本数量10，已预留基本数量5，差异5"), r.getMessage());
        assertQty("12", Fixture.locked(bal));

        // Auto-reserving again replaces the records; a bill without a scheme only adds a message.
        DynamicObject noScheme = f.order("SO-X", "1");
        r = service.autoReserveByIds(SO, Arrays.asList(so1.getPkValue(), noScheme.getPkValue()));
        // The call reports failure because SO-X has no matching scheme, yet SO-1 is still
        // reserved.
        assertFalse(r.isSuccess());
        assertTrue(r.getMessage().startsWith("未找到合适预留方案"), r.getMessage());
        // Still 4 + 3 = 7: records are replaced, not doubled.
        assertQty("7", sum(id(so1)));
        assertTrue(service.autoReserveByDynamicObject(SO, so1).isSuccess());
        // A successful call through the array variant leaves the message null.
        assertNull(service.autoReserveByDynamicArray(SO, new DynamicObject[]{so1}).getMessage());
        assertEquals(2, Fixture.records(id(so1)).size());
        assertQty("12", Fixture.locked(bal));
    }

    @Test
    void autoReserveShortageModes() {
        DynamicObject bal = f.balance(f.m1, f.w1, "12");
        // The scheme is kept so the test can switch its shortage mode later.
        DynamicObject sch = orderScheme(ReserveSpuDiff.SHOWMSG_NORESERVE);
        DynamicObject so1 = f.order("SO-1", "4", "3");
        DynamicObject so2 = f.order("SO-2", "10");
        // D: a bill that cannot be reserved whole is not reserved at all.
        OperationResult r = service.autoReserveByIds(SO, Arrays.asList(so1.getPkValue(), so2.getPkValue()));
        assertTrue(r.getMessage().contains("可用基本数量5，差异5，整单预留处理失败"), r.getMessage());
        assertEquals(0, Fixture.records(id(so2)).size());
        assertQty("7", Fixture.locked(bal));
        // A: the shortage is an error.
        sch.set("supdiff", ReserveSpuDiff.ERRORMSG_OP.getValue());
        Fixture.save(sch);
        // The shortage now throws, and the lock stays at SO-1's 7.
        assertThrows(KDBizException.class, () -> service.autoReserveByDynamicObject(SO, so2));
        assertQty("7", Fixture.locked(bal));
    }

    @Test
    void autoReservePredict() {
        DynamicObject bal = f.balance(f.m1, f.w1, "12");
        orderScheme(ReserveSpuDiff.SHOWMSG_RESERVE);
        DynamicObject[] bills = {f.order("SO-1", "4", "3"), f.order("SO-2", "10", "5"), f.order("SO-X", "1")};
        List<BillReserveResult> results = service.autoReservePredict(SO, bills);
        // SO-X matches no scheme, so only SO-1 and SO-2 get results.
        assertEquals(2, results.size());
        // The first result carries no entry list; the second carries one per entry.
        assertNull(results.get(0).getEntryResultList());
        for (EntryReserveResult e : results.get(1).getEntryResultList()) {
            // Demand in reservedQty, shortfall in reservedQty2nd.
            assertEquals(e.getSeq() == 1 ? "10/3" : "5/0", plain(e.getReservedQty()) + "/" + plain(e.getReservedQty2nd()));
        }
        JSONArray json = JSON.parseArray(service.autoReservePredictStr(SO, bills));
        assertEquals("PartSuccess", json.getJSONObject(1).getString("reserveResultType"));
        // Prediction locks nothing and saves no records.
        assertQty("0", Fixture.locked(bal));
        assertEquals(0, Fixture.records(id(bills[0])).size());
    }

    @Test
    void reserveWithWarehouseList() {
        DynamicObject w3 = Fixture.basic("bd_warehouse", "W3");
        DynamicObject b1 = f.balance(f.m1, f.w1, "12");
        DynamicObject b2 = f.balance(f.m1, f.w2, "20");
        DynamicObject b3 = f.balance(f.m1, w3, "50");
        Fixture.materialScheme();
        List<Object> list = Arrays.asList(f.w1.getPkValue(), f.w2.getPkValue());
        // W1 alone is short, W2 alone covers the bill: the fewest warehouses win; W3 is not listed.
        BillReserveResult r = service.reserveWithWarehouseList(f.requestBill("SR-1", 900001, f.m1, "10", "5"), list, "warehouse");
        assertEquals("FullSuccess:10,5", summary(r));
        assertEquals("0/15/0", plain(Fixture.locked(b1)) + "/" + plain(Fixture.locked(b2)) + "/" + plain(Fixture.locked(b3)));
        // No single warehouse is enough: all listed ones are used.
        r = service.reserveWithWarehouseList(f.requestBill("SR-2", 900002, f.m1, "16"), list, "warehouse");
        assertEquals("FullSuccess:16", summary(r));
        assertEquals("12/19/0", plain(Fixture.locked(b1)) + "/" + plain(Fixture.locked(b2)) + "/" + plain(Fixture.locked(b3)));

        // An empty warehouse list reserves nothing and saves no record.
        r = service.reserveWithWarehouseList(f.requestBill("SR-3", 900003, f.m1, "1"), new ArrayList<>(), "warehouse");
        assertEquals("Failed:0", summary(r));
        assertEquals(0, Fixture.records(900003).size());
    }

    /** Scheme-free reservation rows: {@code qty} of the balance for every entry of the order. */
    private List<Map<String, Object>> freeRows(DynamicObject order, DynamicObject bal, String qty) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // One row per order entry, each on the same balance row; invEntryId reuses the balance id.
        for (DynamicObject e : order.getDynamicObjectCollection("billentry")) {
            Map<String, Object> m = new HashMap<>();
            m.put("billId", order.getPkValue());
            m.put("billEntryId", e.getPkValue());
            m.put("billEntrySeq", e.getInt("seq"));
            m.put("invId", bal.getPkValue());
            m.put("invEntryId", bal.getPkValue());
            m.put("baseQty", new BigDecimal(qty));
            m.put("qty", new BigDecimal(qty));
            m.put("qty2nd", BigDecimal.ZERO);
            m.put("org", f.org.getPkValue());
            m.put("material", f.m1.getPkValue());
            m.put("isPredict", false);
            rows.add(m);
        }
        return rows;
    }

    @Test
    void reserveWithoutScheme() {
        DynamicObject bal = f.balance(f.m1, f.w1, "12");
        DynamicObject so = f.order("SO-1", "4", "3");
        JSONObject free = JSON.parseObject(service.reserveBatchFree("im_inv_realbalance", SO, false, freeRows(so, bal, "2")));
        assertTrue(free.getBooleanValue("success"));
        // The col array holds one element per input row, here two.
        assertEquals(2, free.getJSONArray("col").size());
        InventorySearchResult r = service.reserveBatchNoScheme("im_inv_realbalance", SO, false, freeRows(so, bal, "1"));
        assertTrue(r.isSuccess());
        assertEquals("4", QueryServiceHelper.queryOne("msmod_reserve_record", "reserveprctype",
                new QFilter("bill_id", "=", id(so)).toArray()).getString("reserveprctype"));
        // 2 + 2 from the first call plus 1 + 1 from the second.
        assertQty("6", Fixture.locked(bal));
        // 3 for each entry adds 6, locking all 12.
        assertTrue(JSON.parseObject(service.reserveBatchFreeHaveTrans("im_inv_realbalance", SO, false, freeRows(so, bal, "3"))).getBooleanValue("success"));
        assertQty("12", Fixture.locked(bal));

        // More than is available: the refused lock is taken back, with or without the caller's
        // transaction; a negative quantity is refused.
        JSONObject over = JSON.parseObject(service.reserveBatchFreeHaveTrans("im_inv_realbalance", SO, false, freeRows(so, bal, "1")));
        assertTrue(over.getString("errMsg").startsWith("预留数量超过可用数量"), over.getString("errMsg"));
        InventorySearchResult refused = service.reserveBatchNoScheme("im_inv_realbalance", SO, false, freeRows(so, bal, "1"));
        assertTrue(refused.getErrMsg().startsWith("预留数量超过可用数量"), refused.getErrMsg());
        // Neither refused call changed the lock.
        assertQty("12", Fixture.locked(bal));
        List<Map<String, Object>> negative = freeRows(so, bal, "1");
        // Only the second row is negative; the first row's lock must not stay either.
        negative.get(1).put("baseQty", new BigDecimal("-1"));
        assertTrue(service.reserveBatchNoScheme("im_inv_realbalance", SO, false, negative).getErrMsg().contains("baseQty  can not be less than 0"));
        assertQty("12", Fixture.locked(bal));
        // Three successful calls of two rows each.
        assertEquals(6, Fixture.records(id(so)).size());
    }

    @Test
    void createReserveRecord() {
        DynamicObject bal = f.balance(f.m1, f.w1, "12");
        // A predicted record locks nothing.
        service.createReserveRecord(Arrays.asList(record(bal, 9000011, "4", false), record(bal, 9000012, "2", true)));
        assertQty("4", Fixture.locked(bal));
        assertEquals(2, Fixture.records(900001).size());
        // An empty list is accepted without an exception.
        service.createReserveRecord(new ArrayList<>());
        // Locking more than the stock fails and saves nothing.
        assertThrows(KDBizException.class, () -> service.createReserveRecord(Arrays.asList(
                record(bal, 9000011, "4", false), record(bal, 9000012, "5", false))));
        assertQty("4", Fixture.locked(bal));
        // Neither record of the refused batch was saved.
        assertEquals(2, Fixture.records(900001).size());
    }
}

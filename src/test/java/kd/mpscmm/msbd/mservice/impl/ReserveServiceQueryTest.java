/*
 * Drives the reservation micro-service's query side against fixture data: the manual-reserve
 * dialog, available-quantity queries with aggregation off and on, reservation-record lookups,
 * aggregate settings and field maps, effective schemes, and upstream reservation checks. Each test
 * gets a fresh Fixture from setUp. Most tests then call reserveSr1 or aggregateOn before querying,
 * because the expected quantities come from the stock and locks those helpers create. Results are
 * checked through available and assertAvailable, which turn returned rows into material number to
 * base quantity less locked quantity.
 */
package kd.mpscmm.msbd.mservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.Fixture;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;

/** The dialog, queries and settings of the micro-service, called as the host does. */
class ReserveServiceQueryTest {

    private final ReserveServiceImpl service = new ReserveServiceImpl();
    private Fixture f;
    private DynamicObject bal;

    @BeforeEach
    void setUp() {
        // A new Fixture for each test, so balances, schemes and reservations from one test do not
        // leak into another's expected quantities.
        f = new Fixture();
    }

    /** Stock M1/W1 12, M1/W2 0, M2/W1 3; bill SR-1 (id 900001, entries 9000011 and 9000012) reserves 4 + 3 of M1/W1. */
    private void reserveSr1() {
        // The M1/W1 balance is kept in the field because the high-concurrency test hangs pending
        // rows on it and the record query looks records up by its id.
        bal = f.balance(f.m1, f.w1, "12");
        f.balance(f.m1, f.w2, "0");
        f.balance(f.m2, f.w1, "3");
        Fixture.materialScheme();
        // The scheme must exist before reserve runs; the reservation locks 4 + 3 = 7 of the 12,
        // leaving 5 available on M1/W1.
        service.reserve(f.requestBill("SR-1", 900001, f.m1, "4", "3"));
    }

    /** Aggregate reservation enabled and initialised on the dimensions {@code dim}. */
    private static void aggregateOn(String dim) {
        // Loads an existing settings row by a fixed id and switches it on; isinit "1" is the value
        // that aggregateInit reports as true further down.
        DynamicObject set = BusinessDataServiceHelper.loadSingle(1406552222187325440L, "msmod_total_reserveset");
        set.set("isenable", true);
        set.set("isinit", "1");
        set.set("dim", dim);
        // Each item is {field, accumulate flag, control level}: materiel accumulates at level 1
        // and warehouse does not, at level 2, which is what aggregateSettingsAndFieldMaps expects
        // back from totalAggQty and controLevel.
        String[][] items = {{"materiel", "1", "1"}, {"warehouse", "0", "2"}};
        for (String[] item : items) {
            DynamicObject row = set.getDynamicObjectCollection("entryentity").addNew();
            row.set("relateditem", item[0]);
            row.set("totalaggqty", "1".equals(item[1]));
            row.set("controlevel", item[2]);
        }
        Fixture.save(set);
    }

    /**
     * Saves one aggregate row for the org, the given material and warehouse W1, with base and
     * locked quantity as given; available works out as qty minus locked, e.g. "3" and "1" give 2.
     */
    private DynamicObject aggregateRow(DynamicObject material, String qty, String locked) {
        DynamicObject agg = BusinessDataServiceHelper.newDynamicObject("msmod_reserveaggre");
        agg.set("barobj", "im_inv_realbalance");
        agg.set("org", f.org);
        agg.set("material", material);
        agg.set("warehouse", f.w1);
        agg.set("baseunit", f.pcs);
        agg.set("baseqty", new BigDecimal(qty));
        agg.set("lockbaseqty", new BigDecimal(locked));
        return Fixture.save(agg);
    }

    private static Map<String, Object> param(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    /** Material number -> available (base quantity less locked) of each returned row. */
    private static Map<Object, BigDecimal> available(InventorySearchResult r) {
        // A failed query fails here with the service's errMsg as the assertion message instead of
        // hitting a null collection.
        assertTrue(r.isSuccess(), r.getErrMsg());
        Map<Object, BigDecimal> m = new HashMap<>();
        for (DynamicObject row : r.getCol()) {
            // Rows carry the material id only, so each one loads bd_material to key the map by
            // number; two rows of one material would overwrite each other in the map.
            Object number = BusinessDataServiceHelper.loadSingle(row.getLong("material"), "bd_material").getString("number");
            m.put(number, row.getBigDecimal("baseqty").subtract(row.getBigDecimal("lockbaseqty")));
        }
        return m;
    }

    private static void assertAvailable(Map<Object, BigDecimal> available, Object... numberAndQty) {
        // Arguments come as number, quantity pairs, so half their count must equal the number of
        // distinct materials returned, which rules out extra rows.
        assertEquals(numberAndQty.length / 2, available.size(), available.toString());
        for (int i = 0; i < numberAndQty.length; i += 2) {
            // compareTo rather than equals, so 5 and 5.00 match regardless of scale.
            assertEquals(0, new BigDecimal((String) numberAndQty[i + 1]).compareTo(available.get(numberAndQty[i])), available.toString());
        }
    }

    @Test
    void manualReserveDialogOpensModallyWithBillAndEntries() {
        RecordingFormView view = new RecordingFormView();
        // The ids go in as a JSON-style array string and must come through as the dialog's
        // billEntryIds parameter unchanged.
        assertTrue(service.doManualReserveService("demo_salesorder", "700001", "[7000011,7000012]", view).isSuccess());
        FormShowParameter shown = view.getLastShown();
        assertEquals("msmod_manual_select", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("demo_salesorder", shown.getCustomParam("billName"));
        assertEquals("700001", shown.getCustomParam("billId"));
        assertEquals("[7000011,7000012]", shown.getCustomParam("billEntryIds"));
    }

    @Test
    void availableInventoryFromBalanceOrAggregate() {
        reserveSr1();
        List<Object> both = Arrays.asList(f.m1.getPkValue(), f.m2.getPkValue());
        // aggregation off: the named balance, rows with stock only
        assertAvailable(available(service.getInvAvbQty("im_inv_realbalance", param("material", both))), "M1", "5", "M2", "3");
        // The String variant returns the result serialised as JSON; filtering on M1 alone yields
        // one row.
        assertEquals(1, JSON.parseObject(service.getInventoryAvbQty("im_inv_realbalance", param("material", f.m1.getPkValue())))
                .getJSONArray("col").size());
        // An empty parameter map is rejected with this exact message.
        assertEquals("params is null.", service.getInvAvbQty("im_inv_realbalance", new HashMap<>()).getErrMsg());

        // aggregation on: the aggregate rows of the balance; by-balance queries keep the balance
        aggregateOn("warehouse,materiel");
        // Locks on the aggregate rows (7 of 12, 1 of 3) differ from M2's balance lock of 0, so
        // M2's expected 2 rather than 3 shows that aggregate rows are being read.
        aggregateRow(f.m1, "12", "7");
        aggregateRow(f.m2, "3", "1");
        InventorySearchResult agg = service.getInvAvbQty("im_inv_realbalance", param("material", both));
        assertAvailable(available(agg), "M1", "5", "M2", "2");
        // Rows read from the aggregate still name the balance they aggregate in barobj.
        assertEquals("im_inv_realbalance", agg.getCol().get(0).getString("barobj"));
        assertAvailable(available(service.getInvAvbQty("im_inv_realbalance", param("material.number", "M2"))), "M2", "2");
        // lotnum is not among the aggregate dimensions, so the query fails and the message must
        // name the field.
        InventorySearchResult lot = service.getInvAvbQty("im_inv_realbalance", param("lotnum", "L1"));
        assertFalse(lot.isSuccess());
        assertTrue(lot.getErrMsg().contains("查询字段必须在总量维度中") && lot.getErrMsg().contains("lotnum"), lot.getErrMsg());
        // The by-balance query ignores aggregation and still reports M2 as 3 available.
        assertAvailable(available(service.getInvQtyByBal("im_inv_realbalance", param("warehouse", f.w1.getPkValue()))), "M1", "5", "M2", "3");
        JSONObject byBal = JSON.parseObject(service.getInvQtyStrByBal("im_inv_realbalance", new HashMap<>()));
        assertEquals("params is null.", byBal.getString("errMsg"));
    }

    @Test
    void highConcurrencyAddsPendingReservations() {
        // Loads a parameter row by a fixed id and enables it before reserving; with it on, pending
        // rows count against the balance.
        DynamicObject inv0007 = BusinessDataServiceHelper.loadSingle(900000000000000012L, "sbs_scmcapplevelparam");
        inv0007.set("enable", true);
        Fixture.save(inv0007);
        reserveSr1();
        // Two pending rows of 1 and 2 on the M1/W1 balance: available becomes 12 − 7 − 3 = 2,
        // while M2 stays at 3.
        for (String q : new String[]{"1", "2"}) {
            DynamicObject pending = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_bal_sp");
            pending.set("invid", bal.getPkValue());
            pending.set("baseqty", new BigDecimal(q));
            Fixture.save(pending);
        }
        assertAvailable(available(service.getInvQtyByBal("im_inv_realbalance", param("warehouse", f.w1.getPkValue()))), "M1", "2", "M2", "3");
    }

    @Test
    void reserveRecordsByDemandOrSupply() {
        reserveSr1();
        Map<Long, Set<Long>> bill = new HashMap<>();
        // A null entry set selects every record of the bill, so both entries' records come back.
        bill.put(900001L, null);
        assertEquals(2, JSON.parseObject(service.getReserveRecord("bill_id", bill)).getJSONArray("col").size());
        // Restricting to entry 9000012 leaves the record of the second entry, which reserved 3.
        bill.put(900001L, Collections.singleton(9000012L));
        JSONObject one = JSON.parseObject(service.getReserveRecord("bill_id", bill));
        assertEquals(1, one.getJSONArray("col").size());
        assertEquals(3, one.getJSONArray("col").getJSONObject(0).getIntValue("base_qty"));
        // Keyed by the supply side, the M1/W1 balance id with no entry filter finds the same two
        // records.
        assertEquals(2, JSON.parseObject(service.getReserveRecord("bal_id", Collections.singletonMap((Long) bal.getPkValue(), null)))
                .getJSONArray("col").size());
        // An unknown key is reported as a failure whose message names bill_id.
        JSONObject bad = JSON.parseObject(service.getReserveRecord("billid", bill));
        assertFalse(bad.getBooleanValue("success"));
        assertTrue(bad.getString("errMsg").contains("bill_id"));
    }

    @Test
    void queryDimensionsMustBeAggregateDimensions() {
        aggregateOn("materiel,warehouse");
        QFilter material = new QFilter("material", "=", f.m1.getPkValue());
        QFilter warehouse = new QFilter("warehouse", "=", f.w1.getPkValue());
        // Both filters name aggregate dimensions, so their field names come back in filter order.
        assertEquals(Arrays.asList("material", "warehouse"), service.checkDimRange(Arrays.asList(material, warehouse)));
        // One filter outside the dimensions (lotnum) makes the whole result empty, not just that
        // entry.
        assertEquals(Collections.emptyList(), service.checkDimRange(Arrays.asList(material, new QFilter("lotnum", "=", "L1"))));
    }

    @Test
    void aggregateSettingsAndFieldMaps() {
        // Before aggregateOn the settings row is neither enabled nor initialised and both field
        // maps are empty.
        assertFalse(service.getAggregate());
        assertFalse(service.aggregateInit());
        assertTrue(service.getAggregateField().isEmpty() && service.totalAggQty().isEmpty());
        // The dim string has an empty segment between its commas; getAggregateField must not
        // return it, listing materiel then warehouse.
        aggregateOn("warehouse,,materiel");
        assertTrue(service.getAggregate());
        assertTrue(service.aggregateInit());
        assertEquals(Arrays.asList("materiel", "warehouse"), service.getAggregateField());
        Map<String, Boolean> accumulate = new HashMap<>();
        accumulate.put("materiel", true);
        accumulate.put("warehouse", false);
        assertEquals(accumulate, service.totalAggQty());
        Map<String, String> level = new HashMap<>();
        level.put("materiel", "1");
        level.put("warehouse", "2");
        assertEquals(level, service.controLevel());
        // colsMap maps balance field names to reservation ones and colsBillMap goes from
        // reservation names to bill names.
        assertEquals("materiel", service.colsMap().get("material"));
        assertEquals("reserve_base_qty", service.colsMap().get("lockbaseqty"));
        assertEquals("material", service.colsBillMap().get("materiel"));
        assertEquals("lockqty", service.colsBillMap().get("reserve_qty"));
    }

    @Test
    void effectiveSchemesOfBill() {
        f.balance(f.m1, f.w1, "12");
        // Four schemes: no org entry, this fixture's org, another org O2, and one whose request
        // filter needs bill_no X.
        DynamicObject anyOrg = Fixture.materialScheme();
        anyOrg.set("name", "Any org");
        Fixture.save(anyOrg);
        DynamicObject ownOrg = Fixture.materialScheme();
        ownOrg.getDynamicObjectCollection("orgentry").addNew().set("orgid", f.org);
        Fixture.save(ownOrg);
        DynamicObject otherOrg = Fixture.materialScheme();
        otherOrg.getDynamicObjectCollection("orgentry").addNew().set("orgid", Fixture.basic("bos_org", "O2"));
        Fixture.save(otherOrg);
        DynamicObject filtered = Fixture.materialScheme();
        filtered.set("req_filter_value", "{\"filterRow\":[{\"fieldName\":\"bill_no\",\"compareType\":\"=\",\"value\":[\"X\"]}]}");
        Fixture.save(filtered);
        // Reserved after all schemes exist, on a bill numbered SR-1, so the bill_no filter
        // excludes the fourth scheme.
        service.reserve(f.requestBill("SR-1", 900001, f.m1, "4"));
        long stdBillId = QueryServiceHelper.queryOne("msmod_std_request_bill", "id",
                new QFilter("bill_no", "=", "SR-1").toArray()).getLong("id");
        Map<String, String> items = new HashMap<>();
        for (ComboItem item : service.getEffectiveSchemeItem("msmod_std_request_bill", stdBillId)) {
            items.put(item.getValue(), item.getCaption());
        }
        Map<String, String> expected = new HashMap<>();
        expected.put(String.valueOf(anyOrg.getPkValue()), "Any org");
        expected.put(String.valueOf(ownOrg.getPkValue()), ownOrg.getString("number"));
        // Only the org-free scheme and the own-org scheme are effective; the first shows its name,
        // the second is expected under its number.
        assertEquals(expected, items);
        // An id with no request bill yields no schemes rather than an error.
        assertTrue(service.getEffectiveSchemeItem("msmod_std_request_bill", 42L).isEmpty());
    }

    private static void link(long orderId, long deliveryId) {
        DynamicObject l = BusinessDataServiceHelper.newDynamicObject("botp_bflink");
        l.set("sentity", "demo_salesorder");
        l.set("sbillid", orderId);
        // Entry ids follow the fixture's bill id × 10 + 1 form, e.g. order 900001 gives entry
        // 9000011, so the link hits the reserved entry.
        l.set("sentryid", orderId * 10 + 1);
        l.set("tentity", "demo_saloutbill");
        l.set("tbillid", deliveryId);
        l.set("tentryid", deliveryId * 10 + 1);
        Fixture.save(l);
    }

    @Test
    void upstreamReservations() {
        f.balance(f.m1, f.w1, "12");
        Fixture.materialScheme();
        service.reserve(f.requestBill("SO-1", 900001, f.m1, "4"));
        service.reserve(f.requestBill("SO-2", 900002, f.m1, "3"));
        // Delivery 700001 comes from both reserved orders; 700002 comes from 900003, which
        // reserved nothing; 700003 has no link at all.
        link(900001, 700001);
        link(900002, 700001);
        link(900003, 700002);
        String msg = service.checkBOTPExitReserveRecord("demo_saloutbill", 700001);
        // The message for 700001 starts with the fixed text and lists both upstream bill numbers.
        assertTrue(msg != null && msg.startsWith("当前单据的上游单据SO-") && msg.contains("SO-1") && msg.contains("SO-2"), msg);
        assertNull(service.checkBOTPExitReserveRecord("demo_saloutbill", 700002));
        assertNull(service.checkBOTPExitReserveRecord("demo_saloutbill", 700003));
        Set<Long> input = new HashSet<>(Arrays.asList(700001L, 700002L, 700003L));
        Set<Long> kept = service.filterNoBOTPReserveBill("demo_saloutbill", new HashSet<>(input));
        // Only asserts that the kept set is a non-empty subset of the input.
        assertTrue(input.containsAll(kept) && !kept.isEmpty(), kept.toString());
        // A set holding only the unlinked 700003 comes back empty.
        assertTrue(service.filterNoBOTPReserveBill("demo_saloutbill", new HashSet<>(Collections.singleton(700003L))).isEmpty());
    }
}

/*
 * Drives ReserveService.dealReserveForInvCheck with balance updates built from sales outbound
 * bills. Each test checks either that the call passes or the text it throws as a
 * KDInteractionException. setUp rebuilds W1 and its reservations for every test and switches on
 * the base-quantity check parameter. tearDown clears that parameter, since it outlives the test.
 * The shortages reported work out as stock minus locks, so with all 12 locked, any outbound
 * quantity that is neither released from a reservation nor exempted comes up short.
 */
package kd.mpscmm.msbd.reserve.business.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.mservice.impl.ReserveServiceImpl;
import kd.mpscmm.msbd.reserve.Fixture;
import kd.mpscmm.msbd.reserve.common.constant.ReserveIgnoreCfgConst;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * The negative-stock check at the end of the balance-update callback. W1 holds 12 of M1;
 * SR-1 reserves 5 and 5 there, SR-2 reserves 2; W1 forbids negative stock and base quantities are checked.
 */
class NegativeCheckerTest {

    /**
     * Used to reserve and to post releases. The check itself is reached through ReserveService's
     * static method.
     */
    private final ReserveServiceImpl service = new ReserveServiceImpl();
    private Fixture f;
    private DynamicObject bal;

    @BeforeEach
    void setUp() {
        f = new Fixture();
        bal = f.balance(f.m1, f.w1, "12");
        // Key K1 keeps this balance apart from the W2 balances the last test adds with keys K2 to
        // K4.
        bal.set("keycol", "K1");
        Fixture.save(bal);
        Fixture.materialScheme();
        // SR-1 and SR-2 lock 5 + 5 + 2 = 12, which is all of W1's stock.
        service.reserve(f.requestBill("SR-1", 900001, f.m1, "5", "5"));
        service.reserve(f.requestBill("SR-2", 900002, f.m1, "2"));
        f.forbidNegativeStock(f.w1);
        // Turns on the base-quantity check. The same key is cleared in tearDown.
        SystemParamServiceHelper.setAppParameter(NegativeChecker.IMAPP_ID, "05", null, NegativeChecker.CHECKBASEQTYNEGIV, "true");
    }

    @AfterEach
    void tearDown() {
        SystemParamServiceHelper.setAppParameter(NegativeChecker.IMAPP_ID, "05", null, NegativeChecker.CHECKBASEQTYNEGIV, null);
    }

    /** The host's outbound update of {@code qty} from W1 by a new sales outbound bill. */
    private BalanceUpdateArgs issue(String billNo, String qty, List<DynamicObject> out) {
        // The bill and its entry are saved before the update is built, so the update can carry the
        // entry's id. The bill goes into out so the caller can reach its ids. The row sends "-"
        // plus qty, so "10" becomes -10 on bal.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_saloutbill");
        bill.set("billno", billNo);
        bill.set("org", f.org);
        DynamicObject e = bill.getDynamicObjectCollection("billentry").addNew();
        e.set("material", f.m1);
        e.set("baseqty", new BigDecimal(qty));
        Fixture.save(bill);
        out.add(bill);
        return Fixture.balanceUpdate(bill, "audit", -1, new Object[]{bal, e.getPkValue(), "-" + qty});
    }

    private static String refusal(BalanceUpdateArgs args) {
        // Fails the test unless the check throws a KDInteractionException, and returns the
        // exception's message for comparison.
        return assertThrows(KDInteractionException.class, () -> ReserveService.dealReserveForInvCheck(args)).getMessage();
    }

    @Test
    void refusesUpdatesThatEatOtherReservations() {
        List<DynamicObject> bills = new ArrayList<>();
        // OUT-1 ships SR-1's 10; its releases of both SR-1 reservations (posted in the same audit)
        // take their locks off, which the check reads
        BalanceUpdateArgs args = issue("OUT-1", "10", bills);
        Object entryId = bills.get(0).getDynamicObjectCollection("billentry").get(0).getPkValue();
        List<DynamicObject> releases = new ArrayList<>();
        // Builds one release per SR-1 record for its full base quantity and quantity, pointed at
        // OUT-1's bill and entry, so those locks come off for this shipment.
        for (DynamicObject rec : Fixture.records(900001)) {
            DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("msmod_release_record");
            rel.set("reserve_record", rec.getPkValue());
            rel.set("bill_obj", "demo_saloutbill");
            rel.set("billid", bills.get(0).getPkValue());
            rel.set("entryid", entryId);
            rel.set("base_qty", rec.get("base_qty"));
            rel.set("qty", rec.get("qty"));
            rel.set("qty2nd", BigDecimal.ZERO);
            releases.add(rel);
        }
        service.reserveReleaseQty(releases);
        // Stock is 12 - 10 = 2 against SR-2's 2 still locked, so nothing is short and no exception
        // is thrown.
        ReserveService.dealReserveForInvCheck(args);

        // OUT-2 takes 1 of the 2 that SR-2 holds
        assertEquals("OUT-2，第1行分录，库存不足：物料：M1（M1），基本数量短缺：1", refusal(issue("OUT-2", "1", bills)));
    }

    @Test
    void ignoreListExemptsMatchingBillsWithStockLeft() {
        // Loads the single ignore configuration by its fixed id and adds an enabled row for sales
        // outbound bills numbered OUT-IGN.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle("msmod_ignorereserve_cfg",
                new QFilter("id", "=", ReserveIgnoreCfgConst.ID).toArray());
        DynamicObject row = cfg.getDynamicObjectCollection("entryentity").addNew();
        row.set("bizentity", "demo_saloutbill");
        row.set("condition", "billno = OUT-IGN");
        row.set("conditionjson_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billno\","
                + "\"compareType\":\"=\",\"value\":\"OUT-IGN\"}]},\"expression\":\"baseqty < 12\"}");
        row.set("entryenable", true);
        Fixture.save(cfg);
        List<DynamicObject> bills = new ArrayList<>();
        // OUT-IGN of 11 leaves stock at 1 but availability at 1 - 12 = -11, so it passes only
        // through the exemption.
        ReserveService.dealReserveForInvCheck(issue("OUT-IGN", "11", bills));
        // stock itself below zero (1 - 2): no exemption; available 1 - 2 - 12
        assertEquals("OUT-IGN，第1行分录，库存不足：物料：M1（M1），基本数量短缺：13", refusal(issue("OUT-IGN", "2", bills)));
    }

    @Test
    void deferredRowsFailForEveryRowOfEachMaterialThatForbidsNegativeStock() {
        // W2 allows negative stock where the material does; M1 and M2 both forbid it
        DynamicObject setup = BusinessDataServiceHelper.newDynamicObject("im_warehousesetup");
        setup.set("org", f.org);
        setup.set("warehouse", f.w2);
        setup.set("isallowallneginv", false);
        setup.set("isallowpartialneginv", true);
        Fixture.save(setup);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_saloutbill");
        bill.set("billno", "OUT-3");
        bill.set("org", f.org);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject m : new DynamicObject[]{f.m1, f.m2}) {
            DynamicObject info = BusinessDataServiceHelper.newDynamicObject(NegativeChecker.ENTITY_MATERIALINVINFO);
            info.set("masterid", m);
            info.set("createorg", f.org);
            info.set("isallowneginv", false);
            Fixture.save(info);
        }
        // Adds three W2 balances of 1 each, two for M1 and one for M2. Each entry takes 2, so each
        // row is 1 short. The running row count gives every balance its own key (K2 to K4) and lot
        // (L1 to L3).
        for (DynamicObject m : new DynamicObject[]{f.m1, f.m1, f.m2}) {
            DynamicObject b = f.balance(m, f.w2, "1");
            b.set("keycol", "K" + (rows.size() + 2));
            b.set("lotnum", "L" + (rows.size() + 1));
            Fixture.save(b);
            DynamicObject e = bill.getDynamicObjectCollection("billentry").addNew();
            e.set("material", m);
            e.set("baseqty", new BigDecimal("2"));
            rows.add(new Object[]{b, e, "-2"});
        }
        Fixture.save(bill);
        // Each row held its entry object until the save, and the update is built with the entries'
        // ids. The expected refusal has one line per short row, in entry order and joined by
        // newlines, so every row is reported, not only the first of each material.
        for (Object[] row : rows) {
            row[1] = ((DynamicObject) row[1]).getPkValue();
        }
        // two rows of M1 (lots L1, L2) and one of M2, each 1 short
        assertEquals("OUT-3，第1行分录，库存不足：物料：M1（M1），批号：L1，基本数量短缺：1\n"
                + "OUT-3，第2行分录，库存不足：物料：M1（M1），批号：L2，基本数量短缺：1\n"
                + "OUT-3，第3行分录，库存不足：物料：M2（M2），批号：L3，基本数量短缺：1",
                refusal(Fixture.balanceUpdate(bill, "audit", -1, rows.toArray(new Object[0][]))));
    }
}

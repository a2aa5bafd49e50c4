// Stand-in for the host platform: the host's part of a start — sample data saved through the platform API, then the plug-in's operations run.
package example;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.mpscmm.msbd.mservice.IReserveService;
import kd.mpscmm.msbd.mservice.impl.ReserveServiceImpl;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

public class ReserveExample {

    public static void main(String[] args) {
        Host.start();
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_inv_rule");
        rule.set("number", "RULE-MAT");
        DynamicObject ruleRow = rule.getDynamicObjectCollection("rule_entry").addNew();
        ruleRow.set("std_inv_col_no", "materiel");
        ruleRow.set("compare_type", "=");
        ruleRow.set("require_bill_col_no", "bill_entry.material");
        save(rule);

        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_strategy");
        strategy.set("number", "ST-1");
        strategy.set("enable", true);
        DynamicObject strategyRow = strategy.getDynamicObjectCollection("rule_entry").addNew();
        strategyRow.set("reserve_inv_rule", rule);
        strategyRow.set("rule_seq", 1);
        strategyRow.set("rule_way", "1");
        save(strategy);

        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_scheme");
        scheme.set("number", "SCH-1");
        scheme.set("status", "A");
        scheme.set("require_bill", "msmod_std_request_bill");
        scheme.set("autoreserve", true);
        scheme.set("aggregate", false);
        scheme.set("result_handler", "1");
        DynamicObject schemeRow = scheme.getDynamicObjectCollection("strategy_entry").addNew();
        schemeRow.set("strategy", strategy);
        schemeRow.set("strategy_seq", 1);

        print("save scheme SCH-1", operate("save", "msmod_reserve_scheme", scheme));
        print("delete enabled scheme SCH-1", operate("delete", "msmod_reserve_scheme", scheme.getPkValue()));
        print("disable strategy ST-1 used by SCH-1", operate("disable", "msmod_reserve_strategy", strategy.getPkValue()));

        DynamicObject unit = basic("bd_measureunits", "PCS");
        DynamicObject material = basic("bd_material", "M1");
        DynamicObject org = basic("bos_org", "O1");
        DynamicObject warehouse = basic("bd_warehouse", "W1");
        DynamicObject balance = BusinessDataServiceHelper.newDynamicObject("im_inv_realbalance");
        balance.set("org", org);
        balance.set("material", material);
        balance.set("warehouse", warehouse);
        balance.set("baseunit", unit);
        balance.set("unit", unit);
        balance.set("baseqty", new BigDecimal("12"));
        balance.set("qty", new BigDecimal("12"));
        save(balance);

        DynamicObject bill = requestBill("SR-1", 900001L, org, material, unit, "10", "5");
        save(bill);
        System.out.println("reserve SR-1 (10 + 5 of 12 on hand): " + operate("reserve", "msmod_std_request_bill", bill.getPkValue()).getMessage());
        System.out.println("locked on the balance: " + locked(balance));

        // the host's micro-service call: a new bill (pk 0) SR-2 asking 6, against 8 more on hand
        balance.set("baseqty", new BigDecimal("20"));
        balance.set("qty", new BigDecimal("20"));
        save(balance);
        DynamicObject bill2 = requestBill("SR-2", 900002L, org, material, unit, "6");
        IReserveService service = new ReserveServiceImpl();
        BillReserveResult result = service.reserve(bill2);
        System.out.println("IReserveService.reserve SR-2 (6 of 8 free): " + result.getReserveResultType()
                + ", reserved " + result.getEntryResultList().get(0).getReservedBaseQty().stripTrailingZeros().toPlainString());
        System.out.println("locked on the balance: " + locked(balance));
    }

    /** A standard request bill (not saved) of {@code material}, one entry per quantity. */
    private static DynamicObject requestBill(String billNo, long billId, DynamicObject org, DynamicObject material,
            DynamicObject unit, String... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("msmod_std_request_bill");
        bill.set("bill_no", billNo);
        bill.set("bill_id", String.valueOf(billId));
        bill.set("bill_obj", "msmod_std_request_bill");
        bill.set("auto_reserve", true);
        bill.set("invorg", org);
        int seq = 0;
        for (String qty : qtys) {
            DynamicObject entry = bill.getDynamicObjectCollection("bill_entry").addNew();
            entry.set("seq", ++seq);
            entry.set("entry_id", billId * 10 + seq);
            entry.set("material", material);
            entry.set("unit", unit);
            entry.set("base_unit", unit);
            entry.set("qty", new BigDecimal(qty));
            entry.set("base_qty", new BigDecimal(qty));
        }
        return bill;
    }

    private static String locked(DynamicObject balance) {
        return QueryServiceHelper.queryOne("im_inv_realbalance", "lockbaseqty",
                new QFilter("id", "=", balance.getPkValue()).toArray()).getBigDecimal("lockbaseqty").stripTrailingZeros().toPlainString();
    }

    private static DynamicObject basic(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        save(obj);
        return obj;
    }

    private static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private static OperationResult operate(String op, String entity, Object data) {
        return OperationServiceHelper.executeOperate(op, entity, new Object[]{data}, OperateOption.create());
    }

    private static void print(String what, OperationResult result) {
        System.out.println(what + ": " + (result.isSuccess() ? "success" : "refused: " + result.getMessage()));
    }
}

/*
 * Exercises the validators behind the save and delete operations of reserve schemes and the
 * disable operation of reserve strategies, running those operations through
 * OperationServiceHelper. The rule helper saves an inventory rule, and the strategy helper saves
 * an enabled strategy around at most one rule. The scheme helper builds a scheme but leaves it
 * unsaved, so a test can either submit it to the save operation or store it directly with
 * SaveServiceHelper. Each test checks the refusal message of one validation rule and that a case
 * just outside it passes.
 */
package kd.mpscmm.msbd.reserve.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/** The scheme and strategy validators, run through the operations that register them. */
class SchemeValidatorsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Saves a one-row rule that compares the inventory dimension named by dimension with the bill
     * entry's material using =. The predict flag sets ispredict, which exempts the rule from the
     * aggregate-dimension check.
     */
    private static DynamicObject rule(String dimension, boolean predict) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_inv_rule");
        rule.set("number", "R-" + dimension);
        rule.set("ispredict", predict);
        DynamicObject row = rule.getDynamicObjectCollection("rule_entry").addNew();
        row.set("std_inv_col_no", dimension);
        row.set("compare_type", "=");
        row.set("require_bill_col_no", "bill_entry.material");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule;
    }

    /**
     * A null rule gives an enabled strategy with no rule rows, which is enough where only the
     * number of strategies or their use is under test.
     */
    private static DynamicObject strategy(String number, DynamicObject rule) {
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_strategy");
        strategy.set("number", number);
        strategy.set("enable", true);
        if (rule != null) {
            DynamicObject row = strategy.getDynamicObjectCollection("rule_entry").addNew();
            row.set("reserve_inv_rule", rule);
            row.set("rule_seq", 1);
            row.set("rule_way", "1");
        }
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        return strategy;
    }

    /**
     * Not saved. The number is S- plus the status, so two schemes with the same status share a
     * number. Strategies get strategy_seq 1, 2 and so on in argument order, and passing none
     * leaves strategy_entry empty.
     */
    private static DynamicObject scheme(String status, boolean auto, DynamicObject... strategies) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_scheme");
        scheme.set("number", "S-" + status);
        scheme.set("status", status);
        scheme.set("require_bill", "msmod_std_request_bill");
        scheme.set("autoreserve", auto);
        scheme.set("aggregate", false);
        int seq = 1;
        for (DynamicObject s : strategies) {
            DynamicObject row = scheme.getDynamicObjectCollection("strategy_entry").addNew();
            row.set("strategy", s);
            row.set("strategy_seq", seq++);
        }
        return scheme;
    }

    /**
     * data is what the operation acts on: an unsaved scheme for save, or primary keys for delete
     * and disable.
     */
    private static OperationResult run(String op, String entity, Object... data) {
        return OperationServiceHelper.executeOperate(op, entity, data, OperateOption.create());
    }

    @Test
    void schemeSaveChecksStrategyCountAndAggregateDimensions() {
        DynamicObject s1 = strategy("ST1", rule("materiel", false));
        DynamicObject s2 = strategy("ST2", null);
        // autoreserve false makes this a manual scheme, which may hold only one strategy, so two
        // are refused.
        OperationResult manualTwo = run("save", "msmod_reserve_scheme", scheme("A", false, s1, s2));
        assertFalse(manualTwo.isSuccess());
        assertTrue(manualTwo.getMessage().contains("手工预留方案只允许维护一条预留策略"), manualTwo.getMessage());

        // The same two strategies pass once the scheme is automatic. This runs before the
        // aggregate setting below is enabled, so that check does not apply here.
        OperationResult autoTwo = run("save", "msmod_reserve_scheme", scheme("A", true, s1, s2));
        assertTrue(autoTwo.isSuccess(), autoTwo.getMessage());

        // aggregate reservation with compatibleDetail on: a detail scheme's rule must cover every dimension
        DynamicObject set = BusinessDataServiceHelper.loadSingle(1406552222187325440L, "msmod_total_reserveset");
        set.set("isenable", true);
        set.set("compatibledetail", true);
        set.set("dim", "materiel,warehouse");
        SaveServiceHelper.save(new DynamicObject[]{set});
        OperationResult missingDim = run("save", "msmod_reserve_scheme", scheme("A", true, s1));
        assertFalse(missingDim.isSuccess());
        assertTrue(missingDim.getMessage().contains("总量预留维度"), missingDim.getMessage());
        // a predict rule is exempt
        OperationResult predict = run("save", "msmod_reserve_scheme", scheme("A", true, strategy("ST3", rule("materiel", true))));
        assertTrue(predict.isSuccess(), predict.getMessage());
    }

    @Test
    void enabledSchemeIsNotDeletedAndAnotherLosesItsOrgRows() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "O1");
        SaveServiceHelper.save(new DynamicObject[]{org});
        // The delete validator treats status A as enabled, while the scheme with status B can be
        // deleted.
        DynamicObject enabled = scheme("A", true);
        DynamicObject disabled = scheme("B", true);
        for (DynamicObject s : new DynamicObject[]{enabled, disabled}) {
            s.getDynamicObjectCollection("orgentry").addNew().set("orgid", org);
        }
        // Both schemes are stored directly, each with an org row pointing at O1.
        SaveServiceHelper.save(new DynamicObject[]{enabled, disabled});

        OperationResult refused = run("delete", "msmod_reserve_scheme", enabled.getPkValue());
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("数据已经启用，不能删除"), refused.getMessage());
        assertTrue(QueryServiceHelper.exists("msmod_reserve_scheme", new QFilter("id", "=", enabled.getPkValue()).toArray()));

        OperationResult deleted = run("delete", "msmod_reserve_scheme", disabled.getPkValue());
        assertTrue(deleted.isSuccess(), deleted.getMessage());
        assertFalse(QueryServiceHelper.exists("msmod_reserve_scheme", new QFilter("id", "=", disabled.getPkValue()).toArray()));
        // Only the enabled scheme's org row is left, so deleting B also removed its orgentry row.
        assertEquals(1, QueryServiceHelper.query("msmod_reserve_scheme", "orgentry.orgid",
                new QFilter("orgentry.orgid", "=", org.getPkValue()).toArray()).size());
    }

    @Test
    void strategyInUseCannotBeDisabled() {
        DynamicObject used = strategy("USED", null);
        DynamicObject unused = strategy("FREE", null);
        // Saving a scheme that references USED is what puts that strategy in use, while no scheme
        // references FREE.
        SaveServiceHelper.save(new DynamicObject[]{scheme("A", true, used)});

        OperationResult refused = run("disable", "msmod_reserve_strategy", used.getPkValue());
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("该策略已被其他预留方案使用"), refused.getMessage());

        OperationResult passed = run("disable", "msmod_reserve_strategy", unused.getPkValue());
        assertTrue(passed.isSuccess(), passed.getMessage());
        // Reloaded from storage to check that the disable operation actually cleared enable.
        assertFalse(BusinessDataServiceHelper.loadSingle(unused.getPkValue(), "msmod_reserve_strategy").getBoolean("enable"));
    }
}

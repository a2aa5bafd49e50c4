/*
 * Checks which saved scheme SchemeHelper.getUsableSchemeForReqBill returns for a request bill of
 * the fixture's org. The test builds an org tree in view 15, with O1 under P and X standing alone.
 * It then saves three schemes that each miss the bill for a different reason, and changes one
 * setting at a time.
 */
package kd.mpscmm.msbd.reserve.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.Fixture;

/** The scheme a request bill gets: status, org entries (with sub-orgs) and the bill filter. */
class SchemeHelperTest {

    /**
     * Writes an unfrozen org-structure row in org view 15. The long number gives the row's path,
     * so "P!O1" places the fixture's org under P.
     */
    private static void structure(DynamicObject org, String longNumber) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        row.set("org", org);
        row.set("view", BusinessDataServiceHelper.loadSingle(15L, "bos_org_view"));
        row.set("longnumber", longNumber);
        row.set("isfreeze", false);
        Fixture.save(row);
    }

    private static DynamicObject scheme(DynamicObject org, String filter) {
        DynamicObject scheme = Fixture.materialScheme();
        // A null org leaves the scheme with no org entries, so only its bill filter can exclude a
        // bill.
        if (org != null) {
            scheme.getDynamicObjectCollection("orgentry").addNew().set("orgid", org);
        }
        scheme.set("req_filter_value", filter);
        return Fixture.save(scheme);
    }

    @Test
    void schemeFollowsOrgEntriesSubOrgsStatusAndBillFilter() {
        Fixture f = new Fixture();
        DynamicObject parent = Fixture.basic("bos_org", "P");
        DynamicObject other = Fixture.basic("bos_org", "X");
        structure(parent, "P");
        structure(f.org, "P!O1");
        structure(other, "X");
        DynamicObject bill = f.requestBill("SR-1", 900001L, f.m1, "1");
        DynamicObject bill9 = f.requestBill("SR-9", 900009L, f.m1, "1");

        scheme(other, null);
        DynamicObject filtered = scheme(null,
                "{\"filterRow\":[{\"fieldName\":\"bill_no\",\"compareType\":\"=\",\"value\":[\"SR-9\"]}]}");
        DynamicObject parentOnly = scheme(parent, null);
        // SR-1 misses all three schemes: X is another org, the filter wants bill SR-9, and P's
        // entry leaves out sub-orgs.
        assertNull(SchemeHelper.getUsableSchemeForReqBill(bill));

        parentOnly.getDynamicObjectCollection("orgentry").get(0).set("isincludesuborg", true);
        Fixture.save(parentOnly);
        assertEquals(parentOnly.getPkValue(), SchemeHelper.getUsableSchemeForReqBill(bill).getPkValue());

        // Status B takes the parent scheme out of use again. SR-9, in the same org, still gets the
        // filter-only scheme.
        parentOnly.set("status", "B");
        Fixture.save(parentOnly);
        assertNull(SchemeHelper.getUsableSchemeForReqBill(bill));
        assertEquals(filtered.getPkValue(), SchemeHelper.getUsableSchemeForReqBill(bill9).getPkValue());
    }
}

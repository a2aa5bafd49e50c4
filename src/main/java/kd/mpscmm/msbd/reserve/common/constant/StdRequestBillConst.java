/*
 * Builds entry-level field keys of the standard request bill by putting the entry name and a dot
 * before a field name.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 标准需求单（msmod_std_request_bill）常量
 */
public class StdRequestBillConst {

    /** 单据体标识 */
    private static final String ENTRY = "bill_entry";

    private StdRequestBillConst() {
    }

    /**
     * 单据体字段在需求映射中的标识，例如 base_qty 为 bill_entry.base_qty
     */
    public static String getEntryField(String field) {
        return ENTRY + "." + field;
    }
}

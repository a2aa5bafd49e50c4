package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 预留方案的供需差异处理方式（msmod_reserve_scheme.supdiff）
 * <p>
 * BillResultHandler 把 A、D 当作“不足不预留”，所以两种不预留方式取 A、D；C 未被使用。
 */
public enum ReserveSpuDiff {

    /** 报错，整个操作失败 */
    ERRORMSG_OP("A"),

    /** 提示，预留可用数量 */
    SHOWMSG_RESERVE("B"),

    /** 提示，整单不预留 */
    SHOWMSG_NORESERVE("D");

    private final String value;

    ReserveSpuDiff(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

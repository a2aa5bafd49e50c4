/*
 * Holds the fixed id of the single ignore-reservation-check configuration record. The class cannot
 * be instantiated.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 忽略预留校验配置（msmod_ignorereserve_cfg）的常量
 */
public class ReserveIgnoreCfgConst {

    /** 忽略预留校验配置的固定内码：系统只有这一条配置，预置数据必须使用该内码 */
    public static final Long ID = 900000000000000001L;

    private ReserveIgnoreCfgConst() {
    }
}

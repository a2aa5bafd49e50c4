package kd.mpscmm.msbd.reserve.business.strategy.result;

/**
 * 预留结果类型
 */
public enum ReserveResultType {

    /** 全部预留成功 */
    FullSuccess,

    /** 部分预留成功 */
    PartSuccess,

    /** 预留失败 */
    Failed
}

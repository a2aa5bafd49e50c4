package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 预留转移操作（msmod_reservereplace_op）的状态
 * <p>
 * 状态按常量名保存，例如 ONCOMMIT，SQL 中也直接写 'ONROLLBACK'，因此 toString() 就是保存的值。
 */
public enum ReplaceOpStatusEnum {
    /** 待提交：转移已记录，等待提交 */
    ONCOMMIT,
    /** 已回滚：转移已撤回，等待回退数量 */
    ONROLLBACK
}

/*
 * A name-only marker type that holds no state and no behaviour.
 */
package kd.mpscmm.msbd.reserve.business.datasource;

/**
 * 默认的供应数据读取标识
 * <p>
 * 预留转移读取预留记录、转移记录和供应余额时，以本类的类名作为查询数据集的算法标识（algoKey），
 * 便于在平台的查询跟踪中归类这些读取。本类不需要实例。
 */
public final class DefaultDataReader {

    private DefaultDataReader() {
    }
}

// Stand-in for the host platform: the kind of a DataSet join.
package kd.bos.algo;

public enum JoinType {
    INNER,
    LEFT
}

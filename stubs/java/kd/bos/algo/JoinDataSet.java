// Stand-in for the host platform: a join being built; on(..) and select(..) change it in place.
package kd.bos.algo;

public interface JoinDataSet {

    /** Adds a key pair (several calls make a composite key); returns this. */
    JoinDataSet on(String leftField, String rightField);

    /** Each name is looked up in the left side, then the right side. */
    JoinDataSet select(String[] fields);

    /** Entries may be {@code expr as alias}; each list is evaluated against its own side first. */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}

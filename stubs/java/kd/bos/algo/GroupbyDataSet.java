// Stand-in for the host platform: a group-by being built.
package kd.bos.algo;

public interface GroupbyDataSet {

    /** Sums the column under its own name; returns this. */
    GroupbyDataSet sum(String field);

    DataSet finish();
}

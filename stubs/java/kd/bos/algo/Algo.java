// Stand-in for the host platform: builds a DataSet from ORM queries.
package kd.bos.algo;

import java.util.ArrayList;

import kd.bos.algo.input.OrmInput;
import kd.bos.servicehelper.QueryServiceHelper;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    /** The rows of every input, one after another (duplicates kept); columns matched by position. */
    public DataSet createDataSet(OrmInput[] inputs) {
        DataSet result = null;
        for (OrmInput in : inputs) {
            DataSet ds = QueryServiceHelper.queryDataSet(algoKey, in.getEntityName(), in.getSelectFields(),
                    in.getFilters(), null);
            result = result == null ? ds : result.union(ds);
        }
        return result != null ? result : new MemDataSet(new String[0], new ArrayList<>());
    }
}

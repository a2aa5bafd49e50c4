// Stand-in for the host platform: the column names of a DataSet.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final String[] names;
    private final Map<String, Integer> index = new HashMap<>();

    RowMeta(String[] names) {
        this.names = names.clone();
        for (int i = 0; i < names.length; i++) {
            index.putIfAbsent(names[i].toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    /** Throws IllegalArgumentException for an unknown field. */
    public int getFieldIndex(String field) {
        int i = find(field);
        if (i < 0) {
            throw new IllegalArgumentException("No field '" + field + "' in " + String.join(",", names));
        }
        return i;
    }

    /** -1 for an unknown field. */
    int find(String field) {
        Integer i = field == null ? null : index.get(field.trim().toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    int size() {
        return names.length;
    }
}

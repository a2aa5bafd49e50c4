// Stand-in for the host platform: lets an operation plug-in name the fields it needs loaded.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    /** Mutable; the stand-in loads every field anyway. */
    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}

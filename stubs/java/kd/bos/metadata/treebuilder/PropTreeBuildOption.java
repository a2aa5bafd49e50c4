// Stand-in for the host platform: options for building an entity's property tree.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private boolean includeEntryEntityAsKeyPrefix;

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    /** When true, an entry field's node id is "entry.field"; otherwise just "field". */
    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}

// Stand-in for the host platform: builds the property tree of an entity (fields, then entries with their fields).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.stub.Field;

public class FormTreeBuilder {

    /** Root id and text: the entity name; node text: the property name. */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getName());
        boolean prefix = option != null && option.isIncludeEntryEntityAsKeyPrefix();
        addFields(root, type, null, prefix);
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String entryKey, boolean prefix) {
        for (Field f : type.fieldList()) {
            if (f.isPk() || f.isEntry()) {
                continue;
            }
            String id = prefix && entryKey != null ? entryKey + "." + f.getName() : f.getName();
            parent.addChild(new TreeNode(parent.getId(), id, f.getName()));
        }
        for (Field f : type.fieldList()) {
            if (f.isEntry()) {
                TreeNode entry = new TreeNode(parent.getId(), f.getName(), f.getName());
                parent.addChild(entry);
                addFields(entry, f.getEntryType(), f.getName(), prefix);
            }
        }
    }
}

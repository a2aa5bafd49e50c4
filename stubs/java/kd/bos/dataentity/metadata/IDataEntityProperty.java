// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    /** Physical column name. */
    String getAlias();

    /** Split-table group ("a" for table {@code <table>_a}), or null. */
    String getTableGroup();
}

// Stand-in for the host platform: a readable, transformable set of rows (cursor semantics: reading consumes).
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {

    /** True while rows are left; does not move the cursor. */
    boolean hasNext();

    /** The next row; moves the cursor. */
    Row next();

    /** An independent cursor over the rows not yet read; this set stays unread. */
    DataSet copy();

    RowMeta getRowMeta();

    JoinDataSet join(DataSet right, JoinType type);

    /** Inner join. */
    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    DataSet filter(String expr);

    /** Each entry is {@code expr} or {@code expr as alias}. */
    DataSet select(String[] exprs);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    GroupbyDataSet groupBy(String[] cols);

    /** Each entry is {@code col} or {@code col asc|desc}. */
    DataSet orderBy(String[] cols);

    DataSet top(int n);

    /** Keeps duplicates; columns are matched by position. */
    DataSet union(DataSet other);

    DataSet distinct();

    void close();
}

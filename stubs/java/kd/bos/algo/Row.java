// Stand-in for the host platform: one row of a DataSet; field names are case-insensitive.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(String field);

    Object get(int index);

    /** A Number or numeric String as Long; null stays null. */
    Long getLong(String field);

    /** A Number or numeric String as BigDecimal; null stays null. */
    BigDecimal getBigDecimal(String field);

    String getString(String field);

    /** True for Boolean.TRUE, "1", "true" or a non-zero number; false otherwise (also for null). */
    boolean getBoolean(String field);
}

// Stand-in for the host platform: a filter condition "property operator value"; and/or fold further conditions into it in place.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    /** Folded conditions, in order: each is {"AND"|"OR", QFilter}; the SQL is ((this) OP1 (f1)) OP2 (f2) ... */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Stand-in internal: the folded conditions, each {"AND"|"OR", QFilter}. */
    public List<Object[]> getNests() {
        return Collections.unmodifiableList(nests);
    }

    @Override
    public String toString() {
        Object v = value;
        if (v instanceof Object[]) {
            v = Arrays.toString((Object[]) v);
        }
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + v);
        for (Object[] n : nests) {
            sb.insert(0, "(").append(") ").append(n[0]).append(" (").append(n[1]).append(")");
        }
        return sb.toString();
    }
}

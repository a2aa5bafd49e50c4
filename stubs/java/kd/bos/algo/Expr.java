// Stand-in for the host platform: the small expression language of DataSet filter/select/addField strings.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Grammar (keywords case-insensitive):
 * <pre>
 * expr    := and ("or" and)*
 * and     := cmp ("and" cmp)*
 * cmp     := add [ op add | "is" ["not"] "null" | ["not"] "in" "(" add ("," add)* ")" ]
 *            op: = == != &lt;&gt; &gt; &lt; &gt;= &lt;=
 * add     := primary (("+" | "-") primary)*
 * primary := integer | 'text' | "(" expr ")" | column (dotted names allowed)
 *          | "case" ("when" expr "then" expr)+ ["else" expr] "end"
 * </pre>
 * Null semantics follow SQL, with unknown taken as false: a comparison or (not) in with a null
 * operand is false; arithmetic with a null operand gives null. Numbers are compared and
 * computed as BigDecimal.
 */
final class Expr {

    /** A compiled expression; {@code rows[i]} holds the values of the i-th RowMeta given to compile (null: all null). */
    interface Node {
        Object eval(Object[][] rows);
    }

    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "is", "null", "case", "when",
            "then", "else", "end");
    private static final Pattern ALIAS = Pattern.compile("(?is)^\\s*(.*\\S)\\s+as\\s+(\\S+)\\s*$");

    private final List<String> toks = new ArrayList<>();
    private final String text;
    private final RowMeta[] metas;
    private int p;

    private Expr(String text, RowMeta[] metas) {
        this.text = text;
        this.metas = metas;
        tokenize();
    }

    /** Column names are looked up in the metas in order; an unknown name is an IllegalArgumentException. */
    static Node compile(String text, RowMeta... metas) {
        if (text == null) {
            throw new IllegalArgumentException("null expression");
        }
        Expr e = new Expr(text, metas);
        Node n = e.orExpr();
        if (e.p < e.toks.size()) {
            throw e.error("unexpected '" + e.toks.get(e.p) + "'");
        }
        return n;
    }

    /** Splits {@code expr as alias}; returns {expr, name}, the name being the alias or the trimmed expression. */
    static String[] splitAlias(String item) {
        Matcher m = ALIAS.matcher(item);
        if (m.matches()) {
            return new String[]{m.group(1), m.group(2)};
        }
        return new String[]{item.trim(), item.trim()};
    }

    // ---- tokenizer: a token is a number, a 'string', a name or an operator ----

    private void tokenize() {
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c)) {
                int s = i;
                while (i < n && Character.isDigit(text.charAt(i))) {
                    i++;
                }
                toks.add(text.substring(s, i));
            } else if (Character.isLetter(c) || c == '_') {
                int s = i;
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || text.charAt(i) == '.')) {
                    i++;
                }
                toks.add(text.substring(s, i));
            } else if (c == '\'') {
                int s = i++;
                while (true) {
                    if (i >= n) {
                        throw error("unterminated string");
                    }
                    if (text.charAt(i) == '\'') {
                        if (i + 1 < n && text.charAt(i + 1) == '\'') {
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    i++;
                }
                toks.add(text.substring(s, ++i));
            } else {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                if (Arrays.asList("==", "!=", "<>", ">=", "<=").contains(two)) {
                    toks.add(two);
                    i += 2;
                } else if ("()+-=<>,".indexOf(c) >= 0) {
                    toks.add(String.valueOf(c));
                    i++;
                } else {
                    throw error("unexpected character '" + c + "'");
                }
            }
        }
    }

    // ---- parser ----

    private String peek() {
        return p < toks.size() ? toks.get(p) : null;
    }

    private boolean isKw(String t, String kw) {
        return t != null && t.equalsIgnoreCase(kw);
    }

    private boolean accept(String tok) {
        if (p < toks.size() && toks.get(p).equalsIgnoreCase(tok)) {
            p++;
            return true;
        }
        return false;
    }

    private void expect(String tok) {
        if (!accept(tok)) {
            throw error("expected '" + tok + "' but found " + (peek() == null ? "the end" : "'" + peek() + "'"));
        }
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException("Bad expression \"" + text + "\": " + msg);
    }

    private Node orExpr() {
        Node left = andExpr();
        while (accept("or")) {
            Node l = left;
            Node r = andExpr();
            left = rows -> Boolean.TRUE.equals(l.eval(rows)) || Boolean.TRUE.equals(r.eval(rows));
        }
        return left;
    }

    private Node andExpr() {
        Node left = cmpExpr();
        while (accept("and")) {
            Node l = left;
            Node r = cmpExpr();
            left = rows -> Boolean.TRUE.equals(l.eval(rows)) && Boolean.TRUE.equals(r.eval(rows));
        }
        return left;
    }

    private Node cmpExpr() {
        Node left = addExpr();
        String t = peek();
        if (t == null) {
            return left;
        }
        switch (t) {
            case "=": case "==": case "!=": case "<>": case ">": case "<": case ">=": case "<=": {
                p++;
                Node right = addExpr();
                return rows -> {
                    Object a = left.eval(rows);
                    Object b = right.eval(rows);
                    if (a == null || b == null) {
                        return false;
                    }
                    int c = compare(a, b);
                    switch (t) {
                        case "=": case "==": return c == 0;
                        case "!=": case "<>": return c != 0;
                        case ">": return c > 0;
                        case "<": return c < 0;
                        case ">=": return c >= 0;
                        default: return c <= 0;
                    }
                };
            }
            default:
                break;
        }
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return rows -> (left.eval(rows) == null) != not;
        }
        boolean not = false;
        if (isKw(t, "not")) {
            p++;
            not = true;
            if (!isKw(peek(), "in")) {
                throw error("expected 'in' after 'not'");
            }
        }
        if (accept("in")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            do {
                items.add(addExpr());
            } while (accept(","));
            expect(")");
            boolean negate = not;
            return rows -> {
                Object a = left.eval(rows);
                if (a == null) {
                    return false;
                }
                for (Node item : items) {
                    Object b = item.eval(rows);
                    if (b != null && compare(a, b) == 0) {
                        return !negate;
                    }
                }
                return negate;
            };
        }
        return left;
    }

    private Node addExpr() {
        Node left = primary();
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = toks.get(p++);
            Node l = left;
            Node r = primary();
            left = rows -> {
                BigDecimal a = toDecimal(l.eval(rows));
                BigDecimal b = toDecimal(r.eval(rows));
                if (a == null || b == null) {
                    return null;
                }
                return "+".equals(op) ? a.add(b) : a.subtract(b);
            };
        }
        return left;
    }

    private Node primary() {
        String t = peek();
        if (t == null) {
            throw error("unexpected end");
        }
        p++;
        char c = t.charAt(0);
        if (Character.isDigit(c)) {
            long l = Long.parseLong(t);
            Object v = l == (int) l ? (Object) (int) l : (Object) l;
            return rows -> v;
        }
        if (c == '\'') {
            String v = t.substring(1, t.length() - 1).replace("''", "'");
            return rows -> v;
        }
        if (t.equals("(")) {
            Node n = orExpr();
            expect(")");
            return n;
        }
        if (isKw(t, "case")) {
            return caseExpr();
        }
        if ((Character.isLetter(c) || c == '_') && !KEYWORDS.contains(t.toLowerCase(Locale.ROOT))) {
            return column(t);
        }
        throw error("unexpected '" + t + "'");
    }

    private Node caseExpr() {
        List<Node> whens = new ArrayList<>();
        List<Node> thens = new ArrayList<>();
        expect("when");
        do {
            whens.add(orExpr());
            expect("then");
            thens.add(orExpr());
        } while (accept("when"));
        Node otherwise = accept("else") ? orExpr() : rows -> null;
        expect("end");
        return rows -> {
            for (int i = 0; i < whens.size(); i++) {
                if (Boolean.TRUE.equals(whens.get(i).eval(rows))) {
                    return thens.get(i).eval(rows);
                }
            }
            return otherwise.eval(rows);
        };
    }

    private Node column(String name) {
        for (int s = 0; s < metas.length; s++) {
            int i = metas[s].find(name);
            if (i >= 0) {
                int side = s;
                return rows -> rows[side] == null ? null : rows[side][i];
            }
        }
        List<String> known = new ArrayList<>();
        for (RowMeta m : metas) {
            known.addAll(Arrays.asList(m.getFieldNames()));
        }
        throw error("no field '" + name + "' among " + known);
    }

    // ---- values ----

    /** A Number or numeric String as BigDecimal; null and a blank String give null. */
    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.isEmpty() ? null : new BigDecimal(s);
        }
        throw new IllegalArgumentException("Not a number: " + v + " (" + v.getClass().getName() + ")");
    }

    /** Orders two non-null values: numbers numerically (also against a numeric String), dates by time. */
    static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (IllegalArgumentException | NullPointerException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> ca = (Comparable<Object>) a;
            return ca.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Null-safe order with null first. */
    static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return false;
    }

    /** A value fit for equals/hashCode matching: numbers of any type and scale meet, dates by time. */
    static Object key(Object v) {
        if (v instanceof Number) {
            return toDecimal(v).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }
}

// Stand-in for the host platform: evaluates a formula on the active row of an ExpressionParameter.
package kd.bos.entity.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Grammar (keywords case-insensitive):
 * <pre>
 * or      := and (("or" | "||") and)*
 * and     := not (("and" | "&amp;&amp;") not)*
 * not     := ("not" | "!") not | cmp
 * cmp     := add [("=" | "==" | "!=" | "&lt;&gt;" | "&gt;" | "&lt;" | "&gt;=" | "&lt;=") add]
 * add     := mul (("+" | "-") mul)*
 * mul     := unary (("*" | "/") unary)*
 * unary   := "-" unary | primary
 * primary := number | 'text' | "text" | true | false | null | "(" or ")" | field (dotted path)
 * </pre>
 * A referenced object stands for its primary key. Two values are equal when both read as numbers
 * and are numerically equal, or when their texts are equal; a boolean equals "1"/"true" or
 * "0"/"false". Comparing with null gives false except null = null. No functions.
 */
public class CalcExprParser {

    public static Object getExpressionValue(ExpressionParameter param) {
        return new CalcExprParser(param).run();
    }

    private final ExpressionParameter param;
    private final List<String> toks = new ArrayList<>();
    private int p;

    private CalcExprParser(ExpressionParameter param) {
        this.param = param;
        tokenize(param.getExpression() == null ? "" : param.getExpression());
    }

    private Object run() {
        Object v = or();
        if (p < toks.size()) {
            throw error("unexpected '" + toks.get(p) + "'");
        }
        return v;
    }

    private Object or() {
        Object v = and();
        while (accept("or") || accept("||")) {
            Object r = and();
            v = truth(v) || truth(r);
        }
        return v;
    }

    private Object and() {
        Object v = not();
        while (accept("and") || accept("&&")) {
            Object r = not();
            v = truth(v) && truth(r);
        }
        return v;
    }

    private Object not() {
        if (accept("not") || accept("!")) {
            return !truth(not());
        }
        return cmp();
    }

    private Object cmp() {
        Object l = add();
        String op = peek();
        if (op != null && List.of("=", "==", "!=", "<>", ">", "<", ">=", "<=").contains(op)) {
            p++;
            Object r = add();
            switch (op) {
                case "=":
                case "==":
                    return same(l, r);
                case "!=":
                case "<>":
                    return l != null && r != null && !same(l, r);
                default:
                    Integer c = order(l, r);
                    if (c == null) {
                        return false;
                    }
                    return ">".equals(op) ? c > 0 : "<".equals(op) ? c < 0 : ">=".equals(op) ? c >= 0 : c <= 0;
            }
        }
        return l;
    }

    private Object add() {
        Object v = mul();
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = toks.get(p++);
            Object r = mul();
            BigDecimal a = num(v);
            BigDecimal b = num(r);
            if ("+".equals(op) && (a == null || b == null) && (v instanceof String || r instanceof String)) {
                v = String.valueOf(v == null ? "" : v) + (r == null ? "" : r);
            } else {
                v = a == null || b == null ? null : "+".equals(op) ? a.add(b) : a.subtract(b);
            }
        }
        return v;
    }

    private Object mul() {
        Object v = unary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            String op = toks.get(p++);
            BigDecimal a = num(v);
            BigDecimal b = num(unary());
            v = a == null || b == null ? null : "*".equals(op) ? a.multiply(b) : a.divide(b, 10, java.math.RoundingMode.HALF_UP);
        }
        return v;
    }

    private Object unary() {
        if (accept("-")) {
            BigDecimal v = num(unary());
            return v == null ? null : v.negate();
        }
        return primary();
    }

    private Object primary() {
        String t = peek();
        if (t == null) {
            throw error("unexpected end");
        }
        p++;
        if ("(".equals(t)) {
            Object v = or();
            if (!accept(")")) {
                throw error("missing ')'");
            }
            return v;
        }
        if (t.startsWith("'") || t.startsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        if ("true".equalsIgnoreCase(t)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(t)) {
            return Boolean.FALSE;
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if ("(".equals(peek())) {
            throw error("the stand-in knows no function '" + t + "'");
        }
        DynamicObject row = param.getActiveRow();
        if (row == null) {
            return null;
        }
        Object v = param.getRowDataModel() == null ? row.get(t) : param.getRowDataModel().getValue(row, t);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean same(Object l, Object r) {
        if (l == null || r == null) {
            return l == null && r == null;
        }
        if (l instanceof Boolean || r instanceof Boolean) {
            return truth(l) == truth(r);
        }
        BigDecimal a = num(l);
        BigDecimal b = num(r);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return l.toString().equals(r.toString());
    }

    private static Integer order(Object l, Object r) {
        if (l == null || r == null) {
            return null;
        }
        BigDecimal a = num(l);
        BigDecimal b = num(r);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        if (l instanceof java.util.Date && r instanceof java.util.Date) {
            return ((java.util.Date) l).compareTo((java.util.Date) r);
        }
        return l.toString().compareTo(r.toString());
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        BigDecimal n = num(v);
        if (n != null) {
            return n.signum() != 0;
        }
        return "true".equalsIgnoreCase(v.toString().trim());
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int j = s.indexOf(c, i + 1);
                if (j < 0) {
                    throw error("unclosed text in " + s);
                }
                toks.add(s.substring(i, j + 1));
                i = j + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                toks.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                        || s.charAt(j) == '.' || s.charAt(j) == '$')) {
                    j++;
                }
                toks.add(s.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (List.of("==", "!=", "<>", ">=", "<=", "&&", "||").contains(two)) {
                    toks.add(two);
                    i += 2;
                } else {
                    toks.add(String.valueOf(c));
                    i++;
                }
            }
        }
    }

    private String peek() {
        return p < toks.size() ? toks.get(p) : null;
    }

    private boolean accept(String t) {
        if (p < toks.size() && toks.get(p).equalsIgnoreCase(t)) {
            p++;
            return true;
        }
        return false;
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException("stand-in formula: " + msg + " in: " + param.getExpression());
    }
}

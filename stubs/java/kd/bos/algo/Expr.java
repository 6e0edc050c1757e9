// Stand-in for the host platform's dataset expression language (the small part datasets use here).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A parsed dataset expression. Grammar:
 * <pre>
 * or      := and ("or" and)*
 * and     := not ("and" not)*
 * not     := "not" not | compare
 * compare := primary (("=" | "==" | "!=" | "&lt;&gt;") primary)?
 * primary := "(" or ")" | 'string' | number | true | false | null | field name
 * </pre>
 * Keywords are case-insensitive. Field names may contain letters, digits, '_', '.' and '$'.
 * Equality: numbers compare numerically, booleans by value, anything else (including mixed
 * types) by string form; null equals only null.
 */
abstract class Expr {

    abstract Object eval(RowMeta meta, Object[] values);

    /** The field name when this expression is a bare field reference, else null. */
    String fieldName() {
        return null;
    }

    static Expr parse(String text) {
        Parser parser = new Parser(text);
        Expr expr = parser.parseOr();
        if (parser.peek() != null) {
            throw new IllegalArgumentException("Unexpected '" + parser.peek() + "' in expression: " + text);
        }
        return expr;
    }

    /** Splits a comma list, ignoring commas inside quotes or parentheses. */
    static String[] splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(text.substring(start).trim());
        return parts.toArray(new String[0]);
    }

    /** {expression, output name} of a select item: {@code name}, {@code name alias} or {@code expr as alias}. */
    static String[] parseSelectItem(String item) {
        String text = item.trim();
        java.util.regex.Matcher as = java.util.regex.Pattern.compile("(?is)^(.+?)\\s+as\\s+([\\w$.]+)$").matcher(text);
        if (as.matches()) {
            return new String[] { as.group(1).trim(), as.group(2) };
        }
        java.util.regex.Matcher alias = java.util.regex.Pattern.compile("^([\\w$.]+)\\s+([\\w$]+)$").matcher(text);
        if (alias.matches()) {
            return new String[] { alias.group(1), alias.group(2) };
        }
        return new String[] { text, text };
    }

    static DataType typeOf(Object value) {
        if (value instanceof Long) {
            return DataType.LongType;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return DataType.IntegerType;
        }
        if (value instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (value instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (value instanceof Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return Row.toBigDecimal(a, null).compareTo(Row.toBigDecimal(b, null)) == 0;
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return a.equals(b);
        }
        return text(a).equals(text(b));
    }

    private static String text(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new IllegalArgumentException("Not a condition: " + value);
    }

    // ---- nodes ----

    private static final class Literal extends Expr {
        private final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        Object eval(RowMeta meta, Object[] values) {
            return value;
        }
    }

    private static final class FieldRef extends Expr {
        private final String name;

        FieldRef(String name) {
            this.name = name;
        }

        @Override
        Object eval(RowMeta meta, Object[] values) {
            return values[meta.requireIndex(name)];
        }

        @Override
        String fieldName() {
            return name;
        }
    }

    private static final class Binary extends Expr {
        private final String op;
        private final Expr left;
        private final Expr right;

        Binary(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        Object eval(RowMeta meta, Object[] values) {
            switch (op) {
            case "and":
                return truth(left.eval(meta, values)) && truth(right.eval(meta, values));
            case "or":
                return truth(left.eval(meta, values)) || truth(right.eval(meta, values));
            case "=":
                return valuesEqual(left.eval(meta, values), right.eval(meta, values));
            default: // "!="
                return !valuesEqual(left.eval(meta, values), right.eval(meta, values));
            }
        }
    }

    private static final class Not extends Expr {
        private final Expr operand;

        Not(Expr operand) {
            this.operand = operand;
        }

        @Override
        Object eval(RowMeta meta, Object[] values) {
            return !truth(operand.eval(meta, values));
        }
    }

    // ---- parser ----

    private static final class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String text) {
            this.text = text;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw new IllegalArgumentException("Unclosed string in expression: " + text);
                        }
                        char d = text.charAt(i++);
                        if (d == '\'') {
                            if (i < n && text.charAt(i) == '\'') { // '' inside a string
                                sb.append('\'');
                                i++;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                    }
                    tokens.add(sb.toString());
                } else if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (text.startsWith("!=", i) || text.startsWith("<>", i) || text.startsWith("==", i)) {
                    tokens.add(text.startsWith("==", i) ? "=" : "!=");
                    i += 2;
                } else if (c == '=') {
                    tokens.add("=");
                    i++;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '-') {
                    int start = i++;
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                            || text.charAt(i) == '$' || text.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(text.substring(start, i));
                } else {
                    throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + text);
                }
            }
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean acceptWord(String word) {
            String t = peek();
            if (t != null && t.equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        Expr parseOr() {
            Expr expr = parseAnd();
            while (acceptWord("or")) {
                expr = new Binary("or", expr, parseAnd());
            }
            return expr;
        }

        private Expr parseAnd() {
            Expr expr = parseNot();
            while (acceptWord("and")) {
                expr = new Binary("and", expr, parseNot());
            }
            return expr;
        }

        private Expr parseNot() {
            if (acceptWord("not")) {
                return new Not(parseNot());
            }
            Expr left = parsePrimary();
            String t = peek();
            // This stub parses only = and != as comparisons, with == and <> accepted as other
            // spellings. The platform's dataset expressions also accept ordering operators such as
            // > and <. Here the tokenizer rejects those operators as unexpected characters.
            if ("=".equals(t) || "!=".equals(t)) {
                pos++;
                return new Binary(t, left, parsePrimary());
            }
            return left;
        }

        private Expr parsePrimary() {
            String t = peek();
            if (t == null) {
                throw new IllegalArgumentException("Expression ends too early: " + text);
            }
            pos++;
            if (t.equals("(")) {
                Expr inner = parseOr();
                if (!")".equals(peek())) {
                    throw new IllegalArgumentException("Missing ')' in expression: " + text);
                }
                pos++;
                return inner;
            }
            if (t.startsWith("'")) {
                return new Literal(t.substring(1));
            }
            String lower = t.toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("false")) {
                return new Literal(Boolean.valueOf(lower));
            }
            if (lower.equals("null")) {
                return new Literal(null);
            }
            if (t.matches("-?\\d{1,18}")) {
                return new Literal(Long.valueOf(t));
            }
            if (t.matches("-?\\d+|-?\\d*\\.\\d+|-?\\d+\\.\\d*")) {
                return new Literal(new BigDecimal(t));
            }
            if (t.equals(")") || t.equals("=") || t.equals("!=")) {
                throw new IllegalArgumentException("Unexpected '" + t + "' in expression: " + text);
            }
            return new FieldRef(t);
        }
    }
}

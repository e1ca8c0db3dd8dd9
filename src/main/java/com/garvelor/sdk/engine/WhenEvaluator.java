/*
 * Evaluates a WHEN condition tree against a nested map context and returns whether it matches.
 * Leaf nodes look up a dot-separated path through nested maps. They then compare the value found
 * either by loose equality, where numbers and numeric strings compare by their double values, or
 * by numeric ordering. And, Or and Not combine child results recursively. A missing path resolves
 * to null, which equals only null and fails every ordering comparison.
 */
package com.garvelor.sdk.engine;

import com.garvelor.sdk.types.WhenAstNode;

import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Structural match evaluator for the GarveLor WHEN AST.
 *
 * Operates on a context Map.
 */
public final class WhenEvaluator {

    private WhenEvaluator() {}

    /**
     * The switch has no default, so the compiler requires these cases to cover every WhenAstNode
     * subtype; a null node throws NullPointerException.
     */
    public static boolean eval(WhenAstNode node, Map<String, Object> context) {
        return switch (node) {
            // An empty And is true and an empty Or is false. allMatch and anyMatch stop at the
            // first child that decides the result.
            case WhenAstNode.And(List<WhenAstNode> conditions) ->
                conditions.stream().allMatch(c -> eval(c, context));
            case WhenAstNode.Or(List<WhenAstNode> conditions) ->
                conditions.stream().anyMatch(c -> eval(c, context));
            case WhenAstNode.Not(WhenAstNode condition) ->
                !eval(condition, context);
            // A key mapped to null counts as absent, the same as a missing key.
            case WhenAstNode.Exists(String path) -> {
                Object v = resolvePath(context, path);
                yield v != null;
            }
            case WhenAstNode.In(String path, List<Object> values) -> {
                Object v = resolvePath(context, path);
                // Each value is compared as eq compares, so Long 100 and 100.0 are in [100].
                yield values != null && values.stream().anyMatch(x -> objectEquals(v, x));
            }
            case WhenAstNode.Eq(String path, Object value) ->
                objectEquals(resolvePath(context, path), value);
            // Neq and Ne evaluate identically, and both are true when the path is missing and the
            // compared value is non-null.
            case WhenAstNode.Neq(String path, Object value) ->
                !objectEquals(resolvePath(context, path), value);
            case WhenAstNode.Ne(String path, Object value) ->
                !objectEquals(resolvePath(context, path), value);
            // Ordering cases test the sign of Double.compare(actual, expected). For Gt with actual
            // "5" and value 3, the compare gives 1, so the node is true.
            case WhenAstNode.Gt(String path, Object value) ->
                compareNumeric(resolvePath(context, path), value, c -> c > 0);
            case WhenAstNode.Gte(String path, Object value) ->
                compareNumeric(resolvePath(context, path), value, c -> c >= 0);
            case WhenAstNode.Lt(String path, Object value) ->
                compareNumeric(resolvePath(context, path), value, c -> c < 0);
            case WhenAstNode.Lte(String path, Object value) ->
                compareNumeric(resolvePath(context, path), value, c -> c <= 0);
        };
    }

    /**
     * Resolve a dot-path in the context Map.
     * Strips optional "ctx." prefix.
     */
    static Object resolvePath(Map<String, Object> ctx, String path) {
        // "ctx.user.age" becomes the keys user then age; only one leading "ctx." is removed.
        String normalized = path.startsWith("ctx.") ? path.substring(4) : path;
        String[] parts = normalized.split("\\.");
        Object cur = ctx;
        for (String part : parts) {
            // Any intermediate value that is not a Map, such as a string, ends the walk with null.
            if (!(cur instanceof Map<?, ?> m)) {
                return null;
            }
            cur = m.get(part);
            if (cur == null) {
                return null;
            }
        }
        return cur;
    }

    private static boolean objectEquals(Object a, Object b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        // Integer 100 and Double 100.0 compare equal here. Double.compare also treats NaN as equal
        // to NaN and 0.0 as unequal to -0.0.
        if (a instanceof Number na && b instanceof Number nb) {
            return Double.compare(na.doubleValue(), nb.doubleValue()) == 0;
        }
        // String vs numeric coercion
        if (a instanceof Number na && b instanceof String sb) {
            // Strings are parsed with Double.parseDouble, so 100 equals both "100" and "1e2"; a
            // string that does not parse is simply unequal.
            try {
                return Double.compare(na.doubleValue(), Double.parseDouble(sb)) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (a instanceof String sa && b instanceof Number nb) {
            try {
                return Double.compare(Double.parseDouble(sa), nb.doubleValue()) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Remaining pairs fall to equals, so Boolean true and the string "true" differ by type.
        return a.equals(b);
    }

    private static boolean compareNumeric(Object a, Object value, IntPredicate test) {
        double da = toDouble(a);
        double db = toDouble(value);
        // Non-numeric operands never satisfy an ordering comparison
        if (Double.isNaN(da) || Double.isNaN(db)) return false;
        return test.test(Double.compare(da, db));
    }

    /**
     * NaN marks "not a number" and covers null, booleans, maps and strings that do not parse.
     */
    private static double toDouble(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            try { return Double.parseDouble(s); } catch (NumberFormatException e) { return Double.NaN; }
        }
        return Double.NaN;
    }
}

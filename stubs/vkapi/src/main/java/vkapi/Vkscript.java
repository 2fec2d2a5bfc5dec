// Stand-in for VK's API server (api.vk.com, oauth.vk.com), used only for runs and tests of the app.
// The "execute" method: VKScript run with Rhino, API.x.y({...}) calling the same handlers as direct calls.
package vkapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.UnaryExpression;
import org.mozilla.javascript.ast.UpdateExpression;

/**
 * How VKScript is made to run as JavaScript:
 * <ul>
 * <li>{@code expr@.name} (projection) is first rewritten, outside string literals, to {@code expr.__proj__name};</li>
 * <li>the code is wrapped in a function, so a top-level {@code return} works, and parsed with Rhino's parser (ES6 level:
 * trailing commas in array and object literals are fine);</li>
 * <li>every member read {@code a.b} / {@code a[i]} that is not a call target or an assignment target is rewritten to
 * {@code __get(a, "b")} / {@code __get(a, i)}, which yields null for null, undefined, false or missing members as VK does
 * (so {@code API.groups.getById({...})[0].ban_info.comment} is null when the call failed), and
 * {@code a.__proj__name} becomes {@code __proj(a, "name")}: an array of each element's member.</li>
 * </ul>
 * A failing API call returns false and is listed in execute_errors; after 25 calls every further call returns false.
 */
final class Vkscript {
    static final int MAX_CALLS = 25;
    static final long MAX_MS = 10_000;
    private static final String PROJ = "__proj__";

    private final Methods methods;
    private final ContextFactory factory = new ContextFactory() {
        @Override
        protected void observeInstructionCount(Context cx, int count) {
            Long deadline = (Long) cx.getThreadLocal("deadline");
            if (deadline != null && System.currentTimeMillis() > deadline) throw new Error("execute: time limit");
        }
    };

    Vkscript(Methods methods) {
        this.methods = methods;
    }

    /** Runs the call's "code"; answers {"response": ..., "execute_errors": [...]} or throws error 12 / 13. */
    JSONObject run(Methods.Call c) throws Methods.ApiError {
        String code = c.req("code");
        String js;
        try {
            js = translate(code);
        } catch (EvaluatorException e) {
            throw new Methods.ApiError(12, "Unable to compile code: " + e.details() + " at line " + e.lineNumber());
        }
        Map<String, String> base = new HashMap<>();
        for (String k : new String[]{"v", "lang"}) if (c.p.containsKey(k)) base.put(k, c.p.get(k));
        JSONArray errors = new JSONArray();
        int[] calls = {0};
        Context cx = factory.enterContext();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(10_000);
            cx.putThreadLocal("deadline", System.currentTimeMillis() + MAX_MS);
            Scriptable scope = cx.initSafeStandardObjects();
            ScriptableObject api = (ScriptableObject) cx.newObject(scope);
            for (Map.Entry<String, List<String>> sec : methods.sections().entrySet()) {
                ScriptableObject section = (ScriptableObject) cx.newObject(scope);
                for (String name : sec.getValue()) {
                    String method = sec.getKey() + "." + name;
                    section.put(name, section, new BaseFunction() {
                        @Override
                        public Object call(Context cx2, Scriptable sc, Scriptable thisObj, Object[] args) {
                            return apiCall(cx2, sc, method, args, base, c.uid, errors, calls);
                        }
                    });
                }
                api.put(sec.getKey(), api, section);
            }
            scope.put("API", scope, api);
            scope.put("__get", scope, new BaseFunction() {
                @Override
                public Object call(Context cx2, Scriptable sc, Scriptable thisObj, Object[] args) {
                    return member(cx2, sc, args[0], args[1]);
                }
            });
            scope.put("__proj", scope, new BaseFunction() {
                @Override
                public Object call(Context cx2, Scriptable sc, Scriptable thisObj, Object[] args) {
                    Object o = args[0];
                    if (!(o instanceof NativeArray arr)) return null;
                    Object[] out = new Object[(int) arr.getLength()];
                    for (int i = 0; i < out.length; i++) out[i] = member(cx2, sc, arr.get(i, arr), args[1]);
                    return cx2.newArray(sc, out);
                }
            });
            Object result;
            try {
                result = cx.evaluateString(scope, js + "\n__main();", "code", 0, null);
            } catch (RhinoException e) {
                throw new Methods.ApiError(13, "Runtime error occurred during code invocation: " + e.details());
            } catch (Error e) {
                throw new Methods.ApiError(13, "Runtime error occurred during code invocation: " + e.getMessage());
            }
            JSONObject answer = new JSONObject().put("response", toJson(result));
            if (errors.length() > 0) answer.put("execute_errors", errors);
            return answer;
        } finally {
            Context.exit();
        }
    }

    private Object apiCall(Context cx, Scriptable scope, String method, Object[] args, Map<String, String> base, long uid,
                           JSONArray errors, int[] calls) {
        if (++calls[0] > MAX_CALLS) {
            errors.put(new JSONObject().put("method", method).put("error_code", 13).put("error_msg", "Too many API calls in execute"));
            return Boolean.FALSE;
        }
        Map<String, String> params = new LinkedHashMap<>(base);
        if (args.length > 0 && args[0] instanceof Scriptable obj && !(args[0] instanceof NativeArray)) {
            for (Object id : obj.getIds()) {
                Object v = id instanceof Integer i ? obj.get(i, obj) : obj.get((String) id, obj);
                String s = param(v);
                if (s != null) params.put(String.valueOf(id), s);
            }
        }
        try {
            return toJs(cx, scope, methods.inner(method, params, uid));
        } catch (Methods.ApiError e) {
            errors.put(new JSONObject().put("method", method).put("error_code", e.code).put("error_msg", e.getMessage()));
            return Boolean.FALSE;
        }
    }

    /** A JS value as a request parameter: integral numbers without ".0", booleans 1/0, arrays joined with ",". */
    static String param(Object v) {
        if (v == null || v instanceof Undefined) return null;
        if (v instanceof Boolean b) return b ? "1" : "0";
        if (v instanceof Number n) {
            double d = n.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e18 ? Long.toString((long) d) : Double.toString(d);
        }
        if (v instanceof NativeArray a) {
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < a.getLength(); i++) {
                String p = param(a.get(i, a));
                parts.add(p == null ? "" : p);
            }
            return String.join(",", parts);
        }
        if (v instanceof Scriptable) return toJson(v).toString();
        return v.toString();
    }

    /** VK's member read: null for null/undefined/false/missing, never an exception. */
    static Object member(Context cx, Scriptable scope, Object obj, Object key) {
        if (obj == null || obj instanceof Undefined || obj instanceof Boolean) return null;
        if (key instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())) key = (int) n.doubleValue();
        Object r;
        try {
            r = ScriptRuntime.getObjectElem(obj, key, cx, scope);
        } catch (RhinoException e) {
            return null;
        }
        return r instanceof Undefined || r == Scriptable.NOT_FOUND ? null : r;
    }

    static Object toJs(Context cx, Scriptable scope, Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject o) {
            Scriptable s = cx.newObject(scope);
            for (String k : o.keySet()) s.put(k, s, toJs(cx, scope, o.get(k)));
            return s;
        }
        if (v instanceof JSONArray a) {
            Object[] out = new Object[a.length()];
            for (int i = 0; i < out.length; i++) out[i] = toJs(cx, scope, a.get(i));
            return cx.newArray(scope, out);
        }
        if (v instanceof Number n) return n.doubleValue();
        return v;
    }

    static Object toJson(Object v) {
        if (v == null || v instanceof Undefined || v == Scriptable.NOT_FOUND) return JSONObject.NULL;
        if (v instanceof Boolean) return v;
        if (v instanceof Number n) {
            double d = n.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) return JSONObject.NULL;
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof CharSequence) return v.toString();
        if (v instanceof NativeArray a) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < a.getLength(); i++) out.put(toJson(a.get(i, a)));
            return out;
        }
        if (v instanceof org.mozilla.javascript.Function) return JSONObject.NULL;
        if (v instanceof Scriptable s) {
            JSONObject out = new JSONObject();
            for (Object id : s.getIds()) {
                Object x = id instanceof Integer i ? s.get(i, s) : s.get((String) id, s);
                out.put(String.valueOf(id), toJson(x));
            }
            return out;
        }
        return v.toString();
    }

    // ------------------------------------------------------------------ translation

    static String translate(String code) {
        String src = "function __main(){\n" + projections(code) + "\n}";
        CompilerEnvirons env = new CompilerEnvirons();
        env.setLanguageVersion(Context.VERSION_ES6);
        env.setRecordingComments(false);
        env.setRecordingLocalJsDocComments(false);
        env.setReservedKeywordAsIdentifier(true);
        env.setWarnTrailingComma(false);
        AstRoot root = new Parser(env).parse(src, "code", 0);
        return emit(root, src);
    }

    /** Rewrites "@." to "." + PROJ outside string literals and comments. */
    static String projections(String code) {
        StringBuilder out = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < code.length(); i++) {
            char ch = code.charAt(i);
            if (quote != 0) {
                out.append(ch);
                if (ch == '\\' && i + 1 < code.length()) out.append(code.charAt(++i));
                else if (ch == quote) quote = 0;
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
                out.append(ch);
            } else if (ch == '/' && i + 1 < code.length() && code.charAt(i + 1) == '/') {
                int end = code.indexOf('\n', i);
                end = end < 0 ? code.length() : end;
                out.append(code, i, end);
                i = end - 1;
            } else if (ch == '@' && i + 1 < code.length() && code.charAt(i + 1) == '.') {
                out.append('.').append(PROJ);
                i++;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /** The source of node, with member reads rewritten (see the class comment). */
    static String emit(AstNode node, String src) {
        if (node instanceof PropertyGet pg && !rawAccess(node)) {
            String name = pg.getProperty().getIdentifier();
            if (name.startsWith(PROJ)) return "__proj(" + emit(pg.getTarget(), src) + ", \"" + name.substring(PROJ.length()) + "\")";
            return "__get(" + emit(pg.getTarget(), src) + ", \"" + name + "\")";
        }
        if (node instanceof ElementGet eg && !rawAccess(node)) {
            return "__get(" + emit(eg.getTarget(), src) + ", " + emit(eg.getElement(), src) + ")";
        }
        List<AstNode> children = new ArrayList<>();
        node.visit(n -> {
            if (n == node) return true;
            children.add(n);
            return false;
        });
        int start = node.getAbsolutePosition(), end = start + node.getLength();
        StringBuilder out = new StringBuilder();
        int pos = start;
        for (AstNode ch : children) {
            int cs = ch.getAbsolutePosition();
            if (cs < pos) continue; // out-of-order child (should not happen): keep the text as it is
            out.append(src, pos, cs).append(emit(ch, src));
            pos = cs + ch.getLength();
        }
        if (pos < end) out.append(src, pos, end);
        return out.toString();
    }

    /** Call targets and assignment targets keep the plain member syntax. */
    private static boolean rawAccess(AstNode n) {
        AstNode p = n.getParent();
        if (p instanceof FunctionCall fc && fc.getTarget() == n) return true;
        if (p instanceof Assignment a && a.getLeft() == n) return true;
        if (p instanceof UpdateExpression) return true;
        return p instanceof UnaryExpression u && (u.getType() == Token.INC || u.getType() == Token.DEC || u.getType() == Token.DELPROP);
    }
}

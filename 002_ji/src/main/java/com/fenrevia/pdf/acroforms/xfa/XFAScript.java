package com.fenrevia.pdf.acroforms.xfa;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Script engines for XFA scripts and the rewriting of XFA shortcuts that JavaScript cannot read.
 */
public final class XFAScript {

    private XFAScript() {
    }

    /**
     * A new JavaScript engine of the platform (JSR 223).
     *
     * @throws IllegalStateException when the platform has no JavaScript engine
     */
    public static ScriptEngine getJavaScriptEngine() {
        // Each call builds a new manager, so engines share no state. JSR 223 gives null when no
        // engine is registered under this name.
        final ScriptEngine engine = new ScriptEngineManager().getEngineByName("JavaScript");
        if (engine == null) {
            throw new IllegalStateException("No JavaScript script engine is available");
        }
        return engine;
    }

    /**
     * A new engine for ECMAScript, which is the JavaScript engine.
     */
    public static ScriptEngine getEcmaScriptEngine() {
        return getJavaScriptEngine();
    }

    /**
     * Rewrites the XFA object shortcuts ($event, $form, $data, $template, $layout, $host,
     * $record) to the xfa properties they stand for. In event scripts (isScriptObject false) a
     * lone $ stands for the current object and becomes this; script objects have no current
     * object and keep it.
     */
    public static String replacePropertyEvents(final String script, final boolean isScriptObject) {
        if (script == null) {
            return null;
        }
        // Plain substring replacement: every occurrence is rewritten, also inside string literals.
        // These run before the lone $ rule, so their $ is gone by then.
        String ret = script.replace("$event", "xfa.event")
                .replace("$form", "xfa.form")
                .replace("$data", "xfa.datasets.data")
                .replace("$template", "xfa.template")
                .replace("$layout", "xfa.layout")
                .replace("$host", "xfa.host")
                .replace("$record", "xfa.record");
        if (!isScriptObject) {
            // Matches a $ with no word character or $ on either side, so "$.rawValue" becomes
            // "this.rawValue" while "a$b" and "$$" stay.
            ret = ret.replaceAll("(?<![\\w$])\\$(?![\\w$])", "this");
        }
        return ret;
    }
}

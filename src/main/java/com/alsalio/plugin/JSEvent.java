/*
 * Builds a JavaScript snippet that constructs a DOM event and dispatches it on document.body.
 * Parameters go into the constructor's init object, afterInit snippets run next, and properties
 * are then fixed with Object.defineProperty; ExWebView.loadJSEvent runs the result.
 */
package com.alsalio.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSEvent {
    private String name;
    private String type;
    private List<String> afterInit;
    private Map<String, Object> parameters;
    private Map<String, Object> properties;

    private JSEvent(String name, String type) {
        this.name = name;
        this.type = type;
        afterInit = new ArrayList<>();
        parameters = new HashMap<>();
        properties = new HashMap<>();
    }

    public static JSEvent createEvent(String name, String type) {
        return new JSEvent(name, type);
    }

    public static JSEvent createKeyboardEvent(String type) {
        // createKeyboardEvent("keydown").addProperty("keyCode", 65).toJS() gives: var e = new
        // KeyboardEvent('keydown',{bubbles: true}); delete e.keyCode;Object.defineProperty(e,
        // 'keyCode', {'value': 65}); document.body.dispatchEvent(e);
        return new JSEvent("KeyboardEvent", type).addAfterInit("delete e.keyCode;").addParameter("bubbles", true);
    }

    public JSEvent addAfterInit(String js) {
        afterInit.add(js);
        return this;
    }

    public JSEvent addParameter(String p, Object o) {
        parameters.put(p, o);
        return this;
    }

    public JSEvent addProperty(String p, Object o) {
        properties.put(p, o);
        return this;
    }

    public String toJS() {
        StringBuilder js = new StringBuilder();
        // Name and type are inserted without escaping, the type between single quotes.
        js.append(String.format("var e = new %s('%s'", name, type));
        if (!parameters.isEmpty()) {
            js.append(",{");
            for (Map.Entry<String, Object> p : parameters.entrySet())
                js.append(js.charAt(js.length() - 1) == '{' ? "" : ", ").append(String.format("%s: %s", p.getKey(), JSUtils.toJS(p.getValue())));
            js.append("}");
        }
        js.append("); ");
        if (!afterInit.isEmpty()) {
            for(String j : afterInit)
                js.append(j);
        }
        if (!properties.isEmpty()) {
            for (Map.Entry<String, Object> p : properties.entrySet())
                js.append(String.format("Object.defineProperty(e, '%s', {'value': %s}); ", p.getKey(), JSUtils.toJS(p.getValue())));
        }
        js.append("document.body.dispatchEvent(e);");
        return js.toString();
    }
}

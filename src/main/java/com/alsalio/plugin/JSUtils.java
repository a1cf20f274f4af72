/*
 * Converts Java values into JavaScript source text for the scripts that ExWebView and JSEvent
 * build. toJS turns one value into a literal, escape rewrites string contents so they can sit
 * inside double or single quotes, and toJSLine joins several values into an argument list.
 */
package com.alsalio.plugin;

import android.util.Log;

public class JSUtils {
    private static final String TAG = "TBPlayer/JSUtils";
    private static String escape(CharSequence raw) {
        StringBuilder sb = new StringBuilder(raw.length() + 16);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == '&' ||
                            c == 0x2028 || c == 0x2029 || c == 0x7f)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String toJS(Object value) {
        if (value == null)
            return null;
        // Any CharSequence, String included, is quoted and escaped here.
        if (CharSequence.class.isInstance(value))
            return String.format("\"%s\"", escape((CharSequence) value));
        else if (String.class.isInstance(value))
            return String.format("\"%s\"", escape((String) value));
        else if (Long.class.isInstance(value))
            return String.format("%d", value);
        else if (Integer.class.isInstance(value))
            return String.format("%d", value);
        else if (Short.class.isInstance(value))
            return String.format("%d", value);
        else if (Double.class.isInstance(value))
            return String.format("%f", value).replace(',', '.');
        else if (Float.class.isInstance(value))
            return String.format("%f", value).replace(',', '.');
        else if (Boolean.class.isInstance(value))
            return (Boolean) value ? "true" : "false";
        else if (Character.class.isInstance(value))
            return String.format("\"%s\"", escape(((Character) value).toString()));
        // Types not listed, such as Byte or arrays, log an error and give null, just like a null
        // input.
        Log.e(TAG, "Unknown class "  + value.getClass().getSimpleName() + " to JS var");
        return null;
    }

    /**
     * Null results are skipped along with their separator, so toJSLine(1, null, "a") yields 1,
     * "a".
     */
    public static String toJSLine(Object... objects) {
        StringBuilder builder = new StringBuilder();
        for(Object o : objects) {
            String js = toJS(o);
            if (js != null) {
                if (builder.length() > 0)
                    builder.append(", ");
                builder.append(js);
            }
        }
        return builder.toString();
    }
}

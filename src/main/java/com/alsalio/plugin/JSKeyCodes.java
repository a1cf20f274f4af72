/*
 * Fixed table from Android key codes to the numeric keyCode values a browser reports, filled once
 * in a static initialiser. ExWebView.dispatchKeyEvent reads it to build keydown events, and
 * getJSKeyCode wraps the lookup with a default of 0.
 */
package com.alsalio.plugin;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class JSKeyCodes {
    /**
     * Public and mutable, so any code can change the mapping for all later lookups.
     */
    public static final Map<Integer, Integer> map = new HashMap<>();
    static {
        // Digits map to the character codes of '0' to '9', which run from 48 to 57.
        map.put(KeyEvent.KEYCODE_0, 48);
        map.put(KeyEvent.KEYCODE_1, 49);
        map.put(KeyEvent.KEYCODE_2, 50);
        map.put(KeyEvent.KEYCODE_3, 51);
        map.put(KeyEvent.KEYCODE_4, 52);
        map.put(KeyEvent.KEYCODE_5, 53);
        map.put(KeyEvent.KEYCODE_6, 54);
        map.put(KeyEvent.KEYCODE_7, 55);
        map.put(KeyEvent.KEYCODE_8, 56);
        map.put(KeyEvent.KEYCODE_9, 57);

        // Letters map to their upper-case character codes whatever the shift state, so KEYCODE_A
        // becomes 65, and ExWebView sends the typed character separately in the key property.
        map.put(KeyEvent.KEYCODE_A, (int) 'A');
        map.put(KeyEvent.KEYCODE_B, (int) 'B');
        map.put(KeyEvent.KEYCODE_C, (int) 'C');
        map.put(KeyEvent.KEYCODE_D, (int) 'D');
        map.put(KeyEvent.KEYCODE_E, (int) 'E');
        map.put(KeyEvent.KEYCODE_F, (int) 'F');
        map.put(KeyEvent.KEYCODE_G, (int) 'G');
        map.put(KeyEvent.KEYCODE_H, (int) 'H');
        map.put(KeyEvent.KEYCODE_I, (int) 'I');
        map.put(KeyEvent.KEYCODE_J, (int) 'J');
        map.put(KeyEvent.KEYCODE_K, (int) 'K');
        map.put(KeyEvent.KEYCODE_L, (int) 'L');
        map.put(KeyEvent.KEYCODE_M, (int) 'M');
        map.put(KeyEvent.KEYCODE_N, (int) 'N');
        map.put(KeyEvent.KEYCODE_O, (int) 'O');
        map.put(KeyEvent.KEYCODE_P, (int) 'P');
        map.put(KeyEvent.KEYCODE_Q, (int) 'Q');
        map.put(KeyEvent.KEYCODE_R, (int) 'R');
        map.put(KeyEvent.KEYCODE_S, (int) 'S');
        map.put(KeyEvent.KEYCODE_T, (int) 'T');
        map.put(KeyEvent.KEYCODE_U, (int) 'U');
        map.put(KeyEvent.KEYCODE_V, (int) 'V');
        map.put(KeyEvent.KEYCODE_W, (int) 'W');
        map.put(KeyEvent.KEYCODE_X, (int) 'X');
        map.put(KeyEvent.KEYCODE_Y, (int) 'Y');
        map.put(KeyEvent.KEYCODE_Z, (int) 'Z');

        map.put(KeyEvent.KEYCODE_COMMA, 188);
        map.put(KeyEvent.KEYCODE_PERIOD, 190);
        // ExWebView.dispatchKeyEvent does not intercept Alt, Shift, Tab, Space or Enter, so these
        // entries are read only through other lookups such as getJSKeyCode.
        map.put(KeyEvent.KEYCODE_ALT_LEFT, 0x12); // ALT
        map.put(KeyEvent.KEYCODE_ALT_RIGHT, 0x12); // ALT
        map.put(KeyEvent.KEYCODE_SHIFT_LEFT, 0x10); // SHIFT
        map.put(KeyEvent.KEYCODE_SHIFT_RIGHT, 0x10); // SHIFT
        map.put(KeyEvent.KEYCODE_TAB, 0x9); // TAB
        map.put(KeyEvent.KEYCODE_SPACE, 0x20); // SPACE
        map.put(KeyEvent.KEYCODE_ENTER, 0xD); // ENTER
        // ExWebView overrides this entry for KEYCODE_DEL and sends Constants.KEYCODE_BACKSPACE (8)
        // with code "Backspace" instead of 46.
        map.put(KeyEvent.KEYCODE_DEL, 46);

        map.put(KeyEvent.KEYCODE_MINUS, 189); // -
        map.put(KeyEvent.KEYCODE_EQUALS, 187); // =
        map.put(KeyEvent.KEYCODE_LEFT_BRACKET, 219);
        map.put(KeyEvent.KEYCODE_RIGHT_BRACKET, 221);
        map.put(KeyEvent.KEYCODE_BACKSLASH, 220);
        map.put(KeyEvent.KEYCODE_SEMICOLON, 186);
        map.put(KeyEvent.KEYCODE_APOSTROPHE, 222);
        map.put(KeyEvent.KEYCODE_SLASH, 191);

        // Numpad digits 0 to 9 get 96 to 105; numpad Enter shares 13 with the main Enter key.
        map.put(KeyEvent.KEYCODE_NUMPAD_0,      96);
        map.put(KeyEvent.KEYCODE_NUMPAD_1,      97);
        map.put(KeyEvent.KEYCODE_NUMPAD_2,      98);
        map.put(KeyEvent.KEYCODE_NUMPAD_3,      99);
        map.put(KeyEvent.KEYCODE_NUMPAD_4,      100);
        map.put(KeyEvent.KEYCODE_NUMPAD_5,      101);
        map.put(KeyEvent.KEYCODE_NUMPAD_6,      102);
        map.put(KeyEvent.KEYCODE_NUMPAD_7,      103);
        map.put(KeyEvent.KEYCODE_NUMPAD_8,      104);
        map.put(KeyEvent.KEYCODE_NUMPAD_9,      105);
        map.put(KeyEvent.KEYCODE_NUMPAD_DIVIDE,             111);
        map.put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY,           106);
        map.put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT,           109);
        map.put(KeyEvent.KEYCODE_NUMPAD_ADD, 107);
        map.put(KeyEvent.KEYCODE_NUMPAD_DOT, 110);
        map.put(KeyEvent.KEYCODE_NUMPAD_ENTER, 13);
    }

    /**
     * Returns 0 for any key code without an entry, where a direct map.get would return null.
     */
    public int getJSKeyCode(int kc) {
        if (!map.containsKey(kc))
            return 0;
        return map.get(kc);
    }
}

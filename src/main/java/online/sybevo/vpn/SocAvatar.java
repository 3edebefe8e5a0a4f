/*
 * Maps an avatar number between 1 and the drawable table's length to a text code, parses such
 * codes back, and resolves them to drawable resources. 0 and an empty string mean "no valid
 * avatar" throughout.
 */
package online.sybevo.vpn;

import java.util.Locale;

public final class SocAvatar {
    private static final int[] DRAWABLES = new int[]{
            R.drawable.avatar_01,
            R.drawable.avatar_02,
            R.drawable.avatar_03,
            R.drawable.avatar_04,
            R.drawable.avatar_05,
            R.drawable.avatar_06,
            R.drawable.avatar_07,
            R.drawable.avatar_08,
            R.drawable.avatar_09,
            R.drawable.avatar_10
    };

    private SocAvatar() {
    }

    public static String code(int value) {
        if (value < 1 || value > DRAWABLES.length) {
            return "";
        }
        return String.format(Locale.ROOT, "a%02d", value);
    }

    public static int number(String code) {
        if (code == null) {
            return 0;
        }
        // Parsing is lenient: whitespace, case and the leading "a" are optional, so "A07", " a7 "
        // and "7" all give 7, while "a11" or "a0" give 0.
        String value = code.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return 0;
        }
        if (value.startsWith("a")) {
            value = value.substring(1);
        }
        try {
            int number = Integer.parseInt(value);
            return number >= 1 && number <= DRAWABLES.length ? number : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public static int drawable(String code) {
        int number = number(code);
        // Numbers are 1-based, so "a01" reads DRAWABLES[0].
        return number == 0 ? 0 : DRAWABLES[number - 1];
    }
}

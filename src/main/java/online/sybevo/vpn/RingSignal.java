package online.sybevo.vpn;

/** Режим кольца состояния — чистая логика без Android View/Canvas:
 *  в каком режиме кольцо и нужны ли сейчас анимация, свечение, спиннер
 *  и плавный переход. */
public final class RingSignal {

    /** Выключено. */
    public static final int MODE_OFF = 0;
    /** Подключение. */
    public static final int MODE_CONNECTING = 1;
    /** Подключено. */
    public static final int MODE_ON = 2;
    /** Ошибка. */
    public static final int MODE_ERROR = 3;

    private RingSignal() {}

    /** Режим по состоянию: on/connecting, затем ошибка (флаг или "error"),
     *  иначе off. */
    public static int modeFor(String state, boolean err) {
        // state comes before the err flag: "on" with err set is still MODE_ON.
        if ("on".equals(state)) return MODE_ON;
        if ("connecting".equals(state)) return MODE_CONNECTING;
        // The error flag applies only when state is neither "on" nor "connecting". Null or unknown
        // states without it give MODE_OFF.
        if (err || "error".equals(state)) return MODE_ERROR;
        return MODE_OFF;
    }

    /** Нужна ли анимация: при подключении, недавней реакции или вспышке;
     *  при reduced motion — никогда. */
    public static boolean animating(int mode, boolean reactRecent, boolean flashActive,
                                    boolean reduced) {
        // Reduced motion overrides connecting, reaction and flash alike.
        if (reduced) return false;
        return mode == MODE_CONNECTING || reactRecent || flashActive;
    }

    /** Свечение — только в MODE_CONNECTING и не при reduced motion. */
    public static boolean glowOn(int mode, boolean reduced) {
        // Glow and spinner follow the same rule, so they always turn on and off together.
        return mode == MODE_CONNECTING && !reduced;
    }

    /** Спиннер — только в MODE_CONNECTING и не при reduced motion. */
    public static boolean spinOn(int mode, boolean reduced) {
        return mode == MODE_CONNECTING && !reduced;
    }

    /** Плавный переход режимов — только без reduced motion. */
    public static boolean transitionOn(boolean reduced) {
        return !reduced;
    }

    /** Масштаб анимаций 0 ⇒ reduced motion. */
    public static boolean reducedMotion(float scale) {
        // Exact comparison: only a scale of exactly 0 counts, and 0.5 does not.
        return scale == 0f;
    }
}

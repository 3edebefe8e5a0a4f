/*
 * Holds the chat appearance settings as public fields, loads and saves them in a private
 * SharedPreferences file, and turns them into colours and drawables. The background tone, bubble
 * preset and bubble opacity are merged by composite into one flat colour. resolved then picks
 * light or dark ink by WCAG contrast ratio and, while the ratio stays under MIN_CONTRAST, shifts
 * the bubble colour step by step. ink, fill and contrastOf share a single-entry cache keyed by
 * side, preset, opacity and background, so asking for the two sides in turn recomputes each time.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;

/**
 * Палитра и вид чата: фон, пузыри, кегль, радиус, отступ и узор.
 * Чернила текста подбираются автоматически под фон или пузырь так,
 * чтобы контраст был не ниже MIN_CONTRAST.
 */
public final class ChatLook {

    public static final String PREFS = "svyaz_chat_look";

    // --- Фон ---
    /** Тона фона от самого тёмного к светлому. */
    public static final int[] BG = {
            0xFF050608, 0xFF07090B, 0xFF0B0D10, 0xFF0F1216, 0xFF13171C,
            0xFF181D23, 0xFF1E242B, 0xFF252C34, 0xFF2C343D, 0xFF333C46,
            0xFF3A444F
    };
    /**
     * Index into BG, not a colour.
     */
    public static final int DEF_BRIGHT = 2;

    // --- Пузыри ---
    /** Пресеты цвета пузыря; -1 = пузыря нет, сообщение прямо на подложке. */
    public static final int[] BUBBLE = {0xFF263330, 0xFFFBB36B, 0xFF2C4A6B, 0xFF1F4A45, 0xFF4A3A2A};
    /**
     * Names match BUBBLE by index, so both arrays must keep the same length and order.
     */
    public static final String[] BUBBLE_NAME = {"хвоя", "янтарь", "синий", "бирюза", "какао"};
    public static final int DEF_MINE = 0;
    /**
     * -1 means the agent side has no bubble by default. load accepts -1 only for agent and clamps
     * mine to 0 or above.
     */
    public static final int DEF_AGENT = -1;
    /** Насыщенность цвета пузыря по умолчанию, %. */
    public static final int DEF_ALPHA = 100;

    // --- Радиус и отступ ---
    public static final int DEF_RADIUS = 20;
    public static final int DEF_PAD = 12;

    // --- Текст ---
    /** Допустимые кегли сообщений, sp. */
    public static final int[] TEXT_SP = {13, 15, 17, 19};
    /**
     * Must be one of TEXT_SP, because pickTextSp falls back to this value for anything else.
     */
    public static final int DEF_TEXT_SP = 15;

    /** Единственные доступные чернила; выбираются автоматически. */
    public static final int INK_LIGHT = 0xFFF2F4F4, INK_DARK = 0xFF0B0D11;
    /** Нижняя планка контраста текста на пузыре. */
    public static final double MIN_CONTRAST = 4.5;

    private static final String K_BRIGHT = "bright";
    private static final String K_TEXT_SP = "text_sp";
    private static final String K_MINE = "mine_preset";
    private static final String K_AGENT = "agent_preset";
    /** Насыщенность цвета пузыря (0..100, сколько цвета пузыря против подложки). */
    private static final String K_MINE_A = "mine_alpha";
    private static final String K_AGENT_A = "agent_alpha";
    private static final String K_RADIUS = "radius_dp";
    private static final String K_PAD = "pad_dp";
    /** Узор подложки. */
    public static final int DEF_PATTERN = 0; // нет
    public static final String[] PATTERN_NAME = {"нет", "точки", "диагональ"};
    private static final String K_PATTERN = "pattern";

    /**
     * Fields are not checked when written. bg, bubbleFlat and resolved clamp indexes on read, load
     * clamps values read back, and save stores whatever is set.
     */
    public int bright = DEF_BRIGHT;
    public int textSp = DEF_TEXT_SP;
    public int mine = DEF_MINE;
    public int mineAlpha = DEF_ALPHA;
    public int agent = DEF_AGENT;
    public int agentAlpha = DEF_ALPHA;
    public int radiusDp = DEF_RADIUS;
    public int padDp = DEF_PAD;
    public int pattern = DEF_PATTERN;

    // --- Чистые расчёты ---

    /** Свои сообщения всегда в пузыре; у собеседника пузыря нет при -1. */
    public boolean hasBubble(boolean mineMsg) {
        // Own messages get a bubble regardless of mine. Only the agent side can be bubble-less.
        return mineMsg || agent >= 0;
    }

    /**
     * Clamping keeps an out-of-range bright from throwing; for example, 99 becomes 10, the
     * lightest tone.
     */
    public int bg() { return BG[clamp(bright, 0, BG.length - 1)]; }

    /** Пузырь, свёрнутый в один плоский цвет на подложке (без пузыря — сама подложка). */
    public int bubbleFlat(boolean mineMsg) {
        int p = mineMsg ? mine : agent;
        int a = mineMsg ? mineAlpha : agentAlpha;
        if (p < 0) return bg();
        // Example: a preset channel of 200 at 50% over a background channel of 20 gives round(100
        // + 10) = 110.
        return ChatLook.composite(BUBBLE[clamp(p, 0, BUBBLE.length - 1)], a, bg());
    }

    /** Чернила для текста прямо на подложке. */
    public int inkOnBg() {
        int bg = bg();
        return betterInk(bg);
    }

    /** Чернила и фон пузыря, при которых контраст текста не ниже MIN_CONTRAST.
     *  Результат кэшируется для последней запрошенной стороны. */
    public int ink(boolean mineMsg) { return resolved(mineMsg)[0]; }

    public int fill(boolean mineMsg) { return resolved(mineMsg)[1]; }

    /** [0] чернила, [1] заливка, [2] сторона (1 = мои), [3] признак заполненности,
     *  [4] пресет, [5] насыщенность, [6] фон. */
    private final int[] cache = new int[7];

    private int[] resolved(boolean mineMsg) {
        int p = mineMsg ? mine : agent;
        int a = mineMsg ? mineAlpha : agentAlpha;
        int bg = bg();
        // A hit needs the same side, preset, opacity and background. Returning a new array keeps
        // callers from writing into the cache.
        if (cache[3] != 0 && cache[2] == (mineMsg ? 1 : 0)
                && cache[4] == p && cache[5] == a && cache[6] == bg) return new int[]{cache[0], cache[1]};
        // With a negative preset the fill is the background itself and the ink is the better of
        // the two, with no colour shift.
        if (p < 0) {
            // Без пузыря: лучшие чернила прямо для подложки.
            int ink = betterInk(bg);
            cache[0] = ink; cache[1] = bg; cache[2] = mineMsg ? 1 : 0; cache[3] = 1;
            cache[4] = p; cache[5] = a; cache[6] = bg;
            cacheRatio = ratio(ink, bg);
            return new int[]{ink, bg};
        }
        int base = BUBBLE[clamp(p, 0, BUBBLE.length - 1)];
        int fill = composite(base, a, bg);
        int ink = betterInk(fill);
        // Пока контраст ниже планки, сдвигаем цвет пузыря от чернил
        // (к чёрному под светлые, к белому под тёмные), не более 40 шагов.
        for (int i = 0; ratio(ink, fill) < MIN_CONTRAST && i < 40; i++) {
            base = blend(base, ink == INK_LIGHT ? Color.BLACK : Color.WHITE, 0.06f);
            fill = composite(base, a, bg);
            ink = betterInk(fill);
        }
        cache[0] = ink; cache[1] = fill; cache[2] = mineMsg ? 1 : 0; cache[3] = 1;
        cache[4] = p; cache[5] = a; cache[6] = bg;
        // Stored so that contrastOf can report the ratio without computing it again.
        cacheRatio = ratio(ink, fill);
        return new int[]{ink, fill};
    }

    /** Итоговый контраст текста на пузыре для выбранной стороны. */
    public double contrastOf(boolean mineMsg) {
        // Called only to fill the cache. On a hit, cacheRatio still holds the value computed for
        // this same key.
        resolved(mineMsg);
        return cacheRatio;
    }
    private double cacheRatio;

    /** Пузырь по настройкам, с тонким контуром. */
    public GradientDrawable bubbleDrawable(boolean mineMsg, DisplayMetrics dm) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(fill(mineMsg));
        d.setCornerRadius(radiusDp * dm.density);
        // The outline is at least 1 px and scales with density. Its colour is fixed and does not
        // follow the settings.
        d.setStroke(Math.max(1, Math.round(dm.density)), 0xFF2A3131);
        return d;
    }

    /** Фон окна чата: сплошной цвет с узором поверх. */
    public Drawable bgDrawable() {
        return new BgDrawable(bg(), pattern);
    }

    private int betterInk(int bg) {
        // A tie goes to light ink.
        return ratio(INK_LIGHT, bg) >= ratio(INK_DARK, bg) ? INK_LIGHT : INK_DARK;
    }

    // --- Цвет (WCAG) ---

    public static double luminance(int c) {
        double r = channel(((c >> 16) & 0xFF) / 255.0);
        double g = channel(((c >> 8) & 0xFF) / 255.0);
        double b = channel((c & 0xFF) / 255.0);
        // WCAG relative luminance from linearised sRGB channels, ranging from 0 for black to 1 for
        // white.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    private static double channel(double v) {
        // 0.03928 is the WCAG boundary between the linear segment and the power segment of the
        // sRGB curve.
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    public static double ratio(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        double hi = Math.max(la, lb), lo = Math.min(la, lb);
        // Argument order does not matter. The result runs from 1 to 21; for example, white on
        // black gives 1.05 / 0.05 = 21.
        return (hi + 0.05) / (lo + 0.05);
    }

    /** {@code color} поверх {@code bg} с непрозрачностью {@code alphaPct}% (0..100). */
    public static int composite(int color, int alphaPct, int bg) {
        // Opacity is clamped to 0..100, so 0 returns bg and 100 returns color. The result is
        // always fully opaque.
        float a = clamp(alphaPct, 0, 100) / 100f;
        int r = Math.round(((color >> 16) & 0xFF) * a + ((bg >> 16) & 0xFF) * (1 - a));
        int g = Math.round(((color >> 8) & 0xFF) * a + ((bg >> 8) & 0xFF) * (1 - a));
        int b = Math.round((color & 0xFF) * a + (bg & 0xFF) * (1 - a));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int blend(int a, int b, float t) {
        // Per-channel linear interpolation: t = 0 keeps a, t = 1 gives b, and input alpha is
        // dropped.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Фон чата со слабым узором поверх (точки или диагонали). */
    static final class BgDrawable extends Drawable {
        private final Paint fillPaint = new Paint();
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int pattern;

        BgDrawable(int bg, int pattern) {
            this.pattern = pattern;
            fillPaint.setColor(bg);
            fillPaint.setStyle(Paint.Style.FILL);
            // Dots and lines are white at about 10% alpha (0x1A of 0xFF).
            linePaint.setColor(0x1AFFFFFF);
            linePaint.setStrokeWidth(1.2f);
        }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            c.drawRect(b, fillPaint);
            if (pattern == 0) return;
            // Pattern spacing is in raw pixels, not scaled by density.
            int step = 22;
            if (pattern == 1) {
                for (float y = 0; y < b.height(); y += step) {
                    // Every other row is shifted by half a step. For example, y = 22 is row 1 and
                    // gets an offset of 11, which staggers the dot grid.
                    float off = (y / step) % 2 == 0 ? 0 : step / 2f;
                    for (float x = off; x < b.width(); x += step) {
                        c.drawCircle(x, y, 1.4f, linePaint);
                    }
                }
            } else {
                // Starting at minus the height lets 45-degree lines that begin left of the bounds
                // still cross its lower-left part, so the whole rectangle is covered.
                for (float x = -b.height(); x < b.width(); x += step) {
                    c.drawLine(x, 0, x + b.height(), b.height(), linePaint);
                }
            }
        }
        /**
         * Alpha is applied to the fill paint only; the pattern keeps its own alpha.
         */
        @Override public void setAlpha(int a) { fillPaint.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    // --- Хранилище (prefs) ---

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ChatLook load(Context ctx) {
        ChatLook l = new ChatLook();
        SharedPreferences p = prefs(ctx);
        // Each stored value is clamped, so a stale prefs file cannot yield an out-of-range index.
        // Radius is limited to 0..28 dp and padding to 6..18 dp.
        l.bright = clamp(p.getInt(K_BRIGHT, DEF_BRIGHT), 0, BG.length - 1);
        l.textSp = pickTextSp(p.getInt(K_TEXT_SP, DEF_TEXT_SP));
        l.mine = clamp(p.getInt(K_MINE, DEF_MINE), 0, BUBBLE.length - 1);
        l.mineAlpha = clamp(p.getInt(K_MINE_A, DEF_ALPHA), 0, 100);
        l.agent = clamp(p.getInt(K_AGENT, DEF_AGENT), -1, BUBBLE.length - 1);
        l.agentAlpha = clamp(p.getInt(K_AGENT_A, DEF_ALPHA), 0, 100);
        l.radiusDp = clamp(p.getInt(K_RADIUS, DEF_RADIUS), 0, 28);
        l.padDp = clamp(p.getInt(K_PAD, DEF_PAD), 6, 18);
        l.pattern = clamp(p.getInt(K_PATTERN, DEF_PATTERN), 0, PATTERN_NAME.length - 1);
        return l;
    }

    public void save(Context ctx) {
        // commit writes synchronously on the calling thread, and its result is ignored.
        prefs(ctx).edit()
                .putInt(K_BRIGHT, bright).putInt(K_TEXT_SP, textSp)
                .putInt(K_MINE, mine).putInt(K_MINE_A, mineAlpha).putInt(K_AGENT, agent).putInt(K_AGENT_A, agentAlpha)
                .putInt(K_RADIUS, radiusDp).putInt(K_PAD, padDp)
                .putInt(K_PATTERN, pattern).commit();
    }

    public void reset(Context ctx) {
        bright = DEF_BRIGHT; textSp = DEF_TEXT_SP;
        mine = DEF_MINE; mineAlpha = DEF_ALPHA; agent = DEF_AGENT; agentAlpha = DEF_ALPHA;
        radiusDp = DEF_RADIUS; padDp = DEF_PAD;
        pattern = DEF_PATTERN;
        // Clearing the file, rather than writing the defaults, makes later loads fall back to the
        // DEF_* constants.
        prefs(ctx).edit().clear().commit();
    }

    public boolean isDefault() {
        return bright == DEF_BRIGHT && textSp == DEF_TEXT_SP
                && mine == DEF_MINE && mineAlpha == DEF_ALPHA && agent == DEF_AGENT && agentAlpha == DEF_ALPHA
                && radiusDp == DEF_RADIUS && padDp == DEF_PAD
                && pattern == DEF_PATTERN;
    }

    private static int pickTextSp(int v) {
        // Only an exact match in TEXT_SP is kept; for example, 16 becomes 15.
        for (int s : TEXT_SP) if (s == v) return v;
        return DEF_TEXT_SP;
    }
}

/*
 * Draws a scrolling line chart of recent download, upload and ping samples in a 60-slot ring
 * buffer. push writes one sample, rescales each series to its own maximum and redraws. While the
 * view is attached, a main-thread loop advances phase about every 16 ms and redraws, so the curves
 * glide left between samples. The two rate series share the upper band and ping has a thin strip
 * below it. A filled area is drawn under the download series.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/** Гладкий график: ↓ скорость, ↑ скорость, Ping, с анимированным сдвигом. */
public class TrafficView extends View {

    /**
     * Capacity of the ring buffer and the number of x positions the chart spans.
     */
    private static final int N = 60;
    private final float[] down = new float[N], up = new float[N], ping = new float[N];
    /**
     * head is the slot the next push writes; count rises from 0 to N and then stays there as old
     * slots are overwritten.
     */
    private int count = 0, head = 0;
    private float phase = 0f;          // 0..1 — плавный сдвиг между сэмплами
    /**
     * Per-series maxima used to scale values to their band; each is at least 1, so dividing by
     * them is always defined.
     */
    private float maxDown = 1, maxUp = 1, maxPing = 1;

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each step, forming a loop that only the removeCallbacks call in
     * onDetachedFromWindow stops.
     */
    private final Runnable anim = new Runnable() {
        @Override public void run() {
            phase += 0.028f;            // ~0.6с на цикл фазы при 60fps
            if (phase >= 1f) phase -= 1f;
            invalidate();
            ui.postDelayed(this, 16);
        }
    };

    private static final int C_DOWN = 0xFFFBB26A;
    private static final int C_UP = 0xFF8AB4F8;
    private static final int C_PING = 0xFF4ADE80;
    private static final int C_GRID = 0x14FFFFFF;

    public TrafficView(Context c) { super(c); init(); }
    public TrafficView(Context c, AttributeSet a) { super(c, a); init(); }
    public TrafficView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    private void init() {
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(dp(2));
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        grid.setStyle(Paint.Style.STROKE);
        grid.setStrokeWidth(1f);

        text.setColor(0xFF9AA0A6);
        text.setTextSize(dp(9));
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    public void push(float dS, float upS, float pingMs) {
        // Writing before advancing head means head always points at the oldest sample once the
        // buffer is full.
        down[head] = dS; up[head] = upS; ping[head] = pingMs;
        head = (head + 1) % N;
        if (count < N) count++;
        recompute();
        invalidate();
    }

    /**
     * Scanning slots 0..count-1 covers exactly the filled slots, because until the buffer is full
     * they are written from index 0 upward. Starting each maximum at 1 keeps a run of zero samples
     * from scaling by zero.
     */
    private void recompute() {
        float md = 1, mu = 1, mp = 1;
        for (int i = 0; i < count; i++) {
            if (down[i] > md) md = down[i];
            if (up[i] > mu) mu = up[i];
            if (ping[i] > mp) mp = ping[i];
        }
        maxDown = md; maxUp = mu; maxPing = mp;
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); ui.postDelayed(anim, 16); }
    /**
     * Removing the callback stops the redraw loop so a detached view no longer invalidates itself.
     */
    @Override protected void onDetachedFromWindow() { ui.removeCallbacks(anim); super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // The side paddings are truncated to whole pixels.
        float padL = (int) dp(2), padR = (int) dp(2), top = dp(6), bot = dp(26);
        // With density 1 and h = 126 px, chartH = (126 - 26) * 0.62 = 62, pingTop = 6 + 62 + 10 =
        // 78, and the ping strip ends at 92.
        float chartH = (h - bot) * 0.62f;        // 0..chartH трафик; ping — отдельная полоса ниже
        float pingTop = top + chartH + dp(10);
        float pingH = dp(14);

        // сетка
        for (int i = 0; i <= 3; i++) {
            float y = top + chartH * i / 3f;
            canvas.drawLine(padL, y, w - padR, y, grid);
        }
        canvas.drawLine(padL, pingTop + pingH, w - padR, pingTop + pingH, grid);

        // A curve needs at least two points, so with fewer samples only the grid and a placeholder
        // message are shown.
        if (count < 2) {
            text.setColor(0xFF5A5A66);
            canvas.drawText("данные появятся при подключении", padL + dp(4), top + chartH * 0.6f, text);
            return;
        }

        // The spacing is fixed by N rather than count, so until 60 samples exist the curves cover
        // only the left part of the width.
        float stepX = (w - padL - padR) / (N - 1);
        float dx = phase * stepX;                 // сдвиг всей сетки за фазой

        drawSeries(canvas, down,  maxDown, padL, top,     chartH, stepX, dx, C_DOWN, true);
        drawSeries(canvas, up,    maxUp,   padL, top,     chartH, stepX, dx, C_UP,   false);
        drawSeries(canvas, ping,  maxPing, padL, pingTop, pingH,  stepX, dx, C_PING, false);
    }

    private void drawSeries(Canvas c, float[] v, float max, float x0, float y0,
                            float hArea, float stepX, float dx, int color, boolean fill) {
        if (max <= 0) max = 1;
        path.reset();
        float prevX = 0, prevY = 0; boolean started = false;
        float lastX = 0, lastY = 0;
        for (int i = 0; i < count; i++) {
            // Adding 2N keeps the index non-negative before the modulo. With head = 5 and count =
            // 60, i = 0 gives (5 - 60 + 120) % 60 = 5, the oldest sample, and i = 59 gives slot 4,
            // the newest.
            int idx = (head - count + i + N * 2) % N;
            float val = Math.max(0f, v[idx]);
            // Subtracting phase slides every point left by up to one step between pushes.
            float x = x0 + (i - phase) * stepX;
            // Values are measured down from the band's bottom, so val equal to max reaches y0, the
            // band's top.
            float y = y0 + hArea - (val / max) * hArea;
            if (!started) { path.moveTo(x, y); started = true; }
            else {
                // сглаживание кривой — квадратичная Безье от предыдущей точки к средней
                float mx = (prevX + x) / 2f, my = (prevY + y) / 2f;
                path.quadTo(prevX, prevY, mx, my);
            }
            prevX = x; prevY = y; lastX = x; lastY = y;
        }
        // Each quadTo ends at the midpoint before the current point, so this segment runs the
        // curve out to the newest sample.
        path.lineTo(lastX, lastY);

        if (fill) {
            Path fp = new Path(path);
            // The fill outline drops from the last point to the band's bottom and runs back to the
            // first point's x, closing the area under the curve.
            fp.lineTo(x0 + ((count - 1) - phase) * stepX, y0 + hArea);
            fp.lineTo(x0 + (0f - phase) * stepX, y0 + hArea);
            fp.close();
            fillPaint.setShader(new LinearGradient(0, y0, 0, y0 + hArea,
                    (color & 0x33FFFFFF) | 0x33000000, 0x00000000, Shader.TileMode.CLAMP));
            fillPaint.setColor(color);
            fillPaint.setAlpha(38); // ~15%
            c.drawPath(fp, fillPaint);
            fillPaint.setShader(null);
        }
        line.setColor(color);
        // setColor also resets alpha, so the alpha is set afterwards: fully opaque for the filled
        // series and 200 of 255 for the others.
        line.setAlpha(fill ? 255 : 200);
        c.drawPath(path, line);
    }
}

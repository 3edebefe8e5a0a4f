/*
 * Draws the connect button's ring and glow for four modes, and animates them with a main-thread
 * Handler ticker instead of per-frame callbacks. setMode picks the mode and sets the flags for the
 * close and error transitions. syncTicker reposts the tick Runnable about every 33 ms only while
 * RingSignal.animating reports motion and the view is attached and shown. Each tick advances a
 * private animation clock by elapsed uptime, spins the angle, ends transitions whose time is up,
 * samples stats to the log and asks for a redraw, which onDraw renders from that shared state. The
 * system animator duration scale, watched through a ContentObserver while attached, sets reduced
 * motion, which cuts active transitions short.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

// Кольцо кнопки подключения со свечением. Режим: OFF/CONNECTING/ON/ERROR.
// CONNECTING: тёмная окружность и дуга в 180°, которая вращается по часовой
// стрелке (один оборот в секунду).
// ON: после CONNECTING дуга за 380 мс дорастает с 180° до 360°, затем
// остаётся замкнутое кольцо.
// ERROR: полупрозрачная окружность цвета ошибки и короткая затухающая вспышка.
public class RingView extends View {

    /**
     * Mode codes for setMode. Any other value falls to the OFF branch in setMode and onDraw, and
     * modeName logs it as OFF.
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_CONNECTING = 1;
    public static final int MODE_ON = 2;
    public static final int MODE_ERROR = 3;

    /**
     * ring paints the dark base circle while connecting. arc paints the bright spinner, the ON
     * ring and the OFF ring. glow fills the halo through a shader set in onSizeChanged. error
     * draws the error circle and its flash.
     */
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint error = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private int mode = MODE_OFF;
    /**
     * Spinner offset in degrees within [0, 360), added to START_DEG when drawing; it is reset to 0
     * on CONNECTING and OFF.
     */
    private float angle = 0f;
    private boolean closed = false;
    /**
     * closeActive holds while ON grows the arc from 180 to 360 degrees; errorActive holds while
     * the error flash fades; both feed RingSignal.animating.
     */
    private boolean closeActive = false;
    private boolean errorActive = false;
    private boolean attached = false;
    private boolean tickerScheduled = false;
    /**
     * Animation clock in ms that advances only while ticks run, so breathing and transitions pause
     * while the view is hidden instead of jumping ahead. transitionStartedAtMs is measured on this
     * clock.
     */
    private long animationTimeMs = 0L;
    /**
     * 0 means there is no base frame yet: the next advanceClock only records the time, so a gap
     * while stopped is never counted.
     */
    private long lastFrameUptime = 0L;
    private long transitionStartedAtMs = 0L;
    /**
     * Log sampling state: 0 means no window is open; drawsSinceLog counts onDraw calls for fps,
     * and totalRotationDegrees sums unwrapped spin for the turns count.
     */
    private long lastLogUptime = 0L;
    private long tickCount = 0L;
    private long drawsSinceLog = 0L;
    private double totalRotationDegrees = 0d;
    private float closeStartAngle = 0f;
    private boolean reducedMotion = false;

    private float rOuter, rRing, stroke, inset, padDisc;
    /**
     * Gap left in the base and OFF circles, drawn as 360 - GAP degrees; at 0 they close fully.
     */
    private static final float GAP = 0f;
    private static final float START_DEG = -100f; // начало дуг, градусы от +x
    private static final float CONNECTING_SWEEP = 180f; // длина дуги при подключении

    /**
     * Delay between ticks, roughly 30 frames per second.
     */
    private static final long FRAME_MS = 33L;
    /**
     * Period of the glow's sine breathing, measured on the animation clock.
     */
    private static final float BREATH_PERIOD_MS = 1600f;
    private static final long SPIN_REVOLUTION_MS = 1000L;      // один полный круг
    private static final long CLOSE_MS = 380L;
    private static final long ERROR_FLASH_MS = 650L;

    private static final long LOG_SAMPLE_MS = 1000L;
    private static final String TAG = "SVYAZ-RING";
    private static final String LOG_FILE = "ring.log";

    /**
     * Runs on the main thread through ui when the animator scale changes: it re-reads reduced
     * motion, cuts an active transition short if motion is now reduced, then redraws and starts or
     * stops the ticker.
     */
    private final ContentObserver motionObserver = new ContentObserver(ui) {
        @Override public void onChange(boolean selfChange) {
            refreshReducedMotion();
            settleMotion();
            postInvalidate();
            syncTicker();
        }
    };

    /**
     * One frame. The flag is cleared first so that the syncTicker at the end can post the next
     * frame. If animation is no longer wanted or visible, the frame base is dropped and nothing is
     * reposted.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            tickerScheduled = false;
            if (!shouldAnimate() || !isAnimationVisible()) {
                lastFrameUptime = 0L;
                return;
            }
            long now = SystemClock.uptimeMillis();
            advanceClock(now);
            tickCount++;
            updateTransitionState();
            // The first sample call only opens the window; later ones log about once per second.
            if (lastLogUptime == 0L || now - lastLogUptime >= LOG_SAMPLE_MS) logSample(now);
            postInvalidate();
            syncTicker();
        }
    };

    public RingView(Context c) { super(c); init(); }
    public RingView(Context c, AttributeSet a) { super(c, a); init(); }
    public RingView(Context c, AttributeSet a, int s) { super(c, a, s); init(); }

    /**
     * Dimensions come back in pixels; radii and stroke are read once here, and each paint is set
     * up a single time.
     */
    private void init() {
        rOuter = getResources().getDimension(R.dimen.tz_orb) / 2f;
        rRing = getResources().getDimension(R.dimen.tz_ring_r);
        stroke = getResources().getDimension(R.dimen.tz_ring_stroke);
        inset = getResources().getDimension(R.dimen.tz_glow_inset);
        padDisc = inset;

        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(stroke);
        ring.setColor(getResources().getColor(R.color.tz_ring_pressed));

        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(getResources().getColor(R.color.tz_ring));

        glow.setStyle(Paint.Style.FILL);

        error.setStyle(Paint.Style.STROKE);
        error.setStrokeWidth(stroke);
        error.setStrokeCap(Paint.Cap.ROUND);
        error.setColor(getResources().getColor(R.color.tz_error));
    }

    /**
     * Off the main thread it reposts itself and returns, so all state changes happen on the main
     * thread. Setting the current mode again does nothing, unless reduced motion changed since the
     * last read; then it settles transitions and resyncs the ticker.
     */
    public void setMode(int m) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final int next = m;
            post(() -> setMode(next));
            return;
        }
        boolean previousReduced = reducedMotion;
        refreshReducedMotion();
        int old = mode;
        if (m == old) {
            if (previousReduced != reducedMotion) {
                settleMotion();
                invalidate();
                syncTicker();
            }
            return;
        }
        // Brings the clock up to now before changing state, so transitionStartedAtMs marks the
        // real switch time rather than the last tick.
        if (tickerScheduled && isAnimationVisible()) advanceClock(SystemClock.uptimeMillis());

        // Each connect attempt restarts the spinner at START_DEG and resets the clock and log
        // counters.
        if (m == MODE_CONNECTING) {
            closeActive = false;
            errorActive = false;
            closed = false;
            angle = 0f;
            animationTimeMs = 0L;
            totalRotationDegrees = 0d;
            lastFrameUptime = 0L;
            lastLogUptime = 0L;
            tickCount = 0L;
            drawsSinceLog = 0L;
        } else if (m == MODE_ON) {
            errorActive = false;
            // The close animation runs only when ON follows CONNECTING and RingSignal.transitionOn
            // allows it. It keeps the angle where the spinner stopped, so the arc grows from
            // there. Otherwise the ring shows closed at once.
            if (old == MODE_CONNECTING && RingSignal.transitionOn(reducedMotion)) {
                closeStartAngle = angle;
                transitionStartedAtMs = animationTimeMs;
                closeActive = true;
                closed = false;
            } else {
                closeActive = false;
                closed = true;
            }
        } else if (m == MODE_ERROR) {
            closeActive = false;
            closed = false;
            transitionStartedAtMs = animationTimeMs;
            // The flash timer starts at the current clock; whether it runs depends on
            // RingSignal.transitionOn.
            errorActive = RingSignal.transitionOn(reducedMotion);
        } else {
            closeActive = false;
            errorActive = false;
            closed = false;
            angle = 0f;
        }

        mode = m;
        logLine("ring state=" + modeName(old) + "->" + modeName(mode)
                + " angle=" + Math.round(angle)
                + " glow=" + (RingSignal.glowOn(mode, reducedMotion) ? "on" : "off")
                + " spin=" + (RingSignal.spinOn(mode, reducedMotion) ? "on" : "off")
                + " reduced_motion=" + (reducedMotion ? 1 : 0)
                + (mode == MODE_ON && closeActive ? " close_ms=" + CLOSE_MS : ""));
        invalidate();
        syncTicker();
    }

    public int getMode() { return mode; }

    /** Задаёт угол по доле оборота 0..1. */
    public void setProgress(float t) {
        // Clamps to 0..1 first: t=0.25 gives 90 degrees, and t=1 gives 360, which normalizes to 0.
        float clamped = Math.max(0f, Math.min(1f, t));
        angle = normalizeAngle(clamped * 360f);
        invalidate();
    }

    public float getAngle() { return angle; }

    /**
     * Adds the uptime since the last frame to the clock, and while RingSignal.spinOn holds it
     * turns the angle by 360 degrees per SPIN_REVOLUTION_MS. For example, a 33 ms delta adds
     * 33*360/1000 = 11.88 degrees. With no base, the call only records now; a negative delta
     * counts as 0.
     */
    private void advanceClock(long now) {
        if (lastFrameUptime == 0L) {
            lastFrameUptime = now;
            return;
        }
        long delta = Math.max(0L, now - lastFrameUptime);
        lastFrameUptime = now;
        animationTimeMs += delta;
        if (RingSignal.spinOn(mode, reducedMotion)) {
            double degrees = delta * 360d / SPIN_REVOLUTION_MS;
            totalRotationDegrees += degrees;
            angle = normalizeAngle((float) (angle + degrees));
        }
    }

    /**
     * Called from each tick, so a transition ends on the first tick where its clock time reaches
     * CLOSE_MS or ERROR_FLASH_MS.
     */
    private void updateTransitionState() {
        long elapsed = animationTimeMs - transitionStartedAtMs;
        if (mode == MODE_ON && closeActive && elapsed >= CLOSE_MS) {
            closeActive = false;
            closed = true;
            logLine("ring close_done sweep=360 angle=" + Math.round(closeStartAngle));
        }
        if (mode == MODE_ERROR && errorActive && elapsed >= ERROR_FLASH_MS) {
            errorActive = false;
            logLine("ring error_flash_done duration_ms=" + ERROR_FLASH_MS);
        }
    }

    private boolean shouldAnimate() {
        return RingSignal.animating(mode, closeActive, errorActive, reducedMotion);
    }

    private boolean isAnimationVisible() {
        // Needs all three: attached, shown in the hierarchy, and a visible window.
        return attached && isShown() && getWindowVisibility() == VISIBLE;
    }

    /**
     * The one place that starts or stops the tick loop; tickerScheduled stops a second Runnable
     * being posted. On start it seeds the frame base, so the first tick counts the FRAME_MS wait.
     */
    private void syncTicker() {
        boolean run = shouldAnimate() && isAnimationVisible();
        if (run && !tickerScheduled) {
            if (lastFrameUptime == 0L) lastFrameUptime = SystemClock.uptimeMillis();
            tickerScheduled = true;
            ui.postDelayed(tick, FRAME_MS);
        } else if (!run) {
            stopTicker();
        }
    }

    /**
     * Removes any pending tick and clears the frame base, so the time spent stopped is never added
     * to the clock.
     */
    private void stopTicker() {
        ui.removeCallbacks(tick);
        tickerScheduled = false;
        lastFrameUptime = 0L;
    }

    private boolean glowLit() {
        return RingSignal.glowOn(mode, reducedMotion);
    }

    /**
     * Falls back to a scale of 1 if the setting cannot be read; RingSignal.reducedMotion maps the
     * scale to the flag.
     */
    private void refreshReducedMotion() {
        float scale = 1f;
        try {
            scale = Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } catch (Throwable ignored) {}
        reducedMotion = RingSignal.reducedMotion(scale);
    }

    /**
     * With reduced motion on, jumps an active transition to its end state and stops the ticker;
     * returns whether it changed anything.
     */
    private boolean settleMotion() {
        if (reducedMotion && (closeActive || errorActive)) {
            closeActive = false;
            errorActive = false;
            if (mode == MODE_ON) closed = true;
            stopTicker();
            logLine("ring motion_off state=" + modeName(mode) + " reduced_motion=1");
            return true;
        }
        return false;
    }

    private float closeProgress() {
        // Share of CLOSE_MS since the switch to ON, clamped to 0..1: 190 ms gives 0.5.
        return clamp01((animationTimeMs - transitionStartedAtMs) / (float) CLOSE_MS);
    }

    private float breathFactor() {
        // Sine over a 1600 ms period mapped to 0..1: 0 ms gives 0.5, 400 ms gives phase pi/2 and
        // so 1.
        double phase = animationTimeMs * (2d * Math.PI) / BREATH_PERIOD_MS;
        return 0.5f + 0.5f * (float) Math.sin(phase);
    }

    private float glowAlpha() {
        // Opacity breathes between 0.72 and 1.0.
        return 0.72f + 0.28f * breathFactor();
    }

    private float glowScale() {
        // Scale breathes between 1.0 and 1.015.
        return 1f + 0.015f * breathFactor();
    }

    /**
     * Matches onDraw's sweep for logging; halfway through the close, smoothstep(0.5)=0.5 gives
     * 180+180*0.5 = 270.
     */
    private float currentSweep() {
        if (mode == MODE_CONNECTING) return CONNECTING_SWEEP;
        if (mode == MODE_ON && closeActive) {
            float t = smoothstep(closeProgress());
            return CONNECTING_SWEEP + (360f - CONNECTING_SWEEP) * t;
        }
        return 360f;
    }

    /**
     * Fps is onDraw calls over the window: 30 draws in 1000 ms gives 30. Turns rounds total
     * rotation down, so 719 degrees gives 1.
     */
    private void logSample(long now) {
        if (lastLogUptime == 0L) {
            lastLogUptime = now;
            drawsSinceLog = 0L;
            return;
        }
        long windowMs = now - lastLogUptime;
        // Keeps the window open on a non-positive length instead of computing fps from it.
        if (windowMs <= 0L) return;
        long fps = Math.round(drawsSinceLog * 1000d / windowMs);
        long turns = (long) Math.floor(totalRotationDegrees / 360d);
        logLine("ring sample state=" + modeName(mode)
                + " fps=" + fps
                + " angle=" + Math.round(angle)
                + " turns=" + turns
                + " sweep=" + Math.round(currentSweep())
                + " glow=" + (glowLit() ? "on" : "off")
                + " spin=" + (RingSignal.spinOn(mode, reducedMotion) ? "on" : "off")
                + " reduced_motion=" + (reducedMotion ? 1 : 0)
                + " glow_breath_pct=" + Math.round(breathFactor() * 100f)
                + " glow_paint_alpha_pct=" + (glowLit()
                ? Math.round(glowAlpha() * 100f) : 0)
                + " glow_scale_pct=" + (glowLit()
                ? Math.round(glowScale() * 100f) : 100));
        lastLogUptime = now;
        drawsSinceLog = 0L;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static String modeName(int value) {
        if (value == MODE_CONNECTING) return "CONNECTING";
        if (value == MODE_ON) return "ON";
        if (value == MODE_ERROR) return "ERROR";
        return "OFF";
    }

    /**
     * Logs to logcat and appends a timestamped line to ring.log in the app files directory. File
     * errors are swallowed, so a failed write does not reach the caller.
     */
    private void logLine(String message) {
        Log.i(TAG, message);
        try {
            File file = new File(getContext().getFilesDir(), LOG_FILE);
            try (FileOutputStream stream = new FileOutputStream(file, true);
                 OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
                writer.write(System.currentTimeMillis() + " " + message + "\n");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Paints the glow first, then the ring for the mode. Each call is counted for fps, including
     * calls that stop early at zero size.
     */
    @Override protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        drawsSinceLog++;
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        if (w <= 0 || h <= 0) return;

        if (glowLit()) {
            // Scales about the center for breathing; save and restore keep that scale off the
            // ring, and alpha goes back to 255 afterwards.
            cv.save();
            float scale = glowScale();
            cv.scale(scale, scale, cx, cy);
            glow.setAlpha(Math.round(glowAlpha() * 255f));
            cv.drawCircle(cx, cy, rOuter + inset, glow);
            cv.restore();
            glow.setAlpha(255);
        }

        box.set(cx - rRing, cy - rRing, cx + rRing, cy + rRing);

        if (mode == MODE_CONNECTING) {
            // Тёмная окружность и яркая дуга, которая кружится от фиксированного старта.
            cv.drawArc(box, START_DEG, 360f - GAP, false, ring);
            cv.drawArc(box, START_DEG + angle, CONNECTING_SWEEP, false, arc);
        } else if (mode == MODE_ON) {
            // Дуга дорастает от места остановки спиннера до полного кольца.
            if (closeActive) {
                float sweep = CONNECTING_SWEEP + (360f - CONNECTING_SWEEP)
                        * smoothstep(closeProgress());
                // Within half a degree of full, draws a full circle instead of a nearly closed
                // arc.
                if (sweep >= 360f - 0.5f) {
                    cv.drawCircle(cx, cy, rRing, arc);
                } else {
                    cv.drawArc(box, START_DEG + closeStartAngle, sweep, false, arc);
                }
            } else {
                cv.drawCircle(cx, cy, rRing, arc);
            }
        } else if (mode == MODE_ERROR) {
            // Alpha 92 of 255, about 36 percent, for the steady error circle.
            error.setAlpha(92);
            cv.drawArc(box, START_DEG, 360f, false, error);
            if (errorActive) {
                float progress = clamp01((animationTimeMs - transitionStartedAtMs)
                        / (float) ERROR_FLASH_MS);
                // Flash alpha falls with the square of the time left: at halfway, fade 0.5 gives
                // 255*0.25, rounded to 64.
                float fade = 1f - progress;
                error.setAlpha(Math.round(255f * fade * fade));
                cv.drawCircle(cx, cy, rRing, error);
            }
            // The paint is reused every frame, so its alpha is restored.
            error.setAlpha(255);
        } else {
            // Отключено: полное кольцо цветом дуги.
            cv.drawArc(box, START_DEG, 360f - GAP, false, arc);
        }
    }

    /**
     * The gradient's center depends on size, so it is rebuilt here: solid glow color to 62 percent
     * of radius rOuter+inset, then fading to the clear color at the edge.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (w <= 0 || h <= 0) return;
        float radius = rOuter + inset;
        glow.setShader(new RadialGradient(w / 2f, h / 2f, radius,
            new int[]{
                getResources().getColor(R.color.tz_glow),
                getResources().getColor(R.color.tz_glow_clear)},
            new float[]{0.62f, 1f},
            Shader.TileMode.CLAMP));
    }

    /**
     * Sets attached before syncTicker, so a mode set while detached starts animating now; failures
     * to register the observer are ignored.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        refreshReducedMotion();
        try {
            getContext().getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                    false, motionObserver);
        } catch (Throwable ignored) {}
        syncTicker();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        syncTicker();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        syncTicker();
    }

    /**
     * Stops the ticker before super, so no tick is left queued on the main Looper after detach.
     */
    @Override protected void onDetachedFromWindow() {
        attached = false;
        try {
            getContext().getContentResolver().unregisterContentObserver(motionObserver);
        } catch (Throwable ignored) {}
        stopTicker();
        super.onDetachedFromWindow();
    }

    /**
     * Maps any float into [0, 360): -30 becomes 330 and 370 becomes 10.
     */
    private static float normalizeAngle(float value) {
        float normalized = value % 360f;
        return normalized < 0f ? normalized + 360f : normalized;
    }

    /**
     * 3t^2-2t^3 eases in and out; callers pass values already clamped to 0..1.
     */
    private static float smoothstep(float value) {
        return value * value * (3f - 2f * value);
    }
}

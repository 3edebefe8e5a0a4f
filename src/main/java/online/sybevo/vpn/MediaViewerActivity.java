/*
 * Shows a list of local image files full-screen, one at a time, with pinch or double-tap zoom,
 * panning and horizontal swipes between images. The activity reads the paths and start index from
 * its intent, builds a black frame holding the zoom view, a close button and an "N из M" counter,
 * and decodes each image on a background thread at a reduced sample size. The nested view owns all
 * gesture state and reports a finished page swipe through its callback as +1 or -1. The activity's
 * step either loads the neighbouring path or, at either end of the list, snaps the view back. A
 * decode result is shown only if the user has not moved on to another index meanwhile.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Полноэкранный просмотр фото: свайп между фото,
 * двойной тап/щипок — зум. Работаем по путям локальных файлов, грузим downsample'ом.
 */
public class MediaViewerActivity extends Activity {

    /**
     * Intent keys: EXTRA_PATHS carries a String array of file paths, EXTRA_INDEX the position to
     * open first.
     */
    public static final String EXTRA_PATHS = "paths";
    public static final String EXTRA_INDEX = "index";

    private String[] paths = new String[0];
    private int index;

    private ZoomView zoom;
    private TextView counter;
    private FrameLayout root;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        paths = getIntent().getStringArrayExtra(EXTRA_PATHS);
        if (paths == null) paths = new String[0];
        // Clamped into range; with an empty array the inner min gives -1 and the max lifts it to
        // 0, and no load happens below.
        index = Math.max(0, Math.min(paths.length - 1, getIntent().getIntExtra(EXTRA_INDEX, 0)));

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        zoom = new ZoomView(this);
        root.addView(zoom, new FrameLayout.LayoutParams(-1, -1));
        zoom.setOnSwipe(dir -> step(dir));

        // верхняя панель: закрыть + счётчик
        FrameLayout.LayoutParams lpX = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.TOP);
        lpX.leftMargin = dp(8);
        lpX.topMargin = dp(24);
        TextView x = new TextView(this);
        x.setText("✕");
        x.setTextColor(0xFFFFFFFF);
        x.setTextSize(24);
        x.setGravity(Gravity.CENTER);
        x.setContentDescription("Закрыть");
        x.setOnClickListener(v -> finish());
        root.addView(x, lpX);

        counter = new TextView(this);
        counter.setTextColor(0xCCFFFFFF);
        counter.setTextSize(13);
        counter.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lpC = new FrameLayout.LayoutParams(dp(120), dp(48), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lpC.topMargin = dp(24);
        root.addView(counter, lpC);

        setContentView(root);
        root.setSystemUiVisibility(0x1006); // fullscreen
        if (paths.length > 0) load(index);
    }

    private void step(int dir) {
        int n = index + dir;
        // Going past the first or last image only undoes the drag offset, so the photo slides back
        // to centre.
        if (n < 0 || n >= paths.length) { zoom.springBack(); return; } // упёрлись в край
        load(n);
    }

    private void load(int i) {
        index = i;
        counter.setText((index + 1) + " из " + paths.length);
        final String p = paths[i];
        // Clears the old image at once so the previous photo is not shown under the new counter
        // while decoding runs.
        zoom.setBitmap(null);
        new Thread(() -> {
            Bitmap bm = null;
            try {
                File f = new File(p);
                BitmapFactory.Options bo = new BitmapFactory.Options();
                // The first pass reads only the dimensions, not the pixels, so the sample size can
                // be chosen before the full decode.
                bo.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(p, bo);
                int maxDim = Math.max(getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels);
                int sample = 1;
                while (Math.max(bo.outWidth, bo.outHeight) / (sample * 2) >= maxDim) sample *= 2;
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = sample;
                bm = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            } catch (Throwable t) { android.util.Log.w("SVYAZ-CHAT", "фото не открыто: " + t); }
            // On any failure bm stays null and the view just shows black.
            final Bitmap res = bm;
            // Drops the result if the activity is closing or another image was requested after
            // this thread started, so a slow decode cannot overwrite a newer one.
            runOnUiThread(() -> { if (isFinishing() || index != i) return; zoom.setBitmap(res); });
        }, "viewer-load").start();
    }

    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    /** Представление с пинч-зумом, панорамированием и горизонтальным свайпом страниц. */
    static class ZoomView extends View {
        interface OnSwipe { void onSwipe(int dir); } // +1 — вперёд (влево), -1 — назад
        private Bitmap bmp;
        /**
         * dx and dy are screen-pixel offsets; at scale 1 dx also holds the live horizontal drag
         * distance of a page swipe.
         */
        private float scale = 1f, dx, dy;          // текущее смещение/масштаб представления
        private float lastX, lastY;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Matrix mtx = new Matrix();
        private final ScaleGestureDetector pinch;
        private final GestureDetector taps;
        /**
         * panning marks a horizontal page drag of more than 4 px; moved marks movement past 12 dp
         * or a pinch, which stops the touch counting as a tap.
         */
        private boolean panning, moved;
        private float tapX, tapY;
        /**
         * Uptime of the previous qualifying tap, set to 0 after a double tap so a third tap starts
         * a new pair.
         */
        private long lastTapAt;
        private OnSwipe swipe;

        ZoomView(Activity ctx) {
            super(ctx);
            pinch = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector d) {
                    float ns = scale * d.getScaleFactor();
                    android.util.Log.i("SVYAZ-CHAT", "просмотр: щипок " + d.getScaleFactor() + " → " + ns);
                    // Scale stays within 1 to 5, and near 1 the offsets are reset so a zoomed-out
                    // photo is re-centred.
                    scale = Math.max(1f, Math.min(5f, ns));
                    if (scale <= 1.02f) { dx = 0; dy = 0; }
                    invalidate();
                    return true;
                }
            });
            taps = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
                // Returning true on down is needed for the detector to deliver the later scroll
                // and fling events.
                @Override public boolean onDown(MotionEvent e) { return true; }
                @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float ddx, float ddy) {
                    if (scale > 1.02f) { // панорамирование увеличенного фото
                        dx -= ddx; dy -= ddy; clampPan(); invalidate(); return true;
                    }
                    return false; // при масштабе 1 — это свайп страницы, его ведёт onTouchEvent
                }
                @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    // Flings turn pages only at scale 1, and need a move of over 12% of the width
                    // at more than 300 px/s, e.g. over 130 px on a 1080 px view.
                    if (scale > 1.02f || e1 == null) return false;
                    float dxx = e2.getX() - e1.getX();
                    if (Math.abs(dxx) > getWidth() * 0.12f && Math.abs(vx) > 300) {
                        if (swipe != null) swipe.onSwipe(dxx < 0 ? 1 : -1);
                        return true;
                    }
                    return false;
                }
            });
        }
        private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
        void setOnSwipe(OnSwipe s) { swipe = s; }
        /**
         * Each new bitmap, including null, resets zoom and pan.
         */
        void setBitmap(Bitmap b) { bmp = b; scale = 1f; dx = 0; dy = 0; invalidate(); }

        private void toggleZoom(float fx, float fy) {
            if (scale > 1.05f) { scale = 1f; dx = 0; dy = 0; }
            else { scale = 2.5f; dx = (getWidth() / 2f - fx) * (scale - 1f); dy = (getHeight() / 2f - fy) * (scale - 1f); }
            clampPan();
            android.util.Log.i("SVYAZ-CHAT", "просмотр: двойной тап → масштаб " + scale);
            invalidate();
        }
        void springBack() { scale = 1f; dx = 0; dy = 0; invalidate(); }
        private void clampPan() {
            if (bmp == null) return;
            RectF b = fit();
            // Half the overflow of the scaled image past the view; a 1080 px fitted width at scale
            // 2.5 gives (2700-1080)/2 = 810, so dx stays within ±810, and an image narrower than
            // the view is held centred.
            float maxX = (b.width() * scale - getWidth()) / 2f;
            float maxY = (b.height() * scale - getHeight()) / 2f;
            if (maxX < 0) dx = 0; else dx = Math.max(-maxX, Math.min(maxX, dx));
            if (maxY < 0) dy = 0; else dy = Math.max(-maxY, Math.min(maxY, dy));
        }

        private RectF fit() { // прямоугольник, в который помещается фото
            RectF r = new RectF();
            if (bmp == null) return r;
            float vw = getWidth(), vh = getHeight();
            // Uniform fit-inside: a 2000x1500 bitmap in a 1080x1920 view gets s = min(0.54, 1.28)
            // = 0.54, i.e. 1080x810, placed vertically from 555 to 1365.
            float s = Math.min(vw / bmp.getWidth(), vh / bmp.getHeight());
            float w = bmp.getWidth() * s, h = bmp.getHeight() * s;
            r.set((vw - w) / 2f, (vh - h) / 2f, (vw + w) / 2f, (vh + h) / 2f);
            return r;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            android.util.Log.i("SVYAZ-CHAT", "просмотр: касание " + e.getActionMasked()
                    + " в " + Math.round(e.getX()) + "x" + Math.round(e.getY()));
            // Both detectors see every event before the manual handling below, which relies on
            // pinch.isInProgress and on onScroll having already panned a zoomed image.
            pinch.onTouchEvent(e);
            taps.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = e.getX(); lastY = e.getY(); panning = false; moved = false; tapX = e.getX(); tapY = e.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pinch.isInProgress() || !(Math.abs(e.getX() - tapX) < dp(12)) || !(Math.abs(e.getY() - tapY) < dp(12))) moved = true;
                    if (!pinch.isInProgress() && scale <= 1.02f) {
                        // lastX is set only on down, so ddx is the total distance from the
                        // touch-down point, not a per-event delta.
                        float ddx = e.getX() - lastX;
                        if (Math.abs(ddx) > 4) panning = true;
                        dx = ddx; invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // обычный одиночный тап: второй в срок — двойной тап → зум
                    if (!pinch.isInProgress() && !moved) {
                        long now = android.os.SystemClock.uptimeMillis();
                        // Two still taps less than 450 ms apart toggle zoom around the second
                        // tap's point.
                        if (now - lastTapAt < 450) { lastTapAt = 0; toggleZoom(tapX, tapY); }
                        else lastTapAt = now;
                    }
                // ACTION_UP falls through into this case, so both lifting the finger and a
                // cancelled gesture settle a page drag.
                case MotionEvent.ACTION_CANCEL:
                    if (!pinch.isInProgress() && scale <= 1.02f && panning) {
                        float minSwipe = getWidth() * 0.22f;
                        // A drag past 22% of the width turns the page, about 238 px on a 1080 px
                        // view; either way dx is reset so the image slides back.
                        if (Math.abs(dx) > minSwipe && swipe != null) swipe.onSwipe(dx < 0 ? 1 : -1);
                        dx = 0; invalidate();
                    }
                    panning = false;
                    break;
            }
            return true;
        }

        @Override protected void onDraw(Canvas c) {
            c.drawColor(0xFF000000);
            if (bmp == null) return;
            RectF b = fit();
            c.save();
            // Translation is applied before scaling about the centre, so dx and dy stay in screen
            // pixels whatever the zoom.
            c.translate(dx, dy);
            c.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
            c.drawBitmap(bmp, null, b, paint);
            c.restore();
        }
    }
}

/*
 * Shows a photo that the user pans with one finger and pinch-zooms under a fixed circular frame,
 * then exports the area inside the circle. setBitmap and onSizeChanged call reset, which picks the
 * smallest scale at which the image covers the circle. onTouchEvent updates the shared scale and
 * dx/dy offset; clampPan keeps the circle covered, and onDraw renders from that state. crop()
 * reads the same state to map the circle into a 512×512 bitmap with transparent corners.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Пан/зум фото под круглой рамкой. Вывод — квадратный битмап 512×512, круг в центре. */
public class CropView extends View {
    public static final int OUT_SIZE = 512;

    private Bitmap src;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * scale is screen pixels per bitmap pixel; minScale is the cover-fit value from reset, and
     * clamp allows at most four times it.
     */
    private float scale = 1f, minScale = 1f;
    /**
     * Offset of the image centre from the circle centre, in screen pixels.
     */
    private float dx = 0, dy = 0;
    /**
     * Drag anchors: each move sets the pan from where the drag started instead of adding per-event
     * steps.
     */
    private float touchStartX, touchStartY, startDx, startDy;
    private float pinchStartDist = 0, pinchStartScale = 1f;
    private boolean pinch = false;

    public CropView(Context c) { this(c, null); }
    public CropView(Context c, AttributeSet a) {
        super(c, a);
        dim.setColor(0xB3000000);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dp(2));
        ring.setColor(0xFFFBB36B);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    public void setBitmap(Bitmap b) {
        this.src = b;
        reset();
        invalidate();
    }

    /**
     * Before layout the view size is 0, so side and scale come out 0 until onSizeChanged runs this
     * again.
     */
    private void reset() {
        scale = 1f; dx = 0; dy = 0;
        if (src == null) return;
        float cs = circleSide();
        // Cover fit, e.g. a 1000×800 view gives side 656; a 2000×1000 image gets max(0.328, 0.656)
        // = 0.656, so it scales to 1312×656 and fills the circle's height.
        float f = Math.max(cs / src.getWidth(), cs / src.getHeight());
        scale = minScale = f;
    }

    private float circleSide() { return Math.min(getWidth(), getHeight()) * 0.82f; }
    private float circleCx() { return getWidth() / 2f; }
    private float circleCy() { return getHeight() / 2f; }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    @Override protected void onDraw(Canvas cv) {
        cv.drawColor(0xFF0B1111);
        if (src == null) return;
        float cx = circleCx(), cy = circleCy(), side = circleSide();
        float w = src.getWidth() * scale, h = src.getHeight() * scale;
        // The image is centred on the circle and then shifted by the pan offset.
        RectF dst = new RectF(cx - w / 2 + dx, cy - h / 2 + dy,
                              cx + w / 2 + dx, cy + h / 2 + dy);
        cv.drawBitmap(src, null, dst, paint);
        Path hole = new Path();
        hole.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        Path c = new Path();
        c.addCircle(cx, cy, side / 2f, Path.Direction.CW);
        // Full-view rectangle minus the circle, so the dim paint covers only the area outside the
        // frame.
        hole.op(c, Path.Op.DIFFERENCE);
        cv.drawPath(hole, dim);
        cv.drawCircle(cx, cy, side / 2f, ring);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (src == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = e.getX(); touchStartY = e.getY();
                startDx = dx; startDy = dy; pinch = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (e.getPointerCount() >= 2) {
                    pinch = true;
                    // Pinch zoom scales relative to the distance and scale at the moment the
                    // second finger went down.
                    pinchStartDist = dist(e); pinchStartScale = scale;
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Going from two fingers to one re-anchors the drag at the finger that stays, so
                // the image does not jump; that finger is index 0 in later events, which
                // ACTION_MOVE reads.
                if (e.getPointerCount() <= 2) {
                    pinch = false;
                    int keep = e.getActionIndex() == 0 ? 1 : 0;
                    touchStartX = e.getX(keep); touchStartY = e.getY(keep);
                    startDx = dx; startDy = dy;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pinch && e.getPointerCount() >= 2) {
                    float d = dist(e);
                    // The distance guard avoids dividing by a near-zero start distance. Zoom
                    // leaves dx and dy unchanged, so it is centred on the image centre rather than
                    // between the fingers.
                    if (pinchStartDist > 1f) scale = clamp(pinchStartScale * (d / pinchStartDist));
                } else {
                    dx = startDx + (e.getX() - touchStartX);
                    dy = startDy + (e.getY() - touchStartY);
                }
                clampPan();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinch = false; clampPan(); invalidate();
                return true;
        }
        return false;
    }

    private static float dist(MotionEvent e) {
        float dx0 = e.getX(0) - e.getX(1), dy0 = e.getY(0) - e.getY(1);
        return (float) Math.hypot(dx0, dy0);
    }

    private float clamp(float s) { return Math.max(minScale, Math.min(minScale * 4f, s)); }

    private void clampPan() {
        if (src == null) return;
        float side = circleSide();
        float w = src.getWidth() * scale, h = src.getHeight() * scale;
        // With the 1312×656 example, mx = 328 and my = 0, so the image slides only horizontally
        // and never exposes a gap inside the circle.
        float mx = Math.max(0, (w - side) / 2f), my = Math.max(0, (h - side) / 2f);
        dx = Math.max(-mx, Math.min(mx, dx));
        dy = Math.max(-my, Math.min(my, dy));
    }

    /** Обрезка результата: содержимое круга → OUT_SIZE×OUT_SIZE с круглой маской. */
    public Bitmap crop() {
        if (src == null) return null;
        float side = circleSide();
        // Circle centre in scaled-image coordinates; l and t are the top-left of the circle's
        // bounding square in that space.
        float cx = src.getWidth() * scale / 2f - dx, cy = src.getHeight() * scale / 2f - dy;
        float l = cx - side / 2f, t = cy - side / 2f;

        Bitmap out = Bitmap.createBitmap(OUT_SIZE, OUT_SIZE, Bitmap.Config.ARGB_8888);
        Canvas oc = new Canvas(out);
        float pxPer = OUT_SIZE / side;
        // Shifts the scaled image by (l, t) and scales by 512/side. With side 656, dx 0 and width
        // 1312, l = 328 and the image spans −256 to 768, so only its middle lands in the output.
        RectF dst = new RectF((0 - l) * pxPer, (0 - t) * pxPer,
                              (src.getWidth() * scale - l) * pxPer,
                              (src.getHeight() * scale - t) * pxPer);
        oc.drawBitmap(src, null, dst, paint);

        Bitmap mask = Bitmap.createBitmap(OUT_SIZE, OUT_SIZE, Bitmap.Config.ARGB_8888);
        Canvas mc = new Canvas(mask);
        Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
        mp.setColor(0xFF000000);
        mc.drawCircle(OUT_SIZE / 2f, OUT_SIZE / 2f, OUT_SIZE / 2f, mp);
        // DST_IN keeps output pixels only where the mask circle is opaque, which leaves the
        // corners transparent.
        mp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        oc.drawBitmap(mask, 0, 0, mp);
        mask.recycle();
        return out;
    }
}

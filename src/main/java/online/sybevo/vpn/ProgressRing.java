package online.sybevo.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Круговой индикатор прогресса.
 *
 * <p>{@link #setValue(int)} с {@code 0..100} рисует дугу поверх полупрозрачной дорожки;
 * значение ниже {@code 0} показывает бесконечно бегущий сегмент для неопределённого прогресса
 * (по умолчанию кольцо неопределённое, пока нет реального значения).
 */
public class ProgressRing extends View {

    private static final int TRACK = 0x66FFFFFF;   // приглушённая дорожка ~40% альфа
    private static final int ARC = 0xFFFBB26A;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private int value = -1; // 0..100, либо -1 для бесконечно вращающейся неопределённой дуги

    public ProgressRing(Context context) {
        super(context);
        init();
    }

    public ProgressRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeCap(Paint.Cap.ROUND);
        track.setColor(TRACK);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(ARC);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /** Прогресс {@code 0..100}, либо {@code < 0} для неопределённой, бесконечно вращающейся дуги. */
    public void setValue(int percent) {
        value = percent;
        if (value < 0) {
            // This starts the redraw loop. onDraw keeps reposting only while value < 0, so setting
            // a value of 0 or more ends the loop.
            postInvalidateOnAnimation();
        } else {
            invalidate();
        }
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is 44dp. Taking the smaller of the two resolved sides keeps the view
        // square within the parent's limits.
        int desired = (int) (44 * getResources().getDisplayMetrics().density);
        int size = Math.min(resolveSize(desired, widthMeasureSpec),
                resolveSize(desired, heightMeasureSpec));
        setMeasuredDimension(size, size); // всегда квадратный, чтобы дуга была круглой
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float stroke = 3.5f * density;
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);

        // The inset is half the stroke so the line is not clipped at the view edge, plus 1dp of
        // margin. At density 2 the stroke is 7px and the inset is 5.5px.
        float inset = stroke / 2f + density;
        box.set(inset, inset, getWidth() - inset, getHeight() - inset);

        canvas.drawArc(box, 0, 360, false, track);
        if (value < 0) {
            // Неопределённый режим: фиксированный сегмент, бесконечно вращающийся.
            float start = (SystemClock.uptimeMillis() / 4L) % 360f; // ~0.25°/мс → полный оборот за 1.44с
            canvas.drawArc(box, start, 100f, false, arc);
            postInvalidateOnAnimation();
        } else {
            // 3.6° per percent, so 50 gives 180°. Values above 100 are clamped to a full circle. A
            // start of -90 puts the arc's beginning at 12 o'clock.
            float sweep = Math.max(0f, Math.min(360f, value * 3.6f));
            if (sweep > 0f) canvas.drawArc(box, -90, sweep, false, arc);
        }
    }
}

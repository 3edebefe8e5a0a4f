/*
 * Draws a square boolean QR matrix set through setModules(), scaled to the view's shorter side and
 * centred, with a two-module white margin around the black modules.
 */
package online.sybevo.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Рисует QR-код по матрице модулей: белое поле, тихая зона и чёрные квадратные модули. */
public class QrView extends View {
    private static final int QUIET = 2;            // тихая зона в модулях
    private final Paint paper;
    private final Paint ink;
    private boolean[][] m;

    public QrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paper = new Paint(Paint.ANTI_ALIAS_FLAG); paper.setColor(Color.WHITE);
        ink = new Paint(Paint.ANTI_ALIAS_FLAG); ink.setColor(Color.BLACK);
        ink.setStyle(Paint.Style.FILL);
    }

    /**
     * Stores the array reference and triggers a redraw.
     */
    public void setModules(boolean[][] matrix) { m = matrix; invalidate(); }

    @Override
    protected void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        cv.drawRect(0, 0, w, h, paper);
        boolean[][] mm = m;
        // With no matrix, only the white field is drawn.
        if (mm == null || mm.length == 0) return;
        int n = mm.length;
        // Example: n = 21 gives 25 cells per side; in a 500 × 600 view each cell is 20 px and oy =
        // 50 centres the code vertically.
        float cell = Math.min(w, h) / (float) (n + QUIET * 2);
        float ox = (w - cell * (n + QUIET * 2)) / 2f;
        float oy = (h - cell * (n + QUIET * 2)) / 2f;
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                if (mm[y][x]) cv.drawRect(ox + cell * (x + QUIET), oy + cell * (y + QUIET),
                    ox + cell * (x + QUIET + 1) + 0.5f, oy + cell * (y + QUIET + 1) + 0.5f, ink);
    }
}

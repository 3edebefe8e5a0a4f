package online.sybevo.vpn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Экран чата. */
public class ChatActivity extends Activity {

    /**
     * Message record. state: 0 normal, 1 sending, 2 failed. prog and stop are volatile so a write
     * on one thread is seen on another without locking. prog below 0 means no progress overlay.
     */
    private static final class Msg {
        boolean mine;                 // моё?
        long ts;                      // время
        String text;                  // текст (или подпись к файлу)
        String author;
        String by;
        int state;                    // 0 — обычное, 1 — отправляется, 2 — не отправлено
        // вложение
        String fileName, fileType, filePath, fileId, sha;
        long fileSize;
        // прогресс отправки файла: <0 = не показывать
        volatile int prog = -1;
        volatile boolean stop;        // просят отменить эту отправку
        String kind;
    }

    private final Map<Msg, ProgressRing> rings = new HashMap<>();
    private final Map<Msg, TextView> pcts = new HashMap<>();

    private int pad4, pad8, pad12;

    private TextView stateView;
    private Msg typingMsg;
    private int typingShown;
    private TextView typingView;

    /** Плашка-разделитель дня. */
    private TextView dayChip(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(11);
        t.setTextColor(0xFF8B95A3);
        t.setBackgroundResource(R.drawable.chip_day);
        t.setPadding(pad12, pad4, pad12, pad4);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = pad12;
        lp.bottomMargin = pad12;
        t.setLayoutParams(lp);
        return t;
    }

    /** Пузырь (или файл) одного сообщения. */
    private View bubble(Msg m, boolean first) {
        boolean hasFile = m.fileName != null && !m.fileName.isEmpty();
        boolean hasText = m.text != null && !m.text.isEmpty();
        TextView b = null;
        if (hasText || !hasFile) {
            b = new TextView(this);
            String base0 = m.text == null ? "" : m.text;
            // Печатающееся сообщение показывается только до уже «напечатанной» буквы.
            b.setText(m == typingMsg ? base0.substring(0, Math.min(typingShown, base0.length())) : base0);
            b.setTextSize(15);
            // Мой текст — тёмный по светлой плашке; чужой — светлый по экрану.
            b.setTextColor(m.mine ? 0xFF0B0D11 : 0xFFE8EAED);
            b.setLineSpacing(dp(3), 1f);
            if (m.mine) {                         // моё — в рамочке
                b.setBackgroundResource(R.drawable.bubble_mine);
                b.setPadding(pad12, pad8, pad12, pad8);
            } else {                              // чужое — без рамочки, просто на фоне
                b.setBackground(null);
                b.setPadding(0, dp(2), 0, dp(2));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.gravity = m.mine ? Gravity.END : Gravity.START;
            if (!m.mine) lp.leftMargin = pad8;
            b.setLayoutParams(lp);
            // Text bubbles are at most 78% of the screen width, e.g. 842px on a 1080px screen.
            b.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.78));
            if (m.state == 2) {
                b.setAlpha(0.6f);
                b.setOnClickListener(v -> retry(m)); // не дошло — повторить
                b.append("\nне отправлено — нажми, чтобы повторить");
                b.setTextSize(15);
            } else if (m.state == 1) {
                b.setAlpha(0.75f);
            }
            // typingView is kept so the typing animation can update this exact view. A tap shows
            // the whole text at once.
            if (m == typingMsg) {                 // печатается — тап показывает сразу всё
                typingView = b;
                b.setOnClickListener(v -> typeShowAll());
            }
        }

        View fv = hasFile ? attachmentView(m) : null;

        // Своё обычное сообщение (со временем) или сообщение с файлом собираем в одну колонку.
        if ((m.mine && m.state == 0) || fv != null) {
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-2, -2);
            cl.gravity = m.mine ? Gravity.END : Gravity.START;
            cl.topMargin = dp(4);
            col.setLayoutParams(cl);
            if (b != null) col.addView(b);
            if (fv != null) {
                LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(-2, -2);
                fl.gravity = m.mine ? Gravity.END : Gravity.START;
                if (b != null) fl.topMargin = dp(2);
                fv.setLayoutParams(fl);
                col.addView(fv);
            }
            // у своего обычного сообщения — время
            if (m.mine && m.state == 0) {
                TextView t = new TextView(this);
                // ts is in seconds; Date takes milliseconds.
                t.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(m.ts * 1000L)));
                t.setTextSize(10);
                t.setTextColor(0xFF4B535E);
                t.setGravity(Gravity.END);
                t.setPadding(0, dp(2), dp(2), 0);
                col.addView(t);
            }
            col.setOnLongClickListener(v -> { onMessageLongPress(m); return true; });
            // Sets retry again because the typing branch above may have replaced the click
            // listener on b.
            if (b != null && m.state == 2) b.setOnClickListener(v -> retry(m));
            return col;
        }

        // Без файла и без времени — просто текст.
        if (b != null) {
            ((LinearLayout.LayoutParams) b.getLayoutParams()).topMargin = dp(4);
            b.setOnLongClickListener(v -> { onMessageLongPress(m); return true; });
        }
        return b;
    }

    /** Карточка файла. Фото и видео — картинка на весь блок с оверлеем прогресса;
     *  документ — значок + имя + размер. */
    private View attachmentView(Msg m) {
        File live = (m.filePath != null && !m.filePath.isEmpty()) ? new File(m.filePath) : null;
        // The preview is built only from a file that still exists on the phone. Otherwise the
        // message is shown as a document card, even for a photo or video.
        boolean local = live != null && live.isFile(); // на телефоне ещё лежит файл?

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-2, -2);
        cl.gravity = m.mine ? Gravity.END : Gravity.START;
        col.setLayoutParams(cl);

        if (local && isImage(m)) {
            col.addView(imageBlock(m, live));
        } else if (local && isVideo(m)) {
            col.addView(videoBlock(m, live));
        } else {
            col.addView(docBlock(m, local ? live : null));
            // The document card already shows the name and size, so there is no info line under
            // it.
            return col; // у документа имя и так в блоке — хвостик не нужен
        }

        // под картинкой — имя и размер (у видео ещё длительность); не отправлено — тап повторяет
        TextView info = new TextView(this);
        String dur = isVideo(m)
                ? Thumbs.duration(Thumbs.videoMs(live)) : "";
        info.setText(m.fileName
                + (dur.isEmpty() ? "" : " · " + dur)
                + (m.state == 2 ? "\nне отправлено — нажми, чтобы повторить"
                                : "\n" + sizeText(m.fileSize)));
        info.setTextSize(11);
        info.setTextColor(m.state == 2 ? 0xFFEB5757 : 0xFF8B95A3);
        info.setLineSpacing(dp(2), 1f);
        info.setPadding(dp(2), dp(4), dp(2), 0);
        info.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.72));
        if (m.state == 2) info.setOnClickListener(v -> retry(m));
        col.addView(info);
        return col;
    }

    /** Размеры блока превью: не шире 72% экрана и не длиннее 340dp, пропорции
     *  сохраняются. */
    private int[] previewSize(Bitmap bmp) {
        int maxW = (int) (getResources().getDisplayMetrics().widthPixels * 0.72);
        int maxH = dp(340);
        if (bmp == null) return new int[]{maxW, dp(190)};
        float k = Math.min(maxW / (float) bmp.getWidth(), maxH / (float) bmp.getHeight());
        int w = Math.round(bmp.getWidth() * k), h = Math.round(bmp.getHeight() * k);
        // слишком мелкое фото увеличиваем до 160dp, без искажения пропорций
        int min = dp(160);
        if (w < min && h < min) {
            float up = Math.min(min / (float) bmp.getWidth(), min / (float) bmp.getHeight());
            if (up > 1f) { w = Math.round(bmp.getWidth() * up); h = Math.round(bmp.getHeight() * up); }
        }
        return new int[]{Math.min(w, maxW), Math.min(h, maxH)};
    }

    /** Превью фото на весь блок; тап открывает просмотр. */
    private View imageBlock(final Msg m, File live) {
        Bitmap bmp = Thumbs.image(this, live);
        int[] sz = previewSize(bmp);

        FrameLayout box = new FrameLayout(this);
        box.setBackgroundResource(R.drawable.media_frame);
        // Clips the picture to the frame's outline so the corners follow media_frame.
        box.setClipToOutline(true);
        box.setLayoutParams(new LinearLayout.LayoutParams(sz[0], sz[1]));

        ImageView iv = new ImageView(this);
        if (bmp != null) {
            iv.setImageBitmap(bmp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            iv.setScaleType(ImageView.ScaleType.CENTER);
        }
        iv.setContentDescription("превью фото: " + m.fileName);
        box.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        iv.setOnClickListener(v -> openViewer(m));

        // Added last so the overlay draws above the picture and takes taps.
        if (m.prog >= 0) box.addView(progressOverlay(m));
        return box;
    }

    // Что сейчас проигрывается — чтобы после пересборки экрана продолжить с того же места.
    private Msg playingMsg;
    private int playingPos; // позиция, на которой встало видео — для пересборки экрана
    private VideoView playingView;

    /** Превью видео: кадр, кнопка воспроизведения и длительность.
     *  Тап запускает плеер прямо в карточке. */
    private View videoBlock(final Msg m, final File live) {
        Bitmap frame = Thumbs.videoFrame(this, live);
        int[] sz = previewSize(frame);
        FrameLayout box = new FrameLayout(this);
        box.setBackgroundResource(R.drawable.media_frame);
        box.setClipToOutline(true);
        box.setLayoutParams(new LinearLayout.LayoutParams(sz[0], sz[1]));

        ImageView fill = new ImageView(this);
        if (frame != null) {
            fill.setImageBitmap(frame);
            fill.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        fill.setContentDescription("кадр видео: " + m.fileName);
        box.addView(fill, new FrameLayout.LayoutParams(-1, -1));

        TextView play = new TextView(this);
        play.setText("▶");
        play.setTextColor(0xFFFFFFFF);
        play.setTextSize(20);
        play.setGravity(Gravity.CENTER);
        play.setBackgroundResource(R.drawable.play_circle);
        play.setContentDescription("play " + m.fileName);
        box.addView(play, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));

        String dur = Thumbs.duration(Thumbs.videoMs(live));
        if (!dur.isEmpty()) {
            TextView d = new TextView(this);
            d.setText(dur);
            d.setTextSize(11);
            d.setTextColor(0xFFFFFFFF);
            d.setBackgroundResource(R.drawable.chip_time);
            d.setPadding(dp(6), dp(2), dp(6), dp(2));
            FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
            dl.setMargins(0, 0, dp(8), dp(8));
            box.addView(d, dl);
        }
        View.OnClickListener go = v -> playVideo(m, live, box, 0);
        fill.setOnClickListener(go);
        play.setOnClickListener(go);

        if (m.prog >= 0) {
            box.addView(progressOverlay(m));
        } else if (m == playingMsg && playingPos > 0) {
            // пересобрался пузырь во время воспроизведения — продолжаем с того же места
            playVideo(m, live, box, playingPos);
        }
        return box;
    }

    private void playVideo(final Msg m, final File live, final FrameLayout box, final int fromMs) {
        try {
            // Stop the current player first so only one VideoView plays. This also stores its
            // position in playingPos before the view is replaced.
            stopPlaying();
            // The player replaces the whole card: frame, play button, duration chip and any
            // overlay.
            box.removeAllViews();
            final VideoView vv = new VideoView(this);
            box.addView(vv, new FrameLayout.LayoutParams(-1, -1));
            vv.setVideoPath(live.getAbsolutePath());
            vv.setOnPreparedListener(mp -> {
                mp.setLooping(false);
                if (fromMs > 0) vv.seekTo(fromMs);
                vv.start();
                // playingView and playingMsg are set only once the video is prepared. Until then
                // stopPlaying() does not see this view.
                playingView = vv;
                playingMsg = m;
            });
            // After the video ends, the saved position and player are cleared before the screen is
            // rebuilt.
            vv.setOnCompletionListener(mp -> { playingPos = 0; playingMsg = null; playingView = null; render(); });
            vv.setOnErrorListener((mp, what, extra) -> {
                playingMsg = null; playingView = null;
                Toast.makeText(this, "Видео не открылось (" + what + ")",
                        Toast.LENGTH_LONG).show();
                render();
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own.
                return true;                      // ошибка обработана
            });
            vv.setOnClickListener(v -> {
                if (vv.isPlaying()) {
                    // The pause position is kept so a screen rebuild resumes from it.
                    playingPos = vv.getCurrentPosition();
                    vv.pause();
                    Toast.makeText(this, "пауза", Toast.LENGTH_SHORT).show();
                } else {
                    vv.start();
                }
            });
        } catch (Throwable e) {
            Log.w("SVYAZ-CHAT", "плеер не открылся: " + e);
            Toast.makeText(this, "Плеер не открылся: " + e, Toast.LENGTH_LONG).show();
        }
    }

    private void stopPlaying() {
        if (playingView != null) {
            // Each call has its own try, so a failure reading the position does not skip
            // stopPlayback().
            try { playingPos = playingView.getCurrentPosition(); } catch (Exception ignored) {}
            try { playingView.stopPlayback(); } catch (Exception ignored) {}
        }
        playingView = null;
    }

    /** Карта документа — значок по формату, имя в две строки, размер и кнопка. */
    private View docBlock(Msg m, File live) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.chip_day);
        card.setPadding(pad8, pad8, pad8, pad8);
        card.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

        // цветной квадратик с расширением внутри
        View tile = docIcon(m);
        card.addView(tile, new LinearLayout.LayoutParams(dp(40), dp(40)));

        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
        mp.leftMargin = pad8;
        mid.setLayoutParams(mp);

        TextView name = new TextView(this);
        name.setText(m.fileName);
        name.setTextSize(13);
        name.setTextColor(m.mine ? 0xFF0B0D11 : 0xFFE8EAED);
        name.setMaxLines(2);
        // Cutting in the middle keeps both the start of the name and its extension visible.
        name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        name.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.45));
        mid.addView(name);

        TextView meta = new TextView(this);
        meta.setText(sizeText(m.fileSize) + " · " + typeText(m.fileName, m.fileType)
                + (live == null ? " · нет на телефоне" : ""));
        meta.setTextSize(11);
        meta.setTextColor(0xFF8B95A3);
        mid.addView(meta);
        card.addView(mid);

        if (live != null) {
            TextView go = new TextView(this);
            go.setText("Открыть");
            go.setTextSize(12);
            go.setTextColor(0xFFFBB26A);
            go.setPadding(pad12, pad8, pad8, pad8);
            go.setOnClickListener(v -> openDocument(live, m.fileType));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
            gp.leftMargin = pad8;
            card.addView(go, gp);
        }
        return card;
    }

    /** Цветной квадратик документа: расширение внутри, тон — по формату. */
    private View docIcon(Msg m) {
        String ext = "ФАЙЛ";
        if (m.fileName != null) {
            int dot = m.fileName.lastIndexOf('.');
            // dot > 0 skips names that start with a dot; dot < length-1 skips a trailing dot.
            // Examples: "report.final.docx" gives "DOCX", "notes.markdown" gives "MARK" after the
            // 4-character cut.
            if (dot > 0 && dot < m.fileName.length() - 1) ext = m.fileName.substring(dot + 1).toUpperCase(Locale.ROOT);
        }
        if (ext.length() > 4) ext = ext.substring(0, 4);
        String t = m.fileType == null ? "" : m.fileType.toLowerCase(Locale.ROOT);
        int color;
        // The first match wins. The PDF extension check also covers a missing or generic type. Zip
        // and rar are matched by type only.
        if (t.contains("pdf") || "PDF".equals(ext)) color = 0xFFEB5757;
        else if (t.startsWith("image/")) color = 0xFF8AB4F8;
        else if (t.startsWith("video/") || t.startsWith("audio/")) color = 0xFF9C7BFA;
        else if (t.contains("word") || t.contains("document") || "DOC".equals(ext) || "DOCX".equals(ext))
            color = 0xFF8AB4F8;
        else if (t.contains("excel") || t.contains("sheet") || "XLS".equals(ext) || "XLSX".equals(ext))
            color = 0xFF4ADE80;
        else if (t.contains("zip") || t.contains("rar")) color = 0xFFEAB308;
        else color = 0xFF5A5A66;

        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(dp(10));
        d.setColor(color);

        TextView tv = new TextView(this);
        tv.setText(ext);
        tv.setTextSize(10);
        tv.setTextColor(0xFF0B0D11);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(d);
        return tv;
    }

    /** Оверлей прогресса на фото/видео: кольцо, процент и крестик отмены.
     *  Кольцо и процент запоминаются в rings/pcts, чтобы обновлять их на месте. */
    private View progressOverlay(final Msg m) {
        FrameLayout ov = new FrameLayout(this);
        ov.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        ov.setBackgroundColor(0x66000000);        // чуть притемнённый кадр под шкалой
        ProgressRing ring = new ProgressRing(this);
        // A negative prog would mean "no progress", so the ring keeps its initial state.
        if (m.prog >= 0) ring.setValue(m.prog);
        ov.addView(ring, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        // Keyed by the Msg object itself (Msg has no equals/hashCode). Each rebuild replaces the
        // entry, so the map points at the views currently on screen.
        rings.put(m, ring);

        TextView pct = new TextView(this);
        // A negative prog is shown as 0%.
        pct.setText((m.prog < 0 ? 0 : m.prog) + "%");
        pct.setTextSize(10);
        pct.setTextColor(0xFFFFFFFF);
        pct.setGravity(Gravity.CENTER);
        pct.setContentDescription("отправка " + (m.prog >= 0 ? m.prog : 0) + " процентов");
        ov.addView(pct, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        pcts.put(m, pct);

        // Отмена — маленький крестик в углу.
        TextView x = new TextView(this);
        x.setText("✕");
        x.setTextColor(0xFFFFFFFF);
        x.setTextSize(16);
        x.setGravity(Gravity.CENTER);
        x.setContentDescription("Отменить отправку");
        ov.addView(x, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.TOP));
        x.setOnClickListener(v -> {
            // Only raises the flag and updates the status line; nothing here stops the transfer
            // directly.
            m.stop = true;
            stateView.setText("отменяю отправку…");
        });
        return ov;
    }

    /**
     * The MIME type is checked first, then the extension. Both are lower-cased with Locale.ROOT,
     * so "IMG.JPG" matches. A null type or name counts as an empty string.
     */
    private static boolean isImage(Msg m) {
        String t = m.fileType == null ? "" : m.fileType.toLowerCase(Locale.ROOT);
        if (t.startsWith("image/")) return true;
        String n = m.fileName == null ? "" : m.fileName.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
                || n.endsWith(".webp") || n.endsWith(".gif") || n.endsWith(".bmp");
    }

    /**
     * Same rule as isImage. attachmentView checks isImage first, so a file matching both is shown
     * as a photo.
     */
    private static boolean isVideo(Msg m) {
        String t = m.fileType == null ? "" : m.fileType.toLowerCase(Locale.ROOT);
        if (t.startsWith("video/")) return true;
        String n = m.fileName == null ? "" : m.fileName.toLowerCase(Locale.ROOT);
        return n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mkv")
                || n.endsWith(".mov") || n.endsWith(".webm");
    }

}

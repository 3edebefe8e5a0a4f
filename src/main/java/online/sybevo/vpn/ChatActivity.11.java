package online.sybevo.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatActivity extends Activity {
    /**
     * Copy-on-write lets openViewer and other loops iterate while messages are appended from other
     * threads.
     */
    private final List<Msg> msgs = new CopyOnWriteArrayList<>();
    private ConfigStore configStore;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile boolean alive = true;

    private static final class Msg {
        String text; boolean mine; long ts; int state; String kind;
        volatile int prog = -1;
        volatile boolean stop;
        String fileId; String fileName; long fileSize; String sha;
        String filePath; String fileType;  String author;  String by;
    }
    private void openViewer(Msg m) {
        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        int idx = -1;
        for (Msg mm : msgs) {
            if (!matches(mm)) continue;
            if (mm.filePath == null || mm.filePath.isEmpty()) continue;
            if (!isImage(mm)) continue;
            if (!new java.io.File(mm.filePath).isFile()) continue;
            // idx is taken before the add, so it equals m's position in paths; if m itself is
            // filtered out, idx stays -1 and nothing opens.
            if (mm == m) idx = paths.size();
            paths.add(mm.filePath);
        }
        if (idx < 0) return;
        Intent i = new Intent(this, MediaViewerActivity.class);
        i.putExtra("paths", paths.toArray(new String[0]));
        i.putExtra("index", idx);
        try { startActivity(i); }
        catch (Exception e) { Toast.makeText(this, "Просмотр не открылся: " + e, Toast.LENGTH_LONG).show(); }
    }
    private void openDocument(java.io.File f, String mime) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(DocProvider.uriFor(f),
                (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime);
            // The chosen app gets read access to this content URI only through this flag.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "Открыть файл"));
        } catch (Exception e) {
            Toast.makeText(this, "Нечем открыть: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    // ts is in seconds
    private String dayLabel(long ts) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar c = java.util.Calendar.getInstance();
        // ts is in seconds, so it is scaled to milliseconds here and again below.
        c.setTimeInMillis(ts * 1000L);
        boolean sameYear = now.get(java.util.Calendar.YEAR) == c.get(java.util.Calendar.YEAR);
        if (sameYear && now.get(java.util.Calendar.DAY_OF_YEAR) == c.get(java.util.Calendar.DAY_OF_YEAR)) return "сегодня";
        java.util.Calendar y = java.util.Calendar.getInstance();
        y.add(java.util.Calendar.DAY_OF_YEAR, -1);
        // The year is compared too, so on 1 January a message from 31 December still reads as
        // yesterday.
        if (y.get(java.util.Calendar.DAY_OF_YEAR) == c.get(java.util.Calendar.DAY_OF_YEAR)
                && y.get(java.util.Calendar.YEAR) == c.get(java.util.Calendar.YEAR)) return "вчера";
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(sameYear ? "d MMMM" : "d MMMM yyyy", new java.util.Locale("ru"));
        return f.format(new java.util.Date(ts * 1000L));
    }

    @Override protected void onResume() {
        super.onResume();
        AgentWord.refreshAsync(this, configStore);
        TunnelWatch.setChatVisible(true);
        TunnelWatch.setListener(text -> { appendTunnelMessage(text); updateTunnelBar(); });
        updateTunnelBar();
        showPendingTunnelMessage();
        // Removing first keeps repeated resumes from starting a second one-second loop.
        ui.removeCallbacks(tunnelTick);
        ui.postDelayed(tunnelTick, 1000);
    }
    @Override protected void onPause() {
        TunnelWatch.setChatVisible(false);
        // Clearing the listener stops TunnelWatch from calling into a paused activity.
        TunnelWatch.setListener(null);
        ui.removeCallbacks(tunnelTick);
        typeFinish(); saveHistory();
        super.onPause();
    }
    @Override protected void onDestroy() {
        alive = false; ui.removeCallbacks(tunnelTick); saveHistory(); super.onDestroy();
    }

    /**
     * Reposts itself every 1000 ms until onPause or onDestroy removes it.
     */
    private final Runnable tunnelTick = new Runnable() { public void run() { updateTunnelBar(); ui.postDelayed(this, 1000); } };
}

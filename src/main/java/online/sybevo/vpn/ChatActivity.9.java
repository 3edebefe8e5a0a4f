package online.sybevo.vpn;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends Activity {

    private ConfigStore configStore;
    private TextView stateView;
    private LinearLayout list;
    private ScrollView scroll;
    private TextView searchInfo;
    private TextView jumpDown;
    private TextView progressView;
    private TextView typingView;
    private Msg progressMsg;
    private VideoView playingView;
    private int seenSay;
    private boolean suppressScroll;

    private String deviceId;

    private static final class Msg {
        String text;
        long ts;
        boolean mine;
        String author;
        String by;
        String kind;
        int state;
        volatile boolean stop;
        String filePath;          // путь на телефоне — перелить при сбое
        long fileSize;
        String fileName, fileId, fileType, sha;
        volatile int prog = -1;   // проценты отправки, -1 — не идёт отправка
    }

    private final Map<Msg, ProgressRing> rings = new HashMap<>();
    private final Map<Msg, TextView> pcts = new HashMap<>();

    private final List<Msg> msgs = new CopyOnWriteArrayList<>();
    private volatile long cursor;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private int pad8, pad12, pad16;

    private boolean stateSticky;           // красное слово ядра не стереть опросом
    private boolean firstShow = true;
    private boolean stickBottom = true;    // лента и так у дна — держим у дна
    private String query = "";
    private String profile = "lama";
    private AgentProfiles.Profile profileRec;
    private String chatScopeId = "";
    private volatile boolean alive = true;

    // Повтор неотправленного: без слова-вызова — в поддержку, со словом — агенту,
    // телефонный профиль — снова в поддержку исходным текстом.
    private void retry(Msg m) {
        // State 1 marks the message as sending; the threads below end it at 0 (delivered) or 2
        // (failed), and render shows each state.
        m.state = 1;
        render();
        String call = AgentWord.cached(configStore);
        // A null text is matched as empty, so such a message never counts as addressed to the
        // agent.
        boolean learner = AgentCall.hit(m.text == null ? "" : m.text, call);
        final String text = learner ? AgentCall.strip(m.text, call)
                : (m.text == null ? "" : m.text);
        if (!isPhoneProfile() && !learner) {
            new Thread(() -> {
                boolean ok = post(text);
                ui.post(() -> { m.state = ok ? 0 : 2; render(); });
                if (!ok) showOfflineHelp();
            }, "chat-support-retry").start();
            return;
        }
        // Only the agent route reaches here. The phone profile skips it and posts the raw text,
        // call word included.
        if (!isPhoneProfile()) {
            // An attachment without a fileId never finished uploading, so the bridge would get a
            // dangling file reference.
            if (m.fileName != null && (m.fileId == null || m.fileId.isEmpty())) {
                // упал заливкой — повтор льёт ещё раз
                final File path = m.filePath == null ? null : new File(m.filePath);
                if (path == null || !path.isFile()) {
                    m.state = 2;
                    stateView.setText("файл потерян — прикрепи заново");
                    render();
                    return;
                }
                stateView.setText("повторяю отправку файла…");
                new Thread(() -> {
                    // Clear the stop flag and restart progress at 0 before uploading, so a retry
                    // is not stopped by an earlier cancel.
                    m.stop = false;
                    m.prog = 0;
                    String fid = hermesUpload(m, path, m.fileName, m.fileType);
                    ui.post(() -> {
                        // Progress ends here on both outcomes, so the percentage ring goes away on
                        // the next render.
                        m.prog = -1;
                        if (fid == null || fid.isEmpty()) {
                            m.state = 2;
                            stateView.setText("файл не ушёл");
                            render();
                            return;
                        }
                        m.fileId = fid;
                        askBridge(m.text == null ? "" : m.text, m);
                    });
                }, "chat-attach-retry").start();
                return;
            }
            askBridge(m.text != null ? m.text : "", m);
            return;
        }
        new Thread(() -> {
            boolean ok = post(m.text);
            ui.post(() -> { m.state = ok ? 0 : 2; render(); });
            if (!ok) showOfflineHelp();
        }).start();
    }

    // Опрос ленты раз в 4 с: новые строки после курсора, курсор сохраняется в настройках.
    private void pollLoop() {
        new Thread(() -> {
            while (alive) {
                try {
                    // The cursor is in seconds; after the first successful poll only newer rows
                    // are asked for.
                    String body = get("/messages?id=" + (deviceId == null ? "" : deviceId)
                            + "&since=" + cursor);
                    if (body != null) {
                        JSONObject o = new JSONObject(body);
                        JSONArray arr = o.optJSONArray("messages");
                        if (arr == null) arr = new JSONArray();
                        final List<Msg> fresh = new ArrayList<>();
                        long newCursor = cursor;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jo = arr.getJSONObject(i);
                            long mts = jo.optLong("ts_ms", 0);
                            // ts_ms wins when positive and is cut to whole seconds (5500 ms gives
                            // 5). Otherwise the seconds field ts is used.
                            long ts = mts > 0 ? mts / 1000 : jo.optLong("ts");
                            String text = jo.optString("text", "");
                            // новый сервер метит mine флагом; старый — автором user
                            boolean mine = jo.optBoolean("mine", "user".equals(jo.optString("from", "")));
                            String author = jo.optString("model", jo.optString("from", ""));
                            String kind = jo.optString("kind", "say");
                            // A row from user that the server explicitly marks as not mine is
                            // dropped and does not move the cursor.
                            if (!mine && "user".equals(jo.optString("from", ""))) continue;
                            if (ts > newCursor) newCursor = ts;
                            boolean dup = false;
                            if (mine) {
                                for (Msg m : msgs) {
                                    // своё сообщение уже показано локально — только подтверждаем
                                    if (m.mine && text.equals(m.text)
                                            && Math.abs(m.ts - ts) <= 120) {
                                        m.ts = ts;
                                        m.state = 0;
                                        dup = true;
                                        break;
                                    }
                                }
                            }
                            // Exact repeats (same time, text and side) are skipped, so re-polling
                            // the same window adds nothing.
                            if (!dup) for (Msg m : msgs) {
                                if (m.ts == ts && text.equals(m.text) && m.mine == mine) { dup = true; break; }
                            }
                            if (!dup) {
                                Msg m = new Msg();
                                m.ts = ts; m.text = text; m.mine = mine;
                                m.author = author; m.kind = kind; m.state = 0;
                                fresh.add(m);
                            }
                        }
                        long server = o.optLong("next_cursor", 0);
                        // A positive server cursor replaces the one computed from row times, but
                        // it is stored only when it moves forward.
                        if (server > 0) newCursor = server;
                        if (newCursor > cursor) {
                            cursor = newCursor;
                            configStore.setChatCursor(chatScopeId, cursor);
                        }
                        if (!fresh.isEmpty()) {
                            // набором печатается только последний ответ пачки
                            Msg say = null;
                            // Walk backwards so only the newest reply of the batch is typed out.
                            // Own messages, trace lines and empty texts are skipped.
                            for (int k = fresh.size() - 1; k >= 0; k--) {
                                Msg m = fresh.get(k);
                                if (m.mine || "trace".equals(m.kind)
                                        || m.text == null || m.text.isEmpty()) continue;
                                say = m;
                                break;
                            }
                            final Msg speak = say;
                            ui.post(() -> {
                                // The list is changed only on the UI thread. Being copy-on-write,
                                // it lets the poll thread scan it meanwhile.
                                msgs.addAll(fresh);
                                trimHistory();
                                saveHistory();
                                if (speak != null) typeStart(speak);
                                render();
                            });
                        }
                        ui.post(() -> {
                            // A sticky state line stays, so a successful poll does not wipe an
                            // error shown by the core.
                            if (!stateSticky) stateView.setText("");
                        });
                    }
                } catch (Exception e) {
                    Log.w("SVYAZ-CHAT", "опрос не удался: " + e, e);
                }
                // An interrupt ends the loop. Otherwise, after alive is cleared, the loop exits
                // within one 4 s sleep.
                try { Thread.sleep(4000); } catch (InterruptedException ie) { break; }
            }
        }, "chat-poll").start();
    }

    private String get(String path) {
        // The same authorization value is built for reads and sends from the private chat token.
        String authorization = ChatCredentialStore.authorizationValue(privateChatToken());
        return support("GET", "/vpn/app/chat" + path, null, authorization, 6000, 6000);
    }

    private boolean post(String text) {
        String authorization = ChatCredentialStore.authorizationValue(privateChatToken());
        String body;
        try {
            JSONObject o = new JSONObject();
            o.put("id", deviceId == null ? "" : deviceId);
            o.put("text", text);
            o.put("model", Build.MODEL);
            o.put("vn", "1.281");
            body = o.toString();
        } catch (Exception e) {
            return false;
        }
        return support("POST", "/vpn/app/chat/send", body,
                authorization, 8000, 8000) != null;
    }

    /**
     * Line breaks are not kept; the lines are joined into one string.
     */
    private static String read(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String l; while ((l = r.readLine()) != null) sb.append(l);
        }
        return sb.toString();
    }

    // Перерисовка срезает ленту и строит заново; прокрутка восстанавливается после кадра.
    private void render() {
        // Both flags are read before firstShow is cleared, so the first render always starts at
        // the bottom.
        boolean wasFirst = firstShow;
        boolean atEnd = firstShow || stickBottom;
        // Taken before the views are removed, because emptying the list collapses its height and
        // the scroll offset with it.
        int keepY = scroll.getScrollY();
        firstShow = false;
        // Scroll events caused by the rebuild must not change stickBottom. The flag is cleared
        // once the deferred scroll has been applied.
        suppressScroll = true;
        if (playingView != null) stopPlaying();
        // The rings and percentage views belong to the old bubbles; they are rebuilt along with
        // the views.
        rings.clear();
        pcts.clear();
        list.removeAllViews();
        progressView = null;
        typingView = null;

        boolean perLine = !query.isEmpty();
        // фильтруется отображение, не данные
        List<Msg> shown = new ArrayList<>();
        for (Msg m : msgs) {
            if (matches(m)) shown.add(m);
        }
        if (searchInfo != null) searchInfo.setText(perLine ? shown.size() + " из " + msgs.size() : "");
        if (msgs.isEmpty()) {
            TextView empty = new TextView(this);
            if (isPhoneProfile()) {
                boolean configured = AgentConfig.load(this) != null;
                empty.setText(configured
                        ? "Агент на связи.\n"
                        + "Спроси — он посмотрит, что в приложении, и перейдёт куда надо:\n"
                        + "«что на экране», «открой терминал», «покажи uptime сервера»."
                        : "Здесь можно написать нам.\nРаботает и под VPN, и без него.");
            } else {
                String name = profileRec == null ? profile : profileRec.shortTitle();
                String state = profileRec == null ? "" : profileRec.stateText();
                String scope = profileRec == null ? "" : profileRec.scope;
                empty.setText("Отвечает профиль «" + name + "»"
                        + (state.isEmpty() ? "" : " (" + state + ")") + ".\n"
                        + (scope.isEmpty() ? "" : scope + "\n")
                        + "У каждого профиля своя лента — разговоры не смешиваются.\n"
                        + "Другого выбирают в шапке; «Телефон — офлайн» отвечает в самом приложении.");
            }
            empty.setTextColor(0xFF5F7488);
            empty.setTextSize(13f);
            empty.setLineSpacing(dp(4), 1f);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(pad16, pad16 * 3, pad16, pad16);
            list.addView(empty);
            // With nothing listed, the unread counter starts again from zero.
            seenSay = 0;
            hideJump();
            scroll.post(() -> { suppressScroll = false; });
            return;
        }
        if (shown.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("По запросу «" + query + "» ничего не найдено");
            none.setTextColor(0xFF5F7488);
            none.setTextSize(13f);
            none.setGravity(Gravity.CENTER);
            none.setPadding(pad16, pad16 * 3, pad16, pad16);
            list.addView(none);
            seenSay = 0;
            hideJump();
            pinScroll(() -> {
                scroll.scrollTo(0, 0);
                suppressScroll = false;
            });
            return;
        }

        String lastDay = "";
        Msg prev = null;
        for (Msg m : shown) {
            String day = dayLabel(m.ts);
            if (!day.equals(lastDay)) {
                list.addView(dayChip(day));
                // After a day chip the first bubble is never grouped with the one before the chip.
                prev = null;
                lastDay = day;
            }
            boolean same = prev != null && prev.mine == m.mine;
            if ("trace".equals(m.kind)) {
                View line = traceLine(m.text);
                // Only a trace line can hold the live progress text, so progressView stays null
                // when progressMsg is not shown.
                if (m == progressMsg) progressView = (TextView) line;
                list.addView(line);
            }
            else list.addView(bubble(m, same));
            prev = m;
        }
        // при поиске — к началу, к первому совпадению
        if (perLine) {
            hideJump();
            pinScroll(() -> {
                scroll.scrollTo(0, 0);
                suppressScroll = false;
            });
            return;
        }
        if (atEnd) {
            // стою внизу — и остаюсь там
            seenSay = sayCount();
            hideJump();
            pinScroll(() -> {
                scrollToBottom();
                Log.i("SVYAZ-CHAT", "прокрутка до кадра: y=" + scroll.getScrollY()
                        + " из " + maxScrollY() + (wasFirst ? " (первый показ)" : ""));
            });
        } else {
            // отматывал — не тяну насильно, показываю счётчик новых
            int add = Math.max(0, sayCount() - seenSay);
            if (add > 0) showJump(add); else hideJump();
            pinScroll(() -> scroll.scrollTo(0, keepY));
        }
    }

    // Прокрутку выполняем перед следующим кадром, когда лист уже разложен.
    private void pinScroll(Runnable apply) {
        ScrollView v = scroll;
        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so each call scrolls exactly once, on the first
                // frame after layout.
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                apply.run();
                ChatActivity.this.suppressScroll = false;
                // Returning true lets this frame draw, already at the new position.
                return true;
            }
        });
        // Forces a draw pass so the listener runs even when nothing else changed.
        v.invalidate();
    }

    private int maxScrollY() {
        View child = scroll.getChildAt(0);
        if (child == null) return 0;
        int visible = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
        // With a 2000 px child, a 800 px view and no padding, the limit is 1200. It never goes
        // below 0.
        return Math.max(0, child.getHeight() - visible);
    }

    private void scrollToBottom() {
        scroll.scrollTo(0, maxScrollY());
    }

    private void jumpToNewest() {
        stickBottom = true;
        seenSay = sayCount();
        hideJump();
        // Sets stickBottom and seenSay first, so scroll events during the smooth scroll keep the
        // feed at the bottom.
        scroll.smoothScrollTo(0, maxScrollY());
    }

    // у дна (с допуском 8dp) — лента держится у дна, иначе считаем непрочитанные
    private void onScrolled(int y) {
        if (suppressScroll) return;
        // 8 dp of slack counts as being at the bottom, so a small overshoot still keeps the feed
        // pinned.
        boolean atBottom = y >= maxScrollY() - dp(8);
        stickBottom = atBottom;
        if (atBottom) {
            seenSay = sayCount();
            hideJump();
            return;
        }
        int add = Math.max(0, sayCount() - seenSay);
        if (add > 0) showJump(add); else hideJump();
    }

    // число сообщений без строк трассы
    private int sayCount() {
        int n = 0;
        for (Msg m : msgs) {
            if (!"trace".equals(m.kind)) n++;
        }
        return n;
    }

    private void showJump(int n) {
        if (jumpDown == null) return;
        jumpDown.setText("↓ " + n);
        jumpDown.setVisibility(View.VISIBLE);
    }

    private void hideJump() {
        if (jumpDown != null) jumpDown.setVisibility(View.GONE);
    }

    private View traceLine(String text) {
        TextView line = new TextView(this);
        line.setText(text);
        line.setTextSize(11f);
        line.setTextColor(0xFF7F8A99);
        line.setTypeface(Typeface.MONOSPACE);
        line.setLineSpacing(dp(2), 1f);
        line.setPadding(pad12, dp(3), pad12, dp(3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START;
        lp.leftMargin = pad8;
        line.setLayoutParams(lp);
        // Trace text wraps at 88% of the screen width; on 1080 px that is 950 px.
        line.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.88));
        return line;
    }
}

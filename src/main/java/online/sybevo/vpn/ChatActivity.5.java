package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Переписка с агентом: лента сообщений, поиск по ней, копирование и
 * удаление сообщений, выбор профиля агента.
 */
public class ChatActivity extends Activity {

    /** Сообщение в ленте. state: 0 — готово, 1 — в процессе. */
    private static final class Msg {
        long ts;
        boolean mine;         /** true — отправил владелец, false — агент */
        String text;
        String author;
        int state;
        /** Кто из агентов дал ответ — для метки «ответил». */
        String by;
        String sha, fileId, fileName;
        String filePath;
        /** Вид сообщения: служебные следы ("trace") не идут в историю для агента. */
        String kind;
        /** Размер файла, байт. */
        long fileSize;
        /** MIME-тип файла. */
        String fileType;
        /** Процент отправки; -1 — нет передачи. */
        volatile int prog = -1;
        volatile boolean stop;
    }

    /**
     * Messages are added and removed from agent callbacks while render and the history loop walk
     * the list; iterators of this list work on a snapshot taken when they start.
     */
    private final List<Msg> msgs = new CopyOnWriteArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout list;

    private boolean firstShow = true;

    /** Поиск по переписке: строка в шапке фильтрует ленту по тексту
     *  сообщения и имени файла; пустая строка — показывается всё. */
    private LinearLayout searchRow;
    private EditText searchInput;
    private String query = "";

    /** ID выбранного профиля агента. */
    private String profile = "lama";

    /** Снимок реестра профилей; обновляется в фоне. */
    private List<AgentProfiles.Profile> registry = new ArrayList<>();
    private AgentProfiles.Profile profileRec;
    private TextView stateView;
    private TextView agentChip;
    private boolean agentEngaged;
    /** «ответил: …» — кто из агентов дал последний ответ. */
    private TextView answeredView;

    /** Индикаторы текущих передач: процент обновляется на месте,
     *  без пересборки всей ленты. */
    private final Map<Msg, ProgressRing> rings = new HashMap<>();
    /**
     * Both maps are keyed by the Msg object itself. Msg keeps Object's identity equals, so two
     * messages with equal fields get separate entries.
     */
    private final Map<Msg, TextView> pcts = new HashMap<>();

    private Msg typingMsg;
    private TextView typingView;
    private int typingShown;
    private Msg progressMsg;
    private TextView progressView;

    /**
     * Показать прогресс отправки: кольцо и строка «NN%» в уже нарисованном
     * бабле. Значение сразу запоминается в сообщении, чтобы бабл,
     * нарисованный позже, показал актуальный процент.
     */
    private void setProgress(final Msg mm, final int pp) {
        if (mm == null) return;
        // в лог — только каждые 10% и только при изменении
        if (pp >= 0 && pp % 10 == 0 && pp != mm.prog) {
            Log.i("SVYAZ-CHAT", "отправка " + pp + "%: " + mm.fileName);
        }
        // Stored before the post so a bubble drawn before the Runnable runs still reads the new
        // percentage.
        mm.prog = pp;
        // View updates run on the main thread; the maps are read only inside this Runnable here.
        ui.post(new Runnable() { public void run() {
            ProgressRing rr = rings.get(mm);
            if (rr != null) rr.setValue(pp);
            TextView pv = pcts.get(mm);
            if (pv != null) { pv.setText(pp + "%");
                pv.setContentDescription("отправка " + pp + " процентов"); }
        } });
    }

    /**
     * Открывает или закрывает строку поиска. При закрытии фильтр
     * сбрасывается и лента перерисовывается.
     */
    private void toggleSearch() {
        int now=searchRow.getVisibility(); boolean opening=(now!=View.VISIBLE);
        searchRow.setVisibility(opening?View.VISIBLE:View.GONE);
        if (opening) { searchInput.requestFocus(); InputMethodManager im=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); if(im!=null)im.showSoftInput(searchInput,InputMethodManager.SHOW_IMPLICIT); }
        else { searchInput.setText(""); if (!query.isEmpty()) { query=""; render(); } stateView.setText(""); }
    }

    /** Подходит ли сообщение под поиск (пустой поиск — всё). */
    private boolean matches(Msg m) {
        if (query.isEmpty()) return true;
        // Locale.ROOT keeps lowercasing independent of the device language.
        String q=query.toLowerCase(java.util.Locale.ROOT);
        if (m.text!=null && m.text.toLowerCase(java.util.Locale.ROOT).contains(q)) return true;
        return m.fileName!=null && m.fileName.toLowerCase(java.util.Locale.ROOT).contains(q);
    }

    /** Долгое нажатие на сообщение — меню «Копировать» / «Удалить». */
    private void onMessageLongPress(final Msg m) {
        new AlertDialog.Builder(this).setTitle("Сообщение").setItems(new String[]{"Копировать","Удалить"},
                (d,which)->{ if(which==0)copyMessage(m); else confirmDelete(m); })
            .setNegativeButton("Отмена",null).show();
    }

    /** Копирует текст сообщения в буфер обмена (для файла — вместе с его именем). */
    private void copyMessage(Msg m) {
        String text = m.text == null ? "" : m.text;
        if (m.fileName != null && !m.fileName.isEmpty())
            text = (text.isEmpty() ? "" : text+"\n") + "\uD83D\uDCCE " + m.fileName; // 📎
        ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // Without a clipboard service the method returns with no toast.
        if (cm==null) return; cm.setPrimaryClip(ClipData.newPlainText("сообщение", text));
        Toast.makeText(this,"Скопировано",Toast.LENGTH_SHORT).show();
    }

    /** Удаляет сообщение только из ленты этого телефона. */
    private void confirmDelete(final Msg m) {
        new AlertDialog.Builder(this).setTitle("Удалить сообщение?")
            .setMessage("Оно исчезнет только с этого телефона. У агента вопрос уже остался.")
            .setPositiveButton("Удалить",(d,w)->{ msgs.remove(m); saveHistory(); render();
                stateView.setText("сообщение удалено"); })
            .setNegativeButton("Отмена",null).show();
    }

    /** Человеческий размер: «340 Б», «12.4 МБ». 0 и меньше — «размер неизвестен». */
    private static String sizeText(long n) {
        // Zero and negative sizes mean the size is unknown.
        if (n <= 0) return "размер неизвестен";
        String[] un = {"Б","КБ","МБ","ГБ"}; double v=n; int i=0;
        // i<3 stops at ГБ. 340 → "340 Б", 1536 → "1.5 КБ", 12998246 → "12.4 МБ".
        while (v>=1024 && i<3) { v/=1024; i++; }
        // Locale.US forces a dot as the decimal separator.
        return (i==0 ? String.valueOf((long)v) : String.format(java.util.Locale.US,"%.1f",v))+" "+un[i];
    }

    /** Тип из расширения имени файла + MIME: «PNG · фото», «PDF · документ»,
     * «MP4 · видео». Без расширения — только вид по MIME, без MIME — «файл». */
    private static String typeText(String name, String mime) {
        // dot>0 keeps names like ".profile" from yielding an extension; dot<length-1 ignores a
        // trailing dot. "report.pdf" with application/pdf gives "PDF · документ".
        String ext = ""; if (name!=null){ int dot=name.lastIndexOf('.'); if(dot>0&&dot<name.length()-1) ext=name.substring(dot+1).toUpperCase(java.util.Locale.ROOT); }
        String kind="файл"; if (mime!=null){
            // The prefix checks come first, so "pdf" is matched only for types outside image,
            // video, audio and text.
            if (mime.startsWith("image/")) kind="фото"; else if (mime.startsWith("video/")) kind="видео";
            else if (mime.startsWith("audio/")) kind="звук"; else if (mime.startsWith("text/")) kind="текст";
            else if (mime.contains("pdf")) kind="документ"; else kind="файл"; }
        return ext.isEmpty() ? kind : ext+" · "+kind;
    }

    /**
     * Ответ агента на сообщение. Сразу показывается бабл «думаю…», затем
     * запрос уходит в ядро агента (AgentLoop или LlmTools) вместе с последними
     * сообщениями ленты; ход работы виден через следы, результат или ошибка
     * заменяют бабл «думаю…».
     */
    private void agentReply(final String peer) {
        final String question = tunnelNote() + peer;
        final Msg thinking = new Msg();
        // Timestamps are in seconds, not milliseconds.
        thinking.ts = System.currentTimeMillis()/1000; thinking.mine = false; thinking.author = "Агент"; thinking.text = "думаю…"; thinking.state = 1; msgs.add(thinking); render();
        // последние сообщения без служебных следов и без самого «думаю…»
        final java.util.List<String[]> hist = new java.util.ArrayList<String[]>();
        // Takes up to 11 messages before the placeholder. The bound size()-1 excludes the "думаю…"
        // just appended. With 20 messages this reads indexes 8..18 and skips the placeholder at
        // 19.
        for (int hi = Math.max(0, msgs.size() - 12); hi < msgs.size() - 1; hi++) {
            Msg hd = msgs.get(hi); if ("trace".equals(hd.kind)) continue;
            // Matching on the text also drops any older "думаю…" placeholder still in the feed.
            if (hd.text == null || "думаю…".equals(hd.text)) continue;
            hist.add(new String[]{ hd.mine ? "user" : "agent", hd.text });
        }
        boolean loop = SvyazChat.loopEnabled(this);
        Log.i("SVYAZ-CHAT", "ядро агента: " + (loop ? "AgentLoop" : "LlmTools") + ", профиль=" + profile + ", история " + hist.size() + " сообщ.");
        if (loop) {
            // Questions the agent directs to a person go through SvyazChat.askHuman.
            SvyazChat.ask(this, profile, question, hist, (who, q) -> SvyazChat.askHuman(ChatActivity.this, who, q), new SvyazChat.Cb() {
                @Override public void step(final String line) { addTrace(line); }
                @Override public void done(final String ans, final int used, final int calls) {
                    // The placeholder is removed only if it is still present; a profile switch
                    // that clears msgs leaves nothing to remove.
                    int idx = msgs.indexOf(thinking); if (idx >= 0) msgs.remove(idx);
                    Msg mm = new Msg(); mm.ts = System.currentTimeMillis()/1000; mm.mine = false; mm.author = "Агент"; mm.text = ans; mm.state = 0; mm.by = "local";
                    msgs.add(mm); stateView.setText("шагов: " + used + " · вызовов: " + calls);
                    Log.i("SVYAZ-CHAT", "ядро: ответ получен, шагов " + used + ", вызовов " + calls + ", символов " + ans.length());
                    saveHistory(); typeStart(mm); render(); updateAnswered(); noteAgentAnswer(mm);
                }
                @Override public void fail(final String message) {
                    int idx = msgs.indexOf(thinking); if (idx >= 0) msgs.remove(idx);
                    // Errors carry no by value, so updateAnswered skips them and no typing
                    // animation starts.
                    Msg mm = new Msg(); mm.ts = System.currentTimeMillis()/1000; mm.mine = false; mm.author = "Агент"; mm.text = message; mm.state = 0; msgs.add(mm); stateView.setText("ошибка");
                    Log.w("SVYAZ-CHAT", "ядро: отказ/ошибка — " + message);
                    saveHistory(); render(); }
            });
        } else {
            LlmTools.ask(this, question, hist, new LlmTools.Cb() {
                @Override public void step(final String line) { addTrace(line); }
                @Override public void done(final String answer, final int totalTokens) {
                    int idx = msgs.indexOf(thinking); if (idx >= 0) msgs.remove(idx);
                    Msg mm = new Msg(); mm.ts = System.currentTimeMillis()/1000; mm.mine = false; mm.author = "Агент"; mm.text = answer; mm.state = 0; mm.by = "local";
                    msgs.add(mm); stateView.setText(totalTokens > 0 ? "токенов: " + totalTokens : "");
                    saveHistory(); typeStart(mm); render(); updateAnswered(); noteAgentAnswer(mm);
                }
                @Override public void fail(final String message) {
                    int idx = msgs.indexOf(thinking); if (idx >= 0) msgs.remove(idx);
                    Msg mm = new Msg(); mm.ts = System.currentTimeMillis()/1000; mm.mine = false; mm.author = "Агент"; mm.text = message; mm.state = 0; msgs.add(mm); stateView.setText("ошибка");
                    saveHistory(); render(); }
            });
        }
    }

    /** Работает ли выбранный профиль на самом телефоне ("local"). */
    private boolean isPhoneProfile() {
        // The "local" id counts as a phone profile even without a registry record.
        if ("local".equals(profile)) return true;
        return profileRec != null && "local".equals(profileRec.brain);
    }

    /** Подпись кнопки выбора агента в шапке: кто в чате и состояние профиля. */
    private void updateAgentChip() {
        if (agentChip == null) return;
        String typeWord = (profileRec == null) ? "" : profileRec.stateText();
        // Picks one of two labels depending on agentEngaged.
        String name = agentEngaged ? "\u0410\u0433\u0435\u043D\u0442 \u0432 \u0447\u0430\u0442\u0435" : "\u041F\u043E\u0434\u0434\u0435\u0440\u0436\u043A\u0430";
        agentChip.setText(typeWord.isEmpty() ? name : name+" \u00b7 "+typeWord);
        agentChip.setContentDescription(name+(typeWord.isEmpty()?"":(", "+typeWord))+". "+"Нажми, чтобы выбрать агента");
    }

    /** «ответил: …» — по последнему сообщению агента с известным автором. */
    private void updateAnswered() {
        if (answeredView == null) return;
        String who = "";
        // Scans newest first, so the label shows the most recent agent with a known by.
        for (int i=msgs.size()-1;i>=0;i--){ Msg m=msgs.get(i); if(!m.mine&&m.by!=null&&!m.by.isEmpty()){who=m.by;break;} }
        answeredView.setText(who.isEmpty()?"":("ответил: "+who));
    }

    /** Открывает экран выбора агента; результат приходит в onActivityResult (код 103). */
    private void pickProfile() {
        Intent pi = new Intent(this, ProfilePickerActivity.class);
        pi.putExtra("current", profile);
        // key_on is true when AgentConfig.load returns a config.
        pi.putExtra("key_on", AgentConfig.load(this) != null);
        // 103 must match the request code handled in onActivityResult.
        startActivityForResult(pi, 103);
    }

    /** Сменить профиль агента: лента текущего профиля сохраняется,
     *  лента нового загружается из его истории. */
    private void switchProfile(String id) {
        String next = AgentProfiles.normalizeId(id);
        // Choosing the same profile only refreshes the labels; the feed is not reloaded.
        if (next.equals(profile)) { updateAgentChip(); updateAnswered(); return; }
        // Saved before msgs is cleared and profile replaced; after those steps the outgoing feed
        // can no longer be saved.
        saveHistory();
        // References into the old feed are dropped so typing and progress updates do not touch
        // views of the previous profile.
        typingMsg = null; typingView = null; typingShown = 0;
        progressMsg = null; progressView = null;
        profile = next;
        // The choice is persisted under "chat_agent".
        AgentConfig.prefs(this).edit().putString("chat_agent", profile).apply();
        profileRec = AgentProfiles.find(registry, profile);
        msgs.clear();
        query = "";
        if (searchInput != null) searchInput.setText("");
        firstShow = true;
        loadHistory(); render(); updateAgentChip(); updateAnswered();
        String title = profileRec == null ? profile : profileRec.shortTitle();
        String st = profileRec == null ? "" : profileRec.stateText();
        stateView.setText("профиль: " + title + (st.isEmpty() ? "" : " · " + st));
        Log.i("SVYAZ-CHAT", "профиль переключён: " + profile + ", сообщений в ленте: " + msgs.size());
    }

    /** Загружает реестр профилей в фоне. Если выбранного профиля в реестре
     *  нет (и это не "lama"), переключается на профиль по умолчанию из реестра. */
    private void refreshRegistry() {
        new Thread(() -> {
            String raw = AgentLink.fetchProfiles(this);
            if (raw != null && !raw.isEmpty()) {
                List<AgentProfiles.Profile> fetched = AgentProfiles.parse(raw);
                // The profile is read here, before the post, so the lookup uses the profile that
                // was current when the fetch began.
                String current = this.profile;
                ui.post(() -> {
                    registry = fetched;
                    // The assignment inside the condition refreshes profileRec even when the
                    // profile is found. The fallback applies only when the current profile is
                    // missing, is not "lama", and the registry's default profile exists.
                    if ((profileRec = AgentProfiles.find(fetched, current)) == null && !current.equals("lama")) {
                        String fallback = AgentProfiles.defaultFrom(raw);
                        if (AgentProfiles.find(registry, fallback) != null) {
                            Log.w("SVYAZ-CHAT", "профиля " + current + " нет в реестре — беру " + fallback);
                            // The return below skips updateAgentChip because switchProfile already
                            // refreshes the chip. The state text set next overwrites the "профиль:
                            // …" line that switchProfile writes.
                            switchProfile(fallback);
                            stateView.setText("профиля «" + current + "» в реестре нет — выбран " + fallback);
                            return;
                        }
                    }
                    updateAgentChip();
                });
                return;
            }
            // Reached only when the fetch returns null or an empty string; the old registry
            // snapshot and profileRec stay as they were.
            Log.w("SVYAZ-CHAT", "список профилей не получен: " + AgentLink.problem(this));
        }, "profiles-registry").start();
    }

    private void askBridge(String text) {
        askBridge(text, null);
    }
}

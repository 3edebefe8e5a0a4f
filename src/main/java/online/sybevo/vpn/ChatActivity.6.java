package online.sybevo.vpn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatActivity extends Activity {

    private final List<Msg> msgs = new CopyOnWriteArrayList<>();
    // Индикатор процесса = особое сообщение (kind "trace"), в него собираются шаги агента.
    private Msg progressMsg;       // текущая плашка прогресса (kind "trace")
    private TextView progressView; // её строчка-заголовок ("агент работает: N с")
    private TextView stateView;    // строка состояния доставки
    private boolean stateSticky;   // строку состояния не перетирать
    private String deviceId;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String profile = "lama";
    private List<AgentProfiles.Profile> registry = new ArrayList<>();
    private volatile boolean alive = true;

    private static final class Msg {
        String text, fileId, fileName, fileType, filePath, by, author, kind, sha;
        long ts, fileSize;
        boolean mine;
        int state; // 0 sent, 1 pending, 2 failed
        volatile boolean stop;
        volatile int prog = -1;
    }

    private void askBridge(String text, Msg stateTarget) {
        // The profile is copied once, so every later step of this question uses the profile that
        // was open when it was asked, even if the user switches profiles meanwhile.
        String profile = this.profile;
        // Плашка прогресса показывается с первой секунды: ответ агента не бывает мгновенным.
        Msg pm = new Msg();
        pm.ts = System.currentTimeMillis() / 1000L; pm.mine = false; pm.kind = "trace";
        pm.author = "агент " + profile; pm.text = "агент работает: 0 с"; pm.state = 1;
        // The progress message is added on the calling thread before the worker starts, so it
        // appears at once.
        msgs.add(pm); progressMsg = pm; progressView = null; stateView.setText("спрашиваю " + profile + "…");
        render();
        new Thread(() -> {
            String toBridge = tunnelNote() + text;
            // A question with an attached file skips the profile bridge and always goes through
            // the older send path below.
            if (stateTarget != null && stateTarget.fileId != null && !stateTarget.fileId.isEmpty()) {
                // вопросы с файлом идут только старым путём
                Log.i("SVYAZ-CHAT", "вопрос с файлом — старый путь «Связи»");
            } else {
                AgentLink.R r = AgentLink.post(this, "/send",
                        AgentProfiles.sendBody("online.sybevo.vpn", deviceId, profile, toBridge,
                        AgentProfiles.toolsJson(AgentProfiles.find(registry, profile))));
                String jobId = AgentWire.sendId(r.body);
                if (r.code == 200 && !jobId.isEmpty()) {
                    Log.i("SVYAZ-CHAT", "мост профилей: вопрос " + jobId + " → " + profile
                            + ", ответит: " + AgentWire.sendBrain(r.body));
                    if (stateTarget != null) {
                        ui.post(() -> {
                            stateTarget.state = 0;
                            saveHistory();
                            render();
                        });
                    }
                    pollProfileJob(jobId, pm, profile);
                    return;
                }
                // Codes 401, 403 and 0 go to the access check in the else branch. Any other
                // failure ends here unless AgentWire.fallbackOn allows retrying on the older path.
                if (r.code != 403 && r.code != 401 && r.code != 0) {
                    if (!AgentWire.fallbackOn(r.code)) {
                        finishBridge(pm, "мост отказал: " + AgentWire.errorOf(r.body),
                                "ошибка профиля", false, profile, "hermes");
                        return;
                    }
                } else {
                    String reason;
                    if (r.code == 403) {
                        reason = "устройство не подтверждено владельцем";
                    } else {
                        // For 401 and 0, the reason text comes from a fresh recheck rather than
                        // from the response.
                        reason = AgentLink.recheckProblem(this);
                    }
                    // These checks match substrings of the reason text, so they depend on the
                    // exact wording produced above and by AgentLink.recheckProblem.
                    boolean unconfirmed = reason.contains("не подтверждено");
                    boolean notRegistered = r.code == 401 || reason.contains("секрет")
                            || reason.contains("не заведено") || reason.contains("завести");
                    if (unconfirmed || notRegistered) {
                        // устройство не пускают — старый путь тоже не поможет
                        Log.w("SVYAZ-CHAT", "мост: отказ " + r.code + " (" + reason + ") — "
                                + AgentWire.errorOf(r.body));
                        if (stateTarget != null) {
                            ui.post(() -> {
                                stateTarget.state = 2;
                                saveHistory();
                                render();
                            });
                        }
                        finishBridge(pm,
                                unconfirmed
                                ? "устройство ждёт подтверждения владельцем — этот телефон ещё не подтверждён, поэтому агент не отвечает. Подтверждает владелец; после этого вопрос пройдёт здесь же."
                                : "мост не принял устройство — оно не заведено на мосте. Напиши в поддержку, заведём заново.",
                                unconfirmed ? "устройство ждёт подтверждения" : "устройство не заведено",
                                false, profile, "none");
                        // Set after finishBridge so that later status updates leave this access
                        // message on screen.
                        stateSticky = true;
                        return;
                    }
                    Log.w("SVYAZ-CHAT", "мост профилей недоступен (" + r.code + ": " + AgentWire.errorOf(r.body)
                            + ", причина: " + reason + ") — ухожу на старый путь «Связи»");
                }
            }
            // The older path returns an empty id when the send fails. That case is handled as a
            // lost connection.
            String jobId = AgentWire.sendId(hermes("POST", "/send",
                    AgentWire.legacySendBody(deviceId, profile, toBridge,
                    stateTarget == null ? "" : stateTarget.fileName,
                    stateTarget == null ? 0L : stateTarget.fileSize,
                    stateTarget != null ? stateTarget.fileType : "",
                    stateTarget == null ? null : stateTarget.fileId)));
            if (jobId.isEmpty()) {
                if (stateTarget != null) {
                    ui.post(() -> {
                        stateTarget.state = 2;
                        saveHistory();
                        render();
                    });
                }
                finishBridge(pm,
                        "мост не принял вопрос — нет связи с сервером. Повтори или выбери «Телефон — офлайн»",
                        "нет связи", false, profile, "hermes");
                showOfflineHelp();
                return;
            }
            Log.i("SVYAZ-CHAT", "мост: вопрос " + jobId + " → " + profile);
            if (stateTarget != null) {
                ui.post(() -> {
                    stateTarget.state = 0;
                    saveHistory();
                    render();
                });
            }
            pollLegacyJob(jobId, pm, profile);
        }, "chat-bridge").start();
    }

    // Шаги чужого профиля (не открытого сейчас) только пишутся в лог.
    private void addTraceFor(String profile, String text) {
        if (text != null && !text.trim().isEmpty()) {
            if (profile != null && !profile.equals(this.profile)) {
                Log.i("SVYAZ-CHAT", "шаг профиля " + profile + " при открытом " + this.profile
                        + ": «" + text + "»");
                return;
            }
            addTrace(text);
        }
    }

    private void pollProfileJob(String id, Msg pm, String profile) {
        final long t0 = System.currentTimeMillis();
        // The deadline is 1,200,000 ms, which is 20 minutes. At one poll every 2 s, that is about
        // 600 polls.
        final long deadline = t0 + 1200000L;
        final Set<String> toolsSent = new HashSet<>();
        boolean warned = false;
        int traceN = 0;
        while (alive && System.currentTimeMillis() < deadline) {
            // An interrupt ends polling without calling finishBridge, so the progress message
            // stays as it is.
            try { Thread.sleep(2000L); } catch (InterruptedException e) { return; }
            final long sec = (System.currentTimeMillis() - t0) / 1000L;
            AgentLink.R r = AgentLink.get(this, "/get?id=" + id);
            if (r.code == 404) {
                finishBridge(pm, "мост потерял вопрос — повтори", "нет вопроса", false, profile, "hermes");
                return;
            }
            // Non-200 replies and bodies that are not JSON objects are skipped without ending the
            // job. Only 404 is treated as final.
            if (r.code != 200 || !r.body.startsWith("{")) continue;
            AgentWire.Job job = AgentWire.parseNew(r.body);
            // новые шаги трейса — в плашку прогресса
            if (job.trace.size() > traceN) {
                // traceN counts the steps already shown. Only steps past it are posted, so each
                // step appears once across polls.
                for (; traceN < job.trace.size(); traceN++) {
                    String step = job.trace.get(traceN);
                    ui.post(() -> addTraceFor(profile, step));
                }
                traceN = job.trace.size();
            }
            // мост просит инструмент телефона — отвечаем по одному разу на вызов
            if (job.isTool()) {
                // The dedupe key is name followed by args. A repeated identical call is not
                // answered again while this loop runs.
                if (toolsSent.add(job.toolName + job.toolArgs)) {
                    Log.i("SVYAZ-CHAT", "мост просит инструмент " + job.toolName + " для профиля " + profile);
                    answerTool(job, profile);
                }
                showProgress(sec);
            } else if (job.isDone()) {
                Log.i("SVYAZ-CHAT", "мост профилей: ответ через " + sec + " с, ответил: " + job.brain);
                // If the timeout was already shown, a late answer is labelled as having arrived
                // later.
                finishBridge(pm, job.text, warned ? "ответ пришёл позже" : "", true, profile, job.brain);
                return;
            } else if (job.isError()) {
                finishBridge(pm, "агент не ответил: " + job.error, "ошибка агента", false, profile, job.brain);
                return;
            } else {
                showProgress(sec);
                // The check fires at 300000 ms, which is 300 s or 5 minutes. For example, at sec =
                // 300 the timeout is shown once, but polling continues.
                if (1000L * sec >= 300000L && !warned) {
                    Log.w("SVYAZ-CHAT", "мост профилей: ответа нет за " + sec + " с");
                    finishBridge(pm, "агент не успел — попробуй короче или повтори",
                            "агент не успел", false, profile, job.brain);
                    warned = true; // поллинг продолжается: поздний ответ ещё может прийти
                }
            }
        }
        // When the timeout was already reported, reaching the deadline does not finish the job a
        // second time.
        if (!alive || warned) return;
        finishBridge(pm, "агент не успел — попробуй короче или повтори", "агент не успел", false, profile, "");
    }
}

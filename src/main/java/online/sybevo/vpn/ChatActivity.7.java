package online.sybevo.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Чат с агентом.
 */
public class ChatActivity extends Activity {

  private final Handler ui = new Handler(Looper.getMainLooper());

  private LinearLayout list;
  private ConfigStore configStore;

  private String deviceId;

  private TextView stateView;

  /** Профиль, от имени которого идёт чат. */
  private String profile = "lama";

  /** Реестр профилей — по нему решается, какие инструменты профилю можно. */
  private List<AgentProfiles.Profile> registry = new ArrayList<>();

  /** Сбрасывается, когда экран уходит: фоновые опросы по нему останавливаются. */
  private volatile boolean alive = true;

  // Одно сообщение в ленте.
  private static final class Msg {
    String author;
    String by;
    String fileId;
    String fileName;
    String filePath;
    long fileSize;
    String fileType;
    String kind;
    boolean mine;
    String sha;
    int state;
    volatile boolean stop;
    String text;
    long ts;
    volatile int prog = -1;
  }

  // Опрос задачи старого контура /get: каждые 2 с, не дольше 20 минут.
  private void pollLegacyJob(String jobId, Msg msg, String profileName) {
    // Both limits are measured from this start time: the 10 s and 5 min checks use elapsed time,
    // and the loop stops at 1 200 000 ms, which is 20 min.
    long started = System.currentTimeMillis();
    long deadline = started + 1200000L;
    // gaveUp and queueShown are 0/1 flags, so the 10 s bridge check and the queue banner each
    // happen at most once per job.
    int gaveUp = 0;
    int traceSeen = 0;
    // Once set, the timeout message has been shown but polling goes on. A later real answer is
    // still delivered, marked as having come late.
    boolean late = false;
    int queueShown = 0;
    while (alive && System.currentTimeMillis() < deadline) {
      try {
        // An interrupt ends polling without any final message.
        Thread.sleep(2000L);
      } catch (InterruptedException e) {
        return;
      }
      long elapsedSec = (System.currentTimeMillis() - started) / 1000L;
      String resp = hermes("GET", "/get?id=" + jobId, null);
      if (resp != null && resp.startsWith("{")) {
        AgentWire.Job job = AgentWire.parseOld(resp);
        if (job.trace.size() > traceSeen) {
          // Only trace lines past traceSeen are posted, so lines from earlier polls are not shown
          // again. Each lambda captures its own line.
          for (; traceSeen < job.trace.size(); traceSeen++) {
            String line = job.trace.get(traceSeen);
            ui.post(() -> addTraceFor(profileName, line));
          }
          traceSeen = job.trace.size();
        }
        if (job.isDone()) {
          Log.i("SVYAZ-CHAT", "мост: ответ через " + elapsedSec + " с, late=" + late);
          finishBridge(msg, job.text, late ? "ответ пришёл позже" : "", true, profileName, "hermes");
          return;
        }
        showProgress(elapsedSec);
        long elapsed = System.currentTimeMillis() - started;
        // Через 10 с в очереди — один раз спрашиваем у моста, жив ли компьютер.
        if (job.isWait() && elapsed >= 10000L && gaveUp == 0) {
          JSONObject state = bridgeState();
          boolean online;
          // The computer counts as offline only when "online" is present, not null and false. A
          // missing state or a missing key means online.
          if (state != null && state.has("online") && !state.isNull("online")
              && !state.optBoolean("online", true)) {
            online = false;
          } else {
            online = true;
          }
          int pending;
          if (state == null) {
            pending = 0;
          } else {
            pending = state.optInt("pending", 0);
          }
          int busy;
          if (state == null) {
            busy = 0;
          } else {
            busy = state.optInt("busy", 0);
          }
          int ago = -1;
          if (state != null) {
            ago = state.optInt("ago", -1);
          }
          Log.i("SVYAZ-CHAT", "мост: " + elapsedSec + " с в очереди, online=" + online
              + ", pending=" + pending + ", busy=" + busy + ", ago=" + ago);
          int agentBusy;
          // && binds tighter than ||, so this reads pending > 0 and (busy > 0 or a heartbeat
          // within 300 s). For example, ago = 120 gives 120 000 < 300 000, so the agent counts as
          // busy.
          if (pending > 0 && (busy > 0 || ago >= 0 && ago * 1000L < 300000L)) {
            agentBusy = 1;
          } else {
            agentBusy = 0;
          }
          // An offline computer is reported only when no recent agent activity explains the wait.
          if (!online && agentBusy == 0) {
            ui.post(() -> stateView.setText("компьютер недоступен"));
            finishBridge(msg, "компьютер недоступен — включи его или выбери Локально",
                "компьютер недоступен", false, profileName, "hermes");
            gaveUp = 1;
          } else if (agentBusy != 0 && queueShown == 0) {
            int queued = pending;
            ui.post(() -> stateView.setText("в очереди: " + queued + " · агент занят"));
            queueShown = 1;
          }
        }
        // Через 5 минут без ответа — сообщаем, но продолжаем ждать поздний ответ.
        if (elapsed >= 300000L && !late) {
          Log.w("SVYAZ-CHAT", "мост: ответа нет за " + elapsedSec + " с — говорю прямо");
          finishBridge(msg, "агент не успел — попробуй короче или повтори",
              "агент не успел", false, profileName, "hermes");
          late = true;
        }
      }
    }
    // When the screen goes away, polling ends silently. The timeout message is only for a real
    // 20-minute deadline.
    if (!alive) {
      return;
    }
    // This skips the timeout message if the user was already told the agent was late or the
    // computer was unavailable.
    if (!late && gaveUp == 0) {
      finishBridge(msg, "агент не успел — попробуй короче или повтори",
          "агент не успел", false, profileName, "hermes");
    }
  }

  private void answerTool(AgentWire.Job job, String profileName) {
    String toolName = job.toolName;
    // Permission is checked before the tool runs, so a denied tool never executes.
    boolean canUse = AgentProfiles.canUse(AgentProfiles.find(registry, profileName), toolName);
    String error = null;
    String result;
    // An answer is posted in every case. On error, result is null and error carries the reason.
    if (!canUse) {
      error = "профилю «" + profileName + "» не выдано право на инструмент «" + toolName + "»";
      result = null;
    } else {
      result = runAppTool(toolName, job.toolArgs);
      // Unknown tools return null from runAppTool and are reported here as having returned
      // nothing.
      if (result == null || result.trim().isEmpty()) {
        error = "инструмент «" + toolName + "» ничего не вернул";
      }
    }
    Log.i("SVYAZ-CHAT", new StringBuilder("инструмент ").append(toolName)
        .append(" для ").append(profileName).append(": ")
        .append(error == null ? "исполнен" : error).toString());
    AgentLink.post(this, "/tools/answer",
        AgentProfiles.toolsAnswerBody("online.sybevo.vpn", deviceId, toolName, result, error));
  }

  private String runAppTool(String toolName, String argsJson) {
    JSONObject args;
    try {
      // Missing or malformed arguments become an empty object, so every option falls back to its
      // default.
      args = new JSONObject(argsJson == null || argsJson.trim().isEmpty() ? "{}" : argsJson);
    } catch (Exception e) {
      args = new JSONObject();
    }
    int index = 0;
    Nodes.Node picked = null;
    String chosenId = "";
    switch (toolName) {
      case "open_section": {
        // Each option accepts an English key or a Russian key, with the English key taking
        // precedence.
        String section = args.optString("section", args.optString("раздел", ""));
        String[] outcome = {"", ""};
        CountDownLatch latch = new CountDownLatch(1);
        // Navigation must run on the main thread. This worker thread waits for it for up to 3 s.
        ui.post(() -> {
          try {
            outcome[0] = AppTools.goTo(this, section);
            outcome[1] = AppTools.currentSection();
          } catch (Exception e1) {
            outcome[0] = "не открыл: " + e1;
          } finally {
            latch.countDown();
          }
        });
        try {
          // If the wait times out, outcome[0] is still "" and the caller gets "раздел не открыт".
          latch.await(3L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          // ответ берём таким, какой успел прийти
        }
        String answer = outcome[0];
        if (answer != null && answer.startsWith("открыл")) {
          ui.post(() -> noteAgentNav(outcome[1]));
        }
        String reply = outcome[0];
        return reply != null && !reply.isEmpty() ? outcome[0] : "раздел не открыт";
      }
      case "vpn": {
        // With no flag given, the tunnel is switched on.
        boolean on = args.optBoolean("on", args.optBoolean("включить", true));
        String result = AppTools.vpn(this, on);
        Log.i("SVYAZ-ACTION", new StringBuilder("агент: ")
            .append(!on ? "выключить" : "включить")
            .append(" связь — ").append(result).toString());
        ConfigStore configStore = this.configStore;
        if (configStore != null) {
          configStore.appendLog(new StringBuilder("чат: агент ")
              .append(on ? "включил" : "выключил")
              .append(" связь").toString());
        }
        return result + "; состояние: " + TunnelState.banner(TunnelState.snapshot(this));
      }
      case "diag": {
        StringBuilder builder = new StringBuilder(TunnelState.agentLine(TunnelState.snapshot(this)));
        ConfigStore configStore = this.configStore;
        // Without a store, chosenId is still "". It splits into one empty line, which the loop
        // below skips.
        String[] lines = (configStore != null ? configStore.log() : chosenId).split("\n");
        // последние шесть строк журнала
        int first = Math.max(0, lines.length - 6);
        for (int line = first; line < lines.length; line++) {
          String text = lines[line].trim();
          if (!text.isEmpty()) {
            builder.append("\n· ").append(text);
          }
        }
        Log.i("SVYAZ-ACTION", "агент: диагностика — " + (lines.length - first) + " строк журнала");
        return builder.toString();
      }
      case "node": {
        String action = args.optString("action", args.optString("действие", "list"))
            .toLowerCase(Locale.ROOT);
        List<Nodes.Node> nodes = Nodes.cachedList(this);
        if (nodes.isEmpty()) {
          return "список узлов не получен — открой «Место подключения» один раз";
        }
        // Any action other than set, выбрать or switch, including an unknown one, lists the nodes.
        if (!"set".equals(action) && !"выбрать".equals(action) && !"switch".equals(action)) {
          StringBuilder builder = new StringBuilder("узлы: ");
          ConfigStore configStore = this.configStore;
          if (configStore != null) {
            chosenId = configStore.nodeId();
          }
          for (; index < nodes.size(); index++) {
            Nodes.Node candidate = nodes.get(index);
            if (index > 0) {
              builder.append(", ");
            }
            builder.append(candidate.place()).append(" (").append(candidate.id).append(")");
            if (candidate.id.equals(chosenId)) {
              builder.append(" — выбран");
            }
          }
          return builder.toString();
        }
        String wanted = args.optString("id", args.optString("узел", "")).trim();
        // The node matches by id, place or country, ignoring case, and the first match wins.
        for (Nodes.Node candidate : nodes) {
          if (candidate.id.equalsIgnoreCase(wanted) || candidate.place().equalsIgnoreCase(wanted)
              || candidate.country.equalsIgnoreCase(wanted)) {
            picked = candidate;
            break;
          }
        }
        if (picked == null) {
          return "такого узла нет: «" + wanted + "». Список: узлы";
        }
        ConfigStore configStore = this.configStore;
        // Without a store the choice is not saved, but the tunnel is still restarted.
        if (configStore != null) {
          configStore.setNodeId(picked.id);
          this.configStore.appendLog("чат: агент сменил узел на «" + picked.place() + "»");
        }
        // гасим туннель и через полторы секунды поднимаем на новом узле
        startService(new Intent(this, TunnelService.class).setAction("online.sybevo.vpn.STOP"));
        String pickedId = picked.id;
        // START is sent 1.5 s after STOP, giving the service time to shut down before it comes
        // back up.
        ui.postDelayed(() -> startService(new Intent(this, TunnelService.class)
            .setAction("online.sybevo.vpn.START")), 1500L);
        Log.i("SVYAZ-ACTION", "агент: узел сменён на " + pickedId);
        return "узел теперь «" + picked.place() + "», поднимаю связь заново";
      }
      case "version":
        return "Связь 1.281 (281), Android " + Build.VERSION.SDK_INT + ", профиль " + profile;
      case "tunnel_restart": {
        startService(new Intent(this, TunnelService.class).setAction("online.sybevo.vpn.STOP"));
        // The restart is logged only once START has actually been sent.
        ui.postDelayed(() -> {
          startService(new Intent(this, TunnelService.class)
              .setAction("online.sybevo.vpn.START"));
          Log.i("SVYAZ-ACTION", "агент: связь перезапущена заново");
          ConfigStore store = this.configStore;
          if (store != null) {
            store.appendLog("чат: агент перезапустил туннель");
          }
        }, 1500L);
        return "перезапускаю связь: гашу и поднимаю заново (около 2 секунд)";
      }
      case "app_state":
        return new StringBuilder("состояние: ")
            .append(this.configStore.state()).append("; доступ: ")
            .append(this.configStore.hasKey() ? "есть" : "нет")
            .append("; DNS: ").append(this.configStore.dnsMode())
            .append("; ошибка: ")
            .append(this.configStore.lastError() != null && !this.configStore.lastError().isEmpty()
                ? this.configStore.lastError() : "нет").toString();
      default:
        return null;
    }
  }

  // Дописывает ответ агента в историю профиля; хранятся последние 300 записей.
  private void appendHistoryFor(String profileName, Msg msg) {
    File file = historyFileFor(profileName);
    try {
      // A missing or empty file starts a new history.
      JSONArray history = new JSONArray();
      if (file.isFile()) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
            StandardCharsets.UTF_8))) {
          while (true) {
            String line = reader.readLine();
            if (line == null) {
              break;
            }
            // Lines are joined without separators. Line breaks between JSON tokens are only
            // whitespace, so parsing is unaffected.
            builder.append(line);
          }
        }
        if (builder.length() > 0) {
          history = new JSONArray(builder.toString());
        }
      }
      JSONObject entry = new JSONObject();
      entry.put("role", "agent");
      entry.put("text", msg.text == null ? "" : msg.text);
      entry.put("ts", msg.ts);
      entry.put("kind", "say");
      entry.put("author", msg.author != null ? msg.author : "");
      if (msg.by != null && !msg.by.isEmpty()) {
        entry.put("by", msg.by);
      }
      history.put(entry);
      JSONArray trimmed = new JSONArray();
      // Only the newest 300 entries are kept. For example, 301 entries start copying at index 1.
      for (int pos = Math.max(0, history.length() - 300); pos < history.length(); pos++) {
        trimmed.put(history.get(pos));
      }
      // пишем во временный файл и подменяем; если переименование не вышло — пишем напрямую
      File tmp = new File(getFilesDir(), file.getName() + ".tmp");
      try (FileOutputStream stream = new FileOutputStream(tmp)) {
        stream.write(trimmed.toString().getBytes(StandardCharsets.UTF_8));
        stream.flush();
      }
      if (!tmp.renameTo(file)) {
        try (FileOutputStream stream = new FileOutputStream(file)) {
          stream.write(trimmed.toString().getBytes(StandardCharsets.UTF_8));
        }
        tmp.delete();
      }
    } catch (Exception e) {
      Log.w("SVYAZ-CHAT", "ответ в файл профиля " + profileName + " не записан: " + e);
    }
  }
}

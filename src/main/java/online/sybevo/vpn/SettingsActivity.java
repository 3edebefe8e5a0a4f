/*
 * Builds and drives the settings screen. onCreate finds each row and switch, fills it from
 * ConfigStore and helper classes, and attaches listeners that write the new value back, usually
 * adding a readable line to the store's log. onResume reads again whatever can change while the
 * user is away in a system screen. Slow work (update check, journal upload, rollback search,
 * diagnostics binding, RST check, cache clearing) runs through callbacks or worker threads and
 * returns to the UI thread, where a busy flag is cleared before the result is shown. Two flows
 * span Android callbacks: the auto-connect switch waits in onRequestPermissionsResult, and
 * screen-capture consent arrives in onActivityResult.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

/**
 * Almost every view lookup is null-checked before use, and the refresh methods look a view up
 * again if its field is still null, so a layout without a given row just skips that feature
 * instead of crashing.
 */
public class SettingsActivity extends Activity {

    /**
     * SPEED_VALUES, SPEED_LABELS and SPEED_SHORT are parallel arrays: index i in each describes
     * the same option, so all three must keep the same length and order. pickSpeed stores
     * SPEED_VALUES[which] using the dialog position directly. For example, a stored 60 maps to
     * index 2 and the row shows "Быстро". The value 0 pairs with the label for no animation.
     */
    private static final int[] SPEED_VALUES = {10, 30, 60, 120, 0};
    /**
     * Long labels for the single-choice dialog in pickSpeed; the position the user taps is used as
     * the index into SPEED_VALUES.
     */
    private static final String[] SPEED_LABELS = {
            "Медленно — 10 символов в секунду",
            "Обычно — 30 символов в секунду",
            "Быстро — 60 символов в секунду",
            "Очень быстро — 120 символов в секунду",
            "Мгновенно — без анимации"};
    /**
     * Short labels shown in the row itself by refreshSpeed.
     */
    private static final String[] SPEED_SHORT = {
            "Медленно", "Обычно", "Быстро", "Очень быстро", "Мгновенно"};

    /**
     * Set in bindNetAuto just before requesting permission, then read and cleared once in
     * onRequestPermissionsResult, so a later result cannot touch a stale switch.
     */
    private CompoundButton netAutoPending;   // тумблер, ждущий разрешения геолокации
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    private static final int REQ_NETAUTO_LOCATION = 505;
    private TextView connState;
    private TextView a11yState;
    private TextView version;
    private TextView updState, updPartText;   // онлайн-проверка обновления и скачанный файл
    private View updPartRow;
    // под-экран «Помощь и восстановление»
    private TextView helpRollbackVersion, helpRollbackState, helpConnValue, helpJournalState;
    private TextView clearResult;
    /**
     * True while clearCache's worker thread runs; a second tap is ignored until the UI-thread
     * completion resets it.
     */
    private boolean clearing;
    private TextView batteryState;
    private android.widget.Button batteryAsk;
    private ConfigStore store;
    /**
     * Set just before Updater.check and cleared first thing in its callback, before the finishing
     * check, so a closed screen cannot leave it set.
     */
    private boolean updBusy;               // идёт проверка обновления
    private View helpRollbackRow;
    /**
     * Guards onRollbackClick against a second install while one is in progress; cleared in the
     * install callback's done.
     */
    private boolean rollbackBusy;
    /**
     * Stays null unless checkRollback found a strictly older version, and onRollbackClick returns
     * immediately while it is null.
     */
    private PrevVersion.Info rollbackInfo;   // найденная прошлая версия для отката
    /**
     * Prevents overlapping uploads in sendJournal; reset on the UI thread once Support.send
     * returns.
     */
    private boolean journalBusy;
    // в журнал пишем только при смене видимости раздела
    private Boolean agentSectionShown;
    private View agentSection;

    /**
     * Each switch gets setChecked with the stored value before its listener is attached. That way,
     * filling in the initial state writes nothing back and adds no log lines.
     */
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_settings);
        Nav.bind(this, R.id.navMore);
        // The store must exist before anything below, because nearly every row reads its initial
        // state from it and every listener writes to it.
        store = new ConfigStore(this);

        findViewById(R.id.sClosed).setOnClickListener(v -> finish());

        Switch swUpd = findViewById(R.id.swUpd);
        Switch swChat = findViewById(R.id.swChat);
        swUpd.setChecked(store.notifUpd());
        swChat.setChecked(store.notifChat());
        Switch swKill = findViewById(R.id.swKill);
        if (swKill != null) {
            swKill.setChecked(store.killSwitch());
            // Every toggle saves the value and logs which way traffic goes if the tunnel drops;
            // the log text changes with the direction of the toggle.
            swKill.setOnCheckedChangeListener((b, on) -> {
                store.setKillSwitch(on);
                store.appendLog(on
                    ? "kill switch: включён человеком — при обрыве трафик блокируется"
                    : "kill switch: выключен человеком — при обрыве трафик пойдёт напрямую");
            });
        }
        Switch swNetAuto = findViewById(R.id.swNetAuto);
        if (swNetAuto != null) {
            swNetAuto.setChecked(store.netAuto());
            // The listener is bound after the stored value is applied, so opening the screen with
            // auto-connect already on does not trigger a location permission request.
            bindNetAuto(swNetAuto);
        }

        connState = findViewById(R.id.connState);
        View rowConn = findViewById(R.id.rowConn);
        if (rowConn != null) rowConn.setOnClickListener(v -> openConnSettings());
        // Filled here and again in onResume, because the user can change the notification channel
        // in the system screen that openConnSettings opens.
        refreshConn();

        batteryState = findViewById(R.id.batteryState);
        batteryAsk = findViewById(R.id.batteryAsk);
        View rowBattery = findViewById(R.id.rowBattery);
        // The row and its button both route to askBattery, so a tap anywhere on the row starts the
        // same fallback chain.
        if (rowBattery != null) rowBattery.setOnClickListener(v -> askBattery());
        if (batteryAsk != null) batteryAsk.setOnClickListener(v -> askBattery());
        refreshBattery();

        agentSection = findViewById(R.id.agentSection);
        View rowAgent = findViewById(R.id.rowAgent);
        if (rowAgent != null) rowAgent.setOnClickListener(v ->
                startActivity(new android.content.Intent(this, AgentActivity.class)));
        // Must run after agentSection is looked up, since it toggles that view's visibility.
        applyAgentAccess();

        a11yState = findViewById(R.id.a11yState);
        View rowA11y = findViewById(R.id.rowA11y);
        if (rowA11y != null) rowA11y.setOnClickListener(v ->
                android.widget.Toast.makeText(this, AppTools.openA11ySettings(this), android.widget.Toast.LENGTH_SHORT).show());
        refreshA11y();

        View rowNews = findViewById(R.id.rowNews);
        if (rowNews != null) rowNews.setOnClickListener(v ->
                startActivity(new android.content.Intent(this, NewsActivity.class)));

        // Скорость печати ответа в чате: текущее значение и выбор из списка
        android.widget.TextView speedVal = findViewById(R.id.typeSpeedValue);
        refreshSpeed(speedVal);
        View rowSpeed = findViewById(R.id.rowTypeSpeed);
        // speedVal is captured so the picker can refresh the same label after a choice; both
        // refreshSpeed and pickSpeed tolerate it being null.
        if (rowSpeed != null) rowSpeed.setOnClickListener(v -> pickSpeed(speedVal));

        // Тумблеры анимаций, звуков и вибрации чата; каждое переключение пишется в журнал
        Switch swChatAnim = findViewById(R.id.swChatAnim);
        if (swChatAnim != null) {
            swChatAnim.setChecked(ChatFx.userEnabled(this));
            // When the user turns animations on while ChatFx.reduceMotion reports true, the log
            // line adds a note that they will not play.
            swChatAnim.setOnCheckedChangeListener((b, on) -> {
                ChatFx.setUserEnabled(this, on);
                store.appendLog("чат: анимации " + (on ? "включены" : "выключены")
                        + " человеком" + ((on && ChatFx.reduceMotion(this))
                        ? " (система просит уменьшить движение — не играют)" : ""));
            });
        }
        Switch swChatSound = findViewById(R.id.swChatSound);
        if (swChatSound != null) {
            swChatSound.setChecked(ChatSounds.soundsEnabled(this));
            swChatSound.setOnCheckedChangeListener((b, on) -> {
                ChatSounds.setSoundsEnabled(this, on);
                store.appendLog("чат: звуки " + (on ? "включены" : "выключены") + " человеком");
            });
        }
        Switch swChatHaptics = findViewById(R.id.swChatHaptics);
        if (swChatHaptics != null) {
            swChatHaptics.setChecked(ChatSounds.hapticsEnabled(this));
            swChatHaptics.setOnCheckedChangeListener((b, on) -> {
                ChatSounds.setHapticsEnabled(this, on);
                store.appendLog("чат: вибрация " + (on ? "включена" : "выключена") + " человеком");
            });
        }

        // Сводку раздельного туннеля пересобираем и на каждый onResume (выбор могли сменить)
        View rowSplit = findViewById(R.id.rowSplit);
        if (rowSplit != null) rowSplit.setOnClickListener(v ->
                startActivity(new android.content.Intent(this, SplitActivity.class)));
        refreshSplit();

        View rowPassport = findViewById(R.id.rowPassport);
        if (rowPassport != null) rowPassport.setOnClickListener(v ->
                startActivity(new android.content.Intent(this, PassportActivity.class)));

        View rowAccount = findViewById(R.id.rowAccount);
        android.widget.TextView accVal = findViewById(R.id.accountValue);
        if (accVal != null) {
            // Trimming means a name of only spaces also shows "Без имени".
            String acc = store.userName().trim();
            accVal.setText(acc.isEmpty() ? "Без имени" : acc);
        }
        if (rowAccount != null) rowAccount.setOnClickListener(v ->
                startActivity(new android.content.Intent(this, AccountActivity.class)));

        View rowBrowser = findViewById(R.id.rowBrowser);
        if (rowBrowser != null) rowBrowser.setOnClickListener(v ->
                startActivity(new android.content.Intent(this, BrowserActivity.class)));

        // «Мои серверы» и задачи видны только владельцу — по кэшу профилей, без сети
        View rowServers = findViewById(R.id.rowServers);
        if (rowServers != null) {
            // Visibility is decided once, from the cached registry only, and is not recomputed in
            // onResume. Comparing with "owner".equals also treats a null mode as not owner.
            boolean isOwner = "owner".equals(online.sybevo.vpn.AgentProfiles.modeOf(
                AgentLink.cachedRegistry(this)));
            rowServers.setVisibility(isOwner ? View.VISIBLE : View.GONE);
            rowServers.setOnClickListener(v -> startActivity(new android.content.Intent(this,
                OwnerServersActivity.class)));
        }

        View rowTasks = findViewById(R.id.rowTasks);
        if (rowTasks != null) {
            // Same owner test as for the servers row, computed separately so each row can be
            // missing from the layout on its own.
            boolean isOwner = "owner".equals(online.sybevo.vpn.AgentProfiles.modeOf(
                AgentLink.cachedRegistry(this)));
            rowTasks.setVisibility(isOwner ? View.VISIBLE : View.GONE);
            rowTasks.setOnClickListener(v -> startActivity(new android.content.Intent(this,
                BoardActivity.class)));
        }

        addAlwaysOnRow();

        Switch swAgent = findViewById(R.id.swAgent);
        // This switch calls AgentService.setEnabled directly and adds no log line, unlike most
        // other switches here.
        swAgent.setChecked(AgentService.enabled(this));
        swAgent.setOnCheckedChangeListener((b, on) -> AgentService.setEnabled(this, on));

        Switch swAgentWeb = findViewById(R.id.swAgentWeb);
        if (swAgentWeb != null) {
            swAgentWeb.setChecked(online.sybevo.vpn.WebTools.enabled(this));
            swAgentWeb.setOnCheckedChangeListener((b, on) -> {
                online.sybevo.vpn.WebTools.setEnabled(this, on);
                store.appendLog(on
                    ? "агент: поиск в интернете включён"
                    : "агент: поиск в интернете выключен");
            });
        }

        // Харнес: включение без ключа модели сначала спрашивает ключ, отказ гасит тумблер тихо
        Switch swHarness = findViewById(R.id.swHarness);
        if (swHarness != null) {
            swHarness.setChecked(online.sybevo.vpn.SvyazChat.loopEnabled(this));
            swHarness.setOnCheckedChangeListener((b, on) -> {
                // cancelHarness sets harnessSilent around its own setChecked(false); the early
                // return keeps that programmatic change from calling setLoop or logging a second
                // time.
                if (harnessSilent) return;
                // Turning the switch on without a saved AgentConfig opens the key dialog instead.
                // The switch stays visually on, and the loop is not enabled until the dialog saves
                // a key.
                if (on && online.sybevo.vpn.AgentConfig.load(this) == null) {
                    askHarnessKey(swHarness);
                    return;
                }
                online.sybevo.vpn.SvyazChat.setLoop(this, on);
                store.appendLog(on
                    ? "харнес: включён (агент на телефоне)"
                    : "харнес: выключен (через мост)");
            });
        }
        // These diagnostics fields are declared further down in the class but assigned here,
        // before the first refreshDiag.
        diagSwitch = findViewById(R.id.swDiag);
        diagState = findViewById(R.id.diagState);
        diagShotState = findViewById(R.id.diagShotState);
        diagSwitch.setChecked(DiagService.enabled(this));
        diagSwitch.setOnCheckedChangeListener((b, on) -> {
            DiagService.setEnabled(this, on);
            store.appendLog(on ? "диагностика: включена" : "диагностика: выключена человеком");
            refreshDiag();
            // Binding starts only when the switch is turned on and the phone is not registered
            // yet. The refreshDiag just above already shows "привязываю телефон…", because the
            // state is enabled, unregistered and without an error.
            if (on && !DiagService.registered(this)) bindDiagInBackground();
        });
        View rowDiagShot = findViewById(R.id.rowDiagShot);
        if (rowDiagShot != null) rowDiagShot.setOnClickListener(v -> askShotConsent());
        rstState = findViewById(R.id.rstState);
        View rowRst = findViewById(R.id.rowRst);
        if (rowRst != null) rowRst.setOnClickListener(v -> runRstCheck());
        refreshDiag();

        // These two listeners are attached only now, long after their setChecked calls. Each saves
        // the flag and asks TunnelService.applyChannels to apply the updated store.
        swUpd.setOnCheckedChangeListener((b, on) -> {
            store.setNotifUpd(on);
            online.sybevo.vpn.TunnelService.applyChannels(this, store);
        });
        swChat.setOnCheckedChangeListener((b, on) -> {
            store.setNotifChat(on);
            online.sybevo.vpn.TunnelService.applyChannels(this, store);
        });

        View rowHistory = findViewById(R.id.rowHistory);
        if (rowHistory != null) rowHistory.setOnClickListener(v ->
                startActivity(new android.content.Intent(this, JournalActivity.class)));

        version = findViewById(R.id.sVersion);
        // The version text "1.306 (306)" is written out here, and "1.306" also appears in
        // checkUpdateNow, showConnState and checkRollback; these texts must change with the
        // version. The numeric code comes from BuildConfig.VERSION_CODE.
        version.setText("1.306 (306)");
        // Долгий тап по версии тоже открывает журнал
        version.setOnLongClickListener(v -> {
            startActivity(new android.content.Intent(this, JournalActivity.class));
            return true;
        });

        // Обновления: онлайн-проверка и скачанный, но не установленный файл.
        // Сами проверяем при заходе, но не чаще раза в минуту
        updState = findViewById(R.id.sUpdState);
        updPartRow = findViewById(R.id.rowUpdPart);
        updPartText = findViewById(R.id.sUpdPart);
        // Shows the last stored outcome at once, before the automatic check below can replace it.
        renderUpdate();
        View rowUpdState = findViewById(R.id.rowUpdState);
        if (rowUpdState != null) rowUpdState.setOnClickListener(v -> checkUpdateNow(true));
        View clearPart = findViewById(R.id.bUpdPartClear);
        if (clearPart != null) clearPart.setOnClickListener(v -> {
            // Updater.clearPart returns the number of bytes freed. The toast appears only when
            // that is above zero, but the row is always redrawn so it hides once nothing is left.
            long freed = Updater.clearPart(this);
            if (freed > 0) android.widget.Toast.makeText(this,
                    "Файл обновления удалён, освобождено " + Updater.mbRu(freed) + " МБ",
                    android.widget.Toast.LENGTH_SHORT).show();
            renderUpdate();
        });
        // Automatic check on entry, limited to once a minute; tapping the status row calls it with
        // force=true.
        checkUpdateNow(false);

        wireHelpSection();   // под-экран «Помощь и восстановление»
        View rowHow = findViewById(R.id.rowHowItWorks);
        if (rowHow != null) rowHow.setOnClickListener(v ->
                startActivity(new android.content.Intent(this, HowItWorksActivity.class)));
        clearResult = findViewById(R.id.clearResult);
        View rowClear = findViewById(R.id.rowClearCache);
        if (rowClear != null) rowClear.setOnClickListener(v -> clearCache());

        // The observer fires whenever the registry changes, and the direct call applies the
        // current registry right away for the first render.
        UiRegistry.observeScreen(this, this::applyRegistryUi);
        applyRegistryUi(this);
    }

    /** Тумблер харнеса и его подсказка видны, только если реестр интерфейса это разрешает. */
    private void applyRegistryUi(SettingsActivity a) {
        // The activity arrives as a parameter to match the observer callback, so views are looked
        // up on a rather than on this.
        View sw = a.findViewById(R.id.swHarness);
        // Without the switch the method returns early and leaves the hint's visibility unchanged.
        if (sw == null) return;
        boolean allowed = UiRegistry.allows("settings", "harness");
        sw.setVisibility(allowed ? View.VISIBLE : View.GONE);
        View hint = a.findViewById(R.id.harnessHint);
        if (hint != null) hint.setVisibility(allowed ? View.VISIBLE : View.GONE);
    }

    private void renderUpdate() {
        // Stops when the status view is missing, and then the downloaded-file row is not redrawn
        // either.
        if (updState == null) return;
        updState.setText(updateText());
        renderUpdatePart();
    }

    /** Строка про скачанный файл обновления: видна, только если есть что показать. */
    private void renderUpdatePart() {
        if (updPartRow == null || updPartText == null) return;
        // Combines three inputs: Updater's own line about a partial file, the build code of a
        // ready download from the store, and the bytes on disk.
        long have = Updater.haveBytes(this);
        String line = Updater.partLine(this);
        int readyVc = store.updReadyVc();
        // Case one: no part line, a ready build newer than BuildConfig.VERSION_CODE (306, the code
        // shown in the version label), and bytes present. For example, readyVc 307, name "1.307"
        // and 50 MB on disk give "обновление 1.307 скачано, но не установлено · занимает …". A
        // ready file for this build or an older one is not mentioned.
        if (line.isEmpty() && readyVc > BuildConfig.VERSION_CODE && have > 0) {
            line = "обновление" + (store.updReadyName().isEmpty() ? "" : " " + store.updReadyName())
                    + " скачано, но не установлено · занимает " + Updater.mbRu(have) + " МБ";
        } else if (!line.isEmpty()) {
            line = line + " · занимает " + Updater.mbRu(have) + " МБ";
        }
        updPartRow.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
        updPartText.setText(line);
    }

    private String updateText() {
        String kind = store.updKind();
        long checkedAt = store.updCheckedAt();
        // A status sentence is built only when both a check time and an outcome kind are stored;
        // otherwise the prompt to tap and check is shown.
        if (checkedAt > 0 && !kind.isEmpty()) {
            String time = DateFormat.format("HH:mm", checkedAt).toString();
            // Updater.ringLabel's result is inserted as given into both the "latest" and
            // "available" sentences.
            String ring = Updater.ringLabel(store.updRing());
            if ("latest".equals(kind)) {
                return "последняя" + ring + ", проверено " + time;
            }
            if ("available".equals(kind)) {
                return "доступна " + (store.updName().isEmpty() ? "новая версия" : store.updName())
                        + " — кнопка «Обновить» на главном" + ring + " · проверено " + time;
            }
            // Any kind other than "latest" or "available" is reported as a failed check, with the
            // stored error or a generic reason.
            return "не смог проверить: "
                    + (store.updError().isEmpty() ? "неизвестная причина" : store.updError())
                    + " · проверено " + time;
        }
        return "обновление ещё не проверялось — нажми, чтобы проверить";
    }

    private void checkUpdateNow(boolean force) {
        if (updBusy) return;
        long checkedAt = store.updCheckedAt();
        // Throttle trace: a stored check 30 s ago and force=false is below 60000 ms, so nothing
        // happens. force=true skips this test but still respects updBusy.
        if (!force && checkedAt > 0 && System.currentTimeMillis() - checkedAt < 60000L) return;
        updBusy = true;
        if (updState != null) updState.setText("проверяю обновление…");
        // The callback hops to the UI thread before touching fields or views, because the stored
        // outcome is then rendered.
        Updater.check(this, (info, err) -> runOnUiThread(() -> {
            updBusy = false;
            if (isFinishing() || isDestroyed()) return;
            long now = System.currentTimeMillis();
            // Order of outcomes: an error wins; then an update is available; then a server answer
            // without an update. When both info and err are null, the result is recorded as
            // "latest" with this build's own code and name.
            if (err != null) {
                store.setUpdateOutcome(now, "error", 0, "", err, "");
            } else if (info != null && info.hasUpdate) {
                store.setUpdateOutcome(now, "available", info.versionCode, info.versionName, "", info.ring);
            } else if (info != null) {
                store.setUpdateOutcome(now, "latest", info.serverCode, info.versionName, "", info.ring);
            } else {
                store.setUpdateOutcome(now, "latest", BuildConfig.VERSION_CODE, "1.306", "", "");
            }
            // The last-check time is saved separately after the outcome is stored; both use the
            // same now value.
            store.setLastUpdateCheck(now);
            renderUpdate();
        }));
    }

    /**
     * Must be set only around a programmatic setChecked call, because the listener reads it while
     * setChecked runs.
     */
    private boolean harnessSilent;   // гасим тумблер без повторного срабатывания слушателя

    /** Спросить ключ модели для харнеса; пустой ввод или отмена гасят тумблер. */
    private void askHarnessKey(Switch sw) {
        // The dialog cannot be dismissed by back or an outside tap, so every exit goes through
        // Save or Cancel, and both decide the switch state.
        android.widget.EditText box = new android.widget.EditText(this);
        box.setSingleLine(true);
        box.setHint("ключ модели (DeepSeek, OpenAI)");
        // 18 dp turned into pixels; at a density of 2.0 that is 36 px on each side.
        int pad = Math.round(18 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(this)
            .setTitle("Ключ модели")
            .setMessage("Харнес отвечает с телефона вашим ключом модели, сервер не участвует. "
                + "Ключ хранится на телефоне. Спросим один раз — дальше помним. Провайдера "
                + "и модель можно сменить в «Агент: ключ модели и диалог».")
            .setView(box)
            .setCancelable(false)
            .setPositiveButton("Сохранить", (d, w) -> {
                String key = box.getText().toString().trim();
                // An empty or whitespace-only entry counts as Cancel: the loop stays off and the
                // switch is turned back off.
                if (key.isEmpty()) { cancelHarness(sw); return; }
                online.sybevo.vpn.AgentConfig.save(this, 0, null, null, key);
                online.sybevo.vpn.SvyazChat.setLoop(this, true);
                // Redraws the agent section so the row title is chosen again from the newly saved
                // config.
                applyAgentAccess();
                store.appendLog("харнес: включён, ключ модели сохранён на телефоне");
                android.widget.Toast.makeText(this, "Ключ модели сохранён, харнес включён",
                    android.widget.Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Отмена", (d, w) -> cancelHarness(sw))
            .show();
    }

    private void cancelHarness(Switch sw) {
        // Does nothing when no switch is passed, so the loop flag is left untouched as well.
        if (sw == null) return;
        online.sybevo.vpn.SvyazChat.setLoop(this, false);
        // The flag wraps setChecked because CompoundButton calls the change listener synchronously
        // inside setChecked; clearing it afterwards lets later user taps work normally.
        harnessSilent = true;
        sw.setChecked(false);
        harnessSilent = false;
        store.appendLog("харнес: не включаю — ключа модели нет");
    }

    private android.widget.TextView diagState;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the auto-connect location request is handled here; any other request code is left
        // to the superclass.
        if (requestCode != REQ_NETAUTO_LOCATION) return;
        // An empty or null result array, as from an interrupted request, counts as denied.
        boolean granted = grantResults != null && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The pending switch is taken and the field cleared before branching, so both outcomes
        // consume it exactly once.
        CompoundButton pending = netAutoPending;
        netAutoPending = null;
        if (granted) {
            // The switch is already on from the user's tap, so only the setting, the log and
            // NetWatchService need updating.
            applyNetAuto(true);
        } else {
            // Без разрешения тип сети не узнать — не включаем и возвращаем тумблер назад
            store.appendLog("авто-подключение: без разрешения «Местоположение» тип сети "
                + "не узнать — не включаю");
            Toast.makeText(this, "Без разрешения «Местоположение» система не говорит, "
                + "есть ли в сети пароль. Авто-подключение осталось выключенным.",
                Toast.LENGTH_LONG).show();
            if (pending != null) {
                // The listener is removed before unchecking, so rolling back does not call
                // applyNetAuto(false) or log a user action; bindNetAuto then restores the normal
                // listener.
                pending.setOnCheckedChangeListener(null);
                pending.setChecked(false);
                bindNetAuto((Switch) pending);
            }
        }
    }

    /** Можно ли узнать, есть ли у Wi-Fi пароль: да, если есть разрешение «Местоположение»
     *  или текущая сеть не считается неизвестной (securityOf == 2). */
    static boolean hasWifiTypeInfo(android.content.Context ctx) {
        // A granted fine-location permission is enough. If checking it throws, the error is
        // swallowed and the answer falls back to NetWatchService.securityOf.
        try {
            if (ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) return true;
        } catch (Throwable ignored) { }
        return NetWatchService.securityOf(ctx) != 2;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshA11y();
        refreshConn();
        refreshBattery();
        refreshDiag();
        refreshSplit();
        refreshAlwaysOn();
        applyAgentAccess();
    }

    /**
     * Привязывает тумблер авто-подключения. Если тип сети узнать нельзя, сначала просим
     * разрешение «Местоположение»; решение применяем в onRequestPermissionsResult.
     */
    private void bindNetAuto(Switch sw) {
        sw.setOnCheckedChangeListener((b, on) -> {
            // Turning off, or turning on when the Wi-Fi type is already known, applies at once.
            // Otherwise the switch stays visually on while the permission dialog is open.
            if (on && !hasWifiTypeInfo(this)) {
                netAutoPending = b;
                requestPermissions(
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQ_NETAUTO_LOCATION);
                return;
            }
            applyNetAuto(on);
        });
    }

    private void applyNetAuto(boolean on) {
        store.setNetAuto(on);
        // Turning off also resets the stored off-key to an empty value before logging.
        if (!on) store.setNetAutoOffKey("");
        store.appendLog(on
            ? "авто-подключение: включено человеком — на Wi-Fi без пароля защита поднимется сама"
            : "авто-подключение: выключено человеком — сама защита больше не включается");
        // Called last so NetWatchService sees the saved value.
        NetWatchService.sync(this);
    }

    private void wireHelpSection() {
        // These views are kept in fields because checkRollback, say, sendJournal and
        // refreshConnValue update them later from callbacks.
        helpRollbackRow = findViewById(R.id.rowHelpRollback);
        helpRollbackVersion = findViewById(R.id.helpRollbackVersion);
        helpRollbackState = findViewById(R.id.sHelpRollbackState);
        helpConnValue = findViewById(R.id.helpConnValue);
        helpJournalState = findViewById(R.id.sHelpJournalState);

        View support = findViewById(R.id.rowHelpSupport);
        if (support != null) support.setOnClickListener(v -> ChatActivity.openSupport(this));
        if (helpRollbackRow != null) helpRollbackRow.setOnClickListener(v -> onRollbackClick());

        refreshConnValue();
        View conn = findViewById(R.id.rowHelpConn);
        if (conn != null) conn.setOnClickListener(v -> showConnState());
        View journal = findViewById(R.id.rowHelpJournal);
        if (journal != null) journal.setOnClickListener(v -> sendJournal());
        View policy = findViewById(R.id.rowHelpPolicy);
        if (policy != null) policy.setOnClickListener(v ->
                startActivity(new android.content.Intent(this, PolicyActivity.class)));
        View keyRow = findViewById(R.id.rowHelpKey);
        refreshHelpKeyState();
        if (keyRow != null) keyRow.setOnClickListener(v -> showManualKeyDialog());

        // Runs asynchronously. Until it answers, the rollback row keeps its layout visibility, and
        // rollbackInfo stays null, so taps do nothing.
        checkRollback();   // строка отката видна, только если нашлась версия старше текущей
    }

    /** Подпись строки «Свой ключ доступа»: вписан руками или выдаётся сам. */
    private void refreshHelpKeyState() {
        android.widget.TextView v = findViewById(R.id.helpKeyState);
        if (v == null) return;
        // Shown as entered by the user only when the source is "manual" and a key is actually
        // stored; a manual source without a key reads as issued automatically.
        v.setText("manual".equals(store.keySrc()) && store.hasKey()
                ? "введён вами" : "выдаётся сам");
    }

    /**
     * Строка «Свой ключ доступа». Обычно ключ выдаётся сам (AutoKey); вписанный руками
     * сохраняется с источником manual, а «Получать сам» снимает его и снова запрашивает ключ.
     */
    private void showManualKeyDialog() {
        android.widget.EditText input = new android.widget.EditText(this);
        input.setSingleLine(true);
        input.setHint("ключ доступа");
        int pad = Math.round(18 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);
        // The current manual key is filled in for editing, and only in that case is the "Получать
        // сам" button offered.
        boolean haveManual = "manual".equals(store.keySrc()) && store.hasKey();
        if (haveManual) input.setText(store.key());

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Свой ключ доступа")
                .setMessage("Обычно ключ не нужен: приложение получает его само по устройству. "
                        + "Впиши свой, только если у тебя свой сервер или ключ выдали руками. "
                        + "Ключ хранится на телефоне.")
                .setView(input)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null);
        if (haveManual) b.setNeutralButton("Получать сам", (d, w) -> {
            // Clearing the key and its source before requesting means the label shows automatic
            // even if the request then fails.
            store.setKey("", "");
            store.appendLog("ключ: ручной снят человеком — снова выдаётся по устройству");
            refreshHelpKeyState();
            android.widget.Toast.makeText(this, "Спрашиваю ключ у сервера…",
                    android.widget.Toast.LENGTH_SHORT).show();
            // The request result arrives off the UI thread and is moved back with runOnUiThread.
            // Both outcomes refresh the label, but only success restarts the tunnel.
            AutoKey.request(this, store, true, true, (got, msg) -> runOnUiThread(() -> {
                if (got) {
                    refreshHelpKeyState();
                    android.widget.Toast.makeText(this, "Ключ получен — выдаётся сам",
                            android.widget.Toast.LENGTH_SHORT).show();
                    restartTunnelIfOn();
                } else {
                    refreshHelpKeyState();
                    android.widget.Toast.makeText(this, "Ключ не получен: "
                                    + (msg == null || msg.isEmpty() ? "нет связи" : msg)
                                    + " — на главной есть «Повторить»",
                            android.widget.Toast.LENGTH_LONG).show();
                }
            }));
        });

        AlertDialog dialog = b.create();
        // своя обработка «Сохранить», чтобы пустой ключ не закрывал диалог
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String key = input.getText().toString().trim();
                    if (key.isEmpty()) {
                        android.widget.Toast.makeText(this, "Ключ пустой — сохранять нечего",
                                android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The key is saved with source "manual", which refreshHelpKeyState and the
                    // next dialog use to recognise a hand-entered key.
                    store.setKey(key, "manual");
                    store.appendLog("ключ: вписан человеком вручную (в «Помощи и восстановлении»)");
                    refreshHelpKeyState();
                    dialog.dismiss();
                    android.widget.Toast.makeText(this, "Ключ сохранён",
                            android.widget.Toast.LENGTH_SHORT).show();
                    restartTunnelIfOn();
                }));
        dialog.show();
    }

    /** Перезапустить туннель с новым ключом, если он включён или подключается. */
    private void restartTunnelIfOn() {
        String state = store.state();
        // Only the states "on", "connecting" and "error" lead to a restart; in any other state the
        // new key is simply used the next time the tunnel starts.
        if (!"on".equals(state) && !"connecting".equals(state) && !"error".equals(state)) return;
        // STOP goes through startService, while the delayed START uses startForegroundService,
        // both with explicit actions on TunnelService.
        startService(new Intent(this, TunnelService.class)
                .setAction("online.sybevo.vpn.STOP"));
        // даём туннелю остановиться перед новым запуском
        new Handler(getMainLooper()).postDelayed(() -> startForegroundService(new Intent(this,
                TunnelService.class).setAction("online.sybevo.vpn.START")), 1200);
    }

    private void refreshConnValue() {
        if (helpConnValue == null) return;
        // Reads TunnelService's static lastState and lastProbeAt. For example, "on" with a probe
        // at 14:05 gives "подключено, сигнал 14:05", and with no probe yet just "подключено".
        String word = stateWord(TunnelService.lastState);
        long probe = TunnelService.lastProbeAt;
        String tail = probe <= 0 ? "" : ", сигнал " + DateFormat.format("HH:mm", probe);
        helpConnValue.setText(word + tail);
    }

    private void showConnState() {
        String ring = store.updRing();
        String place = "";
        // Any failure while reading the cached node is ignored, so place stays empty and the
        // dialog shows "не выбран".
        try {
            Nodes.Node cur = Nodes.cachedCurrent(this, store.nodeId());
            if (cur != null) place = cur.place();
        } catch (Throwable ignored) { }

        long probe = online.sybevo.vpn.TunnelService.lastProbeAt;
        // The probe time appears as HH:mm, with the round-trip milliseconds appended only when
        // lastProbeMs is above zero, as in "14:05 · 120 мс".
        String last = probe <= 0 ? "ещё не было"
                : DateFormat.format("HH:mm", probe).toString()
                + (online.sybevo.vpn.TunnelService.lastProbeMs > 0
                ? " · " + online.sybevo.vpn.TunnelService.lastProbeMs + " мс" : "");
        String body = "Версия: 1.306 (306)"
                + "\nКольцо: " + (ring == null || ring.isEmpty() ? "неизвестно" : ring)
                + "\nУзел: " + (place.isEmpty() ? "не выбран" : place)
                + "\nПоследний сигнал: " + last;
        new AlertDialog.Builder(this)
                .setTitle("Состояние подключения")
                .setMessage(body)
                .setPositiveButton("Закрыть", null)
                .show();
    }

    /** «Отправить журнал в поддержку»: отправка в фоне, итог — в строке под пунктом. */
    private void sendJournal() {
        if (journalBusy) return;
        journalBusy = true;
        if (helpJournalState != null) {
            helpJournalState.setVisibility(View.VISIBLE);
            helpJournalState.setText("собираю журнал и отправляю…");
        }
        // Support.send runs on a named worker thread with the application context, so it does not
        // hold this activity while waiting.
        new Thread(() -> {
            Support.Result r = Support.send(getApplicationContext());
            runOnUiThread(() -> {
                // The busy flag is cleared before the finishing check, so a later screen can send
                // again even if this one closed meanwhile.
                journalBusy = false;
                if (isFinishing() || isDestroyed()) return;
                if (helpJournalState != null) {
                    helpJournalState.setVisibility(View.VISIBLE);
                    if (r.ok) {
                        // A ticket number is shown only when it is above zero; otherwise just
                        // "отправлено".
                        helpJournalState.setText(r.ticket > 0
                                ? "отправлено, обращение №" + r.ticket : "отправлено");
                    } else {
                        helpJournalState.setText("не ушло: " + (r.error == null || r.error.isEmpty()
                                ? "нет связи" : r.error) + " — отправится само, когда связь появится");
                    }
                }
            });
        }, "help-journal").start();
    }

    /** Слово для состояния туннеля. */
    private static String stateWord(String state) {
        // Comparing against literals keeps a null state valid: it falls through to "выключено", as
        // does any unknown value.
        if ("on".equals(state)) return "подключено";
        if ("connecting".equals(state)) return "подключение";
        if ("error".equals(state)) return "ошибка";
        return "выключено";
    }

    /** Найти прошлую версию для отката и показать строку, если она старше текущей. */
    private void checkRollback() {
        // The result comes back through a callback and is moved to the UI thread before any field
        // or view changes.
        PrevVersion.find(this, (info, err) -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            int cur = PrevVersion.codeOf("1.306");
            int candidate = info == null ? 0 : PrevVersion.codeOf(info.versionName);
            // Trace: if codeOf gives 0 for the candidate, or a value not below the current one,
            // nothing is offered. Only a positive, strictly smaller code shows the row and keeps
            // info for onRollbackClick.
            boolean offer = info != null && candidate > 0 && candidate < cur;   // только назад
            rollbackInfo = offer ? info : null;
            if (helpRollbackRow != null) {
                helpRollbackRow.setVisibility(offer ? View.VISIBLE : View.GONE);
                if (offer && helpRollbackVersion != null) helpRollbackVersion.setText(info.versionName);
            }
            // The status line under the row is hidden only when no rollback is offered, so a
            // message left over from an install attempt stays visible next to an offered row.
            if (helpRollbackState != null && !offer) helpRollbackState.setVisibility(View.GONE);
            if (!offer && err != null) store.appendLog("откат: прошлую версию не нашёл — " + err);
        }));
    }

    private void onRollbackClick() {
        // The field is copied to a final local so the install and its messages all refer to the
        // same version, even if checkRollback replaces the field meanwhile.
        final PrevVersion.Info info = rollbackInfo;
        if (info == null || rollbackBusy) return;
        rollbackBusy = true;
        // The row is disabled for the whole install and re-enabled in done, whatever the outcome.
        if (helpRollbackRow != null) helpRollbackRow.setEnabled(false);
        say("ищу файл " + info.versionName + "…");
        PrevVersion.install(this, info, new PrevVersion.InstallCallback() {
            // Progress texts from the installer arrive off the UI thread and are each shown
            // through say.
            @Override public void stage(String stage) { runOnUiThread(() -> say(stage)); }
            @Override public void done(boolean ok, String message) {
                runOnUiThread(() -> {
                    rollbackBusy = false;
                    if (helpRollbackRow != null) helpRollbackRow.setEnabled(true);
                    say(message);
                    if (!ok) offerManual();   // не вышло — предлагаем поставить вручную
                });
            }
        });
    }

    private void say(String text) {
        // Makes the status line visible on each message, because checkRollback may have hidden it.
        if (helpRollbackState == null) return;
        helpRollbackState.setVisibility(View.VISIBLE);
        helpRollbackState.setText(text);
    }

    /** Ручной путь отката: сайт или карточка в RuStore. */
    private void offerManual() {
        // Offers two external destinations, each opened through openLink; closing the dialog does
        // nothing else.
        new AlertDialog.Builder(this)
                .setTitle("Не удалось скачать прошлую версию")
                .setMessage("Поставить вручную можно так: скачать APK на сайте example-vpn.example/vpn "
                        + "или открыть карточку в RuStore (она заработает после публикации приложения).")
                .setPositiveButton("Сайт", (d, w) -> openLink("https://example-vpn.example/vpn"))
                .setNeutralButton("RuStore", (d, w) -> openLink("https://www.rustore.ru/catalog/app/online.sybevo.vpn"))
                .setNegativeButton("Закрыть", null)
                .show();
    }

    /** Открыть ссылку во внешнем браузере. */
    private void openLink(String url) {
        try {
            // When no app can handle the view intent, startActivity throws and the toast repeats
            // the address for the user.
            startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(url)));
        } catch (Exception e) {
            android.widget.Toast.makeText(this, "Браузер не открылся: " + url,
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    // ===== Постоянная защита (Always-on VPN) =============================
    private android.widget.TextView alwaysOnValue;

    private void addAlwaysOnRow() {
        // Only the row's click and the first label fill happen here; onResume calls
        // refreshAlwaysOn again, because the choice is made in the system screen.
        View row = findViewById(R.id.rowAlwaysOn);
        alwaysOnValue = findViewById(R.id.alwaysOnValue);
        if (row != null) row.setOnClickListener(v -> askAlwaysOn());
        refreshAlwaysOn();
    }

    /** Пакет, выбранный в системе как постоянный VPN; при ошибке — пусто. */
    private String alwaysOnPackage() {
        try {
            // Reads the secure setting that names the app chosen for always-on VPN. Any exception
            // becomes an empty string.
            return android.provider.Settings.Secure.getString(getContentResolver(),
                    "always_on_vpn_app");
        } catch (Throwable t) {
            return "";
        }
    }

    private void refreshAlwaysOn() {
        if (alwaysOnValue == null) return;
        // getPackageName().equals also treats a null setting value as not ours.
        boolean ours = getPackageName().equals(alwaysOnPackage());
        alwaysOnValue.setText(ours ? "включена" : "не включена");
    }

    /** Объяснить, что такое постоянный VPN, и предложить открыть системные настройки VPN. */
    private void askAlwaysOn() {
        // The explanation depends on whether this package is already the one set in the system;
        // both variants lead to the same system screen.
        String cur = alwaysOnPackage();
        boolean ours = getPackageName().equals(cur);
        String body = ours
                ? "Постоянный VPN включён для «Связи»: Android поднимает туннель сам после перезагрузки и смены сети. Отключаруется на том же системном экране."
                : "В системном экране VPN выбери «СВЯЗЬ» и включи «Постоянный VPN». После этого Android сам поднимает туннель после перезагрузки и смены сети, а чужое VPN-приложение слот молча не забирает.\n\n"
                + "Хочешь строже — там же «Блокировать соединения без VPN»: без туннеля интернета не будет вовсе.";
        new AlertDialog.Builder(this)
                .setTitle("Постоянная защита")
                .setMessage(body)
                .setPositiveButton("Открыть настройки VPN", (d, w) -> openVpnSettings())
                .setNegativeButton("Закрыть", null)
                .show();
    }

    /** Открыть системный экран VPN; если не открылся — сказать об этом. */
    private void openVpnSettings() {
        try {
            // Starts the system VPN settings screen; on failure the toast names only the exception
            // class.
            startActivity(new android.content.Intent(android.provider.Settings.ACTION_VPN_SETTINGS));
        } catch (Throwable t) {
            android.widget.Toast.makeText(this,
                    "Системный экран VPN не открылся: " + t.getClass().getSimpleName(),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    // === дебаг-вход в проверку агента ==================

    private void addDebugAgentRow() {
        android.view.ViewGroup body = findViewById(R.id.settingsBody);
        if (body == null) return;

        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setClickable(true);
        row.setFocusable(true);
        float dp = getResources().getDisplayMetrics().density;
        int vPad = (int) (14 * dp);
        row.setPadding(0, vPad, 0, vPad);

        android.widget.TextView label = new android.widget.TextView(this);
        label.setText("Проверка агента (debug)");
        label.setTextSize(14f);
        label.setTextColor(getResources()
                .getColor(R.color.sv_txt, getTheme()));
        label.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(label);

        android.widget.TextView arrow = new android.widget.TextView(this);
        arrow.setText("▸");
        arrow.setTextSize(13f);
        arrow.setTextColor(getResources()
                .getColor(R.color.sv_text_ter, getTheme()));
        row.addView(arrow);

        android.widget.TextView hint = new android.widget.TextView(this);
        hint.setText("Отправляет вопрос новому циклу (SvyazChat → AgentLoop) без входа в "
                + "личный чат: показывает шаги инструментов, ответ и время в миллисекундах.");
        hint.setTextSize(12f);
        hint.setTextColor(0xFF8FA3B8);
        hint.setPadding(0, 0, 0, (int) (8 * dp));

        row.setOnClickListener(v -> {
            try {
                android.content.Intent i = new android.content.Intent();
                i.setClassName(this,
                        "online.sybevo.vpn.DebugAgentCheckActivity");
                startActivity(i);
            } catch (Exception e) {
                android.widget.Toast.makeText(this,
                        "Экран проверки не открылся: " + e, android.widget.Toast.LENGTH_LONG).show();
            }
        });

        body.addView(row);
        body.addView(hint);
    }

    // === диагностика ==============================

    /** Привязать телефон к серверу диагностики в фоне и записать итог в журнал. */
    private void bindDiagInBackground() {
        new Thread(() -> {
            // DiagService.bind runs on a named worker thread; its result is logged and the
            // diagnostics row redrawn on the UI thread.
            DiagService.Reg r = DiagService.bind(this);
            runOnUiThread(() -> {
                // Only isFinishing is checked here, while most other callbacks in this screen also
                // check isDestroyed.
                if (isFinishing()) return;
                store.appendLog(r.ok
                    ? "диагностика: телефон привязан сервером"
                        + (r.name.isEmpty() ? "" : " (" + r.name + ")")
                    : "диагностика: привязка не удалась — " + r.why);
                refreshDiag();
            });
        }, "diag-bind").start();
    }

    /**
     * Request code for the screen-capture consent intent, matched in onActivityResult.
     */
    private static final int REQ_SHOT = 7102;
    private Switch diagSwitch;
    private TextView diagShotState;
    private TextView rstState;
    /**
     * True from the start of runRstCheck until showRstResult's UI-thread block clears it; every
     * path of the worker thread ends in showRstResult.
     */
    private boolean rstBusy;

    /** Открыть диалог разрешения MediaProjection; согласие ловим в onActivityResult. */
    private void askShotConsent() {
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Without a MediaProjectionManager, a toast explains that capture is unavailable and no
        // dialog opens.
        if (mpm == null) {
            android.widget.Toast.makeText(this, "Захват экрана недоступен на этом устройстве",
                android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The result arrives in onActivityResult under REQ_SHOT; if even starting the dialog
            // fails, a toast shows the exception.
            startActivityForResult(mpm.createScreenCaptureIntent(), REQ_SHOT);
        } catch (Exception e) {
            android.widget.Toast.makeText(this, "Диалог разрешения не открылся: " + e,
                android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** Перечитать состояние диагностики и разрешения на снимок экрана. */
    private void refreshDiag() {
        // Views are looked up again when missing, because this is called from onResume and from
        // callbacks, not only after onCreate.
        if (diagState == null) diagState = findViewById(R.id.diagState);
        if (diagShotState == null) diagShotState = findViewById(R.id.diagShotState);
        if (diagSwitch == null) diagSwitch = findViewById(R.id.swDiag);
        boolean registered = DiagService.registered(this);
        boolean enabled = DiagService.enabled(this);
        // setChecked notifies the listener only when the value really changes, so applying the
        // same stored value does not log again.
        if (diagSwitch != null) diagSwitch.setChecked(enabled);
        if (diagState != null) {
            String err = DiagService.lastError(this);
            String name = DiagService.deviceName(this);
            String nameTail = name.isEmpty() ? "" : " · " + name;
            String line;
            // Status matrix. Not registered: "не привязано" when off, binding in progress when on
            // without an error, otherwise the error text. Registered: off shows "выключена", on
            // shows waiting or the error, with the device name where one is known.
            if (!registered) {
                if (!enabled) line = "не привязано";
                else if (err.isEmpty()) line = "привязываю телефон…";
                else line = "не привязано — " + err;
            } else if (!enabled) {
                line = "выключена" + nameTail;
            } else if (err.isEmpty()) {
                line = "включена, ждёт вопросов" + nameTail;
            } else {
                line = "включена · " + err;
            }
            long seen = DiagService.lastSeen(this);
            if (enabled && seen > 0) {
                // lastSeen is in seconds, so now in milliseconds is divided by 1000 and the gap by
                // 60. For example, a gap of 1000 s gives 16 minutes, and anything below a minute,
                // or a negative gap, shows "только что".
                long min = Math.max(0L, (System.currentTimeMillis() / 1000L - seen) / 60L);
                line = line + " · был на связи " + (min == 0 ? "только что" : min + " мин назад");
            }
            diagState.setText(line);
            // Highlighted only when diagnostics is enabled and there is no error; every other
            // state is dimmed.
            diagState.setTextColor(getResources()
                    .getColor(enabled && err.isEmpty() ? R.color.sv_apricot : R.color.sv_text_dim, getTheme()));
        }
        if (diagShotState != null) {
            boolean ready = DiagShot.ready();
            // Reflects only DiagShot.ready() at the moment of refresh.
            diagShotState.setText(ready ? "разрешён до перезапуска" : "не разрешён");
            diagShotState.setTextColor(getResources()
                    .getColor(ready ? R.color.sv_apricot : R.color.sv_text_dim, getTheme()));
        }
    }

    /** Проверка RST: сервер открывает попытку, телефон стучится на выданный порт,
     *  сервер по отчёту выносит вердикт. Нажал → «проверяю…» → исход. */
    private void runRstCheck() {
        if (rstBusy) return;
        if (rstState == null) rstState = findViewById(R.id.rstState);
        if (rstState == null) return;
        // The check needs a registered diagnostics binding; without it a hint is shown and no
        // thread starts.
        if (!DiagService.registered(this)) {
            rstState.setText("нужна привязка диагностики");
            rstState.setTextColor(getResources()
                    .getColor(R.color.sv_text_dim, getTheme()));
            android.widget.Toast.makeText(this,
                    "Сначала включи «Удалённую диагностику»", android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        rstBusy = true;
        rstState.setText("проверяю…");
        rstState.setTextColor(getResources()
                .getColor(R.color.sv_text_dim, getTheme()));

        new Thread(() -> {
            // Host and a default port are both derived from the same base address; the port may
            // later be replaced by the one the server returns.
            String url = online.sybevo.vpn.RstDiag.host("https://example-vpn.example/vpn/app/diag");
            int port = online.sybevo.vpn.RstDiag.port("https://example-vpn.example/vpn/app/diag");
            android.util.Log.i("SVYAZ-DIAG", "RST: старт проверки, узел " + url + ":" + port);
            // Step one: ask the server to open an attempt with an empty JSON body.
            DiagService.Reply s = DiagService.post(this, "/rst/start", "{}");
            android.util.Log.i("SVYAZ-DIAG", "RST: start -> " + s.code + " " + s.text);
            if (!s.ok()) {
                // Error text by reply code: 0 means no answer (shown with any text the reply
                // carries), 404 and 503 get fixed explanations, and any other code is quoted as
                // is.
                showRstResult("no_data", 0, 0, 0, "проверка не прошла: "
                        + (s.code == 0 ? (s.text.isEmpty() ? "нет связи с сервером" : s.text)
                        : s.code == 404 ? "проверка недоступна: сервер её пока не умеет"
                        : s.code == 503 ? "на сервере не настроен захват"
                        : "сервер ответил " + s.code));
                return;
            }
            String attempt = "";
            try {
                org.json.JSONObject o = new org.json.JSONObject(s.text);
                attempt = o.optString("id", "");
                // optInt keeps the default port when the reply has none; an unparsable reply
                // leaves attempt empty and stops on the next check.
                port = o.optInt("port", port);
            } catch (Exception ignored) { }
            if (attempt.isEmpty()) {
                showRstResult("no_data", 0, 0, 0, "сервер не выдал номер проверки");
                return;
            }

            // Step two: the phone connects to the issued host and port, and the result's ms, sent,
            // recv and serverErr go into the report.
            online.sybevo.vpn.RstProbe.Result r =
                online.sybevo.vpn.RstProbe.run(url, port, 4000, 3000);
            android.util.Log.i("SVYAZ-DIAG", "RST: проба " + r + " порт " + port);

            // Вердикт принимаем, только если ответ сервера разобран целиком
            String verdict = "no_data";
            int betaTtl = 0, baselineTtl = 0;
            org.json.JSONObject body = new org.json.JSONObject();
            try {
                body.put("id", attempt);
                body.put("err", r.serverErr());
                body.put("ms", r.ms);
                body.put("sent", r.sent);
                body.put("recv", r.recv);
                // Step three: the report carries the attempt id, so the server can match it to the
                // attempt it opened.
                DiagService.Reply rep = DiagService.post(this, "/rst/report", body.toString());
                if (rep.ok()) {
                    org.json.JSONObject res = new org.json.JSONObject(rep.text);
                    String got = res.optString("verdict", "no_data");
                    // baseline_ttl is read before the rst array, so it can be non-zero even when
                    // the verdict falls back to "no_data".
                    baselineTtl = res.optInt("baseline_ttl", 0);
                    try {
                        // TTL первого пришедшего RST
                        org.json.JSONArray rst = res.optJSONArray("rst");
                        if (rst != null && rst.length() > 0) betaTtl = rst.optJSONObject(0).optInt("ttl", 0);
                        verdict = got;
                    } catch (Exception ignored) { }
                }
            } catch (Exception ignored) { }

            showRstResult(verdict, betaTtl, baselineTtl, r.ms, null);
        }, "rst-check").start();
    }

    /**
     * Показать исход проверки RST и записать его в журнал; при ошибке вместо вердикта — её текст.
     */
    private void showRstResult(String verdict, int ttl, int baseline, int ms, String error) {
        // Runs on the worker thread. The text, hint and log line are prepared here, and only view
        // updates move to the UI thread. With an error there is no hint toast.
        String text = error != null ? error : online.sybevo.vpn.RstDiag.screen(verdict, ttl);
        String toast = error != null ? "" : online.sybevo.vpn.RstDiag.hint(verdict);
        android.util.Log.i("SVYAZ-DIAG", "RST: вердикт " + verdict + " ttl=" + ttl + " текст " + text);
        store.appendLog(error != null ? "диагностика RST: " + error
                : online.sybevo.vpn.RstDiag.journalLine(verdict, ttl, baseline, ms));
        runOnUiThread(() -> {
            rstBusy = false;
            if (isFinishing()) return;
            if (rstState != null) {
                rstState.setText(text);
                // RstDiag.colour returns a code: 2 becomes red, 1 becomes the OK colour, anything
                // else dimmed text.
                int colour = online.sybevo.vpn.RstDiag.colour(verdict);
                rstState.setTextColor(getResources().getColor(colour == 2
                        ? R.color.sv_red : colour == 1
                        ? R.color.sv_ok : R.color.sv_text_dim, getTheme()));
            }
            if (!toast.isEmpty()) {
                android.widget.Toast.makeText(this, toast, android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only the screen-capture consent is handled; other request codes go no further than the
        // superclass.
        if (req != REQ_SHOT) return;
        android.util.Log.i("SVYAZ-DIAG", "снимок: пришёл ответ на запрос разрешения, result=" + res);
        if (res == RESULT_OK) {
            // The result code and intent are handed to DiagShot.grant; the toast then reports
            // DiagShot.ready(), not just the result code.
            DiagShot.grant(this, res, data);
            android.widget.Toast.makeText(this, DiagShot.ready()
                ? "Снимок экрана разрешён — до перезапуска приложения"
                : "Разрешение не принято системой", android.widget.Toast.LENGTH_LONG).show();
        } else {
            android.widget.Toast.makeText(this, "Снимок экрана не разрешён",
                android.widget.Toast.LENGTH_SHORT).show();
        }
        // Called on both consent and refusal, so the capture status line always reflects
        // DiagShot.ready().
        refreshDiag();
    }

    // === очистка кэша ============================================

    /** Очистить кэш браузера и списков, затем показать человеку, что получилось. */
    private void clearCache() {
        // Ignored while a clear is running, and also when the result view is missing, because the
        // result is shown nowhere else.
        if (clearing || clearResult == null) return;
        clearing = true;
        clearResult.setVisibility(View.VISIBLE);
        clearResult.setTextColor(getResources()
                .getColor(R.color.sv_text_dim, getTheme()));
        clearResult.setText("чищу кэш…");
        try {
            // The web cache is cleared on the UI thread before the worker starts; a failure there
            // is ignored and does not stop the rest.
            BrowserActivity.clearWebCache(this);
        } catch (Throwable ignored) { }
        new Thread(() -> {
            Cleaner.Report r = null;
            try {
                // Any exception from Cleaner.run leaves r null; it is logged, and the UI then
                // shows a generic failure.
                r = Cleaner.run(this);
            } catch (Throwable e) {
                android.util.Log.w("BPVPN", "очистка кэша", e);
            }
            // r is assigned inside try, so it is copied to an effectively final local for the UI
            // lambda.
            Cleaner.Report done = r;
            runOnUiThread(() -> {
                clearing = false;
                if (clearResult == null) return;
                if (done == null) {
                    clearResult.setText("не получилось: ошибка очистки");
                    return;
                }
                // Highlighted only when the lists were refreshed; otherwise the report text is
                // shown dimmed.
                clearResult.setTextColor(getResources()
                    .getColor(done.refreshed ? R.color.sv_apricot : R.color.sv_text_dim, getTheme()));
                clearResult.setText(done.text());
                try {
                    // The logged list version is subnetVersion when that is positive, otherwise
                    // domainVersion; a note is added when the lists were not refreshed.
                    store.appendLog("очистка кэша: было " + done.beforeBytes + " Б, стало "
                            + done.afterBytes + " Б; подсети " + done.subnets
                            + ", домены " + done.domains + ", версия списка "
                            + (done.subnetVersion > 0 ? done.subnetVersion : done.domainVersion)
                            + (done.refreshed ? "" : " (списки не обновились)"));
                } catch (Throwable ignored) { }
            });
        }, "clear-cache").start();
    }

    // === Оптимизация батареи ================================

    /** Перечитать статус и перекрасить. Повторяется в onResume. */
    private void refreshBattery() {
        if (batteryState == null) batteryState = findViewById(R.id.batteryState);
        if (batteryAsk == null) batteryAsk = findViewById(R.id.batteryAsk);
        // Read once and used for both the label and the button, so they always agree.
        boolean ignoring = BatteryOpt.ignoring(this);
        if (batteryState != null) {
            batteryState.setText(ignoring
                    ? "без ограничений"
                    : "ограничена — туннель может отвалиться");
            batteryState.setTextColor(getResources()
                    .getColor(ignoring ? R.color.sv_text_dim : R.color.sv_warn, getTheme()));
        }
        // The ask button appears only while the app is still restricted.
        if (batteryAsk != null) batteryAsk.setVisibility(ignoring ? View.GONE : View.VISIBLE);
    }

    /** Сначала системная просьба, иначе полный список исключений, иначе сообщение. */
    private void askBattery() {
        // Fallback chain: if already unrestricted, only the labels are redrawn; otherwise the
        // direct system request, then the exemption list, then a toast. ask and openList each
        // return whether their screen started.
        if (BatteryOpt.ignoring(this)) { refreshBattery(); return; }
        if (BatteryOpt.ask(this)) return;
        if (BatteryOpt.openList(this)) return;
        android.widget.Toast.makeText(this,
                "Системные настройки батареи не открылись", android.widget.Toast.LENGTH_LONG).show();
    }

    /** Раздел агента виден только зарегистрированному аккаунту; смену видимости пишем в журнал. */
    private void applyAgentAccess() {
        boolean registered = Registration.registered(store);
        if (agentSection != null) agentSection.setVisibility(registered ? View.VISIBLE : View.GONE);
        TextView title = findViewById(R.id.rowAgentTitle);
        // The title is set only for a registered account, based on whether an AgentConfig is
        // saved.
        if (title != null && registered) {
            title.setText(AgentConfig.load(this) == null
                    ? "Добавить агента" : "Свой агент подключён");
        }
        if (agentSectionShown == null || agentSectionShown.booleanValue() != registered) {
            agentSectionShown = registered;
            store.appendLog("агент: раздел " + (registered
                    ? "открыт — аккаунт зарегистрирован"
                    : "скрыт — аккаунт не зарегистрирован"));
        }
        // When not registered, a background refresh is requested with this method as its callback,
        // so the section is checked again when the refresh reports back.
        if (!registered) Registration.refreshAsync(this, store, this::applyAgentAccess);
    }

    /** Настройки канала уведомлений туннеля, а если не вышло — настройки уведомлений приложения. */
    private void openConnSettings() {
        // First the settings screen for the "bpvpn" channel, then the app's notification settings,
        // and a toast only if neither starts.
        if (startSettings(NotifySettings.choose(true, getPackageName(), "bpvpn"))) return;
        if (startSettings(NotifySettings.app(getPackageName()))) return;
        Toast.makeText(this, "Системные настройки уведомлений не открылись",
                Toast.LENGTH_LONG).show();
    }

    private boolean startSettings(NotifySettings.Spec spec) {
        try {
            // The intent is built from the spec's action plus its string extras, copied one by
            // one.
            Intent intent = new Intent(spec.action);
            for (Map.Entry<String, String> e : spec.extras.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
            startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w("BPVPN", "настройки уведомлений не открылись: " + spec.action, e);
            return false;
        }
    }

    private void refreshConn() {
        if (connState == null) connState = findViewById(R.id.connState);
        if (connState == null) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Defaults used when NotificationManager is missing: app notifications counted as on,
        // channel as absent, importance 0.
        boolean appOn = true;
        boolean channelOn = false;
        int importance = 0;
        if (nm != null) {
            appOn = nm.areNotificationsEnabled();
            // The same "bpvpn" channel id that openConnSettings opens; a missing channel leaves
            // channelOn false and importance 0.
            NotificationChannel ch = nm.getNotificationChannel("bpvpn");
            channelOn = ch != null;
            if (ch != null) importance = ch.getImportance();
        }
        connState.setText(NotifySettings.stateWord(appOn, channelOn, importance));
    }

    private void refreshA11y() {
        if (a11yState == null) a11yState = findViewById(R.id.a11yState);
        if (a11yState == null) return;
        boolean on = AppTools.a11yOn();
        String state = AppTools.a11yState(this);
        // When the service is not running, a state string starting with "числится" shows "не
        // подключена"; any other state shows "выключена".
        a11yState.setText(on ? "включена"
                : state.startsWith("числится") ? "не подключена" : "выключена");
        a11yState.setTextColor(getResources()
                .getColor(on ? R.color.sv_apricot : R.color.sv_text_dim, getTheme()));
    }

    /** Индекс текущей скорости печати; неизвестное значение — «Обычно». */
    private void refreshSpeed(TextView v) {
        if (v == null) return;
        int speed = store.typeSpeed();
        int idx = 1;
        // The loop keeps the last match, and the default of 1 stays when nothing matches. For
        // example, a stored 45 shows "Обычно".
        for (int i = 0; i < SPEED_VALUES.length; i++) {
            if (SPEED_VALUES[i] == speed) idx = i;
        }
        v.setText(SPEED_SHORT[idx]);
    }

    private void refreshSplit() {
        TextView v = findViewById(R.id.splitValue);
        if (v == null) return;
        // The summary is rebuilt from the stored mode and package list each time, which is why
        // onResume calls this after SplitActivity.
        v.setText(SplitTunnel.summary(store.splitMode(), store.splitPackages()));
    }

    private void pickSpeed(TextView v) {
        int speed = store.typeSpeed();
        // The same lookup as refreshSpeed preselects the current option, so an unknown stored
        // value preselects "Обычно".
        int idx = 1;
        for (int i = 0; i < SPEED_VALUES.length; i++) {
            if (SPEED_VALUES[i] == speed) idx = i;
        }
        new AlertDialog.Builder(this)
                .setTitle("Скорость печати ответа")
                .setSingleChoiceItems(SPEED_LABELS, idx, (d, which) -> {
                    // A choice is saved immediately and the dialog closed; Cancel leaves the
                    // stored speed unchanged.
                    store.setTypeSpeed(SPEED_VALUES[which]);
                    refreshSpeed(v);
                    d.dismiss();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}

/*
 * Runs a three-step sign-in screen: phone number, one-time code, then name. In change-phone mode
 * it instead binds a new number to the current account and skips the name step. showStep switches
 * the visible step; entering step 2 applies the code length and starts the resend countdown.
 * Network calls run on background threads and post results back through the main-thread Handler.
 * The shared busy flag blocks overlapping requests, sentTo holds the number that last got a code,
 * and resendLeft with ticking drive the once-per-second cooldown used by requestCode, showStep and
 * setBusyHint.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * «Создание» аккаунта = вход через одноразовый код из Макса.
 * Шаг 1 — номер телефона. Шаг 2 — код из мессенджера. Шаг 3 — имя.
 *
 * Смена номера — тот же экран в режиме mode=change_phone: без шага
 * «имя», код привязывает новый номер к текущему аккаунту.
 */
public class AccountCreateActivity extends Activity {

    /** Интент-экстра: открыть экран в режиме смены номера. */
    public static final String EXTRA_MODE = "mode";
    /**
     * Value of EXTRA_MODE that puts onCreate into change-phone mode; any other value, or no extra,
     * gives the normal sign-in flow.
     */
    public static final String MODE_CHANGE_PHONE = "change_phone";

    /**
     * Cooldown length that startCountdown sets only when no countdown is already running.
     */
    private static final int RESEND_SEC = 60;

    private ConfigStore store;
    private Handler ui;

    private View stepPhone, stepCode, stepName;
    /**
     * Read once from the intent; requestCode clears it when the user is not signed in, after which
     * requests and verification take the sign-in path.
     */
    private boolean changingPhone;
    private EditText phoneField, codeField, nameField;
    private TextView phoneState, codeState, nameState;
    private Button codeBtn, confirmBtn, nameBtn;
    private TextView resendLink, codeHint, changePhone;

    /**
     * Replaced by the server's value after a successful request; stays 6 when the server sends
     * zero or less.
     */
    private int codeLen = 6;
    private String sentTo = "";           // на какой номер уже слали код
    /**
     * Above zero means the resend cooldown is active; it may come from the server's retry-after or
     * be dropped to zero when attempts run out.
     */
    private int resendLeft = 0;
    private boolean ticking = false;      // цепочка tick() уже идёт
    /**
     * True while a background request is in flight; every action handler checks it so a second
     * request is not started.
     */
    private boolean busy = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_account_create);
        store = new ConfigStore(this);
        ui = new Handler(Looper.getMainLooper());
        changingPhone = getIntent() != null
                && MODE_CHANGE_PHONE.equals(getIntent().getStringExtra(EXTRA_MODE));
        BackCompat.register(this, this::onBack);
        findViewById(R.id.createBack).setOnClickListener(v -> onBack());

        stepPhone = findViewById(R.id.createStepPhone);
        stepCode = findViewById(R.id.createStepCode);
        stepName = findViewById(R.id.createStepName);
        phoneField = findViewById(R.id.createPhone);
        phoneState = findViewById(R.id.createPhoneState);
        codeBtn = findViewById(R.id.createCodeBtn);
        codeField = findViewById(R.id.createCode);
        codeState = findViewById(R.id.createCodeState);
        codeHint = findViewById(R.id.createCodeHint);
        confirmBtn = findViewById(R.id.createConfirmBtn);
        resendLink = findViewById(R.id.createResend);
        changePhone = findViewById(R.id.createChangePhone);
        nameField = findViewById(R.id.createName);
        nameState = findViewById(R.id.createNameState);
        nameBtn = findViewById(R.id.createNameBtn);

        // Форматируем номер на потере фокуса, а не ждём кнопки «Получить код».
        phoneField.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) formatPhone();
        });

        codeBtn.setOnClickListener(v -> requestCode());
        confirmBtn.setOnClickListener(v -> confirmCode());
        nameBtn.setOnClickListener(v -> saveName());
        resendLink.setOnClickListener(v -> {
            if (resendLeft <= 0 && !busy) requestCode();
        });
        changePhone.setOnClickListener(v -> showStep(1));

        // Уже вошли по номеру — сразу к шагу имени.
        String saved = store.userName().trim();
        if (changingPhone) {
            // Меняем номер существующего аккаунта — сразу шаг 1 (телефон).
            android.widget.TextView t = findViewById(R.id.createTitle);
            if (t != null) t.setText("Сменить номер");
            android.widget.TextView i = findViewById(R.id.createIntro);
            if (i != null) i.setText("Введи новый номер — код придёт в Макс. "
                    + "Аккаунт, имя и устройства останутся прежними, "
                    + "номер в системе обновится.");
            findViewById(R.id.createChangePhone).setVisibility(View.GONE);
            showStep(1);
        } else if (!store.accountId().isEmpty()) {
            nameField.setText(saved);
            showStep(3);
        } else {
            showStep(1);
        }
        codeHint.setText("Код действует 10 минут. Другой код — не раньше, "
                + "чем через минуту.");
    }

    @Override public void onBackPressed() { onBack(); }

    /** Приводит введённый номер к красивому виду. */
    private void formatPhone() {
        // Rewrites the field only when the pretty form differs, so the cursor is not reset every
        // time focus leaves.
        String pretty = Phone.pretty(phoneField.getText().toString());
        if (!pretty.equals(phoneField.getText().toString())) {
            phoneField.setText(pretty);
            phoneField.setSelection(pretty.length());
        }
    }

    private void onBack() {
        // Back from the name step closes only when an account id exists. Back from the code step
        // returns to the phone step and keeps sentTo and any running countdown.
        if (stepName != null && stepName.getVisibility() == View.VISIBLE
                && !store.accountId().isEmpty()) {
            finish(); return;                // уже вошли — ок
        }
        if (stepCode != null && stepCode.getVisibility() == View.VISIBLE) {
            showStep(1); return;
        }
        finish();
    }

    private void showStep(int step) {
        stepPhone.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        stepCode.setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        stepName.setVisibility(step == 3 ? View.VISIBLE : View.GONE);
        // Every entry to step 2 reapplies the code length filter and starts the resend countdown
        // unless one is already running.
        if (step == 2) { applyCodeLen(); codeField.requestFocus(); startCountdown(); }
        if (step == 3) nameField.requestFocus();
    }

    // -- шаг 1: телефон → код в Макс --

    private void requestCode() {
        if (busy) return;
        // During cooldown nothing is sent. If a code went out earlier, the user returns to the
        // code step with the seconds left; otherwise the wait shows under the phone field.
        if (resendLeft > 0) {
            // Кулдаун — не сыплем ошибками. Если код уже ушёл — просто
            // возвращаем к полю кода; иначе говорим, что надо подождать.
            if (!sentTo.isEmpty()) {
                codeHint.setText("Код уже отправлен. Новый — через "
                        + resendLeft + " с.");
                showStep(2);
            } else {
                say(phoneState, "Новый код — через " + resendLeft + " с.");
            }
            return;
        }
        formatPhone();
        // normalize returns a pair: an empty first element means the number was rejected, and the
        // second element holds the message to show.
        String[] e164 = Phone.normalize(phoneField.getText().toString());
        if (e164[0].isEmpty()) { say(phoneState, e164[1]); return; }
        final String phone = e164[0];   // effectively-final для фонового потока
        // Сменить номер можно только после входа.
        if (changingPhone && !AccountApi.signedIn(store)) {
            changingPhone = false;
            say(phoneState, "Сначала войди по номеру — код придёт в Макс, "
                    + "и номер можно будет сменить в том же аккаунте.");
            return;
        }
        say(phoneState, "");
        busy = true;
        codeBtn.setEnabled(false);
        codeBtn.setText("Отправляю…");
        new Thread(() -> {
            AccountApi.Sent r = changingPhone
                    ? AccountApi.phoneRequest(getApplicationContext(), store, phone)
                    : AccountApi.request(getApplicationContext(), phone);
            ui.post(() -> {
                busy = false;
                codeBtn.setEnabled(true);
                codeBtn.setText("Получить код");
                if (r.ok) {
                    sentTo = phone;
                    // For example, a reply with codeLen 4 makes the filter and hint expect 4
                    // digits, while a reply with 0 keeps 6.
                    codeLen = r.codeLen > 0 ? r.codeLen : 6;
                    codeField.setText("");
                    String mask = r.phoneMask.isEmpty() ? maskOf(phone) : r.phoneMask;
                    codeHint.setText("Код отправлен на " + mask + ". Действует 10 минут.");
                    showStep(2);
                } else if (r.code == 429 && r.retryAfter > 0 && !sentTo.isEmpty()) {
                    // Сервер ещё держит кулдаун — возвращаем к полю кода.
                    resendLeft = Math.max(1, r.retryAfter);
                    codeHint.setText(r.error);
                    showStep(2);
                } else {
                    say(phoneState, r.error);
                }
            });
        }, "svyaz-acc-code").start();
    }

    /** Длина кода — с сервера, по умолчанию 6; фильтр режет лишнее. */
    private void applyCodeLen() {
        int n = codeLen > 0 ? codeLen : 6;
        // Replacing the filter array drops any earlier limit, so the field accepts exactly up to
        // the current code length.
        codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(n)});
        codeField.setHint(n + (n == 1 ? " цифра" : " цифр"));
    }

    // -- шаг 2: код → вход --

    private void confirmCode() {
        if (busy) return;
        // Only digits count: with a 6-digit code, "12 34 56" passes and "12345" is rejected.
        String code = Phone.digits(codeField.getText().toString());
        if (code.length() != codeLen) {
            say(codeState, "Введи " + codeLen + " цифр из сообщения."); return;
        }
        // sentTo is set only after a successful request; without it there is nothing to verify.
        if (sentTo.isEmpty()) { say(codeState, "Сначала запроси код на номер."); showStep(1); return; }
        say(codeState, "");
        busy = true;
        confirmBtn.setEnabled(false);
        confirmBtn.setText("Проверяю…");
        // Verifies against the number the code was sent to, not the phone field, which may have
        // been edited since.
        final String phone = sentTo;
        new Thread(() -> {
            AccountApi.Out r = changingPhone
                    ? AccountApi.phoneVerify(getApplicationContext(), store, phone, code)
                    : AccountApi.verify(getApplicationContext(), store, phone, code, "");
            ui.post(() -> {
                busy = false;
                confirmBtn.setEnabled(true);
                confirmBtn.setText("Подтвердить");
                if (r.ok) {
                    if (changingPhone) {
                        String np = r.account != null ? r.account.phoneMask : "";
                        new ProfileStore(store).log("смена номера: "
                                + (np.isEmpty() ? "номер обновлён" : np));
                        Toast.makeText(this,
                                np.isEmpty() ? "Номер обновлён"
                                        : "Номер обновлён: " + np,
                                Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        String nm = r.account == null ? "" : r.account.name.trim();
                        // The name step is shown for new accounts or accounts with no name; an
                        // existing named account finishes at once with RESULT_OK.
                        if (r.created || nm.isEmpty()) {
                            // Новый аккаунт или нет имени — шаг 3.
                            nameField.setText(store.userName());
                            say(nameState, "");
                            showStep(3);
                        } else {
                            // Вошли в существующий аккаунт со своим именем —
                            // шаг 3 не нужен.
                            new ProfileStore(store).log("вход: " + nm);
                            Toast.makeText(this,
                                    "Аккаунт подтверждён: " + nm,
                                    Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                } else {
                    say(codeState, r.error);
                    setBusyHint(r.triesLeft);
                }
            });
        }, "svyaz-acc-confirm").start();
    }

    private void setBusyHint(int triesLeft) {
        // Попытки кончились — вводить бессмысленно, нужен новый код.
        if (triesLeft == 0) {
            // Zero lets the resend link work at once. A running chain sees the count at or below
            // zero on its next tick and restores the link text.
            resendLeft = 0;
            say(codeState, "Код сгорел. Нажми «Отправить ещё раз» — придёт новый.");
        } else {
            codeField.requestFocus();
        }
    }

    // -- шаг 3: имя --

    private void saveName() {
        if (busy) return;
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            say(nameState, "Напиши имя — оно будет в шапке и в настройках.");
            return;
        }
        say(nameState, "");
        busy = true;
        nameBtn.setEnabled(false);
        nameBtn.setText("Сохраняю…");
        new Thread(() -> {
            // Signed-in users update the name through the profile call; otherwise legacyRename is
            // used.
            AccountApi.Out r = AccountApi.signedIn(store)
                    ? AccountApi.profile(getApplicationContext(), store, name, null, null)
                    : legacyRename(name);
            ui.post(() -> {
                busy = false;
                nameBtn.setEnabled(true);
                nameBtn.setText("Готово");
                if (r.ok) {
                    store.setUserName(name);
                    Toast.makeText(this, "Аккаунт создан", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else if (r.code == 404) {
                    say(nameState, r.error);
                } else {
                    say(nameState, r.error);
                }
            });
        }, "svyaz-acc-name").start();
    }

    /**
     * Runs on the background thread and turns the SvyazAccount result into an AccountApi.Out, so
     * saveName handles both paths alike.
     */
    private AccountApi.Out legacyRename(String name) {
        SvyazAccount.Result r =
                SvyazAccount.rename(getApplicationContext(), store, name);
        AccountApi.Out o = new AccountApi.Out();
        o.ok = r.ok; o.code = r.code; o.error = r.message;
        return o;
    }

    // -- кулдаун на «отправить ещё раз» --

    /** Идущий отсчёт (в том числе retryAfter сервера) не сбрасываем и не дублируем. */
    private void startCountdown() {
        // Keeps any positive remaining value, such as a server retry-after, and starts a fresh
        // 60-second count only when none is left.
        if (resendLeft <= 0) resendLeft = RESEND_SEC;
        // Without the ticking check a second chain could start and the count would drop twice per
        // second.
        if (!ticking) tick();
    }

    private void tick() {
        if (resendLink == null) return;
        // Stays true while more ticks are scheduled and turns false at zero, so startCountdown can
        // begin a new chain later.
        ticking = resendLeft > 0;
        if (resendLeft <= 0) {
            resendLink.setText("Отправить ещё раз");
            resendLink.setAlpha(1f);
            return;
        }
        resendLink.setAlpha(0.6f);
        resendLink.setText("Отправить ещё раз через " + resendLeft + " с");
        ui.postDelayed(() -> {
            // Stops the chain once the activity is finishing or destroyed, so no view updates run
            // after that.
            if (isFinishing() || isDestroyed()) return;
            resendLeft--;
            tick();
        }, 1000);
    }

    private static String maskOf(String e164) {
        return Phone.mask(Phone.toServer(e164));
    }

    private void say(TextView v, String text) {
        if (v == null) return;
        v.setText(text == null ? "" : text);
        // Null shows as empty, and blank text hides the view so no empty gap remains.
        v.setVisibility(text == null || text.trim().isEmpty()
                ? View.GONE : View.VISIBLE);
    }
}

/*
 * Shows a four-digit keypad that either sets a passcode (entered twice, then stored through
 * ProfileStore) or checks one before the account opens, depending on the mode extra. Each tap goes
 * through press, which updates the typed buffer and redraws the dots; the fourth digit schedules
 * submit on the main-thread handler. In unlock mode the wrong-try count and the lockout end time
 * are kept in a private SharedPreferences file, so closing and reopening the screen does not reset
 * them. The fields typed, tries, lockedOut, pending and done are read and written only on the main
 * thread, by taps and by handler callbacks.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Four-digit passcode screen: set and confirm in MODE_SET, verify in MODE_UNLOCK.
 * After MAX_TRIES wrong codes input is blocked for 30 seconds. The "forgot" path clears
 * the local code. Result contract: RESULT_OK = code set or accepted; RESULT_CANCELED =
 * abandoned/forgotten.
 */
public class PasscodeActivity extends Activity {

    /**
     * Only the exact value MODE_SET selects setup; a missing extra or any other value runs unlock
     * mode, because onCreate and submit compare against MODE_SET alone.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_SET = "set";
    public static final String MODE_UNLOCK = "unlock";

    /**
     * Counted only in unlock mode; the fifth wrong code in a row starts a 30-second lockout,
     * matching the hard-coded "Пять попыток" text.
     */
    private static final int MAX_TRIES = 5;

    /**
     * Both the delayed submit and the lockout end are posted here, so they run on the UI thread
     * and share the fields below without locking.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final StringBuilder typed = new StringBuilder();
    private final List<TextView> dots = new ArrayList<>();
    private ProfileStore profile;
    private android.content.SharedPreferences lock; // tries and lockout end outlive the screen
    /**
     * Runs when a lockout expires: 30 s after the fifth miss, or after the remaining time when the
     * screen is reopened. It resets only the in-memory count; the stored "tries" stays at its old
     * value until the next miss overwrites it.
     */
    private final Runnable endLockout = () -> {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        lockedOut = false;
        tries = 0;
        say("", false);
    };
    private String mode = MODE_UNLOCK;
    private String first = ""; // setup: the first entry awaiting confirmation
    private int tries = 0;
    private boolean lockedOut = false;
    private boolean done;
    private boolean pending; // a submit is scheduled and has not run yet

    private TextView subtitle;
    private TextView state;
    private LinearLayout keys;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_passcode);
        profile = new ProfileStore(this);
        // Holds "tries" (wrong codes so far) and "until" (epoch milliseconds when the lockout
        // ends).
        lock = getSharedPreferences("svyaz_passcode_lock", MODE_PRIVATE);
        mode = getIntent() != null && getIntent().getStringExtra(EXTRA_MODE) != null
                ? getIntent().getStringExtra(EXTRA_MODE) : MODE_UNLOCK;

        subtitle = findViewById(R.id.passSubtitle);
        state = findViewById(R.id.passState);
        keys = findViewById(R.id.passKeys);
        findViewById(R.id.passBack).setOnClickListener(v -> cancel());

        buildDots();
        buildKeys();
        if (MODE_SET.equals(mode)) {
            ((TextView) findViewById(R.id.passTitle)).setText("Код-пароль");
            subtitle.setText("Придумай 4 цифры — их будем спрашивать при открытии аккаунта");
        } else {
            subtitle.setText("Введи код-пароль");
            findViewById(R.id.passForgot).setVisibility(View.VISIBLE);
            findViewById(R.id.passForgot).setOnClickListener(v -> forgot());
            // A lockout still running when the screen is opened again goes on for its rest.
            tries = lock.getInt("tries", 0);
            long left = lock.getLong("until", 0) - System.currentTimeMillis();
            if (left > 0) {
                lockedOut = true;
                say("Пять попыток. Подожди 30 секунд.", true);
                ui.postDelayed(endLockout, left);
            } else if (tries >= MAX_TRIES) tries = 0;
        }
        draw();
    }

    private void buildDots() {
        LinearLayout row = findViewById(R.id.passDots);
        float d = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and multiplied by density; at density 2 each dot is 44×60 px, with
        // a 28 px gap before every dot except the first.
        for (int i = 0; i < 4; i++) {
            TextView dot = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (int) (22 * d), (int) (30 * d));
            lp.setMarginStart(i == 0 ? 0 : (int) (14 * d));
            dot.setLayoutParams(lp);
            dot.setGravity(Gravity.CENTER);
            dot.setTextSize(24);
            dot.setIncludeFontPadding(false);
            row.addView(dot);
            dots.add(dot);
        }
    }

    private void buildKeys() {
        float d = getResources().getDisplayMetrics().density;
        int keyH = (int) (60 * d);
        for (int r = 0; r < 4; r++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, keyH));
            for (int c = 0; c < 3; c++) {
                // Rows 0–2 give digits r*3+c+1 (row 1, column 2 gives 6); row 3 holds an empty
                // cell, 0 and backspace.
                String label = r == 3 ? (c == 0 ? "" : (c == 1 ? "0" : "⌫"))
                        : String.valueOf(r * 3 + c + 1);
                TextView k = new TextView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                k.setLayoutParams(lp);
                k.setGravity(Gravity.CENTER);
                k.setText(label);
                k.setTextSize(24);
                k.setTextColor(getColor("⌫".equals(label) ? R.color.tz_dim : R.color.tz_text));
                k.setBackgroundResource(R.drawable.tz_card_ripple);
                k.setClickable(true);
                k.setFocusable(true);
                // The empty bottom-left cell gets no listener, so tapping it does nothing.
                if (!label.isEmpty()) {
                    k.setOnClickListener(v -> press(label, k));
                }
                if (c > 0) {
                    ((LinearLayout.LayoutParams) k.getLayoutParams())
                            .setMarginStart((int) (8 * d));
                }
                row.addView(k);
            }
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, keyH);
            if (r > 0) rlp.topMargin = (int) (8 * d);
            row.setLayoutParams(rlp);
            keys.addView(row);
        }
    }

    private void press(String key, TextView k) {
        // Taps are ignored during lockout, while a submit is scheduled and once a result is set,
        // so late taps cannot submit again.
        if (lockedOut || done || pending) return;
        // Backspace on an empty buffer is a no-op, and a fifth digit is never appended.
        if ("⌫".equals(key)) {
            if (typed.length() > 0) typed.setLength(typed.length() - 1);
        } else if (typed.length() < 4) {
            typed.append(key);
        }
        draw();
        // Setting pending blocks further taps during the 90 ms wait, so one four-digit entry
        // schedules exactly one submit.
        if (typed.length() == 4) {
            pending = true;
            ui.postDelayed(this::submit, 90); // let the 4th dot paint before the verdict
        }
    }

    private void draw() {
        for (int i = 0; i < dots.size(); i++) {
            // Dot i is filled while i is below the typed length; for example, two digits fill dots
            // 0 and 1.
            boolean on = i < typed.length();
            dots.get(i).setText(on ? "●" : "○");
            dots.get(i).setTextColor(getColor(on ? R.color.tz_accent : R.color.tz_dim));
        }
    }

    private void submit() {
        pending = false;
        String code = typed.toString();
        if (MODE_SET.equals(mode)) {
            // The first setup entry is only remembered; the second must equal it before anything
            // is stored.
            if (first.isEmpty()) {
                first = code;
                typed.setLength(0);
                draw();
                subtitle.setText("Повтори код");
                return;
            }
            // A mismatch drops both entries, so setup restarts from the first entry.
            if (!first.equals(code)) {
                first = "";
                typed.setLength(0);
                draw();
                say("Коды не совпали. Придумай заново.", true);
                subtitle.setText("Придумай 4 цифры");
                return;
            }
            profile.setPasscode(code);
            // Clearing the file drops both "tries" and "until", so a leftover count does not carry
            // over to the new code.
            lock.edit().clear().apply(); // a new code starts with all its tries
            profile.log("безопасность: код-пароль установлен");
            done = true;
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        if (profile.checkPasscode(code)) {
            lock.edit().putInt("tries", 0).apply();
            profile.log("вход по код-паролю");
            done = true;
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        typed.setLength(0);
        draw();
        // The count is written on every miss; for example, the third miss shows "Осталось попыток:
        // 2".
        tries++;
        lock.edit().putInt("tries", tries).apply();
        if (tries >= MAX_TRIES) {
            lockedOut = true;
            // The end time is stored as now + 30000, so onCreate can resume the remaining wait if
            // the screen is reopened.
            lock.edit().putLong("until", System.currentTimeMillis() + 30_000).apply();
            say("Пять попыток. Подожди 30 секунд.", true);
            ui.postDelayed(endLockout, 30_000);
        } else {
            say("Не подошёл. Осталось попыток: " + (MAX_TRIES - tries), true);
        }
    }

    /**
     * Cancel just closes the dialog; confirming clears the stored code and returns
     * RESULT_CANCELED, not RESULT_OK.
     */
    private void forgot() {
        new AlertDialog.Builder(this).setTitle("Забыл код")
                .setMessage("Код снимается только вместе с аккаунтом на этом телефоне: "
                        + "нужно войти номером заново — код придёт в Макс. Фото и «о себе» останутся.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Снять код", (d, w) -> {
                    profile.clearPasscode();
                    profile.log("безопасность: код-пароль снят (забыл)");
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }).show();
    }

    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void say(String text, boolean warn) {
        // Empty or null text hides the status line; warn picks the error colour over the dim one.
        state.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        state.setText(text == null ? "" : text);
        state.setTextColor(getColor(warn ? R.color.tz_error : R.color.tz_dim));
    }

    @Override
    public void onBackPressed() {
        // Back counts as abandoning the screen: RESULT_CANCELED and finish, with no lockout state
        // changed.
        cancel();
    }
}

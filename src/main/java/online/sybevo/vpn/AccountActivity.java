package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** ЛК: имя задаётся здесь, номер и устройство — справочно.
 *  Выход очищает профиль и чат-токен. */
public class AccountActivity extends Activity {

    private ConfigStore store;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_account);
        store = new ConfigStore(this);

        findViewById(R.id.accountBack).setOnClickListener(v -> finish());

        String name = store.userName().trim();
        String phone = store.userPhone().trim();

        // An empty name shows a dot instead of a first letter. editName repeats this rule, and the
        // two must stay in step.
        String letter = name.isEmpty() ? "•" : name.substring(0, 1).toUpperCase();
        TextView avatar = findViewById(R.id.accountAvatar);
        avatar.setText(letter);

        TextView nameView = findViewById(R.id.accountName);
        nameView.setText(name.isEmpty() ? "Без имени" : name);
        nameView.setOnClickListener(v -> editName(nameView, avatar));

        TextView phoneView = findViewById(R.id.accountPhone);
        phoneView.setText(phone.isEmpty() ? "Не привязан" : phone);
        View change = findViewById(R.id.accountPhoneChange);
        // The number is shown for reference only, so the change control is hidden whenever the
        // layout has one.
        if (change != null) change.setVisibility(View.GONE);

        TextView devices = findViewById(R.id.accountDevices);
        String model = Build.MODEL == null ? "" : Build.MODEL;
        devices.setText(model.isEmpty() ? "Это устройство" : model + " · это устройство");
        TextView devHint = findViewById(R.id.accountDevicesHint);
        // Zero means no sign-in time is known. The hint is then cleared rather than left with
        // layout text.
        long since = store.userSince();
        if (since > 0) {
            // The Russian locale gives Russian month names in the "d MMMM yyyy" pattern.
            SimpleDateFormat f = new SimpleDateFormat("d MMMM yyyy", new Locale("ru", "RU"));
            devHint.setText("Вход с этого устройства " + f.format(new Date(since)));
        } else {
            devHint.setText("");
        }

        View payCard = findViewById(R.id.accountPayCard);
        if (payCard != null) {
            payCard.setVisibility(store.payEnabled() ? View.VISIBLE : View.GONE);
            payCard.setOnClickListener(v -> startActivity(new Intent(this, PayActivity.class)));
        }

        findViewById(R.id.accountLogout).setOnClickListener(v -> confirmLogout());
    }

    /** Стоковый аватар по коду аккаунта ("a01".."a10"); 0 — стокового нет. */
    static int avatarRes(String avatarId) {
        return SocAvatar.drawable(avatarId);
    }

    private void editName(TextView nameView, TextView avatar) {
        EditText field = new EditText(this);
        field.setText(store.userName());
        field.setHint("Имя");
        field.setSingleLine(true);
        // 16 dp converted to pixels: at density 2.0 this is 32 px on every side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        field.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(this)
                .setTitle("Имя")
                .setMessage("Как к тебе обращаться в приложении. Можно оставить пустым.")
                .setView(field)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    // The name is trimmed before saving. An empty result is stored as is and shown
                    // as "Без имени".
                    String newName = field.getText().toString().trim();
                    store.setUserName(newName);
                    nameView.setText(newName.isEmpty() ? "Без имени" : newName);
                    avatar.setText(newName.isEmpty() ? "•" : newName.substring(0, 1).toUpperCase());
                    store.appendLog("аккаунт: имя " + (newName.isEmpty() ? "стёрто" : "изменено"));
                })
                .show();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setMessage("Выйти из аккаунта на этом устройстве?")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Выйти", (dialog, which) -> {
                    // Logout clears both the profile and the chat token, logs it, then closes the
                    // screen.
                    store.clearUser();
                    // Снимаем и токен чата.
                    new ChatCredentialStore(getApplicationContext()).clear();
                    store.appendLog("аккаунт: выход, имя и номер стёрты");
                    finish();
                })
                .show();
    }
}

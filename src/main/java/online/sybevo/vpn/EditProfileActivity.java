/*
 * Lets the user edit their own profile: photo, display name, "about" text and chat nickname.
 * onCreate fills the fields from ConfigStore and ProfileStore, and the photo flow runs from the
 * gallery picker through CropActivity to onActivityResult, which stores the cropped file path.
 * save writes "about" and the chat name locally first. The name is stored directly when there is
 * no account; otherwise it is sent from a background thread and stored only after the server
 * accepts it, with the busy flag blocking a second save meanwhile.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/** Редактирование своего профиля: фото, имя, «о себе», ник в чате.
 *  «О себе» и ник сохраняем локально сразу, имя — после ответа сервера
 *  в фоновом потоке. Без аккаунта — только на устройстве. */
public class EditProfileActivity extends Activity {

    /**
     * Request codes that tell the two results apart in onActivityResult: PICK_PHOTO for the
     * gallery choice, CROP_PHOTO for the cropped file.
     */
    private static final int PICK_PHOTO = 4001;
    private static final int CROP_PHOTO = 4002;

    private ConfigStore store;
    private ProfileStore profile;
    private ImageView avatarImage;
    private TextView avatarLetter;
    private android.widget.EditText nameField;
    private android.widget.EditText chatNameField;
    private android.widget.EditText aboutField;
    private TextView aboutCount;
    private TextView stateView;

    /**
     * Set while a background save runs and cleared on the UI thread when it finishes, so repeated
     * taps on Save do not start parallel requests.
     */
    private boolean busy;
    /**
     * Trimmed stored name at the time the screen opened; save compares the normalized new name
     * against it to decide whether the name changed.
     */
    private String nameBefore = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_edit_profile);
        store = new ConfigStore(this);
        profile = new ProfileStore(store);

        findViewById(R.id.editBack).setOnClickListener(v -> finish());
        avatarImage = findViewById(R.id.editAvatarImage);
        avatarLetter = findViewById(R.id.editAvatarLetter);
        nameField = findViewById(R.id.editName);
        chatNameField = findViewById(R.id.editChatName);
        aboutField = findViewById(R.id.editAbout);
        aboutCount = findViewById(R.id.editAboutCount);
        stateView = findViewById(R.id.editState);

        // nameField must be filled before showAvatar, because the letter fallback reads the
        // current text of that field.
        nameBefore = store.userName().trim();
        nameField.setText(nameBefore);
        chatNameField.setText(profile.chatName());
        aboutField.setText(profile.about());
        showAvatar();
        updateCount();
        // Only afterTextChanged is used, so the counter is refreshed after every edit.
        aboutField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) { updateCount(); }
        });

        findViewById(R.id.editPhoto).setOnClickListener(v -> pickPhoto());
        findViewById(R.id.editAvatarBox).setOnClickListener(v -> pickPhoto());
        findViewById(R.id.editSave).setOnClickListener(v -> save());
    }

    private void pickPhoto() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any exception from starting the chooser is reported with a toast instead of crashing the
        // screen.
        try {
            startActivityForResult(Intent.createChooser(i, "Фото профиля"), PICK_PHOTO);
        } catch (Exception e) {
            Toast.makeText(this, "На этом телефоне нет галереи", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int code, int res, Intent data) {
        super.onActivityResult(code, res, data);
        // Cancelled picks and crops, and results without data, are ignored for both request codes.
        if (res != RESULT_OK || data == null) return;
        if (code == PICK_PHOTO) {
            if (data.getData() == null) return;
            // Сначала кадрирование.
            Intent crop = new Intent(this, CropActivity.class);
            // The picked URI is passed to CropActivity as a string extra; only the cropped file
            // path that comes back is stored.
            crop.putExtra("uri", data.getData().toString());
            startActivityForResult(crop, CROP_PHOTO);
        } else if (code == CROP_PHOTO) {
            String path = data.getStringExtra("path");
            if (path == null || path.trim().isEmpty()) return;
            profile.setPhotoPath(path);
            showAvatar();
            profile.log("профиль: фото обновлено");
        }
    }

    private void showAvatar() {
        // Своё фото — поверх всего; иначе стоковый аватар, иначе буква.
        Bitmap own = null;
        String photo = profile.photoPath();
        // A stored path whose file is gone, or that fails to decode, falls through to the stock
        // avatar.
        if (!photo.isEmpty() && new java.io.File(photo).isFile())
            own = android.graphics.BitmapFactory.decodeFile(photo);
        if (own != null) {
            avatarImage.setImageBitmap(own);
            avatarImage.setVisibility(android.view.View.VISIBLE);
            avatarLetter.setVisibility(android.view.View.GONE);
            return;
        }
        // A stock id of 0 means no stock avatar is set, so the initial-letter view is shown.
        int stock = AccountActivity.avatarRes(store.avatarId());
        if (stock != 0) {
            avatarImage.setImageResource(stock);
            avatarImage.setVisibility(android.view.View.VISIBLE);
            avatarLetter.setVisibility(android.view.View.GONE);
            return;
        }
        avatarImage.setVisibility(android.view.View.GONE);
        avatarLetter.setVisibility(android.view.View.VISIBLE);
        String n = nameField.getText().toString().trim();
        // For " anna " the letter is "A"; for an empty name a bullet is shown.
        avatarLetter.setText(n.isEmpty() ? "•" : n.substring(0, 1).toUpperCase());
    }

    private void updateCount() {
        // Guards against a missing counter view in the layout.
        if (aboutCount == null) return;
        int n = aboutField.getText().toString().length();
        // The length is not capped here: 130 characters shows "130/120", and any count of 120 or
        // more switches to the accent colour.
        aboutCount.setText(n + "/120");
        aboutCount.setTextColor(getColor(n >= 120
                ? R.color.tz_accent : R.color.tz_dim));
    }

    private void save() {
        if (busy) return;
        String fullName = nameField.getText().toString().trim();
        if (fullName.isEmpty()) {
            say("Имя пустым не бывает: напиши, как тебя звать.", true); return;
        }
        // The change check compares the normalized value, so a name that differs only in ways
        // normalization removes counts as unchanged.
        String newName = ProfileStore.normalizeChatName(fullName);
        String aboutBefore = profile.about();
        String about = aboutField.getText().toString();
        boolean aboutChanged = !about.equals(aboutBefore);
        // "About" and the chat name are written locally before any network call, so they stay
        // saved even if the server later rejects the name.
        profile.setAbout(about);
        profile.setChatName(chatNameField.getText().toString());
        boolean nameChanged = !newName.equals(nameBefore);

        // An edit to the chat name alone ends here, because it is saved only locally.
        if (!nameChanged && !aboutChanged) { done("Профиль сохранён"); return; }

        // An empty account id means no account exists, so the name is stored only on this device.
        if (store.accountId().isEmpty()) {
            // Аккаунта нет: только на устройстве.
            store.setUserName(newName);
            profile.log("профиль: имя «" + newName + "» (аккаунта ещё нет)");
            done("Имя сохранено на этом телефоне");
            return;
        }
        busy = true;
        TextView save = findViewById(R.id.editSave);
        save.setText("Сохраняю…");
        if (AccountApi.signedIn(store)) {
            // Имя уходит только когда оно изменилось.
            new Thread(() -> {
                // The name is sent only if it changed, while "about" is always sent; the stored
                // name is updated only after out.ok.
                AccountApi.Out out = AccountApi.profile(
                        getApplicationContext(), store,
                        nameChanged ? newName : null,
                        about,
                        null);
                // UI updates and the store write happen back on the main thread.
                runOnUiThread(() -> {
                    busy = false;
                    save.setText("Сохранить");
                    if (out.ok) {
                        store.setUserName(newName);
                        profile.log("профиль: имя «" + newName + "»"
                                + (aboutChanged ? ", «о себе» " + about.length() + " знаков" : ""));
                        done("Профиль сохранён");
                    } else {
                        say("Сервер профиль не принял: " + out.error, true);
                    }
                });
            }, "svyaz-profile-save").start();
            return;
        }
        // Иначе на сервер уходит только имя.
        new Thread(() -> {
            // This path sends only the name, so it also runs when just "about" changed, sending
            // the unchanged name.
            SvyazAccount.Result r =
                    SvyazAccount.rename(getApplicationContext(), store, newName);
            runOnUiThread(() -> {
                busy = false;
                save.setText("Сохранить");
                if (r.ok) {
                    store.setUserName(newName);
                    profile.log("профиль: имя «" + newName + "»");
                    done("Профиль сохранён");
                } else {
                    say("Сервер имя не принял: " + r.message, true);
                }
            });
        }, "svyaz-profile-name").start();
    }

    /**
     * Closes the screen with RESULT_OK so the calling screen can refresh.
     */
    private void done(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Keeps the screen open and shows the message inline, in the error colour when error is true.
     */
    private void say(String message, boolean error) {
        stateView.setVisibility(android.view.View.VISIBLE);
        stateView.setText(message != null ? message : "");
        stateView.setTextColor(getColor(error ? R.color.tz_error : R.color.tz_dim));
    }
}

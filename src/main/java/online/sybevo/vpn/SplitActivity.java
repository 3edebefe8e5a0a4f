/*
 * Screen for choosing which apps use the tunnel and for toggling the ruDirect setting. onCreate
 * reads the mode and selected packages from ConfigStore and wires the listeners, then sets bound.
 * The mode and system-app listeners check bound, so they ignore events raised before setup
 * finishes. In "only" mode the app list is fetched on a background thread through SplitApps.list,
 * rendered as rows and narrowed by the search text. Mode changes and row toggles write the mode
 * and selection back through store.setSplit, and onPause writes them again.
 */
package online.sybevo.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SplitActivity extends Activity {
    /**
     * Ticked packages in insertion order. Entries with no visible row, such as apps hidden while
     * system apps are off, are left untouched and stay selected.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private final List<SplitApps.App> loaded = new ArrayList<>();
    /**
     * Row views built by renderApps, each at the same index as its app in loaded; applyFilter
     * pairs the two lists by index.
     */
    private final List<View> rows = new ArrayList<>();

    private ConfigStore store;
    private RadioButton modeAll;
    private RadioButton modeOnly;
    private TextView note;
    private TextView count;
    private TextView empty;
    private TextView reload;
    private LinearLayout picker;
    private LinearLayout apps;
    private Switch showSystem;
    private EditText search;
    private Switch ruDirect;
    private TextView policyNote;
    private TextView policyReload;

    private String mode = SplitTunnel.MODE_ALL;
    private boolean bound;
    /**
     * True while a background load runs, so repeated requests never start a second thread.
     */
    private boolean loading;
    private boolean rendering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split);
        Nav.bind(this, 0);

        store = new ConfigStore(this);
        mode = SplitTunnel.normalizeMode(store.splitMode());
        // Any stored mode other than "only", including "except", is handled here as "all", because
        // the screen offers only those two choices.
        if (!SplitTunnel.MODE_ONLY.equals(mode)) {
            mode = SplitTunnel.MODE_ALL;
        }
        selected.addAll(store.splitPackages());

        modeAll = findViewById(R.id.splitModeAll);
        modeOnly = findViewById(R.id.splitModeOnly);
        note = findViewById(R.id.splitNote);
        count = findViewById(R.id.splitCount);
        empty = findViewById(R.id.splitEmpty);
        reload = findViewById(R.id.splitReload);
        picker = findViewById(R.id.splitPicker);
        apps = findViewById(R.id.splitApps);
        showSystem = findViewById(R.id.splitSystem);
        search = findViewById(R.id.splitSearch);
        ruDirect = findViewById(R.id.splitRuDirect);
        policyNote = findViewById(R.id.splitPolicyNote);
        policyReload = findViewById(R.id.splitPolicyReload);

        findViewById(R.id.splitBack).setOnClickListener(v -> finish());

        modeAll.setChecked(SplitTunnel.MODE_ALL.equals(mode));
        modeOnly.setChecked(SplitTunnel.MODE_ONLY.equals(mode));
        RadioGroup modes = findViewById(R.id.splitModes);
        modes.setOnCheckedChangeListener((group, checkedId) -> {
            if (!bound) {
                return;
            }
            mode = checkedId == R.id.splitModeOnly ? SplitTunnel.MODE_ONLY : SplitTunnel.MODE_ALL;
            save(true);
            renderMode();
            // Switching to "only" fetches the list just once; later switches reuse the apps
            // already in loaded.
            if (SplitTunnel.MODE_ONLY.equals(mode) && loaded.isEmpty() && !loading) {
                loadApps();
            }
        });

        showSystem.setOnCheckedChangeListener((compoundButton, checked) -> {
            // While the picker is hidden, the new value is not acted on; it is read when the next
            // load starts.
            if (!bound || picker.getVisibility() != View.VISIBLE) {
                return;
            }
            loadApps();
        });

        reload.setOnClickListener(v -> loadApps());
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable editable) {
                applyFilter();
            }
        });

        bound = true;
        renderMode();
        if (SplitTunnel.MODE_ONLY.equals(mode)) {
            loadApps();
        }

        // The switch gets its initial state before its listener is attached, so that state is not
        // written back to the store.
        ruDirect.setChecked(store.russianDirect());
        ruDirect.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (rendering) {
                return;
            }
            store.setRussianDirect(checked);
            renderPolicy();
        });
        policyReload.setOnClickListener(v -> reloadPolicy());
        renderPolicy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen saves with report true, as mode changes do; row toggles pass false.
        save(true);
    }

    private void renderMode() {
        boolean only = SplitTunnel.MODE_ONLY.equals(mode);
        picker.setVisibility(only ? View.VISIBLE : View.GONE);
        note.setText(SplitTunnel.modeNote(mode, selected));
        renderCount();
        renderPolicy();
    }

    // Переключатель выставляется программно — флаг rendering не даёт слушателю сохранить это как выбор.
    private void renderPolicy() {
        if (policyNote == null || store == null) {
            return;
        }
        AccessPolicy live = store.accessPolicy();
        StringBuilder line = new StringBuilder(live.listNote());
        // With an empty excluded list the switch is disabled and the note shows only the list
        // text. Otherwise a suffix is added when the setting is off, or when it is on but "only"
        // mode makes it not apply.
        if (live.excluded.isEmpty()) {
            ruDirect.setEnabled(false);
        } else {
            ruDirect.setEnabled(true);
            rendering = true;
            ruDirect.setChecked(store.russianDirect());
            rendering = false;
            if (!store.russianDirect()) {
                line.append(" · выключено");
            } else if (SplitTunnel.MODE_ONLY.equals(mode)) {
                line.append(" · не применяется: режим «только выбранные»");
            }
        }
        policyNote.setText(line.toString());
    }

    private void reloadPolicy() {
        if (policyReload == null) {
            return;
        }
        policyReload.setEnabled(false);
        policyNote.setText("Спрашиваю сервер…");
        // The refresh result is posted to the UI thread before any view is touched, and it is
        // dropped if the screen is finishing.
        AccessPolicy.refresh(this, (fresh, list) -> runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            policyReload.setEnabled(true);
            if (!fresh) {
                // On failure the switch is left as it was, and only the note changes.
                policyNote.setText("Сервер не ответил — список прежний");
                return;
            }
            // This runs outside the rendering guard. If the state changes, the listener writes the
            // stored value back unchanged and re-renders.
            ruDirect.setChecked(store.russianDirect());
            renderPolicy();
        }));
    }

    private void renderCount() {
        count.setText(String.format(Locale.ROOT, "приложений: %d", selected.size()));
    }

    private void loadApps() {
        if (loading) {
            return;
        }
        loading = true;
        reload.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        apps.removeAllViews();
        // Read on the UI thread before the worker starts, so the worker never touches the view.
        boolean system = showSystem.isChecked();

        new Thread(() -> {
            List<SplitApps.App> list = SplitApps.list(SplitActivity.this, system);
            runOnUiThread(() -> {
                // Cleared before the finishing check so that a later load is never blocked.
                loading = false;
                if (isFinishing()) {
                    return;
                }
                loaded.clear();
                loaded.addAll(list);
                renderApps();
                // The empty note and reload button, hidden when the load started, reappear only
                // when nothing was found.
                if (loaded.isEmpty()) {
                    empty.setVisibility(View.VISIBLE);
                    reload.setVisibility(View.VISIBLE);
                }
            });
        }, "split-apps").start();
    }

    private void renderApps() {
        apps.removeAllViews();
        rows.clear();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final SplitApps.App app : loaded) {
            View row = inflater.inflate(R.layout.row_app_pick, apps, false);
            TextView label = row.findViewById(R.id.pickName);
            TextView pkg = row.findViewById(R.id.pickPkg);
            final CheckBox check = row.findViewById(R.id.pickCheck);

            label.setText(app.label);
            pkg.setText(app.pkg);
            // The tick state comes from selected, so choices survive reloads and the system-app
            // toggle.
            check.setChecked(selected.contains(app.pkg));

            row.setOnClickListener(v -> {
                // The whole row acts as the toggle. It flips the checkbox, updates selected, the
                // count and the note, then saves.
                boolean now = !check.isChecked();
                check.setChecked(now);
                if (now) {
                    selected.add(app.pkg);
                } else {
                    selected.remove(app.pkg);
                }
                renderCount();
                note.setText(SplitTunnel.modeNote(mode, selected));
                save(false);
            });
            apps.addView(row);
            rows.add(row);
        }
        renderCount();
        // Reapplies the current search text to the freshly built rows.
        applyFilter();
    }

    private void applyFilter() {
        if (search == null) {
            return;
        }
        String query = search.getText() == null
                ? ""
                : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        // Matching is a lowercase substring test on label or package. For example, "NOTE" becomes
        // "note" and keeps a row labelled "Notes" or with package "com.example.notepad"; an empty
        // query shows every row.
        for (int i = 0; i < rows.size() && i < loaded.size(); i++) {
            SplitApps.App app = loaded.get(i);
            boolean visible = query.isEmpty()
                    || app.label.toLowerCase(Locale.ROOT).contains(query)
                    || app.pkg.toLowerCase(Locale.ROOT).contains(query);
            rows.get(i).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void save(boolean report) {
        store.setSplit(mode, selected, report);
    }
}

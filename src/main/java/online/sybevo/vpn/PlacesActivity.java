package online.sybevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * «Места» — выбор узла подключения. Строки — из Nodes.load; задержка до
 * каждого узла замеряется фоном и дописывается в строку по мере замеров.
 * Пункт «Авто» выбирает ближайший живой узел, «Цепочка» — цепочку msk-pl.
 */
public class PlacesActivity extends Activity {
    private final List<Nodes.Node> nodes = new ArrayList<Nodes.Node>();
    /** Строки списка, чтобы после замеров дорисовать пинг «на лету». */
    private final List<View> rows = new ArrayList<View>();
    private final HashMap<String, TextView> qualityViews = new HashMap<String, TextView>();
    private final HashMap<String, TextView> pingViews = new HashMap<String, TextView>();
    /** id текущей строки: "auto", "chain-msk-pl" или id узла; "" — ничего не выбрано. */
    private String currentId = "";

    private ConfigStore store;
    private LinearLayout list;
    /** Подпись строки «Авто» — замер «кто ближе» переписывает её. */
    private TextView autoCity;
    private TextView note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);
        Nav.bind(this, 0);
        store = new ConfigStore(this);
        currentId = currentFromStore();
        list = findViewById(R.id.placesList);
        note = findViewById(R.id.placesNote);
        findViewById(R.id.placesBack).setOnClickListener(v -> finish());
        // «Моё» — отдельный экран своих узлов.
        findViewById(R.id.placesMine).setOnClickListener(
                v -> startActivity(new Intent(this, ByosActivity.class)));
    }

    /** Свежий id выбранного из хранилища: «авто», цепочка или id узла. */
    private String currentFromStore() {
        if (store.nodeAuto()) return AUTO;
        if (Chain.isChain(store.chainId())) return "chain-msk-pl";
        return store.nodeId();
    }

    /** Перечитывает выбор и заново грузит список. */
    @Override
    protected void onResume() {
        super.onResume();
        currentId = currentFromStore();
        load();
    }

    /** Грузит список фоном и показывает его. */
    private void load() {
        note.setText("Проверяю список…");
        // Читаем на фоне — не блокируем UI.
        new Thread(() -> {
            Nodes.Result r = Nodes.load(this);
            runOnUiThread(() -> {
                // Свежий id — пока грузили, выбор мог измениться.
                currentId = currentFromStore();
                // fail is taken from the loaded list before the chain and Auto rows are added, so
                // those pseudo-rows never make an empty load look successful.
                final boolean fail = r.nodes.isEmpty();
                nodes.clear();
                nodes.addAll(r.nodes);
                // Both rows are inserted at index 0, so Auto ends up first and the chain second
                // when both are present.
                insertChainRow();
                if (!fail) insertAutoRow();
                // Ничего не выбрано — берём первый настоящий узел списка.
                if (currentId.isEmpty() && !nodes.isEmpty() && !fail) {
                    for (Nodes.Node x : nodes) {
                        // Pseudo-rows are skipped so that only a real node id from the list is
                        // ever stored as the default selection.
                        if ("chain-msk-pl".equals(x.id) || AUTO.equals(x.id)) continue;
                        currentId = x.id;
                        store.setNodeId(currentId);
                        break;
                    }
                }
                if (fail) {
                    note.setText(r.error != null && !r.error.isEmpty()
                            ? "Список мест не получен: " + r.error
                            : "Список мест не получен — проверьте интернет");
                } else {
                    // An empty text clears the "checking list" message when the list came from the
                    // network.
                    note.setText(r.fromCache
                            ? "Список из памяти · без сети" : "");
                }
                renderRows();
                measurePings();
            });
        }, "places-load").start();
    }

    /** id псевдо-узла «Авто». */
    private static final String AUTO = "auto";

    /** Строка «Цепочка» первой — только если в списке есть Москва;
     *  адреса берутся у неё. */
    private void insertChainRow() {
        Nodes.Node moscow = null;
        for (Nodes.Node x : nodes) {
            // The chain row copies the addresses of the "moscow" node, and it is offered only when
            // that node is in the list.
            if ("moscow".equals(x.id)) { moscow = x; break; }
        }
        if (moscow == null) return;
        Nodes.Node c = new Nodes.Node();
        c.id = "chain-msk-pl";
        c.country = "Цепочка";
        c.city = Chain.title("msk-pl");
        c.flag = "🔗";
        c.host = moscow.host;
        c.port = moscow.port;
        c.directHost = moscow.directHost;
        c.directPort = moscow.directPort;
        nodes.add(0, c);
    }

    /** Строка «Авто» самой первой. */
    private void insertAutoRow() {
        Nodes.Node a = new Nodes.Node();
        a.id = AUTO;
        a.country = "Авто";
        a.city = "ближайший живой узел";
        a.flag = "⚡";
        nodes.add(0, a);
    }

    /** Узел по id в текущем списке; null — нет такого или список пуст. */
    private Nodes.Node placeById(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Nodes.Node x : nodes) if (id.equals(x.id)) return x;
        return null;
    }

    /** Подпись «Авто»: выбранный авто узел с последним пингом, если он есть в списке. */
    private String autoNote() {
        String sid = store.autoPickedId();
        if (sid.isEmpty()) return "ближайший живой узел";
        Nodes.Node live = placeById(sid);
        if (live == null) return "ближайший живой узел";
        // An absent or non-positive cached ping only drops the " · N мс" suffix. The caption still
        // names the picked node.
        Integer ms = Nodes.cachedPings(this).get(sid);
        String p = ms != null && ms > 0 ? " · " + ms + " мс" : "";
        return "выбран: " + live.place() + p;
    }

    /** Рисует строки с пустым пингом; замеры дописывают его позже. */
    private void renderRows() {
        // The view maps are rebuilt on every render and keyed by node id, so ping results are
        // written to the views of the current rows.
        list.removeAllViews();
        rows.clear();
        qualityViews.clear();
        pingViews.clear();
        LayoutInflater inf = LayoutInflater.from(this);
        for (final Nodes.Node n : nodes) {
            View row = inf.inflate(R.layout.row_place, list, false);
            // Only the row whose id equals currentId gets the accent background and the check
            // mark.
            boolean current = n.id.equals(currentId);
            row.setBackgroundResource(current ? R.drawable.tz_card_accent_ripple
                    : R.drawable.tz_card_ripple);

            TextView flag = row.findViewById(R.id.rowFlag);
            TextView country = row.findViewById(R.id.rowCountry);
            TextView city = row.findViewById(R.id.rowCity);
            TextView quality = row.findViewById(R.id.rowQuality);
            TextView ping = row.findViewById(R.id.rowPing);
            ImageView check = row.findViewById(R.id.rowCheck);

            flag.setText(n.flag == null ? "" : n.flag);
            country.setText(n.country);
            city.setText(AUTO.equals(n.id) ? autoNote() : n.city);
            quality.setText("");
            ping.setText("");
            check.setVisibility(current ? View.VISIBLE : View.GONE);

            // The Auto row's city view is kept so that the ping thread can rewrite its caption
            // later.
            if (AUTO.equals(n.id)) autoCity = city;
            qualityViews.put(n.id, quality);
            pingViews.put(n.id, ping);

            row.setOnClickListener(v -> pick(n));
            // Свой сервер удаляется долгим нажатием — чужие трогать нельзя.
            if (Byos.isMyNode(n.id)) {
                row.setOnLongClickListener(v -> { askRemove(n); return true; });
            }

            list.addView(row);
            rows.add(row);
        }
    }

    /** Спросить и, после согласия, удалить свой узел и его данные входа с телефона. */
    private void askRemove(final Nodes.Node n) {
        new AlertDialog.Builder(this)
                .setTitle("Удалить «" + n.country + "»?")
                .setMessage("Узел исчезнет из «Мест», ключ и данные входа удалятся с телефона. "
                        + "Сам сервер продолжит работать — на нём ничего не меняется.")
                .setPositiveButton("Удалить", (d, w) -> {
                    // Данные входа забываем вместе с узлом.
                    Byos.Node mine = Byos.byId(this, n.id);
                    Byos.remove(this, n.id);
                    if (mine != null) Byos.forgetCred(this, mine.sshHost, mine.sshPort);
                    // A removed node that was selected leaves an empty node id, so the reload can
                    // pick a fallback.
                    if (n.id.equals(store.nodeId())) store.setNodeId("");
                    load();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** Замеряет задержку до каждого узла фоном и вписывает пинг на лету. */
    private void measurePings() {
        if (nodes.isEmpty()) return;
        // A snapshot is iterated because the UI thread may clear and refill nodes while pings run.
        final List<Nodes.Node> copy = new ArrayList<Nodes.Node>(nodes);
        new Thread(() -> {
            HashMap<String, Integer> fresh = new HashMap<String, Integer>();
            for (final Nodes.Node n : copy) {
                // Авто — псевдо-узел, пинговать нечего.
                if (AUTO.equals(n.id)) continue;
                // A value above 0 counts as alive. 0 or less is shown as "—" and is ignored by
                // bestAlive.
                final int ms = Nodes.pingNode(this, n);
                fresh.put(n.id, ms);
                // Views are looked up by id when the update runs. An id with no rendered view is
                // skipped.
                runOnUiThread(() -> {
                    TextView q = qualityViews.get(n.id);
                    TextView p = pingViews.get(n.id);
                    if (q != null) q.setText(Nodes.quality(ms));
                    if (p != null) p.setText(ms > 0 ? ms + " мс" : "—");
                });
            }
            // Pings are saved once, after every node has been measured. This includes the chain
            // row's entry.
            Nodes.savePings(this, fresh);
            // Кто ближе прямо сейчас — этим подписываем строку «Авто».
            final String best = bestAlive(fresh);
            runOnUiThread(() -> {
                if (autoCity == null) return;
                // While Auto is on, the caption shows the node Auto actually picked, not this
                // round's fastest.
                if (store.nodeAuto()) {
                    autoCity.setText(autoNote());
                    return;
                }
                Nodes.Node live = best.isEmpty() ? null : placeById(best);
                autoCity.setText(live == null
                        ? "живых узлов не нашлось"
                        : "ближайший: " + live.place() + " · " + fresh.get(best) + " мс");
            });
            // This also replaces the cache or failure message set in load.
            runOnUiThread(() -> { if (note != null) note.setText(""); });
        }, "places-ping").start();
    }

    /** id узла с наименьшей положительной задержкой; цепочка и «Авто» не в счёт.
     *  "" — живых нет. */
    private static String bestAlive(HashMap<String, Integer> fresh) {
        String best = "";
        // bestMs is compared only once best is non-empty. For example, {a=120, b=0, c=80} gives
        // "c".
        int bestMs = 0;
        for (Map.Entry<String, Integer> e : fresh.entrySet()) {
            if ("chain-msk-pl".equals(e.getKey()) || AUTO.equals(e.getKey())) continue;
            Integer ms = e.getValue();
            if (ms != null && ms > 0 && (best.isEmpty() || ms < bestMs)) {
                best = e.getKey();
                bestMs = ms;
            }
        }
        return best;
    }

    /** Выбор места: запомнить и вернуться (RESULT_OK). Тапнули уже
     *  выбранное — просто назад. «Авто» — особый пункт. */
    private void pick(final Nodes.Node n) {
        if (AUTO.equals(n.id)) { pickAuto(); return; }
        final boolean toChain = "chain-msk-pl".equals(n.id);
        // Any non-Auto tap turns Auto off, even when it turns out to be the current entry.
        store.setNodeAuto(false);
        // «Тот же самый» различает и цепочку.
        if (toChain ? Chain.isChain(store.chainId()) : n.id.equals(currentId)
                && !Chain.isChain(store.chainId())) { finish(); return; }
        if (toChain) {
            store.setChainId("msk-pl");
            // The chain selection is stored as chain id "msk-pl" together with node id "moscow".
            store.setNodeId("moscow");
        } else {
            store.setChainId("");
            store.setNodeId(n.id);
        }
        // With a manual key the choice is still saved and RESULT_OK is still returned. Only the
        // log line and the toast differ.
        if ("manual".equals(store.keySrc())) {
            // Ключ вписан руками — узел меняет только новый ключ; тост, чтобы это было видно.
            store.appendLog("место подключения: «" + n.place()
                    + "» — ключ введён вручную, узел меняет только новый ключ");
            android.widget.Toast.makeText(this,
                    "Ключ введён вручную: место подключения узел не меняет."
                            + " Чтобы выйти через «" + n.country + "»,"
                            + " впиши ключ этого места заново.",
                    android.widget.Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
            return;
        }
        store.appendLog(toChain
                ? "место подключения: " + Chain.title("msk-pl")
                + " — " + Chain.line("msk-pl")
                : "место подключения: " + n.place());
        setResult(RESULT_OK);
        finish();
    }

    /** Включает «Авто»; при ручном ключе или выбранном своём сервере — отказ с тостом.
     *  Выбор узла замером идёт фоном, затем список перечитывается. */
    private void pickAuto() {
        // Tapping Auto while it is already on just closes the screen.
        if (store.nodeAuto()) { finish(); return; }
        if ("manual".equals(store.keySrc())) {
            store.appendLog("место подключения: «Авто» не включено — ключ вписан вручную, узел меняет только новый ключ");
            android.widget.Toast.makeText(this,
                    "Ключ введён вручную: узел меняет только новый ключ. Получи ключ автоматически —"
                            + " тогда узел будет выбираться замером.",
                    android.widget.Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Свой узел авто не заменяет.
        if (Byos.isMyNode(store.nodeId())) {
            store.appendLog("место подключения: «Авто» не включено — выбран «Мой сервер», его авто не заменяет");
            android.widget.Toast.makeText(this,
                    "Выбран «Мой сервер» — его авто не заменяет. Сначала выбери узел сервиса.",
                    android.widget.Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        store.setNodeAuto(true);
        // Clearing the chain id lets Auto replace an active chain selection.
        store.setChainId("");
        store.appendLog("место подключения: «Авто» — выбирать ближайший живой узел замером");
        // Unlike pick, this does not finish. The screen stays open and reloads once NodeAuto.apply
        // returns on the worker thread.
        setResult(RESULT_OK);
        new Thread(() -> {
            NodeAuto.apply(this, store, true);
            runOnUiThread(this::load);
        }, "auto-pick").start();
    }
}

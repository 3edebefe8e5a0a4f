package online.sybevo.vpn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The panel is assembled from panes. A pane is the board or one widget. What is shown,
 * and in what order, is a setting; this class keeps that setting honest.
 */
public final class PanelState {

    /** The board itself, as a pane id alongside the widget ids. */
    public static final String BOARD = "board";

    /** Default layout. */
    public static final String[] DEFAULT = {
        BOARD, "rates", "crypto", "weather", "note"
    };

    private PanelState() {}

    /**
     * Trims but does not lowercase, so parse and add lowercase before calling this.
     */
    public static boolean known(String id) {
        if (id == null) {
            return false;
        }
        String p = id.trim();
        return BOARD.equals(p) || Widgets.known(p);
    }

    /** "board,rates,crypto" -> ordered list. Tolerant: unknown or blank items are dropped. */
    public static List<String> parse(String layout) {
        List<String> out = new ArrayList<>();
        if (layout == null || layout.trim().isEmpty()) {
            return out;
        }
        // A repeated id keeps its first position, so "board,rates,board" gives [board, rates].
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String part : layout.split(",")) {
            // Lowercased before the known check, so " Board , XYZ" gives [board] when XYZ is not a
            // pane.
            String p = part == null ? "" : part.trim().toLowerCase(Locale.ROOT);
            if (!p.isEmpty() && known(p) && seen.add(p)) {
                out.add(p);
            }
        }
        return out;
    }

    /** Inverse of parse. */
    public static String join(List<String> panes) {
        // Ids are not checked against known panes; only blanks are skipped and the rest
        // normalised.
        if (panes == null || panes.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String p : panes) {
            if (p == null || p.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(p.trim().toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    public static List<String> defaults() {
        return new ArrayList<>(Arrays.asList(DEFAULT));
    }

    /** Adds a pane once and only if it exists; returns the new layout. */
    public static List<String> add(List<String> layout, String id) {
        // Works on a copy; the caller's list is never modified, even when the id is rejected.
        List<String> out = layout == null ? new ArrayList<>() : new ArrayList<>(layout);
        String p = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (known(p) && !out.contains(p)) {
            out.add(p);
        }
        return out;
    }

    /** Removes a pane; an empty result is allowed. */
    public static List<String> remove(List<String> layout, String id) {
        List<String> out = layout == null ? new ArrayList<>() : new ArrayList<>(layout);
        // A String argument selects remove(Object): the first equal entry goes, and an absent id
        // leaves the copy unchanged.
        out.remove(id == null ? "" : id.trim().toLowerCase(Locale.ROOT));
        return out;
    }

    /** Everything not already plugged in. The board leads the list. */
    public static List<String> catalog(List<String> layout) {
        List<String> out = new ArrayList<>();
        // The layout is only read, never copied or changed. Result order is board first, then
        // Widgets.ORDER.
        List<String> have = layout == null ? new ArrayList<>() : layout;
        if (!have.contains(BOARD)) {
            out.add(BOARD);
        }
        for (String id : Widgets.ORDER) {
            if (!have.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /** Short name of a pane. */
    public static String label(String id) {
        return BOARD.equals(id) ? "Доска" : Widgets.shortName(id);
    }

    /** Full name of a pane. */
    public static String title(String id) {
        return BOARD.equals(id) ? "Доска" : Widgets.titleOf(id);
    }

    /**
     * The device-specific view of the shared board: every lane keeps only the tasks held by
     * the given owner (none when the owner is blank). today_done is reset to 0.
     * Any failure returns the snapshot untouched.
     */
    public static String ownTasks(String snapshotJson, String owner) {
        String who = owner == null ? "" : owner.trim().toLowerCase(Locale.ROOT);
        JSONObject snap;
        try {
            // A null snapshot is parsed as an empty object, so it yields empty lanes rather than
            // null.
            snap = new JSONObject(snapshotJson == null ? "{}" : snapshotJson);
        } catch (Exception e) {
            return snapshotJson;
        }
        try {
            // Only these lanes are rewritten; other keys pass through, and a missing lane comes
            // back as an empty array.
            String[] lanes = {"doing", "waiting_owner", "todo", "blocked", "done"};
            int kept = 0;
            for (String lane : lanes) {
                JSONArray all = snap.optJSONArray(lane);
                JSONArray mine = new JSONArray();
                if (all != null && !who.isEmpty()) {
                    for (int i = 0; i < all.length(); i++) {
                        // Entries that are not objects are dropped.
                        JSONObject t = all.optJSONObject(i);
                        if (t == null) {
                            continue;
                        }
                        // Owner match is trimmed and case-insensitive on both sides.
                        String o = t.optString("owner", "").trim().toLowerCase(Locale.ROOT);
                        if (o.equals(who)) {
                            mine.put(t);
                            kept++;
                        }
                    }
                }
                snap.put(lane, mine);
            }
            snap.put("today_done", 0);
            snap.put("client_only", who);
            // Total across all lanes, e.g. 2 in doing plus 1 in done gives 3.
            snap.put("kept", kept);
        } catch (Exception e) {
            return snapshotJson;
        }
        return snap.toString();
    }
}

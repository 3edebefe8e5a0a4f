package online.sybevo.rooms;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Room lifecycle management for an Android app: idempotent start (the host
 * lives in a process-level registry), Ed25519 seed and bearer token persisted
 * in SharedPreferences, tool enable/disable flags persisted as well, port
 * derived from packageName|roomId, journal file in filesDir/rooms, artifacts
 * in cacheDir/rooms/artifacts.
 */
public final class RoomsAndroid {

    /**
     * One host per roomId for the whole process. Entries for hosts that stopped on their own stay
     * here until replaced or removed.
     */
    private static final ConcurrentHashMap<String, RoomHost> HOSTS = new ConcurrentHashMap<>();

    private RoomsAndroid() {
    }

    /** Start (or return already running) room. Idempotent. */
    public static synchronized RoomHost start(
            Context context,
            String roomId,
            String title,
            String version,
            String description,
            List<RoomTool> tools) {
        // The method is synchronized, so two concurrent starts of one room cannot both build a
        // host. A stopped host here is replaced.
        RoomHost running = HOSTS.get(roomId);
        if (running != null && running.isRunning()) {
            return running;
        }
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("rooms", Context.MODE_PRIVATE);

        // Identity: Ed25519 seed, generated once.
        byte[] seed = hexToBytes(prefs.getString("seed." + roomId, null));
        // The seed is stored as 64 hex characters. If it is missing or malformed, a new seed
        // replaces it, which changes the room's identity.
        if (seed == null || seed.length != 32) {
            seed = Ed25519.newSeed();
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so later reads in this process see the value.
            prefs.edit().putString("seed." + roomId, bytesToHex(seed)).apply();
        }

        File roomsDir = new File(app.getFilesDir(), "rooms");
        if (!roomsDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            roomsDir.mkdirs();
        }
        // Token: generated once (survives restarts like the seed).
        String token = prefs.getString("token." + roomId, null);
        // A stored token shorter than 20 characters counts as absent and is replaced.
        if (token == null || token.length() < 20) {
            token = RoomHost.newToken();
            prefs.edit().putString("token." + roomId, token).apply();
        }
        File artifactsDir = new File(app.getCacheDir(), "rooms/artifacts");
        if (!artifactsDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            artifactsDir.mkdirs();
        }
        RoomHost.Builder builder = new RoomHost.Builder(roomId, title, version, description)
                .platform("android")
                .seed(seed)
                .token(token)
                .journal(new File(roomsDir, roomId + "-journal.jsonl"));
        // Persisted flags, defaulting to enabled, are set before the tool is added, so the host
        // starts with the saved state.
        for (RoomTool tool : tools) {
            tool.setEnabled(prefs.getBoolean("tool." + roomId + "." + tool.id, true));
            builder.addTool(tool);
        }
        // Port derived from applicationId|roomId into [47000, 48500);
        // stable across restarts.
        int port = 47000 + Math.abs((app.getPackageName() + "|" + roomId).hashCode()) % 1500;
        RoomHost host;
        try {
            // Only an IOException triggers the fallback. Other failures propagate and nothing is
            // registered.
            host = builder.port(port).build().start();
        } catch (IOException e) {
            // The derived port may be taken — fall back to the builder's
            // default port rather than failing.
            RoomHost.Builder fallback = new RoomHost.Builder(roomId, title, version, description)
                    .platform("android")
                    .seed(seed)
                    .token(token)
                    .journal(new File(roomsDir, roomId + "-journal.jsonl"));
            // The same RoomTool instances are added to a fresh builder, with their flags read
            // again from preferences.
            for (RoomTool tool : tools) {
                tool.setEnabled(prefs.getBoolean("tool." + roomId + "." + tool.id, true));
                fallback.addTool(tool);
            }
            try {
                host = fallback.build().start();
            } catch (IOException fatal) {
                // A second failure becomes unchecked, and nothing is stored in HOSTS.
                throw new IllegalStateException("комната не поднялась: " + fatal.getMessage(), fatal);
            }
        }
        // Registered only after a successful start.
        HOSTS.put(roomId, host);
        // Records the port actually bound, which differs from the derived one after a fallback.
        prefs.edit().putInt("port." + roomId, host.port()).apply();
        return host;
    }

    /** Running host or null if not started in this process. */
    public static RoomHost get(String roomId) {
        RoomHost host = HOSTS.get(roomId);
        // Keeps a stopped host that is still in HOSTS from being handed out.
        return host == null || !host.isRunning() ? null : host;
    }

    /** Convenience client for a running room, or null. */
    public static RoomsClient client(String roomId) {
        RoomHost host = get(roomId);
        // Port 0 is treated as not reachable.
        return host == null || host.port() == 0
                ? null
                : new RoomsClient(host.url(), host.token());
    }

    /** Toggle a tool; applied immediately and persisted. */
    public static void setToolEnabled(Context context, String roomId, String toolId, boolean enabled) {
        // Persisted first, so a room that is not running picks the flag up on its next start.
        context.getApplicationContext()
                .getSharedPreferences("rooms", Context.MODE_PRIVATE)
                .edit().putBoolean("tool." + roomId + "." + toolId, enabled).apply();
        RoomHost host = get(roomId);
        if (host != null) {
            host.setToolEnabled(toolId, enabled);
        }
    }

    /**
     * The default of true must match the default used in start().
     */
    public static boolean isToolEnabled(Context context, String roomId, String toolId) {
        return context.getApplicationContext()
                .getSharedPreferences("rooms", Context.MODE_PRIVATE)
                .getBoolean("tool." + roomId + "." + toolId, true);
    }

    /** Where tools put their artifacts (cacheDir/rooms/artifacts). */
    public static File artifactsDir(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), "rooms/artifacts");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    public static void stop(String roomId) {
        // Removed before stopping, so get() and start() no longer return it.
        RoomHost host = HOSTS.remove(roomId);
        if (host != null) {
            host.stop();
        }
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, for example byte -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static byte[] hexToBytes(String hex) {
        // Only exactly 64 characters (32 bytes) are accepted. Anything else returns null, and the
        // caller regenerates the seed.
        if (hex == null || hex.length() != 64) {
            return null;
        }
        byte[] out = new byte[32];
        for (int i = 0; i < out.length; i++) {
            // The narrowing cast turns "ff" (255) into -1.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}

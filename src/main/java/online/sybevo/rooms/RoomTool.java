/*
 * Wraps one callable tool: its id, title, argument schema and risk label, a Handler that does the
 * work, and an enable flag that can be changed at runtime. invoke calls the handler whether or not
 * the flag is set.
 */
package online.sybevo.rooms;

import java.util.Collections;
import java.util.Map;

/** A single tool exposed by a room. */
public final class RoomTool {

    /**
     * Receives a non-null argument map, because invoke puts an empty map in place of null; any
     * exception it throws passes through invoke unchanged.
     */
    public interface Handler {
        RoomResult run(Map<String, Object> args) throws Exception;
    }

    public static final String RISK_LOW = "low";
    public static final String RISK_MEDIUM = "medium";
    public static final String RISK_HIGH = "high";

    public final String id;
    public final String title;
    /** JSON-schema for the tool's arguments (see {@link #schemaObject}). */
    public final Map<String, Object> schema;
    public final String risk;
    private final Handler handler;
    /**
     * Volatile so a change made on one thread is seen by threads that read isEnabled without
     * locking; new tools start enabled.
     */
    private volatile boolean enabled = true;

    public RoomTool(String id, String title, Map<String, Object> schema, String risk, Handler handler) {
        this.id = id;
        this.title = title;
        this.schema = schema;
        this.risk = risk;
        this.handler = handler;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public RoomResult invoke(Map<String, Object> args) throws Exception {
        return handler.run(args != null ? args : Collections.emptyMap());
    }

    /** Convenience: build an object schema from alternating name,value pairs of
     * property schemas — schemaObject("query", Json.obj("type", "string")). */
    public static Map<String, Object> schemaObject(Object... props) {
        Map<String, Object> properties = Json.obj();
        // Steps two at a time; with an odd count the last name has no value and is dropped, so
        // five items give two properties. Names go through String.valueOf, so a null name becomes
        // the key "null".
        for (int i = 0; i + 1 < props.length; i += 2) {
            properties.put(String.valueOf(props[i]), props[i + 1]);
        }
        // additionalProperties true lets callers send arguments beyond the listed properties.
        return Json.obj("type", "object", "properties", properties,
                "additionalProperties", Boolean.TRUE);
    }
}

package online.sybevo.rooms;

import java.util.ArrayList;
import java.util.List;

/** What a tool returns: a JSON-able result plus artifacts (empty by default). */
public final class RoomResult {

    /** Goes to {@code result} of the /call answer; must be something {@link Json#write} accepts. */
    public final Object result;
    /** Goes to {@code artifacts}; mutable, so a handler may add entries after {@link #of}. */
    public final List<Object> artifacts = new ArrayList<>();

    private RoomResult(Object result) {
        this.result = result;
    }

    public static RoomResult of(Object result) {
        return new RoomResult(result);
    }
}

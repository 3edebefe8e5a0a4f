/*
 * Adapts Java lists to the libbox iterator interfaces, which the library drains through hasNext
 * and next.
 */
package online.sybevo.vpn;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Lists {

    private Lists() {
    }

    static final class Interfaces implements NetworkInterfaceIterator {
        private final List<NetworkInterface> items;
        /**
         * The cursor only moves forward, so each iterator can be walked once; a null list behaves
         * as empty.
         */
        private int cursor;

        Interfaces(List<NetworkInterface> items) {
            this.items = items == null ? new ArrayList<NetworkInterface>() : items;
        }

        @Override
        public boolean hasNext() {
            return cursor < items.size();
        }

        @Override
        public NetworkInterface next() {
            // Calling past the end throws IndexOutOfBoundsException from List.get, so callers must
            // check hasNext first.
            return items.get(cursor++);
        }
    }

    static final class Strings implements StringIterator {
        private final List<String> items;
        private int cursor;

        Strings(List<String> items) {
            this.items = items == null ? Collections.<String>emptyList() : items;
        }

        @Override
        public boolean hasNext() {
            return cursor < items.size();
        }

        @Override
        public int len() {
            // Counts only the items not yet returned: with three items after one next call, len is
            // 2.
            return items.size() - cursor;
        }

        @Override
        public String next() {
            return items.get(cursor++);
        }
    }
}

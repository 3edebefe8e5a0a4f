/*
 * Declares a local store of graph nodes, evidence, claims, edges, log lines and board cards, with
 * immutable value classes for what its queries return. Each value class replaces null text fields
 * with defaults at construction, so readers can use them without null checks; only id is stored
 * exactly as passed.
 */
package online.sybevo.vpn;

import java.util.List;

public interface LocalGraph {

    /**
     * A board entry; a null state defaults to "new", and serverId stays empty until one is
     * supplied.
     */
    final class Card {
        public final String id, title, detail, state, serverId, note;
        public final long ts;

        public final int tries;

        public Card(String id, String title, String detail, String state,
                    String serverId, long ts, int tries, String note) {
            this.id = id;
            this.title = title == null ? "" : title;
            this.detail = detail == null ? "" : detail;
            this.state = state == null ? "new" : state;
            this.serverId = serverId == null ? "" : serverId;
            this.ts = ts;
            this.tries = tries;
            this.note = note == null ? "" : note;
        }

        /**
         * With id c1, state sent, serverId 42 and title Fix, gives "c1 · sent 42 · Fix"; an empty
         * serverId drops that segment together with its space.
         */
        public String line() {
            return id + " · " + state +
                    (serverId.isEmpty() ? "" : " " + serverId) +
                    " · " + title;
        }
    }

    /**
     * A generic graph entry tagged by kind; kind, title and body default to empty strings.
     */
    final class Node {
        public final String id, kind, title, body;
        public final long ts;
        public Node(String id, String kind, String title, String body, long ts) {
            this.id = id;
            this.kind = kind == null ? "" : kind;
            this.title = title == null ? "" : title;
            this.body = body == null ? "" : body;
            this.ts = ts;
        }

        /**
         * Gives id, kind and title joined by middle dots on one line.
         */
        public String line() {
            return id + " · " + kind + " · " + title;
        }
    }

    /**
     * Evidence and Claim hold plain text fields plus a timestamp and, unlike Card and Node, offer
     * no line() summary.
     */
    final class Evidence {
        public final String id, kind, text, value;
        public final long ts;
        public Evidence(String id, String kind, String text, String value, long ts) {
            this.id = id;
            this.kind = kind == null ? "" : kind;
            this.text = text == null ? "" : text;
            this.value = value == null ? "" : value;
            this.ts = ts;
        }
    }

    final class Claim {
        public final String id, text, proof, verdict;
        public final long ts;
        public Claim(String id, String text, String proof, String verdict, long ts) {
            this.id = id;
            this.text = text == null ? "" : text;
            this.proof = proof == null ? "" : proof;
            this.verdict = verdict == null ? "" : verdict;
            this.ts = ts;
        }
    }

    int count();

    String addNode(String kind, String title, String body);

    String addEvidence(String kind, String text, String value);

    String addClaim(String text, String proof, String verdict);

    void addEdge(String fromId, String toId, String kind);

    String putNode(String id, String kind, String title, String body, String state);

    void markSynced(List<String> ids);

    void log(String level, String source, String message, String detail);

    List<String> logTail(int limit);

    String addGap(String title, String detail);

    int gaps();

    String boardAdd(String title, String detail);

    List<Card> board(int limit);

    List<Node> unsynced(int limit);

    void boardSent(String id, String serverId);

    void boardFailed(String id, String error);

    boolean boardCancel(String id);

    int boardPending();

    List<Node> recent(int limit);

    List<Node> search(String query, int limit);

    List<Evidence> evidence(int limit);

    List<Claim> claims(int limit);

    /**
     * Edges come back as raw string arrays with no typed wrapper, unlike the other queries.
     */
    List<String[]> edges(String nodeId);

    List<String[]> kinds();
}

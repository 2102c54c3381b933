package watchlink.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the link to a paired watch (the Wear data layer and the watch behind it): no watch
 * is connected. It keeps the messages it is given, drops the synced data items that no watch would
 * read, finds no watch node and sends no reply. Only a test's own call (connectWatch) connects a watch.
 */
public final class WatchLink {

    /** A message handed to the link: the path and its payload (never null). */
    public static final class Message {
        public final String path;
        public final byte[] data;

        Message(String path, byte[] data) {
            this.path = path;
            this.data = data == null ? new byte[0] : data;
        }
    }

    private static final List<Message> sentMessages = new ArrayList<>();
    private static final List<String> nodes = new ArrayList<>();

    private WatchLink() {
    }

    /** The ids of the connected watches: none unless a test connected one. */
    public static synchronized List<String> getConnectedNodes() {
        return new ArrayList<>(nodes);
    }

    /** Keeps the message; returns true only when a watch is connected to receive it. */
    public static synchronized boolean sendMessage(String path, byte[] data) {
        sentMessages.add(new Message(path, data));
        return !nodes.isEmpty();
    }

    /** Syncs a data item (a value or the bytes of an image) under its key: no watch reads it. */
    public static void putDataItem(String key, Object value) {
    }

    /** Removes a synced data item: no watch holds it. */
    public static void removeDataItem(String key) {
    }

    /** The messages handed to the link, oldest first. */
    public static synchronized List<Message> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }

    /** For tests: connects a watch with this node id. */
    public static synchronized void connectWatch(String nodeId) {
        if (!nodes.contains(nodeId)) nodes.add(nodeId);
    }

    /** For tests: disconnects every watch and forgets the kept messages. */
    public static synchronized void reset() {
        nodes.clear();
        sentMessages.clear();
    }
}

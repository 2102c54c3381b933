package watchlink.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the link to a paired watch (the Wear data layer and the watch behind it): no watch
 * is connected. It keeps the data items and messages it is given, finds no watch node and sends no
 * reply. Only a test's own call (connectWatch, receiveFromWatch) connects a watch or answers.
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

    /** Receives what a watch sends to the phone. */
    public interface MessageListener {
        void onMessageReceived(String nodeId, String path, byte[] data);
    }

    private static final Map<String, Object> dataItems = new LinkedHashMap<>();
    private static final List<Message> sentMessages = new ArrayList<>();
    private static final List<String> nodes = new ArrayList<>();
    private static final List<MessageListener> listeners = new ArrayList<>();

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

    /** Puts a synced data item (a value or the bytes of an image) under its key. */
    public static synchronized void putDataItem(String key, Object value) {
        dataItems.put(key, value);
    }

    /** Removes a synced data item. */
    public static synchronized void removeDataItem(String key) {
        dataItems.remove(key);
    }

    /** The synced data item under the key, or null. */
    public static synchronized Object getDataItem(String key) {
        return dataItems.get(key);
    }

    /** All synced data items, in the order they were first put. */
    public static synchronized Map<String, Object> getDataItems() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(dataItems));
    }

    /** The messages handed to the link, oldest first. */
    public static synchronized List<Message> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }

    public static synchronized void addMessageListener(MessageListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static synchronized void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /** For tests: connects a watch with this node id. */
    public static synchronized void connectWatch(String nodeId) {
        if (!nodes.contains(nodeId)) nodes.add(nodeId);
    }

    /** For tests: a connected watch sends a message to the phone; ignored when no watch is connected. */
    public static void receiveFromWatch(String path, byte[] data) {
        String node;
        List<MessageListener> targets;
        synchronized (WatchLink.class) {
            if (nodes.isEmpty()) return;
            node = nodes.get(0);
            targets = new ArrayList<>(listeners);
        }
        for (MessageListener listener : targets) listener.onMessageReceived(node, path, data);
    }

    /** For tests: disconnects every watch and forgets the kept data, messages and listeners. */
    public static synchronized void reset() {
        nodes.clear();
        dataItems.clear();
        sentMessages.clear();
        listeners.clear();
    }
}

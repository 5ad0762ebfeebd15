// Stand-in for the host platform's message queues: queues kept in memory, by server and queue name (the
// platform's own queues are on the server "platform").
package kd.bos.stub;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MessageQueues {

    private static final Map<String, Queue<String>> QUEUES = new ConcurrentHashMap<String, Queue<String>>();

    private MessageQueues() {
    }

    private static Queue<String> queue(String server, String queue) {
        return QUEUES.computeIfAbsent(server + "/" + queue, k -> new ConcurrentLinkedQueue<String>());
    }

    public static void publish(String server, String queue, String message) {
        queue(server, queue).add(message);
    }

    /**
     * The oldest message of the queue, taken off it; null when it is empty.
     */
    public static String poll(String server, String queue) {
        return queue(server, queue).poll();
    }
}

package flipboard.eap.gui;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

/**
 * The collection of recycled data items for a resource-intensive data loading process
 *
 * A RecycleBin can provide up to some fixed number of T data items
 *
 * @param <T> the type of a recyclable resource-intensive data item
 */
public class RecycleBin<T> {
    /**
     * Holds at most capacity idle items; recycle drops any item that arrives while this is full.
     */
    private final Queue<T> recycled = new LinkedList<T>();
    /**
     * A stack, so a returned item goes to the receiver that started waiting most recently.
     */
    private final Stack<RecycleBin$Receiver<T>> waiting = new Stack<RecycleBin$Receiver<T>>();
    private int createdCount = 0;
    private final int capacity;
    private final RecycleBin$Producer<T> producer;

    RecycleBin(int capacity, RecycleBin$Producer<T> producer) {
        this.capacity = capacity;
        this.producer = producer;
    }

    /**
     * Null is ignored. A waiting receiver is served before the item is kept for later.
     */
    void recycle(T received) {
        if (received != null) {
            if (waiting.size() > 0) {
                waiting.pop().accept(received);
            } else if (recycled.size() < capacity) {
                recycled.add(received);
            }
        }
    }

    /**
     * Hands the receiver a recycled data item, or a freshly created one while the capacity allows.
     * Otherwise the receiver waits and is called when a data item is recycled.
     * @param receiver the recipient of an existing data item or a freshly created one
     */
    void acquire(RecycleBin$Receiver<T> receiver) {
        if (recycled.size() > 0) {
            receiver.accept(recycled.remove());
        } else if (createdCount < capacity) {
            receiver.accept(producer.create());
            createdCount++;
        } else {
            waiting.push(receiver);
        }
    }

    /**
     * Has no effect if the receiver is not waiting.
     */
    void cancel(RecycleBin$Receiver<T> receiver) {
        waiting.remove(receiver);
    }
}

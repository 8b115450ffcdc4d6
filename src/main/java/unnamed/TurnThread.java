package unnamed;

import java.util.Vector;

/**
 * Publishes a request to the outbox, waits for a matching reply in the inbox and passes each reply
 * to GameClient until the timeout is reached.
 */
public class TurnThread extends Thread {

    private long timeoutMs;
    private long startTime;
    private long initialDelayMs;
    private long retryDelayMs;
    private GameMessage request;
    private Vector outbox;
    private Vector inbox;
    private int[] acceptedIds;
    private volatile boolean timedOut;
    private volatile boolean forced;
    private volatile GameMessage pendingRequest;

    public TurnThread(GameMessage req, long initialDelay, long timeout, long retryDelay,
            Vector out, Vector in, int[] ids) {
        this.request = req;
        // Arguments are in seconds and are stored in milliseconds. A timeout of -1 is kept as -1
        // and means the thread never times out.
        this.initialDelayMs = initialDelay * 1000;
        this.timeoutMs = timeout == -1 ? -1 : timeout * 1000;
        this.retryDelayMs = retryDelay * 1000;
        this.outbox = out;
        this.inbox = in;
        this.acceptedIds = ids;
    }

    private void waitInitialDelay() {
        try {
            Thread.sleep(this.initialDelayMs);
        } catch (InterruptedException ex) {
            this.timedOut = true;
        }
    }

    private void publishRequest() {
        synchronized (this.outbox) {
            this.outbox.addElement(this.request);
            this.outbox.notifyAll();
        }
    }

    /**
     * Blocks until the inbox holds a matching reply and takes the first one; replies for other
     * threads are left in place. Returns null, with timedOut set, once a timeout above 0 has
     * passed or on an interrupt.
     */
    private Message takeMatchingReply() {
        synchronized (this.inbox) {
            while (true) {
                for (int i = 0; i < this.inbox.size(); i++) {
                    Message reply = (Message) this.inbox.elementAt(i);
                    if ((reply.getKind() == this.request.getKind() && reply.getCommand() == this.request.getCode())
                            || isAcceptedId(reply.getCommand())) {
                        this.inbox.removeElementAt(i);
                        return reply;
                    }
                }
                // wait(0) waits without a limit.
                long left = this.timeoutMs > 0 ? this.startTime + this.timeoutMs - System.currentTimeMillis() : 0;
                if (this.timeoutMs > 0 && left <= 0) {
                    this.timedOut = true;
                    return null;
                }
                try {
                    this.inbox.wait(left);
                } catch (InterruptedException ex) {
                    this.timedOut = true;
                    return null;
                }
            }
        }
    }

    private void waitRetryDelay() {
        try {
            Thread.sleep(this.retryDelayMs);
        } catch (InterruptedException ex) {
            this.timedOut = true;
        }
    }

    /**
     * Only ever sets timedOut, so a forceTimeout from another thread is not undone.
     */
    private void updateTimeout() {
        if (this.timeoutMs != -1 && this.startTime + this.timeoutMs <= System.currentTimeMillis()) {
            this.timedOut = true;
        }
    }

    @Override
    public void run() {
        waitInitialDelay();
        this.startTime = System.currentTimeMillis();
        while (true) {
            // The request is published once a pass.
            publishRequest();
            Message reply = takeMatchingReply();

            // timedOut may already be set by forceTimeout from another thread, or by
            // takeMatchingReply with no reply, and then nothing is dispatched.
            if (!this.timedOut) {
                updateTimeout();
                GameClient.getInstance().dispatch(reply, this, this.timedOut);
                if (!this.timedOut) {
                    waitRetryDelay();
                }
            }

            // A forced timeout with a pending request swaps in that request with zero delays and a
            // zero timeout. On the next pass updateTimeout finds startTime + 0 <= now, so the new
            // request gets one dispatch with timedOut true and the loop ends.
            // Held against forceTimeout, so a force between the two checks is not lost.
            synchronized (this) {
                if (this.forced && this.pendingRequest != null) {
                    applyPending();
                }

                if (this.timedOut) {
                    break;
                }
            }
        }
    }

    private void applyPending() {
        this.request = this.pendingRequest;
        this.forced = false;
        this.timedOut = false;
        this.initialDelayMs = 0;
        this.retryDelayMs = 0;
        this.timeoutMs = 0;
        this.pendingRequest = null;
        this.startTime = System.currentTimeMillis();
    }

    private boolean isAcceptedId(int id) {
        if (this.acceptedIds == null) {
            return false;
        }
        for (int i = 0; i < this.acceptedIds.length; i++) {
            if (id == this.acceptedIds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * If forces is true and a pending request is set, run continues with that request instead of
     * stopping.
     */
    public synchronized void forceTimeout(boolean forces) {
        this.timedOut = true;
        this.forced = forces;
    }

    public void setPendingRequest(GameMessage req) {
        this.pendingRequest = req;
    }
}

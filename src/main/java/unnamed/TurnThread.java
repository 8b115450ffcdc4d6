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
    private boolean timedOut;
    private boolean forced;
    private GameMessage pendingRequest;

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
        }
    }

    private void publishRequest() {
        synchronized (this.outbox) {
            this.outbox.addElement(this.request);
            this.outbox.notifyAll();
        }
    }

    /**
     * Blocks until the inbox is non-empty, then looks only at the head. A head that does not match
     * is left in place and null is returned.
     */
    private Message takeMatchingReply() {
        synchronized (this.inbox) {
            while (this.inbox.size() == 0) {
                try {
                    this.inbox.wait();
                } catch (InterruptedException ex) {
                }
            }
            Message reply = (Message) this.inbox.firstElement();
            if ((reply.getKind() == this.request.getKind() && reply.getCommand() == this.request.getCode())
                    || isAcceptedId(reply.getCommand())) {
                this.inbox.removeElement(reply);
                return reply;
            }
            return null;
        }
    }

    private void waitRetryDelay() {
        try {
            Thread.sleep(this.retryDelayMs);
        } catch (InterruptedException ex) {
        }
    }

    private void updateTimeout() {
        if (this.timeoutMs == -1) {
            this.timedOut = false;
        } else {
            this.timedOut = this.startTime + this.timeoutMs <= System.currentTimeMillis();
        }
    }

    @Override
    public void run() {
        waitInitialDelay();
        this.startTime = System.currentTimeMillis();
        while (true) {
            Message reply = null;
            // The request is published again on every pass that returns no matching reply.
            while (reply == null) {
                publishRequest();
                reply = takeMatchingReply();
            }

            // timedOut may already be set by forceTimeout from another thread, and then the reply
            // is not dispatched.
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
            if (this.forced && this.pendingRequest != null) {
                applyPending();
            }

            if (this.timedOut) {
                break;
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
    public void forceTimeout(boolean forces) {
        this.timedOut = true;
        this.forced = forces;
    }

    public void setPendingRequest(GameMessage req) {
        this.pendingRequest = req;
    }
}

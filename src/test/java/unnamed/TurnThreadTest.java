/*
 * Drives TurnThread against two shared vectors. The thread publishes GameMessage requests into
 * requests and takes replies out of responses. The test plays the server's side by removing
 * requests and adding replies. A timeout of 1 stops a thread after at least a second, while -1
 * keeps it repeating its request until it is interrupted or forceTimeout is set. A reply goes to a
 * thread whose own code or accepted list holds the reply's command.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * TurnThread's reply matching and time-out, with the request and response queues a poller would
 * serve. The commands used here are ones GameClient.dispatch passes over.
 */
public class TurnThreadTest {

    Vector requests = new Vector(), responses = new Vector();

    private static Message reply(int kind, int command) throws Exception {
        Message m = new Message((byte) kind);
        // The reply is read from three bytes: the first gives the command that threads match
        // against, the rest are zero.
        m.read(new DataInputStream(new ByteArrayInputStream(new byte[] {(byte) command, 0, 0})));
        return m;
    }

    private TurnThread thread(int code, long timeout, int[] accepted) {
        return new TurnThread(new GameMessage((byte) 3, "2.0en", (byte) code), 0, timeout, 0,
                requests, responses, accepted);
    }

    private void answer(Message m) {
        // Adding under the vector's lock and notifying wakes any thread blocked waiting on
        // responses.
        synchronized (responses) {
            responses.addElement(m);
            responses.notifyAll();
        }
    }

    @Test
    public void eachThreadTakesItsOwnReplyOrAnAcceptedOne() throws Exception {
        TurnThread move = thread(6, 0, new int[] {7});
        TurnThread poll = thread(5, 0, null);
        // Both replies are queued before either thread starts, 7 ahead of 5. The poll thread,
        // started first, has to pass over 7 and leave it for the move thread, which accepts 7
        // besides its own 6.
        answer(reply(3, 7));
        answer(reply(3, 5));
        poll.start();
        move.start();
        move.join(2000);
        poll.join(2000);
        assertFalse(move.isAlive() || poll.isAlive());
        assertTrue(responses.isEmpty());
    }

    @Test
    public void aReplyNoThreadTakesHoldsNoOneUp() throws Exception {
        // Reply 9 matches no thread; it stays queued while the thread publishes its request and
        // then ends on reply 6.
        answer(reply(3, 9));
        TurnThread poll = thread(6, 0, null);
        poll.start();
        assertEquals(6, waitForRequest().getCode());
        answer(reply(3, 6));
        poll.join(2000);
        assertFalse(poll.isAlive());
        assertTrue("published once", requests.isEmpty());
        assertEquals(1, responses.size());
    }

    @Test
    public void withoutAReplyATimedThreadStopsAtItsTimeAndAnyThreadOnAnInterrupt() throws Exception {
        TurnThread timed = thread(6, 1, null);
        TurnThread untimed = thread(5, -1, null);
        timed.start();
        untimed.start();
        assertNotNull(waitForRequest());
        assertNotNull(waitForRequest());
        // Only the untimed thread is interrupted; the timed one must end within its own time.
        untimed.interrupt();
        untimed.join(2000);
        timed.join(3000);
        assertFalse(timed.isAlive() || untimed.isAlive());
        assertTrue("published once each", requests.isEmpty());
    }

    @Test
    public void withoutATimeOutTheRequestRepeatsUntilForced() throws Exception {
        TurnThread poll = thread(6, -1, null);
        poll.setPendingRequest(new GameMessage((byte) 3, "2.0en", (byte) 5));
        poll.start();
        int answered = 0;
        for (; answered < 5; answered++) {
            waitForRequest();
            answer(reply(3, 6));
        }
        assertTrue(poll.isAlive());
        // After five answered rounds the thread is still alive. forceTimeout makes it stop
        // repeating code 6 and publish the pending code 5 request.
        poll.forceTimeout(true);
        GameMessage last = waitForRequest();
        // Code 6 requests published before the force are answered until the 5 shows.
        while (last.getCode() == 6) {
            answer(reply(3, 6));
            last = waitForRequest();
        }
        assertEquals("the pending request, once", 5, last.getCode());
        answer(reply(3, 5));
        poll.join(2000);
        assertFalse(poll.isAlive());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void aTimedThreadStopsAfterItsTime() throws Exception {
        TurnThread poll = thread(6, 1, null);
        poll.start();
        long start = System.currentTimeMillis();
        while (poll.isAlive() && System.currentTimeMillis() - start < 5000) {
            if (waitForRequest() != null) {
                answer(reply(3, 6));
            }
        }
        assertFalse(poll.isAlive());
        // A timeout of 1 kept the thread running for at least 1000 ms.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    /** The next request published, or null after a second without one. */
    private GameMessage waitForRequest() throws InterruptedException {
        synchronized (requests) {
            if (requests.isEmpty()) {
                // It waits only once, so a wake without a request returns null, which the loop in
                // aTimedThreadStopsAfterItsTime skips.
                requests.wait(1000);
            }
            return requests.isEmpty() ? null : (GameMessage) requests.remove(0);
        }
    }
}

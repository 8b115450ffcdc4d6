/*
 * Runs one endless worker loop. It takes GameMessage requests from the shared requests vector in
 * arrival order and POSTs each over a new HTTP connection to the URL in the boardnet.url system
 * property. It then reads a Message reply tagged with the request's kind and appends it to the
 * responses vector. Producers add to requests and notify on it, and readers wait on responses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends the queued requests to the server one at a time, in order, and queues each reply for the
 * TurnThread waiting on the responses vector. The server URL is the system property boardnet.url.
 */
public class MessagePoller extends Thread {

    private Vector requests;
    private Vector responses;
    private String sessionData;

    public MessagePoller(Vector requests, Vector responses) throws IOException {
        this.requests = requests;
        this.responses = responses;
    }

    /**
     * While not null, the data travels with every request in the "Session" header.
     */
    public void setSessionData(String data) {
        this.sessionData = data;
    }

    public void run() {
        while (true) {
            GameMessage request;
            synchronized (requests) {
                // The while re-checks the size after every wakeup and an interrupt is swallowed,
                // so the thread only leaves the wait with a request to take.
                while (requests.size() == 0) {
                    try {
                        requests.wait();
                    } catch (InterruptedException x) {
                    }
                }
                // Taking and removing the head under one lock keeps the order; the HTTP exchange
                // runs after the lock is released.
                request = (GameMessage) requests.firstElement();
                requests.removeElementAt(0);
            }
            HttpConnection conn = null;
            DataInputStream in = null;
            try {
                conn = (HttpConnection) Connector.open(System.getProperty("boardnet.url"));
                conn.setRequestMethod(HttpConnection.POST);
                if (sessionData != null) {
                    conn.setRequestProperty("Session", sessionData);
                }
                OutputStream out = conn.openOutputStream();
                request.write(out);
                out.close();
                in = new DataInputStream(conn.openInputStream());
                Message reply = new Message(request.getKind());
                reply.read(in);
                synchronized (responses) {
                    responses.addElement(reply);
                    responses.notifyAll();
                }
            } catch (Exception x) {
                // Any failure from opening to reading shows this error and queues no reply for the
                // request; the loop goes on to the next one.
                GameClient.getInstance().showError("Could not reach the server. Please try later.");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (IOException x) {
                }
            }
        }
    }
}

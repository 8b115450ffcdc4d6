package com.belralia;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.GameMessage;
import unnamed.Message;

/**
 * A second player that speaks the protocol to the stand-in server with the project's own
 * GameMessage and Message.
 */
public class Peer {

    public final String name;
    public String id;

    /** Registers the player on the server. */
    public Peer(String name) throws Exception {
        this.name = name;
        GameMessage register = request(1, 1);
        register.setUserName(name);
        register.setPassword("pw");
        id = send(register).getName();
    }

    /** A request of that kind and code from this player. */
    public GameMessage request(int kind, int code) {
        GameMessage m = new GameMessage((byte) kind, "2.0en", (byte) code);
        m.setGameId(id);
        return m;
    }

    public Message send(GameMessage request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("boardnet.url")).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            request.write(out);
        }
        Message reply = new Message(request.getKind());
        try (DataInputStream in = new DataInputStream(c.getInputStream())) {
            reply.read(in);
        }
        return reply;
    }
}

package com.belralia;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.GameMessage;
import unnamed.Message;
import unnamed.RecordTable;

/**
 * A second player that speaks the protocol to the stand-in server with the project's own
 * GameMessage and Message.
 */
public class Peer {

    public final String name;
    public String id;
    /** The game's index and this player's row count, from the start reply. */
    public int game, rows;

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
        m.setPlayerId(id);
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

    /** Searches an open game of that game code, with a move time of 45 s. */
    public Message search(int gameCode, String with) throws Exception {
        GameMessage m = request(2, 1);
        m.setOpponentName(with);
        m.setGameCode((byte) gameCode);
        m.setSpeed((byte) 0x65);
        m.setMoveTime(45);
        Message reply = send(m);
        game = reply.getLength();
        return reply;
    }

    /** A request of kind 2 or 3 for the current game. */
    public GameMessage inGame(int kind, int code) {
        GameMessage m = request(kind, code);
        m.setGameIndex(game);
        m.setElapsed(rows);
        return m;
    }

    /** Polls (kind 2 code 4, or kind 3 code 4) until the answer is no longer "nothing new". */
    public Message poll(int kind) throws Exception {
        for (int i = 0; i < 300; i++) {
            Message reply = send(inGame(kind, 4));
            if (kind == 2 && reply.getCommand() == 5) {
                game = reply.getLength();
                rows = reply.getAttribute();
                return reply;
            }
            if (kind == 3 && reply.getResult() != 1 || kind == 2 && reply.getMode() != 1) {
                return reply;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " waited in vain");
    }

    /** Confirms the game until both players have. */
    public void confirm() throws Exception {
        for (int i = 0; i < 300 && send(inGame(2, 2)).getLevel() != 2; i++) {
            Thread.sleep(100);
        }
    }

    /** Sends this turn's moves, each (from row, from column, to row, to column). */
    public Message move(int... moves) throws Exception {
        RecordTable table = new RecordTable();
        for (int i = 0; i < moves.length; i += 4) {
            table.addEntry(moves[i], moves[i + 1], moves[i + 2], moves[i + 3]);
        }
        GameMessage m = inGame(3, 2);
        m.setMoves(table);
        return send(m);
    }
}

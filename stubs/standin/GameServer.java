/*
 * Each request carries a kind byte, a string that is read and ignored, and a command code; the
 * handlers for kind 1 (account, mail, boards, points), kind 2 (search and start) and any other
 * kind (play) run under one lock on the server, so the shared maps and lists change one request at
 * a time. Each reply starts with the command byte, then 0 and the payload, or 1 and a message; a
 * read error or runtime exception instead gives an HTTP 400 with no body. A search either joins
 * the waiting list or is paired into a Game with an earlier searcher. Later play requests from
 * each seat pass moves, chat and end marks through that Game's per-seat fields until the other
 * player polls for them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.BoardException;
import unnamed.CheckersBoard;
import unnamed.GameBoard;
import unnamed.GomokuBoard;
import unnamed.RecordTable;
import unnamed.SaveRecord;

/**
 * Stand-in for the online game server, which is not rebuilt. It answers the client's requests as
 * shared/PROTOCOL.md describes them, listens on loopback only and keeps everything in memory:
 * accounts, mail, board posts, profiles, points and the games, whose moves it judges with the
 * project's own boards.
 *
 * Usage: GameServer PORT [11|12|13|down [TEXT]] (the answer to the status check; 11 by default).
 */
public class GameServer implements HttpHandler {

    private static final byte MAIL = (byte) 'r';

    static class Player {
        String id, name, password, email = "", phone = "", greeting = "";
        Map<Byte, Integer> points = new HashMap<>();
        List<SaveRecord> mail = new ArrayList<>();
        // the search, then the game found by it
        int index;
        byte code, speed;
        int moveTime;
        String target;
        Game game;
        int seat;

        int points(byte game) {
            Integer p = points.get(game);
            return p == null ? 0 : p;
        }
    }

    static class Game {
        int index;
        byte code, speed;
        int moveTime;
        Player[] players = new Player[2];
        boolean[] confirmed = new boolean[2];
        boolean declined;
        GameBoard board;
        RecordTable[] pending = {new RecordTable(), new RecordTable()};
        SaveRecord[] chat = new SaveRecord[2];
        byte[] mark = new byte[2];
    }

    private final HttpServer http;
    private final String status, statusText;
    private final Map<String, Player> byId = new HashMap<>(), byName = new HashMap<>();
    private final Map<Byte, List<SaveRecord>> boards = new HashMap<>();
    private final List<Player> searching = new ArrayList<>();
    private int nextIndex = 1;

    public GameServer(int port, String status, String statusText) throws IOException {
        this.status = status;
        this.statusText = statusText;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "11",
                args.length > 2 ? args[2] : "A new version is available.");
        System.out.println("Game server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            byte kind = in.readByte();
            in.readUTF();
            byte code = in.readByte();
            synchronized (this) {
                if (kind == 1) {
                    account(code, in, out);
                } else if (kind == 2) {
                    setup(code, in, out);
                } else {
                    play(code, in, out);
                }
            }
            reply = buf.toByteArray();
        } catch (IOException | RuntimeException x) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    private static void fail(DataOutputStream out, int command, String text) throws IOException {
        out.writeByte(command);
        out.writeByte(1);
        out.writeUTF(text);
    }

    private static void ok(DataOutputStream out, int command) throws IOException {
        out.writeByte(command);
        out.writeByte(0);
    }

    // ---- kind 1: server, account, mail, statistics
    private void account(byte code, DataInputStream in, DataOutputStream out) throws IOException {
        switch (code) {
            case 4: {
                in.readByte();
                in.readUTF();
                if (status.equals("down")) {
                    fail(out, 4, "Down for maintenance.");
                } else {
                    ok(out, 4);
                    out.writeByte(Byte.parseByte(status));
                    out.writeUTF(status.equals("11") ? "" : statusText);
                }
                break;
            }
            case 1: {
                String name = in.readUTF(), password = in.readUTF();
                if (byName.containsKey(name)) {
                    fail(out, 1, "The name " + name + " is taken, please choose another.");
                    break;
                }
                Player p = new Player();
                p.id = "P" + (1000 + byId.size());
                p.name = name;
                p.password = password;
                byId.put(p.id, p);
                byName.put(name, p);
                ok(out, 1);
                out.writeUTF(p.id);
                break;
            }
            case 3: {
                Player p = byName.get(in.readUTF());
                if (p == null || !p.password.equals(in.readUTF())) {
                    fail(out, 3, "Wrong name or password.");
                } else {
                    ok(out, 3);
                    out.writeUTF(p.id);
                }
                break;
            }
            case 2: {
                Player p = byId.get(in.readUTF());
                if (p == null) {
                    fail(out, 2, "Unknown player.");
                } else {
                    ok(out, 2);
                    out.writeUTF(p.name);
                }
                break;
            }
            case 9: {
                Player p = byId.get(in.readUTF());
                byte slot = in.readByte();
                if (p == null && slot == MAIL) {
                    fail(out, 9, "Unknown player.");
                } else {
                    records(out, p, slot);
                }
                break;
            }
            case 8: {
                Player p = byId.get(in.readUTF());
                in.readUTF();
                String recipient = in.readUTF();
                SaveRecord record = new SaveRecord("", recipient, in.readUTF(), new Date(in.readLong()));
                byte slot = in.readByte();
                if (p == null) {
                    fail(out, 9, "Unknown player.");
                    break;
                }
                record.setPlayerName(p.name);
                if (slot == MAIL) {
                    Player to = byName.get(recipient);
                    if (to == null) {
                        fail(out, 9, "There is no player named " + recipient + ".");
                        break;
                    }
                    to.mail.add(record);
                } else {
                    boards.computeIfAbsent(slot, s -> new ArrayList<>()).add(record);
                }
                records(out, p, slot);
                break;
            }
            case 5: {
                Player p = byId.get(in.readUTF());
                byte game = in.readByte();
                if (p == null) {
                    fail(out, 5, "Unknown player.");
                    break;
                }
                int points = p.points(game), rank = 1;
                for (Player other : byId.values()) {
                    if (other.points(game) > points) {
                        rank++;
                    }
                }
                ok(out, 5);
                out.writeInt(1 + points / 10);
                out.writeInt(points);
                out.writeUTF(rank + " of " + byId.size());
                out.writeUTF("");
                break;
            }
            case 6: {
                Player p = byId.get(in.readUTF());
                if (p == null) {
                    fail(out, 6, "Unknown player.");
                    break;
                }
                p.email = in.readUTF();
                p.phone = in.readUTF();
                p.greeting = in.readUTF();
                ok(out, 6);
                break;
            }
            default:
                fail(out, code, "Unknown request.");
        }
    }

    /**
     * Command 9: the player's mail not yet delivered (then counted delivered), or a game's board.
     */
    private void records(DataOutputStream out, Player p, byte slot) throws IOException {
        List<SaveRecord> list = slot == MAIL ? p.mail : boards.getOrDefault(slot, new ArrayList<>());
        ok(out, 9);
        out.writeByte(slot);
        out.writeInt(list.size());
        for (SaveRecord r : list) {
            r.write(out);
        }
        if (slot == MAIL) {
            p.mail = new ArrayList<>();
        }
    }

    // ---- kind 2: finding and starting a game
    private void setup(byte code, DataInputStream in, DataOutputStream out) throws IOException {
        Player p = byId.get(in.readUTF());
        if (p == null) {
            fail(out, code, "Unknown player.");
            return;
        }
        Game g = p.game;
        switch (code) {
            case 1: {
                p.target = in.readUTF();
                p.code = in.readByte();
                p.speed = in.readByte();
                p.moveTime = in.readInt();
                p.index = nextIndex++;
                p.game = null;
                searching.remove(p);
                ok(out, 1);
                out.writeInt(p.index);
                out.writeByte(p.target.isEmpty() ? 1 : 9);
                match(p);
                break;
            }
            case 4: {
                int position = in.readInt();
                if (g != null && g.declined) {
                    p.game = null;
                    ok(out, 4);
                    out.writeInt(position);
                    out.writeByte(4);
                } else if (g != null) {
                    Player other = g.players[1 - p.seat];
                    ok(out, 5);
                    out.writeInt(g.index);
                    out.writeInt(g.speed);
                    out.writeByte(p.seat == 0 ? 1 : 0);
                    out.writeUTF(other.name);
                    out.writeInt(other.points(g.code));
                    out.writeByte(p.seat + 1);
                    out.writeInt(g.moveTime);
                    out.writeByte(g.code);
                    out.writeUTF("G" + g.index + "." + p.seat);
                } else {
                    ok(out, 4);
                    out.writeInt(position);
                    out.writeByte(1);
                }
                break;
            }
            case 2: {
                int position = in.readInt();
                in.readInt();
                if (g == null || g.declined) {
                    p.game = null;
                    fail(out, 2, "Your oponent declined the game.");
                    break;
                }
                g.confirmed[p.seat] = true;
                byte both = (byte) (g.confirmed[0] && g.confirmed[1] ? 2 : 1);
                ok(out, 2);
                out.writeInt(position);
                out.writeByte(both);
                out.writeByte(both);
                break;
            }
            case 3: {
                int position = in.readInt();
                searching.remove(p);
                if (g != null && !(g.confirmed[0] && g.confirmed[1])) {
                    g.declined = true;
                }
                p.game = null;
                ok(out, 3);
                out.writeInt(position);
                break;
            }
            case 7: {
                int position = in.readInt();
                in.readInt();
                if (g != null && g.mark[0] == 0) {
                    end(g, 1 - p.seat, (byte) 5, (byte) 3, 3, 0);
                }
                p.game = null;
                ok(out, 7);
                out.writeInt(position);
                break;
            }
            default:
                fail(out, code, "Unknown request.");
        }
    }

    /**
     * Pairs the player with an earlier searcher for the same game, each private name (if any)
     * naming the other. The earlier searcher moves first.
     */
    private void match(Player p) {
        for (Player q : searching) {
            if (q.code == p.code && (q.target.isEmpty() || q.target.equals(p.name))
                    && (p.target.isEmpty() || p.target.equals(q.name))) {
                searching.remove(q);
                Game g = new Game();
                g.index = q.index;
                g.code = q.code;
                g.speed = q.speed;
                g.moveTime = Math.max(q.moveTime, p.moveTime);
                g.players[0] = q;
                g.players[1] = p;
                g.board = g.code == 1 ? new CheckersBoard() : new GomokuBoard();
                q.game = g;
                q.seat = 0;
                p.game = g;
                p.seat = 1;
                return;
            }
        }
        searching.add(p);
    }

    /** Ends the game with each seat's ending mark, and adds each seat's points. */
    private void end(Game g, int seat, byte mark, byte otherMark, int points, int otherPoints) {
        g.mark[seat] = mark;
        g.mark[1 - seat] = otherMark;
        Player p = g.players[seat], other = g.players[1 - seat];
        p.points.put(g.code, p.points(g.code) + points);
        other.points.put(g.code, other.points(g.code) + otherPoints);
    }

    // ---- kind 3: playing
    private void play(byte code, DataInputStream in, DataOutputStream out) throws IOException {
        Player p = byId.get(in.readUTF());
        SaveRecord chat = null;
        if (in.readBoolean()) {
            chat = new SaveRecord();
            chat.read(in);
        }
        in.readInt();
        in.readInt();
        Game g = p == null ? null : p.game;
        if (g == null) {
            fail(out, code, "The game is over.");
            return;
        }
        int other = 1 - p.seat;
        if (chat != null) {
            SaveRecord pending = g.chat[other];
            if (pending != null) {
                pending.setText(pending.getText() + "\n" + chat.getText());
            } else {
                g.chat[other] = chat;
            }
        }
        ok(out, code);
        SaveRecord mine = g.chat[p.seat];
        g.chat[p.seat] = null;
        out.writeBoolean(mine != null);
        if (mine != null) {
            mine.write(out);
        }
        switch (code) {
            case 2: {
                RecordTable moves = new RecordTable();
                moves.read(in);
                out.writeByte(move(g, p.seat, moves));
                break;
            }
            case 4: {
                RecordTable moves = g.pending[p.seat];
                byte result = g.mark[p.seat] != 0 ? g.mark[p.seat] : (byte) (moves.getEntries().isEmpty() ? 1 : 0);
                moves.write(out);
                moves.clear();
                out.writeByte(result);
                break;
            }
            case 8: {
                out.writeByte(g.mark[p.seat]);
                out.writeInt(p.points(g.code));
                p.game = null;
                break;
            }
        }
    }

    /**
     * Plays this turn's moves on the game's board; the ones it takes wait for the opponent. The
     * result is the board's for the last move: 3 the mover won, 5 (TicTacToe) a draw.
     */
    private byte move(Game g, int seat, RecordTable moves) {
        byte result = 2;
        if (g.mark[0] != 0 || g.board.getTurn() != (seat == 0 ? 127 : 1)) {
            return result;
        }
        for (Object o : moves.getEntries()) {
            byte[] m = (byte[]) o;
            try {
                result = g.board.makeMove(m[0], m[1], m[2], m[3]);
            } catch (BoardException x) {
                result = 2;
            }
            if (result != 2) {
                g.pending[1 - seat].addEntry(m[0], m[1], m[2], m[3]);
            }
        }
        if (result == 3) {
            end(g, seat, (byte) 2, (byte) 3, 3, 0);
        } else if (result == 5) {
            end(g, seat, (byte) 4, (byte) 4, 1, 1);
        }
        return result;
    }
}

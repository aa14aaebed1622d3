/*
 * Stand-in for the EloChess game server, which this project does not have. It is not the real
 * server: a small in-memory TCP server that answers what the client sends, as
 * ../shared/PROTOCOL.md describes (accounts, private rooms, competitive matchmaking, moves, game
 * ends with Elo, history, continuing an unfinished game). Nothing is stored on disk.
 *
 * Run on its own:  java stubs/ChessServer.java [port]      (default port 3511)
 * The tests start it in their own JVM with ChessServer.start(port).
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class ChessServer {
    static final long PACKET_PAUSE_MS = 150; // the client parses only the first packet of a read
    static final long BAN_MS = 10 * 60 * 1000;
    static final SimpleDateFormat DATE = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    static class Account {
        String username, password, name;
        int elo = 1000, win, lose, draw;
        long bannedUntil;
        String lastElo = "0<|>0";
    }

    static class Game {
        String roomid, white, black, moves = "", startdate, enddate, winreason;
        int gametype, timeleftwhite, timeleftblack, elowhite, eloblack, elowhitechange, eloblackchange;
        boolean timed;
        long started = System.currentTimeMillis();
    }

    class Conn {
        final Socket socket;
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        String user;
        Conn match; // the matched competitive opponent, before the game starts
        boolean accepted, searchedFirst;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void send(String tag, String body) {
            out.add("<*<" + tag + "|<|" + body + "|>|" + tag + ">*>");
        }
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Conn> online = new HashMap<>();
    final Map<String, Conn> privateRooms = new HashMap<>(); // password -> creator
    final Map<String, Boolean> privateRoomTimed = new HashMap<>();
    final List<Conn> searching = new ArrayList<>();
    final Map<String, Game> games = new HashMap<>();
    final List<Game> finished = new ArrayList<>(); // oldest first
    final Random random = new Random();
    final ServerSocket serverSocket;
    int nextRoom = 1;

    public ChessServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public static ChessServer start(int port) throws IOException {
        ChessServer server = new ChessServer(port);
        Thread accept = new Thread(server::acceptLoop, "chess-server");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3511;
        System.out.println("Chess server stand-in listening on port " + port);
        new ChessServer(port).acceptLoop();
    }

    void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Conn c = new Conn(serverSocket.accept());
                daemon(() -> read(c));
                daemon(() -> write(c));
            } catch (IOException e) {
                return;
            }
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    void write(Conn c) {
        try {
            PrintWriter w = new PrintWriter(c.socket.getOutputStream(), true);
            while (!c.socket.isClosed()) {
                w.println(c.out.take());
                Thread.sleep(PACKET_PAUSE_MS);
            }
        } catch (Exception e) {
            // connection gone
        }
    }

    void read(Conn c) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.socket.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                int open = line.indexOf("|<|"), close = line.lastIndexOf("|>|");
                if (!line.startsWith("<*<") || open < 0 || close < open) continue; // heartbeat ".hb."
                handle(c, line.substring(3, open), line.substring(open + 3, close));
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            disconnected(c);
        }
    }

    synchronized void disconnected(Conn c) {
        try {
            c.socket.close();
        } catch (IOException e) {
            // already closed
        }
        cancelSearch(c);
        privateRooms.values().removeIf(creator -> creator == c);
        if (c.user != null && online.get(c.user) == c) online.remove(c.user);
    }

    synchronized void handle(Conn c, String tag, String body) {
        String[] f = body.split("<\\|>", -1);
        Account me = c.user == null ? null : accounts.get(c.user);
        switch (tag) {
            case "LGN": {
                Account a = accounts.get(f[0]);
                if (a == null) c.send("INU", "");
                else if (!a.password.equals(f.length > 1 ? f[1] : "")) c.send("INL", "");
                else if (online.containsKey(a.username) && online.get(a.username) != c) c.send("ALR", "");
                else logIn(c, a);
                break;
            }
            case "REG": {
                if (accounts.containsKey(f[0])) {
                    c.send("REX", "");
                    break;
                }
                Account a = new Account();
                a.username = f[0];
                a.name = f[0];
                a.password = f.length > 1 ? f[1] : "";
                accounts.put(a.username, a);
                logIn(c, a);
                break;
            }
            case "ELOUPDATE":
                if (me != null) c.send("ELOUPDATE", Integer.toString(me.elo));
                break;
            case "CHN":
                if (me != null && f.length > 1) {
                    me.name = f[1];
                    c.send("CHNOK", "");
                }
                break;
            case "CHP":
                if (me == null || f.length < 2) break;
                if (!me.password.equals(f[0])) c.send("CHPER", "The old password is wrong.");
                else {
                    me.password = f[1];
                    c.send("CHPOK", "");
                }
                break;
            case "LOGOUT":
                if (c.user != null) online.remove(c.user);
                cancelSearch(c);
                c.user = null;
                c.send("LOGOUT", "");
                break;
            case "ROOMC":
            case "ROOMCXT": {
                if (me == null) break;
                String password;
                do {
                    password = "";
                    for (int i = 0; i < 5; i++) password += (char) ('A' + random.nextInt(26));
                } while (privateRooms.containsKey(password));
                privateRooms.put(password, c);
                privateRoomTimed.put(password, tag.equals("ROOMC"));
                c.send("ROOMCOK", password);
                break;
            }
            case "CANCELROOM":
                if (privateRooms.get(body) == c) privateRooms.remove(body);
                break;
            case "ROOMJ": {
                Conn creator = privateRooms.get(body);
                if (me == null) break;
                if (creator == null || creator == c || creator.user == null) {
                    c.send("WPS", "No room with that password.");
                    break;
                }
                privateRooms.remove(body);
                Game g = newGame(creator.user, c.user, 1, privateRoomTimed.get(body));
                creator.send("ROOMJOK", roomText(g) + "<|||>" + profile(me));
                c.send("ROOMJOK", roomText(g) + "<|||>" + profile(accounts.get(creator.user)));
                break;
            }
            case "COMP":
                if (me == null) break;
                if (me.bannedUntil > System.currentTimeMillis()) {
                    c.send("COMPBAN", DATE.format(new Date(me.bannedUntil)));
                    break;
                }
                if (!searching.contains(c)) searching.add(c);
                c.send("COMPOK", "");
                c.send("CPS", Integer.toString(online.size()));
                if (searching.size() >= 2) {
                    Conn a = searching.remove(0), b = searching.remove(0);
                    a.match = b;
                    b.match = a;
                    a.accepted = b.accepted = false;
                    a.searchedFirst = true;
                    b.searchedFirst = false;
                    a.send("COMPREADY", profile(accounts.get(b.user)));
                    b.send("COMPREADY", profile(accounts.get(a.user)));
                }
                break;
            case "COMPACCEPT": {
                Conn other = c.match;
                if (other == null) break;
                c.accepted = true;
                if (other.accepted) {
                    c.match = other.match = null;
                    // whoever searched first plays white
                    Game g = c.searchedFirst ? newGame(c.user, other.user, 2, true) : newGame(other.user, c.user, 2, true);
                    other.send("COMPSTART", roomText(g) + "<|||>" + profile(me));
                    c.send("COMPSTART", roomText(g) + "<|||>" + profile(accounts.get(other.user)));
                }
                break;
            }
            case "CANCELCOMP":
                cancelSearch(c);
                break;
            case "MOVE": {
                Game g = games.get(body.substring(0, body.indexOf("<0>")));
                if (g == null || g.winreason != null || me == null) break;
                String move = body.substring(body.indexOf("<1>") + 3, body.indexOf("<2>"));
                int seconds = Integer.parseInt(body.substring(body.indexOf("<2>") + 3));
                g.moves = g.moves.isEmpty() ? move : g.moves + "," + move;
                if (c.user.equals(g.white)) g.timeleftwhite = seconds;
                else g.timeleftblack = seconds;
                sendTo(opponent(g, c.user), "MOVE", move + "<0>" + g.moves + "<1>" + seconds);
                break;
            }
            case "PROPOSEDRAW": {
                Game g = games.get(body);
                if (g != null && g.winreason == null && me != null) sendTo(opponent(g, c.user), "PROPOSEDRAW", body);
                break;
            }
            case "ENDGAME": {
                Game g = games.get(f[0]);
                if (g != null && g.winreason == null && f.length > 1 && me != null) endGame(g, f[1], c.user);
                break;
            }
            case "FORFEIT": {
                Game g = games.get(body);
                if (g == null || g.winreason != null || me == null) break;
                endGame(g, (me.username.equals(g.white) ? "b" : "w") + "f", me.username);
                if (g.gametype == 2) me.bannedUntil = System.currentTimeMillis() + BAN_MS;
                break;
            }
            case "ELO":
                if (me != null) c.send("ELO", me.lastElo);
                break;
            case "RETHST": {
                if (me == null) break;
                int sent = 0;
                for (int i = finished.size() - 1; i >= 0 && sent < 10; i--) {
                    Game g = finished.get(i);
                    if (g.white.equals(me.username) || g.black.equals(me.username)) {
                        c.send("HST", matchText(g));
                        sent++;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    void logIn(Conn c, Account a) {
        c.user = a.username;
        online.put(a.username, c);
        c.send("PIN", profile(a));
        for (Game g : games.values()) {
            if (g.winreason == null && (g.white.equals(a.username) || g.black.equals(a.username))) {
                c.send("CONT", roomText(g) + "<|||>" + profile(accounts.get(opponent(g, a.username))));
                break;
            }
        }
    }

    void cancelSearch(Conn c) {
        searching.remove(c);
        if (c.match != null) {
            c.match.send("CANCELCOMP", "");
            c.match.match = null;
            c.match = null;
        }
    }

    Game newGame(String white, String black, int gametype, boolean timed) {
        Game g = new Game();
        g.roomid = "R" + nextRoom++;
        g.white = white;
        g.black = black;
        g.gametype = gametype;
        g.timed = timed;
        g.timeleftwhite = g.timeleftblack = timed ? 300 : 0;
        g.elowhite = accounts.get(white).elo;
        g.eloblack = accounts.get(black).elo;
        g.startdate = DATE.format(new Date());
        games.put(g.roomid, g);
        return g;
    }

    /** Ends the game once; the player who did not report it gets ENDGAME, both get ELO. */
    void endGame(Game g, String tag, String reporter) {
        g.winreason = tag;
        g.enddate = DATE.format(new Date());
        Account w = accounts.get(g.white), b = accounts.get(g.black);
        double scoreWhite = tag.startsWith("w") ? 1 : tag.startsWith("b") ? 0 : 0.5;
        if (g.gametype == 2) {
            g.elowhitechange = eloChange(w.elo, b.elo, scoreWhite);
            g.eloblackchange = eloChange(b.elo, w.elo, 1 - scoreWhite);
            w.elo += g.elowhitechange;
            b.elo += g.eloblackchange;
        }
        count(w, scoreWhite);
        count(b, 1 - scoreWhite);
        w.lastElo = b.lastElo = g.elowhitechange + "<|>" + g.eloblackchange;
        finished.add(g);
        sendTo(opponent(g, reporter), "ENDGAME", tag);
        sendTo(g.white, "ELO", w.lastElo);
        sendTo(g.black, "ELO", b.lastElo);
    }

    /** The rule MainMenu's accept dialog announces: K by own rating, rounded away from zero. */
    static int eloChange(int own, int opponent, double score) {
        int k = own < 1500 ? 25 : own < 2400 ? 15 : 10;
        double change = k * (score - 1 / (1 + Math.pow(10, (opponent - own) / 400.0)));
        return (int) (change > 0 ? Math.ceil(change) : Math.floor(change));
    }

    static void count(Account a, double score) {
        if (score == 1) a.win++;
        else if (score == 0) a.lose++;
        else a.draw++;
    }

    void sendTo(String user, String tag, String body) {
        Conn c = online.get(user);
        if (c != null) c.send(tag, body);
    }

    static String opponent(Game g, String user) {
        return user.equals(g.white) ? g.black : g.white;
    }

    /** The client drops the profile's last character, so one follows ban. */
    String profile(Account a) {
        return "username:" + a.username + "<|>name:" + a.name + "<|>elo:" + a.elo + "<|>win:" + a.win
                + "<|>lose:" + a.lose + "<|>draw:" + a.draw
                + "<|>ban:" + (a.bannedUntil > System.currentTimeMillis()) + ".";
    }

    static String roomText(Game g) {
        return "roomid:" + g.roomid + "<|>playerwhite:" + g.white + "<|>playerblack:" + g.black
                + "<|>gametype:" + g.gametype + "<|>moves:" + g.moves + "<|>timeleftwhite:" + g.timeleftwhite
                + "<|>timeleftblack:" + g.timeleftblack + "<|>timed:" + (g.timed ? 1 : 0)
                + "<|>timeelapsed:" + (System.currentTimeMillis() - g.started) / 1000;
    }

    static String matchText(Game g) {
        return "roomid:" + g.roomid + "<|>gametype:" + g.gametype + "<|>startdate:" + g.startdate
                + "<|>enddate:" + g.enddate + "<|>playerwhite:" + g.white + "<|>playerblack:" + g.black
                + "<|>elowhite:" + g.elowhite + "<|>eloblack:" + g.eloblack
                + "<|>elowhitechange:" + g.elowhitechange + "<|>eloblackchange:" + g.eloblackchange
                + "<|>timeleftwhite:" + g.timeleftwhite + "<|>timeleftblack:" + g.timeleftblack
                + "<|>moves:" + g.moves + "<|>winreason:" + g.winreason;
    }
}

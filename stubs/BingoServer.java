/*
 * Stand-in for the Bingo game server, which cannot be had: a plain in-memory HTTP server (JDK
 * only) that lets the MIDlet's multiplayer part run on this machine. Not the real server.
 *
 *   java stubs/BingoServer.java [port] [room ...]
 *
 * Requests are POSTs to /bingo?c=X whose body holds the params written with writeUTF; replies
 * are text lines. c=l login, c=lo logout, c=w winners, c=c chat, c=p join the room's game,
 * c=n poll it, c=b claim a bingo.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BingoServer {
    private static final int CHAT_REFRESH_SECONDS = 2;

    /** One room's game: the numbers are called one every interval from its start. */
    private final class Game {
        final String id = String.valueOf(++gameCount);
        final long start = System.currentTimeMillis();
        final List<Integer> order = new ArrayList<>();
        String winner;
        int wonAt;

        Game() {
            for (int n = 1; n <= 75; n++) {
                order.add(n);
            }
            Collections.shuffle(order);
        }

        int called() {
            return winner != null ? wonAt
                : (int) Math.min(75, (System.currentTimeMillis() - start) / interval + 1);
        }

        // A game without a winner ends one interval after its last number.
        boolean ended() {
            return winner != null || System.currentTimeMillis() - start >= 76 * interval;
        }
    }

    private final HttpServer server;
    private final long interval;
    private final Map<String, String> players = new HashMap<>();
    private final Map<String, Integer> rooms = new LinkedHashMap<>();
    private final Map<String, List<String>> winners = new HashMap<>();
    private final Map<String, List<String>> chats = new HashMap<>();
    private final Map<String, Game> games = new HashMap<>();
    private final Map<String, Game> roomGames = new HashMap<>();
    private int messageCount;
    private int gameCount;

    public BingoServer(int port, long interval, String... roomNames) throws IOException {
        this.interval = interval;
        for (String room : roomNames) {
            rooms.put(room, 0);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/bingo", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        List<String> params = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            while (true) {
                params.add(in.readUTF());
            }
        } catch (EOFException end) {
            // the body is read
        }

        String query = exchange.getRequestURI().getQuery();
        String command = query == null ? "" : query.replaceFirst("^c=", "");
        List<String> reply = new ArrayList<>();
        int status = 200;

        try {
            if (command.equals("l")) {
                reply.add(login(params.get(1)));
                for (String room : rooms.keySet()) {
                    reply.add(room + " (" + rooms.get(room) + ")");
                }
            } else if (command.equals("lo")) {
                enter(params.get(1), null);
                players.remove(params.get(1));
            } else if (command.equals("w")) {
                enter(params.get(1), params.get(2));
                reply.addAll(winners.getOrDefault(params.get(2), Collections.emptyList()));
            } else if (command.equals("c")) {
                chat(params, reply);
            } else if (command.equals("p") || command.equals("n") || command.equals("b")) {
                game(command, params, reply);
            } else {
                status = 404;
            }
        } catch (RuntimeException e) {
            // missing params, a bad number or an unknown game
            status = 400;
        }

        byte[] body = String.join("\n", reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String login(String name) {
        String unique = name;
        for (int i = 2; players.containsKey(unique); i++) {
            unique = name + i;
        }
        players.put(unique, null);
        return unique;
    }

    /** Moves the player into room, or out of any room when room is null. */
    private void enter(String player, String room) {
        String old = players.get(player);
        if (old != null) {
            rooms.merge(old, -1, Integer::sum);
        }
        if (room != null) {
            rooms.merge(room, 1, Integer::sum);
        }
        players.put(player, room);
    }

    /** Params: session id, user name, channel, last message id, and maybe a new message. */
    private void chat(List<String> params, List<String> reply) {
        String user = params.get(1);
        String channel = params.get(2);
        int lastId = Integer.parseInt(params.get(3));
        enter(user, channel);
        List<String> messages = chats.computeIfAbsent(channel, k -> new ArrayList<>());
        if (params.size() > 4) {
            messages.add(0, (++messageCount) + " " + user + ": " + params.get(4));
        }

        reply.add(String.valueOf(CHAT_REFRESH_SECONDS));
        for (String message : messages) {
            if (Integer.parseInt(message.substring(0, message.indexOf(' '))) <= lastId) {
                break;
            }
            reply.add(message);
        }
    }

    /** Params: version, login name, room name, game id, and for a claim the 25 cells. */
    private void game(String command, List<String> params, List<String> reply) {
        String player = params.get(1);
        String room = params.get(2);
        enter(player, room);

        Game game = command.equals("p") ? roomGames.get(room) : games.get(params.get(3));
        if (command.equals("p") && (game == null || game.ended())) {
            game = new Game();
            roomGames.put(room, game);
            games.put(game.id, game);
        }

        if (command.equals("b") && game.winner == null && !game.ended() && isBingo(game, params.subList(4, 29))) {
            game.wonAt = game.called();
            game.winner = player;
            winners.computeIfAbsent(room, k -> new ArrayList<>()).add(0, player);
        }

        StringBuilder line = new StringBuilder(game.id);
        for (int i = 0; i < game.called(); i++) {
            line.append(' ').append(game.order.get(i));
        }
        reply.add(line.toString());
        if (game.winner != null) {
            reply.add(game.winner);
        }
    }

    /** A full row, column or diagonal whose numbers were all called; the centre is free. */
    private static boolean isBingo(Game game, List<String> cells) {
        List<Integer> called = game.order.subList(0, game.called());
        int[][] lines = new int[12][];
        for (int i = 0; i < 5; i++) {
            lines[i] = new int[] {i * 5, i * 5 + 1, i * 5 + 2, i * 5 + 3, i * 5 + 4};
            lines[5 + i] = new int[] {i, i + 5, i + 10, i + 15, i + 20};
        }
        lines[10] = new int[] {0, 6, 12, 18, 24};
        lines[11] = new int[] {4, 8, 12, 16, 20};

        for (int[] line : lines) {
            boolean full = true;
            for (int cell : line) {
                full &= cell == 12 || called.contains(Integer.valueOf(cells.get(cell)));
            }
            if (full) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String[] rooms = args.length > 1
            ? java.util.Arrays.copyOfRange(args, 1, args.length)
            : new String[] {"Lobby", "Classic", "Speed"};
        BingoServer server = new BingoServer(port, 3500, rooms);
        System.out.println("Bingo stand-in server on http://localhost:" + server.port() + "/bingo");
    }
}

/*
 * Stand-in for the Stockfish library that the game links on the phone. It runs Debian's stockfish
 * program over UCI; the path comes from the system property stockfish.path, /usr/games/stockfish
 * by default. Moves are encoded as from << 6 | to (0 = a1 .. 63 = h8), bits 12-13 the promotion
 * piece (0 knight .. 3 queen), bits 14-15 the type (0 normal, 1 promotion, 2 en passant,
 * 3 castling, whose to is the king's destination).
 */
package stockfish;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

public class Stockfish {
    private final BufferedReader in;
    private final PrintWriter out;
    private String fen;
    private final char[] board = new char[64];
    private boolean searching;
    private int best, score, nodes;

    public Stockfish() {
        try {
            Process proc = new ProcessBuilder(System.getProperty("stockfish.path", "/usr/games/stockfish"))
                    .redirectErrorStream(true).start();
            in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            out = new PrintWriter(proc.getOutputStream(), true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ask("uci", "uciok");
    }

    public synchronized void sf_set_fen_pos(String fen) {
        this.fen = fen;
        int sq = 56;
        for (char c : fen.split(" ")[0].toCharArray()) {
            if (c == '/') sq -= 16;
            else if (Character.isDigit(c)) for (int i = c - '0'; i > 0; i--) board[sq++] = ' ';
            else board[sq++] = c;
        }
    }

    /** Whether the move, in the position last set, gives check. */
    public synchronized boolean sf_gives_check(int hod) {
        String line = ask("position fen " + fen + " moves " + uci(hod) + "\nd", "Checkers:");
        return line.trim().length() > "Checkers:".length();
    }

    /** The legal moves of the position last set, null when there are none. */
    public synchronized int[] get_hods(boolean human) {
        StringBuilder moves = new StringBuilder();
        ask("position fen " + fen + "\ngo perft 1", "Nodes searched", moves);
        String[] list = moves.toString().trim().split(" ");
        if (list[0].isEmpty()) return null;
        int[] hods = new int[list.length];
        for (int i = 0; i < list.length; i++) hods[i] = encode(list[i]);
        return hods;
    }

    /** Starts a search of nodes nodes (at least 1: the engine reads 0 as no limit) and returns. */
    public synchronized void go(int nodes) {
        sf_stop();
        best = 0;
        this.nodes = 0;
        out.println("position fen " + fen + "\ngo nodes " + Math.max(1, nodes));
        searching = true;
    }

    /** {move, or 0 while searching; score for the side that searched: cp, or ±(32000 − plies)}. */
    public synchronized int[] sf_get_best_move() {
        drain();
        return new int[]{searching ? 0 : best, score};
    }

    public synchronized void sf_stop() {
        if (searching) out.println("stop");
        while (searching) parse(read());
    }

    public synchronized int sf_get_nodes_searched() {
        drain();
        return nodes;
    }

    private void drain() {
        try {
            while (searching && in.ready()) parse(read());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void parse(String line) {
        String[] t = line.split(" ");
        if (t[0].equals("bestmove")) {
            best = encode(t[1]);
            searching = false;
        }
        for (int i = 1; t[0].equals("info") && i < t.length - 1; i++) {
            if (t[i].equals("nodes")) nodes = Integer.parseInt(t[i + 1]);
            if (t[i].equals("cp")) score = Integer.parseInt(t[i + 1]);
            if (t[i].equals("mate")) {
                int m = Integer.parseInt(t[i + 1]);
                score = m > 0 ? 32000 - (2 * m - 1) : -32000 - 2 * m;
            }
        }
    }

    /** Sends the command and reads up to the line starting with end, which it returns. */
    private String ask(String cmd, String end) {
        return ask(cmd, end, new StringBuilder());
    }

    /** As ask, and collects the moves of perft lines ("e2e4: 1") into moves. */
    private String ask(String cmd, String end, StringBuilder moves) {
        sf_stop();
        out.println(cmd);
        String line;
        while (!(line = read()).startsWith(end)) {
            if (line.matches("[a-h][1-8][a-h][1-8][nbrq]?: \\d+")) moves.append(line, 0, line.indexOf(':')).append(' ');
        }
        return line;
    }

    private String read() {
        try {
            String line = in.readLine();
            if (line == null) throw new IOException("stockfish has ended");
            return line;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String uci(int hod) {
        String s = square(hod >> 6 & 63) + square(hod & 63);
        return (hod >> 14 & 3) == 1 ? s + "nbrq".charAt(hod >> 12 & 3) : s;
    }

    private static String square(int sq) {
        return "" + (char) ('a' + sq % 8) + (sq / 8 + 1);
    }

    private int encode(String uci) {
        if (uci.length() < 4 || uci.charAt(0) == '(') return 0;
        int from = (uci.charAt(1) - '1') * 8 + uci.charAt(0) - 'a', to = (uci.charAt(3) - '1') * 8 + uci.charAt(2) - 'a',
                hod = from << 6 | to;
        char fig = Character.toLowerCase(board[from]);
        if (uci.length() > 4) return hod | 1 << 14 | "nbrq".indexOf(uci.charAt(4)) << 12;
        if (fig == 'k' && Math.abs(to - from) == 2) return hod | 3 << 14;
        if (fig == 'p' && from % 8 != to % 8 && board[to] == ' ') return hod | 2 << 14;
        return hod;
    }
}

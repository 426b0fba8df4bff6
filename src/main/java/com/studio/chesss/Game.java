package com.studio.chesss;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;

import java.util.Arrays;
import java.util.Random;

import stockfish.Stockfish;

/**
 * The game: the engine, the board and its rules, the saved progress, and the scene with its two
 * persons.
 */
public class Game {

    public static Stockfish app;
    public static int col_cores = Runtime.getRuntime().availableProcessors();
    public static float picman_scal;
    /** The legal moves that the board accepts on the human's turn. */
    public static volatile int[] ui_hods;
    public static volatile boolean show_progress;
    static volatile int progress;
    /** The bot's blinking. */
    public static MainActivity.Task miscActionTask;

    private static final Random rnd = new Random();
    private static SoundPool sound_pool;
    private static final int[]
            sound_nums = {4, 5, 16, 22},
            sound_res = {R.raw.snd4, R.raw.snd5, R.raw.snd16, R.raw.snd22},
            sound_ids = new int[4];

    static void init() {
        if (app == null) app = new Stockfish();
        picman_scal = Math.min(MainActivity.width, MainActivity.height) / 600f;
        ui_hods = null;
        show_progress = false;
        miscActionTask = new MainActivity.Task() {
            @Override
            void tick() {
                ScriptManager.ga.cpu.picman.blink_kadr = (byte) (time() % 3000 < 150 ? 1 : 0);
            }
        };
    }

    public static void redraw_progress(int percent) {
        progress = percent;
    }

    /** Sets up the sounds once, or again when reload is set. */
    public static void InitSound(boolean reload) {
        if (sound_pool != null && !reload) return;
        sound_pool = new SoundPool.Builder().setMaxStreams(4).build();
        for (int i = 0; i < sound_ids.length; i++) {
            sound_ids[i] = sound_pool.load(MainActivity.ctx, sound_res[i], 1);
        }
    }

    public static void playSound(int n, int loop, float rate) {
        for (int i = 0; i < sound_nums.length; i++) {
            if (sound_nums[i] == n) sound_pool.play(sound_ids[i], 1f, 1f, 1, loop, rate);
        }
    }

    /** The side to move, also the sign of its pieces. */
    public static class Hods {
        public static final int HOD_WHITE = 1, HOD_BLACK = -1;
    }

    /**
     * The board and the rules. Squares 0 = a1 .. 63 = h8; pieces 1 pawn, 2 knight, 3 bishop,
     * 4 rook, 5 queen, 6 king, white positive. A move is from << 6 | to, bits 12-13 the
     * promotion piece (0 knight .. 3 queen), bits 14-15 the type (0 normal, 1 promotion,
     * 2 en passant, 3 castling).
     */
    public static class GameTable {
        private static final String FIGS = "PNBRQK", CASTLE = "KQkq";

        private final GameAPI ga;
        public final int[] board = new int[64];
        public int pers = Hods.HOD_WHITE;
        /** Castling rights, a bit for each of K, Q, k, q; the en passant square or -1. */
        int castle, ep = -1;
        public int col_polu_hods, col_nezna_hods, last_hod_srub;
        public boolean figs_to_mate;
        /** The engine's last answer: move, score. */
        public int[] sf_data = new int[2];
        /** The marked square (the king in check) and the human's picked square, -1 for none. */
        public volatile int mark = -1, pick = -1;

        GameTable(GameAPI ga) {
            this.ga = ga;
        }

        public void reset() {
            set_fen("8/8/8/8/8/8/8/8 w - - 0 1");
            sf_data = new int[2];
            reset_select();
            rebuild();
        }

        public void new_game() {
            set_fen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
            ga.is_human_white = rnd.nextBoolean();
            rebuild();
        }

        void set_fen(String fen) {
            String[] f = fen.split(" ");
            Arrays.fill(board, 0);
            int sq = 56;
            for (char c : f[0].toCharArray()) {
                if (c == '/') sq -= 16;
                else if (Character.isDigit(c)) sq += c - '0';
                else board[sq++] = (FIGS.indexOf(Character.toUpperCase(c)) + 1) * (Character.isUpperCase(c) ? 1 : -1);
            }
            pers = f[1].equals("w") ? Hods.HOD_WHITE : Hods.HOD_BLACK;
            castle = 0;
            for (int i = 0; i < 4; i++) {
                if (f[2].indexOf(CASTLE.charAt(i)) >= 0) castle |= 1 << i;
            }
            ep = f[3].equals("-") ? -1 : (f[3].charAt(1) - '1') * 8 + f[3].charAt(0) - 'a';
            col_nezna_hods = Integer.parseInt(f[4]);
            col_polu_hods = (Integer.parseInt(f[5]) - 1) * 2 + (pers == Hods.HOD_BLACK ? 1 : 0);
            last_hod_srub = 0;
        }

        /** Derived data: whether either side still has the pieces to mate. */
        public void rebuild() {
            int figs = 0, minor = 0;
            for (int p : board) {
                int k = Math.abs(p);
                if (k != 0 && k != 6) figs++;
                if (k == 2 || k == 3) minor++;
            }
            figs_to_mate = figs > 1 || figs == 1 && minor == 0;
        }

        public String to_fen_string() {
            StringBuilder s = new StringBuilder();
            for (int r = 7; r >= 0; r--) {
                int empty = 0;
                for (int f = 0; f < 8; f++) {
                    int p = board[r * 8 + f];
                    if (p == 0) {
                        empty++;
                        continue;
                    }
                    if (empty > 0) s.append(empty);
                    empty = 0;
                    char c = FIGS.charAt(Math.abs(p) - 1);
                    s.append(p > 0 ? c : Character.toLowerCase(c));
                }
                if (empty > 0) s.append(empty);
                if (r > 0) s.append('/');
            }
            s.append(pers == Hods.HOD_WHITE ? " w " : " b ");
            int len = s.length();
            for (int i = 0; i < 4; i++) {
                if ((castle >> i & 1) != 0) s.append(CASTLE.charAt(i));
            }
            if (s.length() == len) s.append('-');
            s.append(' ').append(ep < 0 ? "-" : "" + (char) ('a' + ep % 8) + (ep / 8 + 1));
            return s.append(' ').append(col_nezna_hods).append(' ').append(col_polu_hods / 2 + 1).toString();
        }

        /** Plays a move on the board; the side to move is changed by the caller. */
        public void do_move(int hod) {
            int from = hod >> 6 & 63, to = hod & 63, typ = hod >> 14 & 3,
                    p = board[from], cap = board[to], sign = p > 0 ? 1 : -1;
            if (typ == 2) {
                cap = board[to - 8 * sign];
                board[to - 8 * sign] = 0;
            }
            if (typ == 3) {
                int rook_from = to % 8 == 6 ? to + 1 : to - 2, rook_to = to % 8 == 6 ? to - 1 : to + 1;
                board[rook_to] = board[rook_from];
                board[rook_from] = 0;
            }
            board[to] = typ == 1 ? sign * (2 + (hod >> 12 & 3)) : p;
            board[from] = 0;
            ep = Math.abs(p) == 1 && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
            castle &= ~(castle_bits(from) | castle_bits(to));
            col_nezna_hods = Math.abs(p) == 1 || cap != 0 ? 0 : col_nezna_hods + 1;
            col_polu_hods++;
            last_hod_srub = cap;
            rebuild();
        }

        /** The castling rights lost when a piece leaves or reaches the square. */
        private static int castle_bits(int sq) {
            switch (sq) {
                case 4: return 3;
                case 7: return 1;
                case 0: return 2;
                case 60: return 12;
                case 63: return 4;
                case 56: return 8;
                default: return 0;
            }
        }

        public boolean is_human_hod() {
            return (pers == Hods.HOD_WHITE) == ga.is_human_white;
        }

        /** Marks the piece of that kind of the side pers. */
        public void select_fig(int pers, int kind) {
            for (int i = 0; i < 64; i++) {
                if (board[i] == pers * kind) mark = i;
            }
        }

        public void reset_select() {
            mark = -1;
            pick = -1;
        }
    }

    /** Progress and the stored game, kept in SharedPreferences. */
    public static class SaveState {
        private final SharedPreferences prefs;
        private final GameTable tbl;
        private final GameAPI ga;
        /** [0] the row (the bot), [1] the position in the row, [3] 1 while a game is stored. */
        private final int[] save_mass = new int[4];
        /** 1 in play, 0 draw, -1 the human won, -2 the bot won. */
        public int flag_pred_result;
        public boolean flag_change_cloth, flag_new_level, flag_change_mode;
        private String fen;
        private boolean human_white;

        SaveState(Context context, GameTable tbl, GameAPI ga) {
            this.tbl = tbl;
            this.ga = ga;
            prefs = context.getSharedPreferences("save", Context.MODE_PRIVATE);
            for (int i = 0; i < save_mass.length; i++) save_mass[i] = prefs.getInt("mass" + i, 0);
            fen = prefs.getString("fen", null);
            human_white = prefs.getBoolean("human_white", true);
            flag_pred_result = prefs.getInt("result", 1);
        }

        public int get_save_mass(int i) {
            return save_mass[i];
        }

        public void add_level_pos(int d) {
            int row = save_mass[0], old = save_mass[1], pos = old + d;
            flag_new_level = flag_change_mode = false;
            if (pos > row + 2) {
                flag_new_level = true;
                if (row < ScriptManager.iqs_elos.length - 1) {
                    save_mass[0]++;
                    pos = 0;
                    flag_change_mode = true;
                } else pos = row + 2;
            } else if (pos < -2) {
                if (row > 0) {
                    flag_new_level = true;
                    save_mass[0]--;
                    pos = 0;
                } else pos = -2;
            }
            flag_change_cloth = old >= 0 && pos >= 0;
            save_mass[1] = pos;
        }

        public void put_state() {
            fen = tbl.to_fen_string();
            human_white = ga.is_human_white;
            save_mass[3] = flag_pred_result == 1 ? 1 : 0;
        }

        public void save_state() {
            SharedPreferences.Editor e = prefs.edit();
            for (int i = 0; i < save_mass.length; i++) e.putInt("mass" + i, save_mass[i]);
            e.putString("fen", fen).putBoolean("human_white", human_white).putInt("result", flag_pred_result).apply();
        }

        public void get_state() {
            tbl.set_fen(fen);
            ga.is_human_white = human_white;
        }

        /** Dresses the bot: the garments of its row less those its position took off. */
        public void relod_persons() {
            ga.cpu.dress = save_mass[0] + 2 - Math.max(save_mass[1], 0);
        }
    }

    /** A person of the scene. Missing art: it is drawn as a blank rectangle of its scaled size. */
    public static class GamePerson {
        /** Unscaled size. */
        public final int width = 100, height = 180;
        public volatile float x1, y1;
        public volatile boolean visible, mirror;
        public final PicMan picman = new PicMan();
        volatile int mood = 2, dress;
        volatile Speech speech;
        MainActivity.Task walk;

        /** Shows the mood on the face for a second. */
        final MainActivity.Task emotion = new MainActivity.Task() {
            @Override
            void tick() {
                picman.face_kadr = (byte) mood;
                if (time() >= 1000) {
                    picman.ResetKadrsToDefs(false);
                    Stop(false);
                }
            }
        };

        public void set_position(float x, float y) {
            x1 = x;
            y1 = y;
        }

        public int get_mood() {
            return mood;
        }
    }

    /**
     * A speech bubble typed out a letter a tick. #p pauses, #n starts a new line, #c pauses,
     * clears the bubble and goes on.
     */
    static class Speech extends MainActivity.Task {
        final String text;
        volatile String shown = "";
        private int pos, pause;
        private boolean clear;

        Speech(String text) {
            this.text = text;
        }

        @Override
        void tick() {
            if (pause > 0) {
                pause--;
                return;
            }
            if (clear) shown = "";
            clear = false;
            if (pos >= text.length()) {
                Stop(false);
                return;
            }
            char c = text.charAt(pos++);
            if (c == '#' && pos < text.length()) {
                c = text.charAt(pos++);
                if (c == 'p') pause = 10;
                else if (c == 'n') shown += '\n';
                else if (c == 'c') {
                    pause = 10;
                    clear = true;
                }
            } else shown += c;
            if (pos >= text.length()) pause = 30;
        }
    }

    /** The scene: the two persons and what they do. */
    public static class GameAPI {
        public final GamePerson man = new GamePerson(), cpu = new GamePerson();
        public float pos_scene_x1, pos_scene_x2, pos_scene_y, talk_pos_x;
        public boolean is_human_white;
        /** The move being made: the engine's, or the one the board sets on the human's turn. */
        public volatile int tek_hod_sf;
        public final String[][] cpu_garb_descr = {
                {"шарф", "шляпу"},
                {"перчатки", "шарф", "шляпу"},
                {"бусы", "перчатки", "шарф", "шляпу"}};

        GameAPI() {
            float w = MainActivity.width, pw = cpu.width * picman_scal;
            pos_scene_x1 = w / 4 - pw / 2;
            pos_scene_x2 = w * 3 / 4 - pw / 2;
            pos_scene_y = 180 * picman_scal;
            talk_pos_x = w - 1.8f * pw;
            cpu.mirror = true;
            cpu.visible = true;
        }

        public MainActivity.Task Say(GamePerson p, String text) {
            if (p.speech != null) p.speech.Stop(false);
            p.speech = new Speech(text);
            p.speech.Start();
            return p.speech;
        }

        public MainActivity.Task SayW(GamePerson p, String text) {
            MainActivity.Task t = Say(p, text);
            t.setWait(true);
            return t;
        }

        /** Walks there, turned by the direction; face turns it to the centre on arrival. */
        public void walk_to(final GamePerson p, final float x, final float y, final boolean face, boolean wait) {
            if (p.walk != null) p.walk.Stop(false);
            p.walk = new MainActivity.Task() {
                @Override
                void tick() {
                    float step = MainActivity.width / 50f, dx = x - p.x1, dy = y - p.y1,
                            d = (float) Math.hypot(dx, dy);
                    if (d <= step) {
                        p.set_position(x, y);
                        if (face) p.mirror = x + p.width * picman_scal / 2 > MainActivity.width / 2f;
                        Stop(false);
                    } else {
                        if (dx != 0) p.mirror = dx < 0;
                        p.set_position(p.x1 + dx * step / d, p.y1 + dy * step / d);
                    }
                }
            };
            p.walk.setWait(wait);
            p.walk.Start();
        }

        public void stop_walk() {
            for (GamePerson p : new GamePerson[]{man, cpu}) {
                if (p.walk != null) p.walk.Stop(false);
            }
        }

        public void sleep(int ms) {
            MainActivity.sleep(ms);
        }

        /** Moves the mood within 1..3 and shows it. */
        public void addMood(GamePerson p, int d, boolean wait) {
            p.mood = Math.max(1, Math.min(3, p.mood + d));
            p.emotion.setWait(wait);
            p.emotion.Start();
        }

        /** -1 is the human, -2 the bot. */
        public GamePerson get_person(int who) {
            return who == -1 ? man : cpu;
        }

        public GamePerson get_opp_person(int who) {
            return who == -1 ? cpu : man;
        }

        /** An idle action of the bot: a short phrase, or a step aside and back. */
        public MainActivity.Task randomMiscTask() {
            if (rnd.nextBoolean()) {
                return Say(cpu, ScriptManager.RndStr(new String[]{
                        "Ну же, ходи!", "Я жду...", "Думай, думай...", "Скучно!#pХоди уже!"}));
            }
            final float x = cpu.x1, y = cpu.y1;
            MainActivity.Task t = new MainActivity.Task() {
                boolean back;

                @Override
                void tick() {
                    if (cpu.walk.runing) return;
                    if (back) Stop(false);
                    else walk_to(cpu, x, y, true, false);
                    back = true;
                }
            };
            walk_to(cpu, x + cpu.width * picman_scal / 2, y, false, false);
            t.Start();
            return t;
        }

        /** A remark on castling, en passant or promotion; null for a plain move. */
        public String get_typ_hod(int hod) {
            switch (hod >>> 14 & 3) {
                case 1: return "Новая фигура!#p";
                case 2: return "Взятие на проходе!#p";
                case 3: return "Рокировка!#p";
                default: return null;
            }
        }

        public String get_srub_fraze(int kind) {
            return new String[]{"Пешка моя!", "Минус конь!", "Минус слон!", "Ладья моя!", "Прощай, ферзь!"}[kind - 1];
        }

        /** The string resource split at '|'. */
        public static String[] getMassResStr(int id) {
            return getResStr(id).split("\\|");
        }

        public static String getResStr(int id) {
            return MainActivity.ctx.getString(id);
        }
    }
}

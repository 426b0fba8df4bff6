/*
 * Runs the chess game as a chain of step-by-step scripts. scs holds one Script per stage. Each run
 * call performs one step chosen by the shared counter ip, then returns 0 to be called again or -1
 * when its stage is done, usually after setting script_mode to the next stage. Stages go from main
 * menu to level select, through the start stages into the game loop, which asks Game.app for
 * moves, saves through ss and, once a game ends or a draw is agreed, hands over to the end-game
 * stage. That stage replays or restarts at SCM_START_GAME_2, or closes through SCM_STOP_GAME.
 * State passes between steps only through static fields, so the steps of one script must run in ip
 * order.
 */
package com.studio.chesss;

import java.util.Random;

public class ScriptManager {
    /**
     * Вид события
     */
    public final static int
            SCM_INIT = 0,
            SCM_LEVEL_SELECT = 1,
            SCM_START_GAME_0 = 2,
            SCM_START_GAME_1 = 3,
            SCM_START_GAME_2 = 4,
            SCM_START_GAME_3 = 6,
            SCM_GAME_LOOP = 7,
            SCM_END_GAME = 8,
            SCM_STOP_GAME = 10,
            SCM_MAIN_MENU = 11,
            SCM_STOP_LEVEL_SELECT = 12;

    /**
     * Set on each game-loop evaluation from the table: true when the human is the side to move.
     * The later steps of that same half-move read it to choose between waiting for the human and
     * running the engine.
     */
    public static boolean is_human_hod;
    /**
     * Holds the bot's current remark or idle animation. The wait step starts a new idle animation
     * only when this is null or no longer running. The apply step stops it if it is still running,
     * then clears it.
     */
    private static MainActivity.Task tmp_task;
    /**
     * Node budget for bot searches, taken from iqs_nodes when the game loop begins. It is also the
     * divisor of the progress percentage and decides whether progress is shown at all.
     */
    public static int iq_nodes;

    /**
     * One generator shared by every random choice in this class: phrases, moods, idle timing and
     * draw decisions.
     */
    private static Random rnd = new Random();
    /**
     * Countdown, in wait polls, before a random idle animation while the human thinks. It is set
     * to -1 when the human's turn starts so that the first poll draws a fresh value.
     */
    public static int idle_sec;

    /**
     * Table, save state and game API used by every script. None is assigned in this class, so all
     * three must be set before any script runs.
     */
    static Game.GameTable tbl;
    static Game.SaveState ss;
    static Game.GameAPI ga;

    /**
     * Step counter inside the current script. Each run compares it against fixed values, then
     * advances it by 1, 2, 5 or 10 or jumps to values such as 700, 800 or 900. Scripts with
     * several steps treat 0 as their first step.
     */
    public static int ip;
    /**
     * The SCM_ value of the stage to run next. Scripts set it just before returning -1, except the
     * stop scripts and the fallback branch of the game loop.
     */
    public static int script_mode = SCM_INIT;

    public static Script tek_script;

    /**
     * Scratch values carried between separate run calls: tmp_gp[0] is the person who agreed to a
     * draw, tmp_float[0] and [1] are the off-screen and target x of the walk after a decided game,
     * tmp_int[0] is the result code that picks the walker, and tmp_str[0] is a message or button
     * label.
     */
    private final static Game.GamePerson tmp_gp[] = new Game.GamePerson[10];
    private final static float tmp_float[] = new float[10];
    private final static int tmp_int[] = new int[10];
    private final static String tmp_str[] = new String[10];

    /**
     * Counts checks given to the human. It rises when the human is to move in check and falls by
     * one after each non-check bot move, so only a check that arrives when it is back at 0 gets
     * the first-check phrases.
     */
    public static int check_to_user;
    public static boolean is_check;
    public static long hod_time;

    /**
     * Moves returned by Game.app.get_hods for the side to move. A null result makes the game loop
     * treat the position as finished.
     */
    public static int tek_hds[];

    /**
     * Описание одного события
     */
    static
    class Script {

        /**
         * vid is one of the SCM_ values. A cpu of -1 matches any cpu. The
         * three rnd values are selection weights for level results 1, 2 and 3. check may be null.
         */
        public
        Script
                (int vid, int cpu, int rnd_l_p, int rnd_l_m, int rnd_l_0,
                 boolRunnable check, intRunnable run) {
            this.vid = vid;
            this.cpu = cpu;
            rnd[0] = rnd_l_p;
            rnd[1] = rnd_l_m;
            rnd[2] = rnd_l_0;

            this.run = run;
            this.check = check;
        }

        int vid;
        int cpu;
        /**
         * Indexed by level result minus one in getRandomScript; a weight of zero or less excludes
         * the script for that result.
         */
        int rnd[] = new int[3];
        intRunnable run;
        /**
         * Called only by getRandomScript after a weighted draw; null counts as passing.
         */
        boolRunnable check;
    }

    public interface boolRunnable {
        boolean run();
    }

    /**
     * Every run in scs returns 0 while it has more steps to perform and -1 once its stage is
     * finished.
     */
    public interface intRunnable {
        int run();
    }

    /**
     * Counts of quiet half-moves compared with tbl.col_nezna_hods. At each exact value in
     * points_to_draw_dialog a draw offer is raised. At each value in
     * points_to_member_50_move_rule, or one above it, the reminder at the same index is spoken.
     * For example, 60 or 61 quiet half-moves choose the first reminder, since 60 half-moves are 30
     * full moves.
     */
    public static int[]
            points_to_member_50_move_rule = {60, 80, 90},
            points_to_draw_dialog = {34, 53, 70, 87};

    /**
     * Must keep the same length and order as points_to_member_50_move_rule, because the same index
     * selects from both arrays.
     */
    public static String []
            strs_to_member_50_move_rule = {
            "30 незначимых ходов",
            "Уже 40 незначимых ходов",
            "45 незначимых ходов#p#nЕще 5 и будет ничья" };

    /**
     * Phrase pools read through RndStr after checkmate: str_bot_pos when the bot won, str_bot_neg
     * when it lost. Both must be non-empty.
     */
    private final static String
            str_bot_pos[] = ga.getMassResStr(R.string.bot_pos),
            str_bot_neg[] = ga.getMassResStr(R.string.bot_neg);

    /**
     * Parallel tables indexed with save slot 0 as the row and save slot 1 plus 2 as the column, so
     * one cell gives both the announced rating and the search budget. For example, slot 0 = 1 and
     * slot 1 = 0 give column 2, a rating of 1340 and a budget of 14 nodes. Rows hold 5, 6 and 7
     * entries, so slot 1 must stay between -2 and the row length minus 3.
     */
    public static int[][]
            iqs_elos = {
            {100, 300, 500, 700, 900},
            {1100, 1220, 1340, 1460, 1580, 1700},
            {1800, 1900, 2000, 2200, 2400, 2600, 2800}
    },
        iqs_nodes = {
            {0, 2, 4, 6, 8},
            {10, 12, 14, 16, 18, 20},
            {10000, 100000, 250000, 335000, 400000, 450000, 600000}
        };

    /**
     * массив всех доступных скриптов
     */
    public final static Script scs[] = {

        new Script(SCM_MAIN_MENU,
                -1,
                99,99,99,
                null,
                new intRunnable() {
                    // Main menu in two steps. The first shows the menu form, calling Start only
                    // when its runing flag is clear. The next call, with ip at 10, turns sound off
                    // through Game.InitSound(false) and hands over to level select.
                    @Override
                    public int run() {

                        int res = 0;

                        if (ip == 0) {

                            UI.menu_form.setWait(true);

                            if (!UI.menu_form.runing) {
                                UI.menu_form.Start();
                            }
                            UI.showBmp(UI.menu_form, true);

                            ip += 10;
                        } else {
                            Game.InitSound(false);
                            script_mode = SCM_LEVEL_SELECT;
                            res = -1;
                        }

                        return res;
                    }
                }
        ),
        new Script(SCM_LEVEL_SELECT,
                -1,
                99,99,99,
                null,
                new intRunnable() {
                    // Level select in three steps: place the bot as part of the level picture,
                    // then show the level form, then hand over to SCM_START_GAME_0 on the third
                    // call.
                    @Override
                    public int run() {

                        int res = 0;

                        if (ip == 0) {

                            ss.relod_persons();

                            Game.miscActionTask.setWait(false);
                            if (!Game.miscActionTask.runing) {
                                Game.miscActionTask.Start();
                            }

                            // dx centres the scaled bot inside one third of the screen width.
                            // Example: a width of 1200 and a scaled bot width of 200 give dx =
                            // (400 - 200) / 2 = 100.
                            float
                                dx =
                                      (MainActivity.width / 3 - ga.cpu.width * Game.picman_scal) / 2,
                                      dy = Game.picman_scal * 180;

                            ga.cpu.picman.setPupilKadr(true, (byte) 0);
                            ga.cpu.picman.ResetKadrsToDefs(true);

                            // Save slot 0 picks which third the bot stands in. Continuing the
                            // example, slot 0 = 2 gives x = 100 + 400 * 2 = 900. The y value
                            // places the bot 1.2 level-form heights above the screen bottom, plus
                            // a scaled offset.
                            ga.cpu
                                    .set_position
                                            (
                                                    dx + MainActivity.width / 3 * (ss.get_save_mass(0)),
                                                    -1.2f * UI.level_form.height + MainActivity.height + 0.3f * dy);

                            ga.man.visible = false;

                             ip += 10;
                        } else if (ip == 10) {

                            UI.prepare_level_form();

                            UI.level_form.setWait(true);

                            if (!UI.level_form.runing) {
                                UI.level_form.Start();
                            }
                            UI.showBmp(UI.level_form, true);

                            ip += 10;
                        } else {
                            script_mode = SCM_START_GAME_0;
                            res = -1;
                        }

                        return res;
                    }
                }
        ),
        new Script(SCM_START_GAME_0,
                -1,
                99,99,99,
                null,
                new intRunnable() {
                    // Single step that always returns -1, so the new table state is ready before
                    // any later stage reads it.
                    @Override
                    public int run() {

                        int res = -1;
                        tbl.reset();

                        // Save slot 3 equal to 1 marks a game to resume. The stored state is
                        // loaded and the table rebuilt, and the walk-in and introduction stages
                        // are skipped by going straight to SCM_START_GAME_3.
                        if (ss.get_save_mass(3) == 1) {
                            ss.get_state();
                            tbl.rebuild();
                            script_mode = SCM_START_GAME_3;
                        } else {
                            tbl.new_game();
                            script_mode = SCM_START_GAME_1;
                        }

                        return res;
                    }
                }
        ),
        new Script(SCM_START_GAME_1,
                -1,
                99,99,99,
                null,
                new intRunnable() {
                    // Brings both characters on stage. The human walks in on the first call, the
                    // bot on the second, and the third call hands over to SCM_START_GAME_2.
                    @Override
                    public int run() {

                        int res = 0;

                        if (ip == 0) {
                            ga.man.visible = true;
                            ga.cpu.visible = true;

                            ga.cpu.picman.setPupilKadr(true, (byte) 0);

                            ga.man.picman.ResetKadrsToDefs(true);
                            ga.cpu.picman.ResetKadrsToDefs(true);

                            // The human starts one scaled width left of the screen and the bot at
                            // 1.1 screen widths, both off screen, so they walk in from opposite
                            // sides to pos_scene_x1 and pos_scene_x2.
                            ga.man.set_position
                                   (-Game.picman_scal * ga.man.width,
                                    ga.pos_scene_y);

                            ga.cpu.set_position
                                   (1.1f * MainActivity.width,
                                    ga.pos_scene_y);

                            ga.walk_to(ga.man, ga.pos_scene_x1, ga.pos_scene_y, true, true);

                            ip += 10;
                        } else if (ip == 10) {

                            ga.walk_to(ga.cpu, ga.pos_scene_x2, ga.pos_scene_y, true, true);

                            ip += 10;
                        } else {
                            script_mode = SCM_START_GAME_2;
                            res = -1;
                        }

                        return res;
                    }
                }
        ),
        new Script(SCM_START_GAME_2,
                -1,
                99,99,99,
                null,
                new intRunnable() {
                    @Override
                    public int run() {

                        int res = 0;

                        if (ip == 0) {

                            // Uses the same row and column as the node budget set in
                            // SCM_START_GAME_3, so the announced rating matches the strength
                            // actually played.
                            tmp_int[0] = iqs_elos[ss.get_save_mass(0)][ss.get_save_mass(1) + 2];

                            ga.SayW(ga.cpu, "Мой рейтинг#n" + tmp_int[0] + " ELO#p#p");

                            ip += 10;
                        } else if (ip == 10) {

                            String[] strs;

                            // When the human does not play white the bot says it moves first;
                            // otherwise it tells the human to start.
                            if (!ga.is_human_white)
                                strs = ga.getMassResStr(R.string.i_first);
                            else strs = ga.getMassResStr(R.string.you_first);

                            ga.SayW(ga.cpu, RndStr(strs));

                            ip += 10;
                        } else {
                            script_mode = SCM_START_GAME_3;
                            res = -1;
                        }

                        return res;
                    }
                }
        ),
        new Script(SCM_START_GAME_3,
                -1,
                    99,99,99,
                null,
                new intRunnable() {
                    // Two steps. The first makes the MainActivity.bmd calls and starts the misc
                    // action task. The second hides the human, moves the bot to the talk position
                    // and sets up the game loop.
                    @Override
                    public int run() {

                        int res = 0;

                        if (ip == 0) {

                            MainActivity.bmd.loadFullScreen();
                            MainActivity.bmd.showBanner();

                            //запускаем миганиe
                            Game.miscActionTask.setWait(false);
                            if (!Game.miscActionTask.runing) {
                                Game.miscActionTask.Start();
                            }

                            ip += 10;
                        } else {
                            //убираем игрока и включаем бота
                            ga.man.visible = false;
                            ga.cpu.visible = true;

                            //запускаем мимику
                            ga.cpu.picman.setPupilKadr(true, (byte)1);

                            ga.man.picman.ResetKadrsToDefs(true);
                            ga.cpu.picman.ResetKadrsToDefs(true);

                            ga.cpu.set_position(ga.talk_pos_x, 180 * Game.picman_scal);

                            script_mode = SCM_GAME_LOOP;

                            // The budget is fixed for the whole game here, so a level change only
                            // takes effect when this stage runs again.
                            iq_nodes = iqs_nodes[ss.get_save_mass(0)][ss.get_save_mass(1) + 2];
                            // Clearing the last move makes the first game-loop pass report no
                            // check and skip the remarks that follow a move.
                            ga.tek_hod_sf = 0;
                            check_to_user = 0;

                            res = -1;
                        }

                        return res;
                    }
                }
        ),
        new Script(SCM_GAME_LOOP,
                -1,
                99,99,99,
                null,
                new intRunnable() {
                    // Step machine for one half-move. Step 10 evaluates the position, 15 starts
                    // waiting for the human or the engine, 20 polls until a move exists, 30 plays
                    // it, and 40 passes the turn and restarts at 0. Steps 700 to 770 handle draw
                    // offers, 800 and 810 a draw by rule, and 900 to 930 the end of the game
                    // before SCM_END_GAME.
                    @Override
                    public int run() {

                        int res = 0;

                        if (ip == 0) {

                            // Step 0 only advances, so each new half-move begins its evaluation on
                            // the following call.
                            ip += 10;
                        } else if (ip == 10) {

                            // Check is judged from the move just played, held in ga.tek_hod_sf. A
                            // value of 0 means no move yet, which is the case at the start of a
                            // game or after a resume.
                            is_check = ga.tek_hod_sf == 0 ? false : Game.app.sf_gives_check(ga.tek_hod_sf);

                            String sf_str = tbl.to_fen_string();

                            // The engine receives the table as a FEN string before moves are
                            // requested, so get_hods lists moves of this exact position.
                            Game.app.sf_set_fen_pos(sf_str);

                            is_human_hod = tbl.is_human_hod();

                            tek_hds = Game.app.get_hods(is_human_hod);

                            // No legal moves ends the game. Step 900 then tells mate from
                            // stalemate by is_check.
                            if (tek_hds == null) {
                                ip = 900;
                            } else {

                                // The result flag is set to 1 before saving, apart from the 0, -1
                                // and -2 written when a game ends. put_state runs after every
                                // half-move once one has been played, while save_state runs at
                                // counts such as 4, 8 and 12.
                                ss.flag_pred_result = 1;
                                if (tbl.col_polu_hods > 0) {
                                    ss.put_state();

                                    //сохраняем состояние алгоритма каждые 4 полухода
                                    if (tbl.col_polu_hods % 4 == 0) {
                                        ss.save_state();
                                    }
                                }

                                // Quiet half-moves; 100 of them equal the 50 full moves tested
                                // next.
                                final int col_nezna_hods = tbl.col_nezna_hods;

                                //ничейная ситуация?
                                //за 50 ходов
                                if (col_nezna_hods >= 100) {
                                    tmp_str[0] = "Совершено 50 незначимых ходов"
                                    + "#c"
                                    + "Не было движений пешек"
                                    + "#p"
                                    + " или взятий фигур"
                                    + "#p"
                                    + "#p"
                                    + "#c";
                                    ip = 800;
                                }
                                else if (!tbl.figs_to_mate) {
                                    tmp_str[0] = "Ни у одной из сторон"
                                            + "#p"
                                            + " нет фигур для мата"
                                            + "#p"
                                            + "#p"
                                            + "#p"
                                            + "#c";
                                    ip = 800;
                                }
                                else {

                                    if (is_check) {

                                        tbl.select_fig(tbl.pers, 6);

                                        // is_human_hod here means the human is now to move, so the
                                        // check came from the bot's last move. The counter picks
                                        // the first-check phrase only when it reaches 1.
                                        if (is_human_hod) {
                                            check_to_user++;

                                            Game.playSound(4, 0, 1f);

                                            String str;

                                            if (check_to_user == 1) {
                                                //это самый первый
                                                str =
                                                        RndStr(
                                                                new String[]{
                                                                        "ШАХ",
                                                                        "Тебе ШАХ!",
                                                                        "Шах, убегай!",
                                                                        "Шах, защищайся!",
                                                                });
                                            } else {
                                                str =
                                                        RndStr(
                                                                new String[]{
                                                                        "Ну ШАХ же!",
                                                                        "Снова ШАХ!",
                                                                        "И снова здрасте!",
                                                                        "Опять ШАХ !!!",
                                                                        "Не убежишь, ШАХ",
                                                                        "Ты обречен, ШАХ!",
                                                                });
                                            }

                                            tmp_task = ga.Say(ga.cpu, str);
                                            tmp_task.StartDelay(800);
                                        }
                                    } else {

                                        //ничейная ситуация?
                                        if (col_nezna_hods >= points_to_draw_dialog[0]) {
                                            int pos = -1;

                                            for (int i = 0; i < points_to_draw_dialog.length; i++) {
                                                if (col_nezna_hods == points_to_draw_dialog[i]) {
                                                    pos = i;
                                                    break;
                                                }
                                            }

                                            if (pos > -1) {
                                                //человек
                                                if (is_human_hod) {
                                                    //диалог
                                                    ip = 700;
                                                    return 0;
                                                } else
                                                if (commit_draw()) {
                                                    ip = 750;
                                                    return 0;
                                                }
                                            }
                                        }

                                        //человек сходил
                                        if (ga.tek_hod_sf != 0 && is_human_hod) {

                                            if (check_to_user > 0) check_to_user--;

                                            String str = null;

                                            //---------------приближение конца партии 50 ходами
                                            if (str == null && col_nezna_hods >= points_to_member_50_move_rule[0]) {
                                                int pos = -1;

                                                for (int i = 0; i < points_to_member_50_move_rule.length; i++) {
                                                    if (
                                                            col_nezna_hods == points_to_member_50_move_rule[i] ||
                                                                    col_nezna_hods - 1 == points_to_member_50_move_rule[i]
                                                    ) {
                                                        pos = i;
                                                        break;
                                                    }
                                                }

                                                if (pos > -1)  str = strs_to_member_50_move_rule[pos] + "#p";
                                            }

                                            // Tried only when no reminder applies. A null result
                                            // from get_typ_hod lets the capture branch below run.
                                            if (str == null) str = ga.get_typ_hod(ga.tek_hod_sf);

                                            if (tbl.last_hod_srub != 0 && str == null) {

                                                // The absolute value drops the sign of the captured
                                                // piece code. Code 1 gets a 1-in-10 chance of a
                                                // remark and any other code 1-in-5, since nextInt
                                                // must return exactly 1. Independently, nextInt(101)
                                                // < 50 raises the bot's mood with 50 chances in 101.
                                                int to_fig = Math.abs(tbl.last_hod_srub);

                                                final int one_in =
                                                        to_fig == 1 ?
                                                                10 : 5;
                                                if (rnd.nextInt(one_in) == 1) {
                                                    str = ga.get_srub_fraze(to_fig) + "#p";
                                                }

                                                if (rnd.nextInt(101) < 50) {
                                                    ga.addMood(ga.cpu, 1, false);
                                                }
                                            }

                                            if (str != null) {
                                                tmp_task = ga.Say(ga.cpu, str);
                                            } else {
                                                // The estimate in tbl.sf_data[1] moves the mood one
                                                // step. From -32000 to -4000 it falls if above 1;
                                                // from 4000 to 32000 it rises if below 3. Values
                                                // beyond ±32000 change nothing. Example: an estimate
                                                // of -5000 with mood 2 gives mood_d = -1.
                                                int estim = tbl.sf_data[1];

                                                int mood_d = 0,
                                                mood = ga.cpu.get_mood();

                                                //боту плохо
                                                if (
                                                        estim >= -32000 && estim <= -4000 &&
                                                                mood > 1
                                                        )    mood_d = -1;

                                                //боту хорошо
                                                if (
                                                        estim <= 32000 && estim >= 4000 &&
                                                                mood < 3
                                                        )  mood_d = 1;

                                                if (mood_d != 0) {
                                                    ga.addMood(ga.cpu, mood_d, false);
                                                }
                                            }
                                        }
                                    }

                                    // Leads to step 15. The draw-by-rule branches above set ip to
                                    // 800 instead and skip this.
                                    ip += 5;
                                }
                            }
                        } else if (ip == 15) {

                            // For the human, the move list goes to Game.ui_hods and the idle
                            // countdown is armed. For the bot, a search limited to iq_nodes nodes
                            // is started.
                            if (is_human_hod) {
                                Game.ui_hods = tek_hds;
                                idle_sec = -1;
                            } else {
                                hod_time = System.currentTimeMillis();

                                // Progress shows only for budgets of at least 10000 nodes per
                                // core. With 4 cores 40000 is needed, so a budget of 10000 shows
                                // nothing while 100000 does.
                                Game.show_progress = iq_nodes >= 10000 * Game.col_cores;
                                //это автомат
                                Game.app.go(iq_nodes);
                            }

                            // Cleared so that step 20 can tell when a new move has arrived.
                            ga.tek_hod_sf = 0;

                            ip += 5;
                        } else if (ip == 20) {

                            // A bot move is read from the engine on every poll, and 0 means not
                            // ready yet. This script never writes a human move, so for the human,
                            // step 20 waits until ga.tek_hod_sf is set elsewhere.
                            if (!is_human_hod) {
                                tbl.sf_data = Game.app.sf_get_best_move();
                                ga.tek_hod_sf = tbl.sf_data[0];
                            }

                            if (ga.tek_hod_sf != 0) {

                                // Bits 14 and 15 of the move value hold its type. A type of 1 on a
                                // human move opens the pawn form before the move is applied.
                                final int
                                        typ_hod = ga.tek_hod_sf >>> 14;

                                //промоушен
                                if ((typ_hod & 3) == 1 && is_human_hod) {
                                    UI.pown_form.setWait(true);

                                    if (!UI.pown_form.runing) {
                                        UI.pown_form.Start();
                                    }
                                    UI.showBmp(UI.pown_form, true);
                                }

                                // Once a bot move exists, the search is stopped and the progress
                                // bar switched off.
                                if (!is_human_hod) {
                                    Game.show_progress = false;

                                    Game.app.sf_stop();

                                    hod_time = Game.app.sf_get_nodes_searched();
                                }

                                ip += 10;
                            } else {

                                int percent = 0;
                                if (Game.show_progress) {
                                    // Example: 50000 nodes searched with a budget of 250000 gives
                                    // 20 percent.
                                    percent = (int) (100f * Game.app.sf_get_nodes_searched() / iq_nodes);

                                    Game.redraw_progress(percent);
                                }

                                // Human turns poll more slowly. On each poll with no task running,
                                // idle_sec restarts at a random 5 to 14 when it is 0 or less;
                                // otherwise it counts down, and reaching 0 starts a random
                                // animation.
                                ga.sleep(is_human_hod ? 1000 : 100);

                                if (is_human_hod) {
                                    //показываем - случайно
                                    if (tmp_task == null || !tmp_task.runing) {
                                        if (idle_sec <= 0) {
                                            idle_sec = rnd.nextInt(10) + 5;
                                        } else idle_sec--;

                                        //показываем
                                        if (idle_sec == 0) {
                                            tmp_task = ga.randomMiscTask();
                                        }
                                    }
                                }
                            }
                        } else if (ip == 30) {
                            //если действие еще идет - остановим
                            if (tmp_task != null && tmp_task.runing) {
                                tmp_task.Stop(false);
                                ga.stop_walk();
                            }

                            tmp_task = null;

                            //если ход сделал человек или был шах - надо сбросить выбор
                            if (is_human_hod || is_check) {
                                // The selection is cleared after a human move or a check, so no
                                // stale highlight is left on the board.
                                tbl.reset_select();
                            }

                            tbl.do_move(ga.tek_hod_sf);

                            ip += 10;
                        } else if (ip == 40) {
                            // Passing the turn here means the next evaluation rebuilds the FEN for
                            // the other side.
                            tbl.pers = tbl.pers == Game.Hods.HOD_BLACK ? Game.Hods.HOD_WHITE : Game.Hods.HOD_BLACK;

                            ip = 0;
                        } else if (ip == 700) {
                            //спросим - ничья?

                            for (int i = 0; i < 2; i++) {
                                UI.game_btns[i].setText(UI.game_btn_names[i]);
                                UI.game_btns[i].visible = true;
                            }

                            UI.game_form.setWait(true);

                            if (!UI.game_form.runing) {
                                UI.game_form.Start();
                            }

                            UI.showBmp(UI.game_form, true);

                            ip += 10;
                        } else if (ip == 710) {
                            // A choice of 1 puts the request to commit_draw. On acceptance the bot
                            // is stored as the one who agreed, the game is saved with result 0 and
                            // the end stage begins. On refusal the bot says no. Refusal, or any
                            // other choice, resumes at step 15, which waits again for the same
                            // side without recomputing moves.
                            if (UI.user_choice == 1) {
                                if (commit_draw()) {
                                    //сохраняем
                                    tmp_gp[0] = ga.cpu;

                                    ss.flag_pred_result = 0;
                                    ss.put_state();
                                    ss.save_state();

                                    script_mode = SCM_END_GAME;
                                    return -1;
                                } else {
                                    //нет
                                    ga.SayW(ga.cpu, RndStr(new String[]{
                                            "Нет уж!#p "
                                            + "Играем!",

                                            "Дудки!#p "
                                            + "Продолжаем!",

                                            "Ага, сейчас#p )))",

                                            "Нет, играем!",

                                            "Отказано!",

                                            "Окстись, играем!",

                                            "Отдыхай!",
                                    }));
                                }
                            }
                            ip = 15;
                        } else if (ip == 750) {
                            //предлагаем ничью
                            ga.SayW(ga.cpu, RndStr(new String[]{
                                    "Я подумала..."
                                    + "#c"
                                    + "Может ничья?",

                                    "Предлагаю ничью!#p"
                                    + " Ты как?",

                                    "Короче...#p"
                                    + " Ничья?",

                                    "На ничью согласен?",

                            })
                                + "#p#p");
                            ip += 10;
                        } else if (ip == 760) {

                            // The bot's offer uses labels 0 and 2 instead of 0 and 1.
                            for (int i = 0; i < 2; i++) {
                                UI.game_btns[i].setText(UI.game_btn_names[i == 0 ? 0 : 2]);
                                UI.game_btns[i].visible = true;
                            }

                            UI.game_form.setWait(true);

                            if (!UI.game_form.runing) {
                                UI.game_form.Start();
                            }

                            UI.showBmp(UI.game_form, true);

                            ip += 10;
                        } else if (ip == 770) {
                            // Acceptance stores the human as the one who agreed, for the reply
                            // spoken at the start of SCM_END_GAME. Declining resumes at step 15.
                            if (UI.user_choice == 1) {
                                //сохраняем
                                tmp_gp[0] = ga.man;

                                ss.flag_pred_result = 0;
                                ss.put_state();
                                ss.save_state();

                                script_mode = SCM_END_GAME;
                                res = -1;
                            } else {
                                ip = 15;
                            }
                        } else if (ip == 800) {
                            // Draw by rule: the game is saved with result 0. The bot walks to the
                            // talk position only when it stands to the right of it.
                            ga.cpu.picman.setPupilKadr(true, (byte) 0);
                            ga.cpu.picman.ResetKadrsToDefs(true);

                            //сохраняем
                            ss.flag_pred_result = 0;
                            ss.put_state();
                            ss.save_state();

                            if (ga.cpu.x1 > ga.talk_pos_x) {
                                ga.walk_to(ga.cpu, ga.talk_pos_x, ga.cpu.y1, true, true);
                            }

                            Game.playSound(5, 0, 1f);

                            ga.sleep(1000);

                            ip += 10;
                        } else if (ip == 810) {
                            //игра остановлена
                            ga.SayW(ga.cpu, tmp_str[0] + "Игра остановлена");
                            // Skips 900 and 910, which judge mate or stalemate, and goes straight
                            // to the result button.
                            ip = 920;
                        } else if (ip == 900) {

                            ga.cpu.picman.setPupilKadr(true, (byte) 0);
                            ga.cpu.picman.ResetKadrsToDefs(true);

                            //теперь сохраняем и растолковываем результат
                            //0 - ничья, -1 - победил человек, -2 - победил бот
                            if (is_check) {

                                // With a check and no moves the side to move lost. A mated human
                                // gives -2 and a mated bot gives -1; without check the game is a
                                // stalemate scored 0.
                                ss.flag_pred_result = is_human_hod ?
                                        -2 : -1;
                            } else {
                                ss.flag_pred_result = 0;
                            }

                            // The level position moves by +1 after a human win and by -1 after a
                            // bot win. The bot's mood moves the opposite way by 2. A stalemate
                            // changes neither here.
                            int last_pos_lev = 0;
                            if (ss.flag_pred_result == -1) {
                                last_pos_lev = 1;
                            }
                            if (ss.flag_pred_result == -2) {
                                last_pos_lev = -1;
                            }
                            if (last_pos_lev != 0) ss.add_level_pos(last_pos_lev);

                            ss.put_state();
                            ss.save_state();

                            if (last_pos_lev != 0)
                                ga.addMood(ga.cpu, last_pos_lev > 0 ? -2 : 2, false);

                            if (ga.cpu.x1 > ga.talk_pos_x) {
                                ga.walk_to(ga.cpu, ga.talk_pos_x, ga.cpu.y1, true, true);
                            }

                            Game.playSound(5, 0, 1f);

                            ga.sleep(1000);

                            ip += 10;
                        } else if (ip == 910) {

                            String str = null;

                            // The stalemate text depends on who is stuck. When the human is to
                            // move the bot regrets it and loses mood; otherwise it gloats and
                            // gains mood. Both end with the shared stalemate sentence.
                            if (ss.flag_pred_result == 0) {

                                if (is_human_hod) {
                                    str =
                                    RndStr(
                                            new String[]{
                                                    "Да как, так то?!",
                                                    "Не может быть...",
                                                    "Повезло!",
                                                    "Мне стыдно!",
                                                    "Позор мне!",
                                            }
                                    )
                                            + "#p"
                                            + "#c"
                                            + "Тебе"
                                    ;

                                    ga.addMood(ga.cpu, -2, false);
                                } else {
                                    str =
                                        RndStr(
                                                new String[]{
                                                        "Ля-ля-фа!",
                                                        "Стыдно?",
                                                        "Позор тебе!",
                                                        "Сюрприз )))",
                                                        "Аллилуйя!",
                                                }
                                        )
                                        + "#p"
                                        + "#c"
                                        + "Мне"
                                        ;
                                    //-------------бот радуется
                                    ga.addMood(ga.cpu, 2, false);
                                }

                                str += " некуда ходить!"
                                     + "#p#c Это Пат !"
                                      ;

                            } else {
                                // Mate text: the bot adds a phrase from the winning or losing
                                // pool, matching the result.
                                str = "ШАХ И МАТ!#p#n";

                                if (ss.flag_pred_result == -2) {
                                    //бот выиграл
                                    str += RndStr(str_bot_pos) + "#p#cМоя победа!";
                                } else {
                                    str += RndStr(str_bot_neg) + "#p#cМоё поражение!";
                                }
                            }

                            if (str != null) {
                               ga.SayW(ga.cpu, str);
                            }

                            ip += 10;
                        } else if (ip == 920) {

                            // The label of the single result button depends on the outcome. After
                            // a decided game it is also what the human says at the start of
                            // SCM_END_GAME.
                            if (ss.flag_pred_result == 0) tmp_str[0] = "OK";
                            else if (ss.flag_pred_result == -2)
                                tmp_str[0] = RndStr(new String[]{
                                        "Блин!",
                                        "Капец...",
                                        "Вот засада",
                                        "Ну ё-мае!",
                                        "Жаль..",
                                        "М-да...",
                                        "Пипец!",
                                        "Вот опа!",
                                        "Шлак...",
                                });
                            else tmp_str[0] = RndStr(new String[]{
                                    "УРА!",
                                    "О да!",
                                    "Класс!",
                                    "Е-хууу!",
                                    "Так-то!",
                                    "Сьела?",
                                    "То-то же!",
                                    "Супер!",
                                    "Отлично!",
                                    "Хорошо!",
                            });

                            UI.game_btns[0].setText(new String[]{tmp_str[0]});
                            UI.game_btns[0].visible = true;
                            UI.game_btns[1].visible = false;

                            UI.game_form.setWait(true);

                            if (!UI.game_form.runing) {
                                UI.game_form.Start();
                            }

                            UI.showBmp(UI.game_form, true);

                            ip += 10;
                        } else if (ip == 930) {

                            //игра полностью закончена
                            tmp_gp[0] = null;

                            script_mode = SCM_END_GAME;
                            res = -1;
                        } else {

                            // Any other ip ends the script with -1 and leaves script_mode
                            // unchanged.
                            res = -1;
                        }

                        return res;
                    }
            }),
        new Script(SCM_END_GAME,
                    -1,
                    99,99,99,
                    null,
                    new intRunnable() {
                    // End of game. Both characters are put back on their spots. A draw is
                    // announced and the board is restarted. A decided game changes moods, then
                    // either walks the chosen person off and back or, on a new level, speaks the
                    // closing text and stops.
                    @Override
                    public int run() {

                        int res = 0;

                        if (ip == 0) {

                            MainActivity.setWaitFor(4, true);

                            ip += 2;

                        } else if (ip == 2) {

                            ga.cpu.picman.setPupilKadr(true, (byte) 0);

                            ga.cpu.picman.ResetKadrsToDefs(true);

                            //ставим на места
                            ga.man.set_position
                                   (
                                            ga.pos_scene_x1,
                                            ga.pos_scene_y);

                            ga.cpu.set_position
                                   (
                                            ga.pos_scene_x2,
                                            ga.pos_scene_y);

                            // Both characters go back to their game-start spots, with only the bot
                            // mirrored.
                            ga.man.mirror = false;
                            ga.cpu.mirror = true;

                            ga.man.visible = true;

                            ga.man.picman.ResetKadrsToDefs(true);
                            ga.cpu.picman.ResetKadrsToDefs(true);

                            // A draw (result 0) goes to step 3 to announce a replay. A decided
                            // game has the human say the label chosen at step 920, then goes to
                            // step 6.
                            if (ss.flag_pred_result == 0) {
                                if (tmp_gp[0] != null) {
                                   ga.SayW(tmp_gp[0], RndStr(new String[]{
                                           "Принято!",
                                           "Ну.#p.#p.#p ОК!",
                                           "Ладно!#p Так и быть!",
                                           "По рукам!",
                                           "Договорились!",
                                           "Хорошо!",
                                           "Иду на встречу!",
                                   }));
                                }

                                ip = 3;
                            } else {

                                ga.SayW(ga.man, tmp_str[0]);

                                ip = 6;
                            }
                        } else if (ip == 3) {

                            ga.SayW(ga.cpu, "НИЧЬЯ#cПереигрываем!");

                            ip++;
                        } else if (ip == 4) {

                            MainActivity.bmd.showFullScreen();

                            ga.sleep(500);

                            tbl.reset();
                            tbl.new_game();

                            // 900 is not a step of this script, so the next call falls to the last
                            // branch and restarts at SCM_START_GAME_2 with the rating and
                            // first-move lines.
                            ip = 900;
                        } else if (ip == 6) {

                            // The two mood calls get opposite values of who_stop, so exactly one
                            // of them receives true.
                            boolean who_stop = rnd.nextBoolean();

                            ga.addMood(
                                    ga.get_person(ss.flag_pred_result),
                                    2
                                    , who_stop);

                            ga.addMood(
                                    ga.get_opp_person(ss.flag_pred_result),
                                    -2
                                    , !who_stop);

                            Game.playSound(rnd.nextInt(2) == 0 ? 16 : 22,
                                            0,
                                            1.0f
                                        );

                           ip = 10;
                        } else if (ip == 10) {

                                // A new level leads to the closing text at 800. Otherwise
                                // tmp_int[0] picks who walks off and back: a positive level
                                // position selects -2, a negative one -1, and 0 falls back to the
                                // game result.
                                if (ss.flag_new_level) {
                                   ip = 800;
                                } else {

                                   tmp_int[0] = 0;

                                   final int pos_lev = ss.get_save_mass(1);

                                   if (pos_lev > 0) {
                                       tmp_int[0] = -2;
                                   }

                                   if (pos_lev < 0) {
                                       tmp_int[0] = -1;
                                   }

                                   if (pos_lev == 0) {
                                       tmp_int[0] = ss.flag_pred_result;
                                   }

                                   // -2 reuses the bot's game-start entry at 1.1 screen widths and
                                   // its spot pos_scene_x2. -1 starts 1.5 scaled widths left of
                                   // the screen and ends at pos_scene_x1, the human's spot.
                                   if (tmp_int[0] == -2) {
                                       tmp_float[0] = 1.1f * MainActivity.width;
                                       tmp_float[1] = ga.pos_scene_x2;
                                   }

                                   if (tmp_int[0] == -1) {
                                       tmp_float[0] = -1.5f * Game.picman_scal * ga.get_person(tmp_int[0]).width;
                                       tmp_float[1] = ga.pos_scene_x1;
                                   }

                                   // end_game_0 must hold at least seven entries. Entry 0 or 1
                                   // gives the winner line, 2 or 3 serve the -1 walker, and 5 or 6
                                   // are joined with a wardrobe text that is entry 4 unless
                                   // flag_change_cloth is set.
                                   final String result_str[] = ga.getMassResStr(R.string.end_game_0);

                                   String str_win = result_str[
                                           ss.flag_pred_result == -1 ?
                                                   0 : 1],
                                           str_razd;

                                   if (tmp_int[0] == -1) {
                                       str_razd = ss.flag_pred_result == -1 ?
                                               result_str[2] : result_str[3];
                                   } else {

                                       String cur_cloth_dr;

                                       if (ss.flag_change_cloth) {
                                           // The wardrobe column is save slot 1 itself, or one
                                           // less after a human win.
                                           final int shift =
                                                   ss.flag_pred_result == -1 ? -1 : 0;

                                           //надо узнать гардероб
                                           cur_cloth_dr =
                                                   ga.cpu_garb_descr[ss.get_save_mass(0)][ss.get_save_mass(1) + shift];

                                       } else cur_cloth_dr = result_str[4];

                                       str_razd = (ss.flag_pred_result == -1 ?
                                           result_str[5]
                                                     : result_str[6]) + cur_cloth_dr;
                                   }

                                   ga.SayW(ga.cpu, str_win + "#c" + str_razd);

                                   ip += 2;
                               }
                            } else if (ip == 12) {
                                // The chosen person walks off to tmp_float[0]. Steps 20 and 25
                                // then reload the persons and start a new table before step 30
                                // brings that person back in.
                                ga.walk_to(ga.get_person(tmp_int[0]), tmp_float[0], ga.pos_scene_y, false, true);
                                ip = 20;
                            } else if (ip == 20) {
                                ss.relod_persons();

                                MainActivity.bmd.showFullScreen();

                                ip += 5;

                            } else if (ip == 25) {

                               tbl.reset();
                               tbl.new_game();

                               ga.sleep(500);

                               ip += 5;
                            } else if (ip == 30) {
                               Game.GamePerson tmp_pers = ga.get_person(tmp_int[0]);

                               tmp_pers.set_position(tmp_float[0], ga.pos_scene_y);

                                // When -2 returns, a 1-in-3 chance raises its mood by 1 to 4.
                                if (tmp_int[0] == -2 && rnd.nextInt(3) == 1) {
                                  ga.addMood(tmp_pers, rnd.nextInt(4) + 1, false);
                                }

                                ga.walk_to(tmp_pers, tmp_float[1], ga.pos_scene_y, false, true);

                                ip += 10;

                            } else if (ip == 40) {

                               // If flag_change_cloth is clear, the returning person speaks
                               // no_undress. The next call has ip 50, which matches no step, so
                               // the last branch starts SCM_START_GAME_2.
                               if (!ss.flag_change_cloth)
                                   ga.SayW(ga.get_person(tmp_int[0]),
                                       ga.getResStr(R.string.no_undress));

                               ip += 10;
                            } else if (ip == 800) {
                                //конец
                                String str = "";
                                // A human win joins entry 0 with entry 1 or 3 depending on
                                // flag_change_mode. Any other result uses entry 4, so the array
                                // needs at least five entries.
                                String all_res[] = ga.getMassResStr(R.string.no_undress_dop);

                                if (ss.flag_pred_result == -1) {
                                    str = all_res[0];

                                    if (ss.flag_change_mode) {
                                        str += all_res[1];
                                    } else {
                                        str += all_res[3];
                                    }
                                } else {
                                    str = all_res[4];
                                }

                                ga.SayW(ga.cpu, str);

                               ip += 10;
                            } else if (ip == 810) {
                                //надо вернуться в меню и начать все сначала
                                script_mode = SCM_STOP_GAME;
                                res = -1;
                            } else {

                               // Reached from an unmatched ip, such as 50 after the walk or 900
                               // after a draw: both paths restart the game introduction.
                               script_mode = SCM_START_GAME_2;
                                res = -1;
                            }

                        return res;
                    }
            }),
                new Script(SCM_STOP_GAME,
                    -1,
                        99,99,99,
                    null,
                        new intRunnable() {
                            // Single step. It stops any engine search and the progress bar, makes
                            // the banner and full-screen calls, resets the UI and stops the game
                            // form if running. script_mode is left unchanged.
                            @Override
                            public int run() {

                                Game.app.sf_stop();
                                Game.show_progress = false;

                                MainActivity.bmd.hideBanner();
                                MainActivity.bmd.showFullScreen();

                                UI.reset();

                                if (UI.game_form.runing) {
                                    UI.game_form.Stop(false);
                                }

                                // Leaving a game returns to level select. Leaving level select
                                // (SCM_STOP_LEVEL_SELECT) returns to the main menu.
                                MainActivity.reset_all_tasks = SCM_LEVEL_SELECT;

                                return -1;
                            }
                        }
                ),
                new Script(SCM_STOP_LEVEL_SELECT,
                        -1,
                        99,99,99,
                        null,
                        new intRunnable() {

                            // Unlike the stop-game script, this one touches neither the engine nor
                            // the banner.
                            @Override
                            public int run() {

                                UI.reset();
                                MainActivity.reset_all_tasks = SCM_MAIN_MENU;

                                return -1;
                            }
                        }
                )
    };

    private static final int col_scs = scs.length;
    public static int col_rr;

    /**
     * Scratch lists for getRandomScript, sized to hold every script: rr_ndx keeps positions in scs
     * and rr_rnd their weights, with col_rr entries in use.
     */
    public static final int
                rr_rnd[] = new int[scs.length],
                rr_ndx[] = new int[scs.length];

    /***************************Внутренние методы модуля********************************/
    public static Script getRandomScript(int vid, int cpu, int level_result) {

        // Collects scripts whose vid matches, whose cpu is -1 or equal to cpu, and whose weight is
        // positive. The weight is rnd[level_result - 1] for results 1 to 3 and 1 for any other
        // value; level_result 2, for example, uses each script's second weight. In the table above
        // every entry has cpu -1, weights of 99 and no check, and each vid appears once, so a
        // listed vid yields one candidate.
        col_rr = 0;

        for (int i = 0; i < col_scs; i++) {

            final int cost =
                level_result > 0 && level_result < 4 ? scs[i].rnd[level_result - 1] : 1;

                 if (scs[i].vid == vid &&
                            cost > 0 &&
                            (scs[i].cpu == -1 || scs[i].cpu == cpu)) {

                    rr_ndx[col_rr] = i;
                    rr_rnd[col_rr] = cost;

                    col_rr++;
                }

        }

        int pos;
        boolean passed;

        do {
           // PicMan.rnd2 receives the weights and their count, and its result indexes rr_ndx to
           // get a position in scs. A failed check shifts both lists down from that position and
           // lowers col_rr before the next draw. The loop ends only when a check passes or is
           // null.
           pos = rr_ndx[PicMan.rnd2(rr_rnd, col_rr)];
            passed = scs[pos].check != null ? scs[pos].check.run() : true;

            //проверяем
            if (!passed) {
                for (int i = pos; i < col_rr - 1; i++) {
                     rr_ndx[i] = rr_ndx[i + 1];
                     rr_rnd[i] = rr_rnd[i + 1];
                }
                col_rr--;
            }
        } while (!passed);

        return scs[pos];
    }

    /**
     * Decides whether the bot agrees to a draw from the estimate in tbl.sf_data[1], where negative
     * values are bad for the bot, as in the game loop's mood logic. From -32000 to -10000 it
     * always agrees; from 10000 to 32000 it always refuses. Otherwise it refuses when
     * nextInt(chang) is at least 50. Values beyond ±32000 keep chang at 100, a 50 percent refusal.
     */
    private static boolean commit_draw(){

        int estim = tbl.sf_data[1];

        boolean always_agree = estim <= -10000 && estim >= -32000,
                always_refuse = estim >= 10000 && estim <= 32000,
                agree = true;

        if (always_agree) {
            agree = true;
        } else if (always_refuse) {
            agree = false;
        } else {

            int chang = 100;
            // Example: an estimate of 0 gives chang 100 and refuses 50 of 100 draws. 3000 gives
            // 130 and refuses 80 of 130. -3000 gives 70 and refuses 20 of 70. At -5000 or lower,
            // chang is 50 or less, so it always agrees.
            if (Math.abs(estim) < 10000) chang += estim / 100;

            if (chang >= 1 && rnd.nextInt(chang) >= 50) agree = false;

        }

    return agree;
    }

    /**
     * Uniform pick. An empty array makes Random.nextInt throw IllegalArgumentException, so every
     * pool passed in must be non-empty.
     */
    public static String RndStr(String[] massive) {
        return massive[rnd.nextInt(massive.length)];
    }
}

/*
 * Drives MainActivity under Robolectric the way a user would. Each test seeds the "save"
 * preferences, builds the activity, and sends touch-down events at form buttons or board squares.
 * Each step waits in await, which keeps running the main looper until ScriptManager reaches the
 * wanted mode or value. The test then asserts on the shared static state in ScriptManager, UI and
 * MainActivity.
 */
package com.studio.chesss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** The jobs of the game, played through MainActivity as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Polls done for up to 90 seconds, idling the main looper each round so the game script can
     * advance. On timeout the failure names the script mode and step, which shows where the script
     * stopped.
     */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 90_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + " (mode " + ScriptManager.script_mode + ", step " + ScriptManager.ip + ")");
            }
            ShadowLooper.idleMainLooper();
            MainActivity.sleep(30);
        }
    }

    /**
     * Sends only an ACTION_DOWN at (x, y); no ACTION_UP follows.
     */
    static void tap(MainActivity a, float x, float y) {
        a.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    static void tap(MainActivity a, UI.Form form, int button) {
        // Waits until the form runs and is shown, so its button rectangles are in place, then taps
        // the centre of the button.
        await("form", () -> form.runing && form.shown);
        UI.Button b = form.btns[button];
        tap(a, b.x + b.w / 2, b.y + b.h / 2);
    }

    static void tapSquare(MainActivity a, String name) {
        await("human's turn", GameTest::humanTurn);
        // Square 0 is a1 and 63 is h8: for "f3", (3 − 1) * 8 + 5 = 21.
        int sq = (name.charAt(1) - '1') * 8 + name.charAt(0) - 'a';
        boolean white = ScriptManager.ga.is_human_white;
        // As white, file a is the left column and rank 8 the top row; as black both are mirrored.
        // For f3 as white this gives column 5 and row 7 − 2 = 5, so x = bx + 5.5 * cell, the
        // cell's centre.
        tap(a, UI.bx + ((white ? sq % 8 : 7 - sq % 8) + 0.5f) * UI.cell,
                UI.by + ((white ? 7 - sq / 8 : sq / 8) + 0.5f) * UI.cell);
    }

    static boolean humanTurn() {
        // tapSquare waits for this before each tap: the game loop at step 20, the human to move,
        // and tek_hod_sf at 0.
        return ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP && ScriptManager.ip == 20
                && ScriptManager.is_human_hod && ScriptManager.ga.tek_hod_sf == 0;
    }

    /** Starts the app and taps Играть, then the current level. */
    static MainActivity play() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(a, UI.menu_form, 0);
        // The level button tapped is the stored row, read back through get_save_mass(0).
        tap(a, UI.level_form, ScriptManager.ss.get_save_mass(0));
        return a;
    }

    /** A stored game in play, as the game saves it, for the next start to resume. */
    static void store(int row, int pos, String fen, boolean human_white) {
        // commit writes synchronously, so the values are in place before play() builds the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("save", Context.MODE_PRIVATE).edit()
                .putInt("mass0", row).putInt("mass1", pos).putInt("mass3", 1)
                .putString("fen", fen).putBoolean("human_white", human_white).commit();
    }

    /**
     * White has Kg1, Ra1 and pawns f2 g2 h2; black has Kg8 behind pawns f7 g7 h7. White is to
     * move, so Ra8 mates on the back rank.
     */
    static final String MATE_IN_ONE = "6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 30";

    /** The human, at that position of row 0, mates with Ra8 and taps the result button. */
    static void humanMates(int pos) {
        store(0, pos, MATE_IN_ONE, true);
        MainActivity a = play();
        tapSquare(a, "a1");
        tapSquare(a, "a8");
        await("the human's win", () -> ScriptManager.ss.flag_pred_result == -1);
        tap(a, UI.game_form, 0);
    }

    @Test
    public void menuLevelEntranceGreetingAndBack() {
        RuntimeEnvironment.getApplication().getSharedPreferences("save", Context.MODE_PRIVATE).edit()
                .putInt("mass0", 1).putInt("mass1", 1).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("main menu", () -> UI.menu_form.runing && UI.menu_form.shown);
        tap(a, UI.menu_form, 0);
        await("level select", () -> ScriptManager.script_mode == ScriptManager.SCM_LEVEL_SELECT);
        await("level form", () -> UI.level_form.shown);
        // With row 1 stored, button 0 is expected to be locked, and tapping it keeps the level
        // select mode.
        assertTrue(UI.level_form.btns[0].locked);
        tap(a, UI.level_form, 0);
        assertEquals(ScriptManager.SCM_LEVEL_SELECT, ScriptManager.script_mode);
        tap(a, UI.level_form, 1);

        await("the walk-in", () -> ScriptManager.script_mode == ScriptManager.SCM_START_GAME_1);
        await("both persons in", () -> ScriptManager.script_mode == ScriptManager.SCM_START_GAME_2);
        assertEquals(ScriptManager.ga.pos_scene_x1, ScriptManager.ga.man.x1, 0.01);
        assertEquals(ScriptManager.ga.pos_scene_x2, ScriptManager.ga.cpu.x1, 0.01);
        await("the rating", () -> ScriptManager.ga.cpu.speech != null);
        // #n and #p are the markup codes that RulesTest.speechMarkup checks.
        assertEquals("Мой рейтинг#n1460 ELO#p#p", ScriptManager.ga.cpu.speech.text);
        await("the game loop", () -> ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP);
        assertTrue(MainActivity.bmd.banner_shown);

        // Back goes from the game to the level form, hiding the banner, then to the main menu, and
        // then finishes the activity.
        a.onBackPressed();
        await("level select again", () -> UI.level_form.runing && UI.level_form.shown);
        assertFalse(MainActivity.bmd.banner_shown);
        a.onBackPressed();
        await("main menu again", () -> UI.menu_form.runing && UI.menu_form.shown);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void humanMoveBotReplyAndTheStoredGameResumes() {
        store(0, 0, "rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", true);
        MainActivity a = play();
        // After taps on the empty d4, the g1 knight and the h1 rook, pick must still be 6, which
        // is g1 by the square formula.
        tapSquare(a, "d4");
        tapSquare(a, "g1");
        tapSquare(a, "h1");
        assertEquals(0, ScriptManager.ga.tek_hod_sf);
        assertEquals(6, ScriptManager.tbl.pick);
        tapSquare(a, "f3");
        // The FEN counts two half-moves, so 4 means the human's Nf3 and the bot's reply are both
        // played; f3 is square 21.
        await("the bot's reply", () -> ScriptManager.tbl.col_polu_hods == 4 && humanTurn());
        assertEquals(2, ScriptManager.tbl.board[21]);
        String fen = ScriptManager.tbl.to_fen_string();

        // A second play() builds a new activity on the same saved state, and the resumed position
        // must match.
        play();
        await("the resumed game", () -> ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP);
        assertEquals(fen, ScriptManager.tbl.to_fen_string());
    }

    @Test
    public void humanMateWinsAndTheBotWalksOutAndBack() {
        humanMates(0);
        assertEquals(1, ScriptManager.ss.get_save_mass(1));
        // These are one-element arrays because the lambda can only capture effectively final
        // locals.
        float[] far = {0};
        boolean[] garment = {false};
        // Each poll records the bot's farthest x and whether its speech named the first garment.
        // The bot must pass the screen width, then return to pos_scene_x2.
        await("the end scene's walk back", () -> {
            far[0] = Math.max(far[0], ScriptManager.ga.cpu.x1);
            Game.Speech speech = ScriptManager.ga.cpu.speech;
            garment[0] |= speech != null && speech.text.endsWith("снимаю " + ScriptManager.ga.cpu_garb_descr[0][0]);
            return ScriptManager.script_mode == ScriptManager.SCM_START_GAME_2;
        });
        assertTrue(garment[0]);
        assertTrue(far[0] >= MainActivity.width);
        assertEquals(ScriptManager.ga.pos_scene_x2, ScriptManager.ga.cpu.x1, 0.01);
    }

    @Test
    public void botMateLoses() {
        // The human plays black, so white, the bot, is to move in the mate-in-one position; a8 is
        // square 56.
        store(2, -2, MATE_IN_ONE, false);
        play();
        await("the result", () -> ScriptManager.ss.flag_pred_result == -2);
        assertEquals(4, ScriptManager.tbl.board[56]);
    }

    @Test
    public void promotionToAKnight() {
        store(0, 0, "6k1/P7/8/8/8/8/5PPP/6K1 w - - 0 30", true);
        MainActivity a = play();
        tapSquare(a, "a7");
        tapSquare(a, "a8");
        tap(a, UI.pown_form, 3);
        await("the promotion", () -> ScriptManager.tbl.board[56] != 0);
        assertEquals(2, ScriptManager.tbl.board[56]);
    }

    @Test
    public void drawOfferedByTheHumanIsAccepted() {
        // Black, the bot, is to move with a bare king against two queens. The draw is offered at
        // once through game form button 1, and mass3 must be cleared.
        store(2, 0, "4k3/8/8/8/8/8/8/QQ4K1 b - - 33 40", true);
        MainActivity a = play();
        tap(a, UI.game_form, 1);
        await("the draw", () -> ScriptManager.script_mode == ScriptManager.SCM_END_GAME);
        assertEquals(0, ScriptManager.ss.flag_pred_result);
        assertEquals(0, ScriptManager.ss.get_save_mass(3));
    }

    @Test
    public void winAtTheTopOfARowOpensTheNextRow() {
        // Position 2 is the last one of row 0 under SaveState.add_level_pos, so this win opens row
        // 1.
        humanMates(2);
        await("level select", () -> ScriptManager.script_mode == ScriptManager.SCM_LEVEL_SELECT && UI.level_form.shown);
        assertEquals(1, ScriptManager.ss.get_save_mass(0));
        assertFalse(UI.level_form.btns[1].locked);
    }
}

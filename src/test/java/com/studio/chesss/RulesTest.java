/*
 * Checks the game rules without the activity. A GameTable over a GameAPI is fed FEN strings and
 * packed moves, and its FEN output, captures and figs_to_mate are compared with expected values.
 * SaveState is stepped through wins and losses to check its row and position rules. A Speech is
 * ticked to its end to check how its markup shows.
 */
package com.studio.chesss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the jobs rest on: the board's moves, the level rows, the speech markup. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit builds a new test object for each test, so each test starts with its own table.
     */
    private final Game.GameAPI ga = new Game.GameAPI();
    private final Game.GameTable tbl = new Game.GameTable(ga);

    /** Plays a move as the game loop does: do_move, then the other side moves. */
    private void play(String from, String to, int typ) {
        // Packs the type from bit 14, the from-square in bits 6-11 and the to-square in bits 0-5.
        // Castling e1-g1 is 3 << 14 | 4 << 6 | 6 = 49414.
        tbl.do_move(typ << 14 | square(from) << 6 | square(to));
        tbl.pers = -tbl.pers;
    }

    private static int square(String name) {
        return (name.charAt(1) - '1') * 8 + name.charAt(0) - 'a';
    }

    @Test
    public void boardMovesAndFen() {
        tbl.set_fen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        // Castling moves the h1 rook to f1 and drops white's rights. The capture on a1 then
        // removes black's queen-side right and resets the halfmove clock.
        play("e1", "g1", 3);
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", tbl.to_fen_string());
        play("a8", "a1", 0);
        assertEquals(4, tbl.last_hod_srub);
        assertEquals("4k2r/8/8/8/8/8/8/r4RK1 w k - 0 2", tbl.to_fen_string());

        tbl.set_fen("4k3/3p4/8/4P3/8/8/8/4K3 b - - 7 9");
        // The double push sets d6 as the en passant square, and the en passant capture is expected
        // to leave last_hod_srub at -1.
        play("d7", "d5", 0);
        assertEquals("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 10", tbl.to_fen_string());
        play("e5", "d6", 2);
        assertEquals(-1, tbl.last_hod_srub);
        assertEquals("4k3/8/3P4/8/8/8/8/4K3 b - - 0 10", tbl.to_fen_string());

        tbl.set_fen("4k3/P7/8/8/8/8/8/4K3 w - - 5 1");
        // This is type 1 with 2 in bits 12-13, from a7 = 48 to a8 = 56. The pawn move must bring
        // col_nezna_hods from the FEN's 5 to 0.
        tbl.do_move(1 << 14 | 2 << 12 | square("a7") << 6 | square("a8"));
        assertEquals(4, tbl.board[square("a8")]);
        assertEquals(0, tbl.col_nezna_hods);
    }

    @Test
    public void mateNeedsMoreThanOneMinorPiece() {
        for (String fen : new String[]{"4k3/8/8/8/8/8/8/4K3", "4k3/8/8/8/8/8/8/4K2N", "4k3/8/8/8/8/8/8/4K2b"}) {
            tbl.set_fen(fen + " w - - 0 1");
            // rebuild is called after set_fen, before figs_to_mate is read.
            tbl.rebuild();
            assertFalse(fen, tbl.figs_to_mate);
        }
        for (String fen : new String[]{"4k3/8/8/8/8/8/8/4KB1N", "4k3/8/8/8/8/8/8/4K2P", "4k3/8/8/8/8/8/8/4K2r"}) {
            tbl.set_fen(fen + " w - - 0 1");
            tbl.rebuild();
            assertTrue(fen, tbl.figs_to_mate);
        }
        tbl.set_fen("4k3/8/8/8/8/5n2/8/4K1N1 w - - 0 1");
        // The knight takes the only black piece, leaving one minor piece, and play alone updates
        // figs_to_mate.
        play("g1", "f3", 0);
        assertFalse(tbl.figs_to_mate);
    }

    @Test
    public void levelRowsAndPositions() {
        MainActivity.ctx = RuntimeEnvironment.getApplication();
        Game.SaveState ss = new Game.SaveState(MainActivity.ctx, tbl, ga);
        // From row 0, position 0, three wins reach row 1 at position 0, and three losses return to
        // row 0. A loss at -2 leaves the position at -2.
        ss.add_level_pos(1);
        assertTrue(ss.flag_change_cloth);
        assertFalse(ss.flag_new_level);
        ss.add_level_pos(1);
        ss.add_level_pos(1);
        assertTrue(ss.flag_new_level && ss.flag_change_mode);
        assertEquals(Arrays.asList(1, 0), Arrays.asList(ss.get_save_mass(0), ss.get_save_mass(1)));

        ss.add_level_pos(-1);
        assertFalse(ss.flag_change_cloth);
        ss.add_level_pos(-1);
        ss.add_level_pos(-1);
        assertTrue(ss.flag_new_level);
        assertFalse(ss.flag_change_mode);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(ss.get_save_mass(0), ss.get_save_mass(1)));

        ss.add_level_pos(-2);
        ss.add_level_pos(-1);
        assertFalse(ss.flag_new_level);
        assertEquals(Arrays.asList(0, -2), Arrays.asList(ss.get_save_mass(0), ss.get_save_mass(1)));

        for (int i = 0; i < 13; i++) ss.add_level_pos(1);
        assertEquals(Arrays.asList(2, 4), Arrays.asList(ss.get_save_mass(0), ss.get_save_mass(1)));
        ss.add_level_pos(1);
        assertTrue(ss.flag_new_level);
        assertFalse(ss.flag_change_mode);
        assertEquals(Arrays.asList(2, 4), Arrays.asList(ss.get_save_mass(0), ss.get_save_mass(1)));
    }

    @Test
    public void speechMarkup() {
        Game.Speech speech = new Game.Speech("А#pБ#nВ#cГ");
        speech.runing = true;
        List<String> shown = new ArrayList<>();
        int paused = 0;
        // Ticks until the speech stops running and records each new shown text; ticks that leave
        // "А" unchanged count as the pause.
        while (speech.runing) {
            speech.tick();
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(speech.shown)) shown.add(speech.shown);
            else if (speech.shown.equals("А")) paused++;
        }
        // #n adds a newline to the shown text, and #c clears it before Г.
        assertEquals(Arrays.asList("А", "АБ", "АБ\n", "АБ\nВ", "Г"), shown);
        assertEquals(11, paused); // the tick that reads #p, then ten ticks of pause
    }
}

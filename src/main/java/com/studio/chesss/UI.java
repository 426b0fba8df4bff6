/*
 * Draws the whole screen and turns taps into choices. The script thread reads those choices:
 * user_choice holds the tapped button of a running, shown form, and GameAPI.tek_hod_sf holds the
 * move picked on the board. init must run after Game.init, because it uses the screen size and
 * picman_scal, and forms sets the order in which touch and draw visit the forms. The same Button
 * and Form objects are read by the UI thread and written by the scripts, which is why their
 * changing fields are volatile.
 */
package com.studio.chesss;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The forms and the board. A form is a Task with buttons, drawn as plain rectangles with their
 * texts while it runs and is shown.
 */
public class UI {

    /**
     * A rectangle in screen pixels; its text lines are spaced evenly down its height.
     */
    public static class Button {
        final float x, y, w, h;
        volatile String[] text;
        public volatile boolean visible = true;
        /** A locked button is drawn grey and takes no tap. */
        volatile boolean locked;

        Button(float x, float y, float w, float h, String... text) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.text = text;
        }

        public void setText(String[] lines) {
            text = lines;
        }
    }

    /**
     * A form is drawn and takes taps only while it is both running and shown.
     */
    public static class Form extends MainActivity.Task {
        final Button[] btns;
        public float height;
        volatile boolean shown;

        Form(Button... btns) {
            this.btns = btns;
        }

        /**
         * Stop(false) only stops the form and leaves shown as it was; Stop(true) also hides it.
         */
        @Override
        public void Stop(boolean hide) {
            super.Stop(hide);
            if (hide) shown = false;
        }
    }

    public static Form menu_form, level_form, game_form, pown_form;
    public static Button[] game_btns;
    /** The texts of the game form's buttons: continue, offer a draw, accept the draw. */
    public static final String[][] game_btn_names = {{"Продолжить"}, {"Предложить", "ничью"}, {"Согласиться", "на ничью"}};
    /**
     * The index of the tapped button within its own form's btns.
     */
    public static volatile int user_choice;

    private static Form[] forms;
    /** The board's corner and square size. */
    static float bx, by, cell;
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static void init() {
        float w = MainActivity.width, h = MainActivity.height, bh = h / 10;
        menu_form = new Form(new Button(w / 4, (h - bh) / 2, w / 2, bh, "Играть"));
        // Three equal buttons across the bottom, each a third of the width less 10 px of margin,
        // one for each level row.
        level_form = new Form(new Button(5, h - bh - 5, w / 3 - 10, bh),
                new Button(w / 3 + 5, h - bh - 5, w / 3 - 10, bh),
                new Button(2 * w / 3 + 5, h - bh - 5, w / 3 - 10, bh));
        level_form.height = h / 3;
        game_btns = new Button[]{new Button(w / 8, h / 2 - bh - 5, w * 3 / 4, bh),
                new Button(w / 8, h / 2 + 5, w * 3 / 4, bh)};
        game_form = new Form(game_btns);
        String[] figs = {"Ферзь", "Ладья", "Слон", "Конь"};
        Button[] pown = new Button[4];
        // Button i maps to promotion piece 3 - i in touch, so "Ферзь" (i 0) gives 3, queen, and
        // "Конь" (i 3) gives 0, knight, as GameTable encodes them.
        for (int i = 0; i < 4; i++) pown[i] = new Button(i * w / 4 + 3, (h - bh) / 2, w / 4 - 6, bh, figs[i]);
        pown_form = new Form(pown);
        forms = new Form[]{menu_form, level_form, game_form, pown_form};

        // Beside the persons when the screen lies wide, below them when it stands tall.
        cell = (w > h ? h : Math.min(w, h - 360 * Game.picman_scal)) / 8;
        // For example, a tall 1080x1920 screen gives picman_scal 1.8, so the limit is min(1080,
        // 1920 - 648) / 8 = 135; then bx is 0 and by is 840.
        bx = w > h ? 0 : (w - 8 * cell) / 2;
        by = h - 8 * cell;
    }

    public static void showBmp(Form form, boolean show) {
        form.shown = show;
    }

    /** One button for each row of iqs_elos with its ELO range; only the current row is open. */
    public static void prepare_level_form() {
        int row = ScriptManager.ss.get_save_mass(0);
        for (int i = 0; i < level_form.btns.length; i++) {
            int[] elos = ScriptManager.iqs_elos[i];
            // The label shows the row's first and last ELO values as the range.
            level_form.btns[i].setText(new String[]{"Уровень " + (i + 1), elos[0] + "-" + elos[elos.length - 1] + " ELO"});
            level_form.btns[i].locked = i != row;
        }
    }

    /** Stops and hides every form. */
    public static void reset() {
        for (Form f : forms) f.Stop(true);
    }

    /** The square under the screen point, the human's side at the bottom; -1 off the board. */
    static int square_at(float x, float y) {
        // floor, not an int cast: a point just left of or above the board gives -1 instead of 0,
        // so it falls off the board.
        int col = (int) Math.floor((x - bx) / cell), row = (int) Math.floor((y - by) / cell);
        if (col < 0 || col > 7 || row < 0 || row > 7) return -1;
        // With white at the bottom, screen row 0 is rank 8, so the top-left cell is 56 (a8). For a
        // black human both axes flip, so it is 7 (h1).
        return ScriptManager.ga.is_human_white ? (7 - row) * 8 + col : row * 8 + 7 - col;
    }

    /**
     * A tap on a shown form's button sets user_choice and stops the form; the promotion form also
     * sets the move's piece. On the human's turn a tap on the board picks a piece, then its square.
     */
    static void touch(float x, float y) {
        // The first running, shown form takes the whole tap and returns even if no button is hit,
        // so the board gets no taps while a form is up.
        for (Form f : forms) {
            if (!f.runing || !f.shown) continue;
            for (int i = 0; i < f.btns.length; i++) {
                Button b = f.btns[i];
                if (b.visible && !b.locked && x >= b.x && x < b.x + b.w && y >= b.y && y < b.y + b.h) {
                    user_choice = i;
                    if (f == pown_form) {
                        // Clears bits 12-13 of the pending move and writes the chosen piece;
                        // "Ладья" (i 1) writes 2, rook.
                        ScriptManager.ga.tek_hod_sf = ScriptManager.ga.tek_hod_sf & ~(3 << 12) | (3 - i) << 12;
                    }
                    f.Stop(true);
                }
            }
            return;
        }
        int[] hods = Game.ui_hods;
        int sq = square_at(x, y);
        Game.GameTable tbl = ScriptManager.tbl;
        // Board taps count only at step 20 of the game loop, on the human's turn, with no move
        // pending and a legal move list present.
        if (ScriptManager.script_mode != ScriptManager.SCM_GAME_LOOP || ScriptManager.ip != 20
                || !ScriptManager.is_human_hod || ScriptManager.ga.tek_hod_sf != 0 || hods == null || sq < 0) return;
        // A tap on a target of the picked piece makes the first matching legal move the move; its
        // promotion bits are as found in the list.
        for (int hod : hods) {
            if ((hod >> 6 & 63) == tbl.pick && (hod & 63) == sq) {
                ScriptManager.ga.tek_hod_sf = hod;
                return;
            }
        }
        // Otherwise the tapped square becomes the pick when a legal move starts there; a tap
        // elsewhere keeps the old pick.
        for (int hod : hods) {
            if ((hod >> 6 & 63) == sq) tbl.pick = sq;
        }
    }

    static void draw(Canvas c) {
        Game.GameAPI ga = ScriptManager.ga;
        int mode = ScriptManager.script_mode;
        c.drawColor(0xFF305030);
        paint.setTextAlign(Paint.Align.CENTER);
        // The board is drawn only for the modes from SCM_START_GAME_1 through SCM_END_GAME.
        if (mode >= ScriptManager.SCM_START_GAME_1 && mode <= ScriptManager.SCM_END_GAME) draw_board(c);

        float s = Game.picman_scal;
        for (Game.GamePerson p : new Game.GamePerson[]{ga.man, ga.cpu}) {
            if (!p.visible || mode == ScriptManager.SCM_MAIN_MENU) continue;
            paint.setColor(p == ga.man ? 0xFF6080C0 : 0xFFC06080);
            c.drawRect(p.x1, p.y1, p.x1 + p.width * s, p.y1 + p.height * s, paint);
            // A mark on the side the person faces: mirror faces left.
            float face_x = p.mirror ? p.x1 - 8 * s : p.x1 + p.width * s;
            c.drawRect(face_x, p.y1 + 20 * s, face_x + 8 * s, p.y1 + 35 * s, paint);
            paint.setColor(0xFFFFFFFF);
            // One white line per garment, starting 20 units down and 10 units apart, scaled.
            for (int i = 0; i < p.dress; i++) {
                c.drawLine(p.x1, p.y1 + (i + 2) * 10 * s, p.x1 + p.width * s, p.y1 + (i + 2) * 10 * s, paint);
            }
        }
        paint.setTextSize(14 * s * 2);
        for (Game.GamePerson p : new Game.GamePerson[]{ga.man, ga.cpu}) {
            Game.Speech sp = p.speech;
            if (sp == null || !sp.runing || sp.shown.isEmpty()) continue;
            String[] lines = sp.shown.split("\n");
            float lh = paint.getTextSize() * 1.2f, bw = 0;
            for (String l : lines) bw = Math.max(bw, paint.measureText(l) + 10);
            // The bubble is centred over the person and clamped to the screen's left and right
            // edges and to its top.
            float x = Math.max(0, Math.min(MainActivity.width - bw, p.x1 + p.width * s / 2 - bw / 2)),
                    y = Math.max(0, p.y1 - lines.length * lh - 6);
            paint.setColor(0xFFFFFFFF);
            c.drawRect(x, y, x + bw, y + lines.length * lh + 6, paint);
            paint.setColor(0xFF000000);
            for (int i = 0; i < lines.length; i++) c.drawText(lines[i], x + bw / 2, y + (i + 1) * lh, paint);
        }

        for (Form f : forms) {
            if (!f.runing || !f.shown) continue;
            for (Button b : f.btns) {
                if (!b.visible) continue;
                paint.setColor(b.locked ? 0xFF808080 : 0xFFE0E0FF);
                c.drawRect(b.x, b.y, b.x + b.w, b.y + b.h, paint);
                paint.setColor(0xFF000000);
                String[] text = b.text;
                for (int i = 0; i < text.length; i++) {
                    // n lines sit at (i + 1) / (n + 1) of the height, so two lines fall at a third
                    // and at two thirds.
                    c.drawText(text[i], b.x + b.w / 2, b.y + b.h * (i + 1) / (text.length + 1), paint);
                }
            }
        }
        if (Game.show_progress) {
            paint.setColor(0xFFFFC000);
            // The bar's width is progress percent of the screen width; 50 fills half.
            c.drawRect(0, 0, MainActivity.width * Game.progress / 100f, 8, paint);
        }
    }

    private static void draw_board(Canvas c) {
        Game.GameTable tbl = ScriptManager.tbl;
        paint.setTextSize(cell * 0.8f);
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                float x = bx + col * cell, y = by + row * cell;
                // square_at on a point 1 px inside the cell reuses the board's turn for the
                // human's side, and it keeps the point inside the cell even when float rounding
                // lands on an edge.
                int sq = square_at(x + 1, y + 1), fig = tbl.board[sq];
                // The picked or marked square is yellow; the light and dark colours follow screen
                // parity.
                paint.setColor(sq == tbl.pick || sq == tbl.mark ? 0xFFE0C000 : (row + col) % 2 == 0 ? 0xFFF0D9B5 : 0xFFB58863);
                c.drawRect(x, y, x + cell, y + cell, paint);
                if (fig == 0) continue;
                paint.setColor(fig > 0 ? 0xFFFFFFFF : 0xFF000000);
                // The piece kind 1..6 picks the symbol, and the sign picks white or black.
                c.drawText(String.valueOf("♟♞♝♜♛♚".charAt(Math.abs(fig) - 1)), x + cell / 2, y + cell * 0.8f, paint);
            }
        }
    }
}

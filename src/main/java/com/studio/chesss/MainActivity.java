package com.studio.chesss;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import ads.AdService;

/**
 * Builds the game objects and one View that draws everything, then runs two threads: the task
 * thread ticks every running Task, and the script thread runs ScriptManager's scripts.
 */
public class MainActivity extends Activity {

    public static int width, height;
    public static volatile int reset_all_tasks;
    public static AdService bmd = new AdService();
    static Context ctx;

    final static CopyOnWriteArrayList<Task> tasks = new CopyOnWriteArrayList<>();
    // Each new activity takes the next generation; threads of an older one end.
    private static volatile int gen;

    View view;

    /**
     * Something that runs over time, ticked about every 40 ms while runing. The script runner
     * waits for the end of every running task whose wait flag is set.
     */
    public static class Task {
        public volatile boolean runing;
        volatile boolean wait;
        volatile long start_time;

        public void Start() {
            StartDelay(0);
        }

        public void StartDelay(int ms) {
            synchronized (tasks) {
                start_time = System.currentTimeMillis() + ms;
                runing = true;
                tasks.addIfAbsent(this);
            }
        }

        public void Stop(boolean hide) {
            runing = false;
        }

        public void setWait(boolean wait) {
            this.wait = wait;
        }

        /** Milliseconds since the task started (after its delay). */
        long time() {
            return System.currentTimeMillis() - start_time;
        }

        void tick() {
        }
    }

    /** Holds the script runner for sec seconds, when wait is set. */
    public static void setWaitFor(final int sec, boolean wait) {
        Task pause = new Task() {
            @Override
            void tick() {
                if (time() >= sec * 1000L) Stop(false);
            }
        };
        pause.setWait(wait);
        pause.Start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int my_gen = ++gen;
        ctx = getApplicationContext();
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;

        for (Task t : tasks) t.Stop(false);
        Game.init();
        Game.GameAPI ga = new Game.GameAPI();
        Game.GameTable tbl = new Game.GameTable(ga);
        ScriptManager.ga = ga;
        ScriptManager.tbl = tbl;
        ScriptManager.ss = new Game.SaveState(this, tbl, ga);
        UI.init();

        view = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                UI.draw(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) UI.touch(e.getX(), e.getY());
                return true;
            }
        };
        setContentView(view);

        new Thread(() -> {
            while (gen == my_gen) {
                for (Task t : tasks) {
                    if (t.runing && t.time() >= 0) t.tick();
                }
                synchronized (tasks) {
                    tasks.removeIf(t -> !t.runing);
                }
                view.postInvalidate();
                sleep(40);
            }
        }).start();
        new Thread(() -> runScripts(my_gen)).start();
    }

    /**
     * The script runner: takes a script of script_mode and runs it a step at a time; after each
     * step it waits while a running task has its wait flag set. reset_all_tasks, when set, stops
     * every task and becomes the mode.
     */
    private static void runScripts(int my_gen) {
        reset_all_tasks = 0;
        ScriptManager.tek_script = null;
        ScriptManager.script_mode = ScriptManager.SCM_MAIN_MENU;
        try {
            while (gen == my_gen) {
                if (reset_all_tasks != 0) {
                    for (Task t : tasks) t.Stop(false);
                    ScriptManager.script_mode = reset_all_tasks;
                    ScriptManager.tek_script = null;
                    reset_all_tasks = 0;
                }
                if (ScriptManager.tek_script == null) {
                    ScriptManager.tek_script = ScriptManager.getRandomScript(
                            ScriptManager.script_mode, ScriptManager.ss.get_save_mass(0), 0);
                    ScriptManager.ip = 0;
                }
                if (ScriptManager.tek_script.run.run() == -1) ScriptManager.tek_script = null;

                while (gen == my_gen && reset_all_tasks == 0 && waiting()) sleep(20);
            }
        } catch (RuntimeException e) {
            Log.e("chesss", "script " + ScriptManager.script_mode + " step " + ScriptManager.ip, e);
        }
    }

    private static boolean waiting() {
        for (Task t : tasks) {
            if (t.runing && t.wait) return true;
        }
        return false;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onBackPressed() {
        int mode = ScriptManager.script_mode;
        if (mode == ScriptManager.SCM_MAIN_MENU) {
            finish();
        } else if (mode == ScriptManager.SCM_LEVEL_SELECT) {
            reset_all_tasks = ScriptManager.SCM_STOP_LEVEL_SELECT;
        } else if (mode >= ScriptManager.SCM_START_GAME_0 && mode <= ScriptManager.SCM_END_GAME) {
            reset_all_tasks = ScriptManager.SCM_STOP_GAME;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) gen++;
    }
}

import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

/**
 * Starts the real GameMIDlet in MicroEmulator headless inside the test JVM and drives its canvas
 * through keyPressed/keyReleased, waiting for the 60 ms frame loop by polling.
 */
public class GameHarness {

    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    GameMIDlet midlet;
    MainCanvas canvas;

    /** Starts the MIDlet; with fileRms the record store lives in files under user.home. */
    static GameHarness start(boolean fileRms) throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        // A new MIDlet in this JVM shares the classes of the last one; a phone starts afresh.
        MainCanvas.loadProgress = 0;
        String[] args = fileRms ? new String[] {"--appclassloader", "system", "--rms", "file", "GameMIDlet"}
                : new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet"};
        org.microemu.app.Headless.main(args);
        final GameHarness h = new GameHarness();
        waitFor("MIDlet started", 20000, new Callable() {
            public Object call() {
                Object m = MIDletBridge.getCurrentMIDlet();
                if (m != old && m instanceof GameMIDlet && ((GameMIDlet) m).canvas != null) {
                    h.midlet = (GameMIDlet) m;
                    h.canvas = h.midlet.canvas;
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        });
        return h;
    }

    static GameHarness start() throws Exception {
        return start(false);
    }

    /** Starts the game, skips the logo and answers the sound question with the right soft key. */
    static GameHarness startSilent() throws Exception {
        GameHarness h = start();
        h.press(FIRE);
        h.press(SOFT_RIGHT);
        h.waitScreen(1);
        return h;
    }

    /** Polls cond every 10 ms until it returns TRUE, failing after ms milliseconds. */
    static void waitFor(String what, long ms, Callable cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!Boolean.TRUE.equals(cond.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Reads a private field of owner, or a static one when owner is a Class. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) field(owner, name)).intValue();
    }

    /** Polls until owner's numeric field name holds value. */
    static void waitNum(final Object owner, final String name, final int value, long ms) throws Exception {
        waitFor(name + " " + value, ms, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(num(owner, name) == value);
            }
        });
    }

    void waitScreen(final int id) throws Exception {
        waitFor("screen " + id, 20000, new Callable() {
            public Object call() {
                return Boolean.valueOf(canvas.screenId == id);
            }
        });
    }

    /** Presses and releases key once the canvas takes keys, and waits until a frame has used it. */
    void press(final int key) throws Exception {
        hold(key);
        canvas.keyReleased(key);
    }

    /**
     * Presses key without releasing it, once a frame has taken it. The key goes in on the
     * display's event thread, as a device's does, so it never lands in the middle of a paint.
     */
    void hold(final int key) throws Exception {
        final byte folded = (byte) key;
        waitFor("key " + key + " taken", 20000, new Callable() {
            public Object call() throws Exception {
                final java.util.concurrent.BlockingQueue taken = new java.util.concurrent.LinkedBlockingQueue();
                midlet.display.callSerially(new Runnable() {
                    public void run() {
                        boolean free = canvas.ready && canvas.lastKeyCode == 0;
                        if (free) {
                            canvas.keyPressed(key);
                        }
                        taken.offer(Boolean.valueOf(free && canvas.lastKeyCode == folded));
                    }
                });
                return taken.poll(20, java.util.concurrent.TimeUnit.SECONDS);
            }
        });
        waitFor("key " + key + " used", 20000, new Callable() {
            public Object call() {
                return Boolean.valueOf(canvas.lastKeyCode == 0);
            }
        });
    }

    void quit() {
        if (midlet.canvas != null) {
            canvas.quit();
        }
    }
}

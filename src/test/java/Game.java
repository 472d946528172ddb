import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Test harness: the built suite running in headless MicroEmulator, one emulator per JVM. The
 * game's classes belong to the MIDlet class loader, so they are reached by reflection.
 */
final class Game {
    static final String JAR = System.getProperty("game.jar", "target/fighter-1.0.0.jar");
    static Object midlet;
    static Object canvas;

    /** Starts the suite once per JVM and waits for the sound prompt (state 2). */
    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "file", "--resizableDevice", "240", "320", JAR}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet")
                || get(MIDletBridge.getCurrentMIDlet(), "game") == null)) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, "game");
        waitFor(() -> state() == 2, 10000);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        Field f = field(target, name);
        return f.get(target instanceof Class ? null : target);
    }

    static int num(Object target, String name) throws Exception {
        Object v = get(target, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        Class<?> t = f.getType();
        Object v = value;
        if (t == byte.class) {
            v = ((Number) value).byteValue();
        } else if (t == int.class) {
            v = ((Number) value).intValue();
        }
        f.set(target instanceof Class ? null : target, v);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object fight() throws Exception {
        return get(canvas, "fight");
    }

    static int state() throws Exception {
        return num(type("FightGame"), "gameState");
    }

    static Object player(int n) throws Exception {
        return get(type("FightGame"), "player" + n);
    }

    /** Presses and releases a key on the emulator's event thread, then lets a few frames pass. */
    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(250);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + state());
            }
            Thread.sleep(30);
        }
    }

    static void waitState(int s) throws Exception {
        waitFor(() -> state() == s, 20000);
    }

    /** From the sound prompt with sound off, through the logos and the intro, to the menu. */
    static void enterMenu() throws Exception {
        waitFor(() -> num(fight(), "tick") > 20, 10000);
        key(-7);
        waitState(3);
        key(53);
        waitState(11);
    }

    /** A second start, in its own JVM: "scores" prints the loaded scores, "exit" leaves by the menu. */
    public static void main(String[] args) throws Exception {
        start();
        if (args[0].equals("scores")) {
            System.out.println("loaded " + num(canvas, "arcadeScore") + " " + num(canvas, "versusScore") + " "
                    + num(canvas, "survivalScore") + " " + num(canvas, "arcadeFighter"));
        } else {
            enterMenu();
            menu(8, 0);
            waitState(111);
            key(-7);
            waitState(112);
            key(-7);
            waitFor(() -> get(type("GameMidlet"), "instance") == null && !(Boolean) get(type("MainCanvas"), "running"), 5000);
            System.out.println("destroyed");
        }
        System.exit(0);
    }

    /** From the menu, selects main entry (1 to 8) and, for Start and High scores, a subentry. */
    static void menu(int entry, int sub) throws Exception {
        while (num(canvas, "menuIndex") != entry - 1) {
            key(-4);
        }
        key(-5);
        if (sub > 0) {
            keys(-4, sub - 1);
            key(-5);
        }
    }

    /** Starts a fight from the menu: mode's submenu entry, fighter, then the remaining cursors. */
    static void fightFrom(int entry, int sub, int fighter) throws Exception {
        menu(entry, sub);
        waitState(21);
        keys(-4, fighter);
        while (state() == 21) {
            key(-5);
        }
        waitState(31);
        skipIntro();
    }

    static void skipIntro() throws Exception {
        waitFor(() -> (Boolean) get(type("FightGame"), "roundActive"), 5000);
        key(53);
        waitFor(() -> !(Boolean) get(type("FightGame"), "roundActive"), 5000);
    }

    /** Back to the menu the way a player gets there from the screen shown now. */
    static void toMenu() throws Exception {
        if ((Boolean) get(canvas, "paused")) {
            key(-5);
        }
        for (int i = 0; i < 12 && state() != 11; i++) {
            int s = state();
            if (s == 30) {
                waitState(31);
            } else if (s == 31) {
                if (!(Boolean) get(fight(), "skipFrame")) {
                    key(-6);
                }
                keys(-2, 5);
                key(-5);
            } else if (s == 111) {
                key(-6);
            } else {
                key(-7);
            }
        }
        if (num(canvas, "subMenuOpen") == 1) {
            key(-7);
        }
        waitState(11);
    }

    /** Runs a main in a fresh JVM with this one's class path and settings; returns its output. */
    static String child(String mainClass, String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-Dsun.reflect.inflationThreshold=2147483647");
        cmd.add("-Duser.home=" + System.getProperty("user.home"));
        cmd.add("-Dgame.jar=" + JAR);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(java.util.Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        }
        p.waitFor();
        return out.toString();
    }
}

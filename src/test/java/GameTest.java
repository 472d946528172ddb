/*
 * Drives the built game in the shared emulator with a player's keys and reads or sets the game's
 * fields through Game's reflection helpers, checking each job from start to end. State numbers
 * come from the game: 2 is the sound prompt, 11 the menu, 21 fighter select, 30 then 31 the load
 * and the fight, and 41 and 42 the help and about screens. Helpers cut fights short by setting
 * energy, position or the clock rather than playing them out. Tests lean on earlier ones: j09
 * expects the sound that j01 turned on. The payment tests point the wap.proxy property at a local
 * server.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of ../shared/JOBS.md, each through the running game, driven with a player's keys. One
 * emulator serves the whole class, so the tests run in name order, each from the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // Game.start returns at once once a MIDlet is known, so RulesTest and this class share one
        // emulator when they run in the same JVM.
        Game.start();
    }

    @Test
    public void j01_startReachesMenuThroughPromptLogosAndIntro() throws Exception {
        // The sound prompt is still showing only because this is the first test in name order and
        // Game.start stops there.
        assertEquals(2, Game.state());
        // This is the same wait Game.enterMenu makes before it answers the prompt.
        Game.waitFor(() -> Game.num(Game.fight(), "tick") > 20, 10000);
        // Game.enterMenu answers with -7 for sound off; -6 here keeps the sound on, which j09
        // later asserts.
        Game.key(-6);
        // The logos (state 1) and then the intro (state 3) must both pass before the key that
        // skips to the menu is pressed.
        Game.waitState(1);
        Game.waitState(3);
        Game.key(53);
        Game.waitState(11);
    }

    private static Class<?> fightGame() throws Exception {
        // FightGame belongs to the MIDlet class loader, so its statics are reached through
        // Game.type and not through a direct class reference.
        return Game.type("FightGame");
    }

    private static boolean flag(String name) throws Exception {
        // Only for boolean static fields of FightGame; the cast fails on any other type.
        return (Boolean) Game.get(fightGame(), name);
    }

    /**
     * Brings the opponent within reach and attacks, once it is out of its guard (mode 9): the
     * guard holds while player 1 attacks.
     */
    private static void attackInReach() throws Exception {
        // An attack made while player 2 is still in mode 9 would only keep it guarding, so the
        // wait comes first.
        Game.waitFor(() -> Game.num(Game.player(2), "mode") != 9, 10000);
        // Moving player 2 to 40 past player 1 puts it within reach of the attack that key 53
        // starts.
        Game.set(fightGame(), "xPlayer2", Game.num(fightGame(), "xPlayer1") + 40);
        Game.key(53);
    }

    /** Attacks the opponent on its last point of energy until the KO. */
    private static void knockOutOpponent() throws Exception {
        // A single attack can miss or be blocked, so up to 60 tries are made. Each try puts energy
        // back to 1, so the first hit that lands is the KO, and the transitioning flag that the
        // tally sets ends the loop.
        for (int i = 0; i < 60 && !flag("transitioning"); i++) {
            Game.set(Game.player(2), "energy", 1);
            attackInReach();
        }
        assertTrue("KO runs the tally", flag("transitioning"));
    }

    /** Lets the clock run out with player 1 behind on energy. */
    private static void loseOnTime() throws Exception {
        // Energy 10 leaves player 1 behind, and a clock of 3 runs out almost at once; the paused
        // flag then marks the round over.
        Game.set(Game.player(1), "energy", 10);
        Game.set(fightGame(), "roundTime", 3);
        Game.waitFor(() -> flag("paused"), 5000);
    }

    private static void nextRound() throws Exception {
        // After a round's tally, either the next round's intro starts in state 31 or the match has
        // ended and the state leaves 31; only the first case has an intro to skip.
        Game.waitFor(() -> flag("roundActive") || Game.state() != 31, 10000);
        if (Game.state() == 31) {
            Game.skipIntro();
        }
    }

    @Test
    public void j02_menuWrapsAndOpensSubmenu() throws Exception {
        // Fighter index 1 in arcade (menu entry 1, submenu 1) makes player 1 team 1, which is
        // asserted next.
        Game.toMenu();
        while (Game.num(Game.canvas, "menuIndex") != 7) {
            Game.key(-4);
        }
        // The menu has eight entries (index 0 to 7): -4 wraps from 7 to 0 and -3 wraps back.
        Game.key(-4);
        assertEquals(0, Game.num(Game.canvas, "menuIndex"));
        Game.key(-3);
        assertEquals(7, Game.num(Game.canvas, "menuIndex"));
        // From index 7, -4 wraps to entry 0, whose submenu -5 opens and -7 closes.
        Game.key(-4);
        Game.key(-5);
        assertEquals(1, Game.num(Game.canvas, "subMenuOpen"));
        Game.key(-7);
        assertEquals(0, Game.num(Game.canvas, "subMenuOpen"));
    }

    @Test
    public void j03_arcadeLoadsAnUnbeatenOpponentAfterAWinAndEndsOnALoss() throws Exception {
        Game.toMenu();
        Game.fightFrom(1, 1, 1);
        assertEquals(1, Game.num(Game.player(1), "team"));
        int first = Game.num(Game.player(2), "team");
        // The first fight's hit-sound Clip is kept so the test can check that loading the next
        // opponent closes it.
        javax.sound.sampled.Clip firstHitSound =
                (javax.sound.sampled.Clip) Game.get(Game.get(Game.type("MainCanvas"), "hitSoundA"), "clip");
        assertTrue(firstHitSound.isOpen());
        // Two KOs win the two-round match, and -7 after each leaves the tally.
        knockOutOpponent();
        Game.key(-7);
        nextRound();
        knockOutOpponent();
        Game.key(-7);
        // Waiting for state 30 and then 31 covers the load of the next arcade opponent.
        Game.waitState(30);
        Game.waitState(31);
        int second = Game.num(Game.player(2), "team");
        assertFalse("the last fight's hit sound is closed", firstHitSound.isOpen());
        assertNotEquals(first, second);
        // The new opponent is neither the first one nor the player's own team 1.
        assertNotEquals(1, second);
        assertTrue(Game.num(Game.canvas, "arcadeScore") > 0);
        assertEquals(1, Game.num(Game.canvas, "arcadeFighter"));
        Game.skipIntro();
        // Two rounds lost on time lose the match, and arcade then ends at the menu rather than
        // offering another opponent.
        loseOnTime();
        nextRound();
        loseOnTime();
        Game.waitState(11);
    }

    @Test
    public void j04_versusRefusesTheSameFighterAndReturnsToFighterSelect() throws Exception {
        Game.toMenu();
        Game.menu(1, 2);
        Game.waitState(21);
        // The first -5 takes player 1's fighter; -3 moves player 2's cursor onto that same
        // fighter, and the refused -5 leaves focus on column 1.
        Game.key(-5);
        Game.key(-3);
        Game.key(-5);
        assertEquals(1, Game.num(Game.canvas, "focusColumn"));
        // After -4 moves to another fighter, -5 is accepted and focus moves on to the third
        // column.
        Game.key(-4);
        Game.key(-5);
        assertEquals(2, Game.num(Game.canvas, "focusColumn"));
        Game.key(-4);
        // -4 on the third column moves selectedRoleC from 0 to 1.
        assertEquals(1, Game.num(Game.canvas, "selectedRoleC"));
        Game.key(-5);
        Game.waitState(31);
        Game.skipIntro();
        knockOutOpponent();
        Game.key(-7);
        nextRound();
        knockOutOpponent();
        Game.key(-7);
        // A won versus match goes back to fighter select, not to the menu.
        Game.waitState(21);
        assertTrue(Game.num(Game.type("MainCanvas"), "finalScore") > 0);
        // versusScore may be stored a little after the return to state 21, hence the wait of up to
        // 2 s.
        Game.waitFor(() -> Game.num(Game.canvas, "versusScore") >= Game.num(Game.type("MainCanvas"), "finalScore"), 2000);
    }

    @Test
    public void j05_survivalCarriesEnergyAndEndsAtTheMenu() throws Exception {
        Game.toMenu();
        // Survival is submenu 3 of Start, with fighter 0.
        Game.fightFrom(1, 3, 0);
        knockOutOpponent();
        // Energy 600 is set after the KO but before -7, so the next assertion shows the value
        // carried into the next fight rather than refilled.
        Game.set(Game.player(1), "energy", 600);
        Game.key(-7);
        Game.waitState(30);
        Game.waitState(31);
        assertEquals(600, Game.num(Game.player(1), "energy"));
        Game.skipIntro();
        // A single round lost on time ends survival at the menu, where arcade above needed two.
        loseOnTime();
        Game.waitState(11);
        assertTrue(Game.num(Game.canvas, "survivalScore") > 0);
    }

    @Test
    public void j06_demoAdvancesItsPagesWithThePlayersMovesWithoutAi() throws Exception {
        Game.toMenu();
        // Submenu 4 starts the demo, which goes straight to the fight without fighter select.
        Game.menu(1, 4);
        Game.waitState(31);
        assertFalse(flag("aiEnabled"));
        Game.skipIntro();
        assertEquals(0, Game.num(Game.canvas, "helpPage"));
        // Two -4 presses make the move the first page asks for, which moves helpPage to 1.
        Game.key(-4);
        Game.key(-4);
        Game.waitFor(() -> Game.num(Game.canvas, "helpPage") == 1, 3000);
        // Setting helpPage to 9 makes the demo finish, and the game then returns to the menu with
        // AI turned back on.
        Game.set(Game.canvas, "helpPage", 9);
        Game.waitState(11);
        assertTrue(flag("aiEnabled"));
    }

    @Test
    public void j07_practiceOpponentTakesTheChosenActionAndResetPlacesFighters() throws Exception {
        Game.toMenu();
        // Practice is menu entry 2 with no submenu, and fighter 0.
        Game.fightFrom(2, 0, 0);
        int[] actions = {4, 9, 0};
        // Each pass makes the same keys, and each selection steps selectedAction to its next
        // value, so this array has to follow the game's order 4, 9, 0.
        for (int action : actions) {
            Game.key(-6);
            Game.keys(-2, 2);
            Game.key(-5);
            assertEquals(action, Game.num(Game.canvas, "selectedAction"));
            Game.key(-7);
            // Once -7 closes the menu, the opponent's mode becomes the chosen action.
            Game.waitFor(() -> Game.num(Game.player(2), "mode") == action, 5000);
        }
        // Moving player 1 to 150 shows that the reset item (one step down in the in-game menu)
        // puts the fighters at 98 and 201.
        Game.set(fightGame(), "xPlayer1", 150);
        Game.key(-6);
        Game.key(-2);
        Game.key(-5);
        assertEquals(98, Game.num(fightGame(), "xPlayer1"));
        assertEquals(201, Game.num(fightGame(), "xPlayer2"));
    }

    @Test
    public void j08_fightHitsSpecialsSuperKoAndClock() throws Exception {
        Game.toMenu();
        Game.menu(1, 2);
        Game.waitState(21);
        // -4 twice selects fighter index 2, whose special the buff checks below rely on; the three
        // -5 presses confirm the three columns.
        Game.keys(-4, 2);
        Game.key(-5);
        Game.key(-5);
        Game.key(-5);
        Game.waitState(31);
        Game.skipIntro();
        int clock = Game.num(fightGame(), "roundTime");
        Object p1 = Game.player(1);
        Object p2 = Game.player(2);
        // Attacks repeat until player 1 has a combo, which proves that hits landed; up to 30 tries
        // are made.
        for (int i = 0; i < 30 && Game.num(p1, "comboCount") == 0; i++) {
            attackInReach();
        }
        assertTrue(Game.num(p2, "energy") < Game.num(p2, "maxEnergy"));
        assertTrue(Game.num(fightGame(), "roundTime") < clock);

        // Special input is accepted only once player 1 is no longer busy.
        Game.waitFor(() -> !(Boolean) Game.get(p1, "busy"), 5000);
        // A full guard of 100 pays for the special (key 56), so the guard afterwards is 100 less
        // specialCost.
        Game.set(p1, "guard", 100);
        Game.key(56);
        assertEquals(100 - Game.num(p1, "specialCost"), Game.num(p1, "guard"));
        assertTrue("team 2's special raises its buff", (Boolean) Game.get(p1, "blocking"));
        assertEquals(130, Game.num(p1, "heavyDamage"));

        // effect1 is the super's lightning; its count has to reach 3 during one super.
        Object lightning = Game.get(fightGame(), "effect1");
        int most = 0;
        for (int attempt = 0; attempt < 4 && most < 3; attempt++) {
            // the opponent's AI may step out of the banner's path, which cancels the super
            Game.waitFor(() -> Game.num(p1, "mode") == 0 && (Boolean) Game.get(p2, "hittable"), 5000);
            // At 60 from player 1, player 2 stands in the banner's path; the guard is refilled
            // because the super started by key 48 costs guard.
            Game.set(fightGame(), "xPlayer2", Game.num(fightGame(), "xPlayer1") + 60);
            Game.set(p1, "guard", 100);
            Game.key(48);
            assertEquals(21, Game.num(p1, "mode"));
            // The count is sampled every 10 ms while player 1 stays in mode 21, keeping the
            // highest value; a super longer than 15 s fails the test.
            for (long end = System.currentTimeMillis() + 15000; Game.num(p1, "mode") == 21; Thread.sleep(10)) {
                most = Math.max(most, Game.num(lightning, "count"));
                assertTrue("the super ends", System.currentTimeMillis() < end);
            }
        }
        assertEquals(3, most);

        // the buff ends; a KO then leaves the fight's damages for the next round
        Game.set(p1, "stunTimer", 0);
        Game.waitFor(() -> !(Boolean) Game.get(p1, "blocking"), 5000);
        knockOutOpponent();
        Game.key(-7);
        Game.waitFor(() -> Game.num(Game.fight(), "scoreP1") == 1, 5000);
        nextRound();
        // heavyDamage is 130 only while the buff lasts and goes back to 120 in the next round.
        assertEquals(120, Game.num(p1, "heavyDamage"));
    }

    @Test
    public void j09_inGameMenuHelpReturnsToTheFightAndCoverToTheMenu() throws Exception {
        Game.toMenu();
        // Versus (submenu 2) with fighter 0; the -5 presses in fightFrom take the remaining picks.
        Game.fightFrom(1, 2, 0);
        assertTrue("sound on since the prompt", (Boolean) Game.get(Game.type("MainCanvas"), "soundOn"));
        // the guard spark's last step draws, and the fight goes on; the menu holds the fight
        Object p1 = Game.player(1);
        // With the in-game menu open, player 1 is set to the last step (8) of the guard spark in
        // mode 18; -5 on the first item resumes, and the wait shows the fight moving on.
        Game.key(-6);
        Game.set(p1, "stepIndex", 8);
        Game.set(p1, "mode", 18);
        Game.set(p1, "guarding", true);
        Game.key(-5);
        Game.waitFor(() -> Game.num(p1, "mode") != 18, 3000);
        Game.key(-6);
        // skipFrame stays true while the in-game menu is open; Game.toMenu uses the same flag.
        assertTrue((Boolean) Game.get(Game.fight(), "skipFrame"));
        // team 3's guard ends once it is out of mode 18
        int team = Game.num(p1, "team");
        // Team 3 with a stun timer, guarding outside mode 18, has to drop its guard by itself; the
        // team is restored afterwards so the rest of the fight is unchanged.
        Game.set(p1, "mode", 0);
        Game.set(p1, "team", 3);
        Game.set(p1, "stunTimer", 5);
        Game.set(p1, "guarding", true);
        Game.waitFor(() -> !(Boolean) Game.get(p1, "guarding"), 2000);
        Game.set(p1, "team", team);
        Game.key(-2);
        // Each -5 on the sound item flips soundOn, and the cursor stays there, so two presses
        // restore the sound.
        Game.key(-5);
        assertFalse((Boolean) Game.get(Game.type("MainCanvas"), "soundOn"));
        Game.key(-5);
        assertTrue((Boolean) Game.get(Game.type("MainCanvas"), "soundOn"));
        Game.key(-2);
        Game.key(-5);
        // Help opened from the fight (state 41) returns to the fight on -7, not to the menu.
        Game.waitState(41);
        Game.key(-7);
        Game.waitState(31);
        // Three steps down reach the cover item, which leaves to the menu.
        Game.keys(-2, 3);
        Game.key(-5);
        Game.waitState(11);
    }

    @Test
    public void j10_settingsTurnSoundOnAndOff() throws Exception {
        Game.toMenu();
        Game.menu(4, 0);
        // The starting value is read first, so each -5 is checked as a flip whichever way the
        // sound was set.
        boolean sound = (Boolean) Game.get(Game.type("MainCanvas"), "soundOn");
        Game.key(-5);
        assertEquals(!sound, Game.get(Game.type("MainCanvas"), "soundOn"));
        Game.key(-5);
        assertEquals(sound, Game.get(Game.type("MainCanvas"), "soundOn"));
    }

    @Test
    public void j11_helpAndAboutOpenScrollAndReturn() throws Exception {
        // Each pair holds a menu entry and the state its screen must show: 5 opens help (41) and 6
        // opens about (42).
        int[][] screens = {{5, 41}, {6, 42}};
        for (int[] screen : screens) {
            Game.toMenu();
            Game.menu(screen[0], 0);
            Game.waitState(screen[1]);
            // One -2 scrolls, which moves scrollOffset above 0.
            Game.key(-2);
            assertTrue(Game.num(Game.canvas, "scrollOffset") > 0);
            Game.key(-7);
            Game.waitState(11);
        }
    }

    @Test
    public void j12_highScoresShowTheBestWithItsFighter() throws Exception {
        Game.toMenu();
        Game.menu(7, 1);
        Game.waitState(5);
        // modeIndex 0 is the arcade page, and its animated fighter must be the team stored in
        // arcadeFighter.
        assertEquals(0, Game.num(Game.canvas, "modeIndex"));
        assertEquals(Game.num(Game.canvas, "arcadeFighter"), Game.num(Game.get(Game.canvas, "actorAnimation"), "team"));
        Game.key(-7);
        Game.waitState(11);
    }

    @Test
    public void j13_moreGamesPromptReturnsToTheMenu() throws Exception {
        Game.toMenu();
        // Entry 3 shows the prompt in state 110, which -7 cancels.
        Game.menu(3, 0);
        Game.waitState(110);
        Game.key(-7);
        Game.waitState(11);
    }

    @Test
    public void j14_exitScreenEndsTheMidlet() throws Exception {
        // Ending the MIDlet would end the emulator the other tests share, so Game.main runs the
        // exit path in a child JVM, which prints its marker only once GameMidlet.instance is
        // cleared and MainCanvas.running is false.
        assertTrue(Game.child("Game", "exit").contains("destroyed"));
    }

    @Test
    public void j15_anotherScreenPausesTheGameAndSelectResumes() throws Exception {
        Game.toMenu();
        javax.microedition.lcdui.Display display =
                javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) Game.midlet);
        // Showing a Form hides the canvas, and that alone must set paused.
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Game.waitFor(() -> (Boolean) Game.get(Game.canvas, "paused"), 5000);
        display.setCurrent((javax.microedition.lcdui.Displayable) Game.canvas);
        // The short sleep lets the canvas become current again before the key; until then paused
        // stays true, and -5 resumes.
        Thread.sleep(300);
        Game.key(-5);
        assertFalse((Boolean) Game.get(Game.canvas, "paused"));
    }

    @Test
    public void j16_savedScoresAreReadByTheNextStart() throws Exception {
        Game.set(Game.canvas, "arcadeScore", 4321);
        Game.set(Game.canvas, "versusScore", 321);
        Game.set(Game.canvas, "survivalScore", 21);
        Game.set(Game.canvas, "arcadeFighter", 3);
        // saveProgress writes the four set values to the record store. The child JVM gets the same
        // user.home and game.jar, and Game.start uses a file record store, so the new start reads
        // them back.
        Game.call(Game.canvas, "saveProgress");
        assertTrue(Game.child("Game", "scores").contains("loaded 4321 321 21 3"));
    }

    @Test
    public void j17_trialCountdownEndsInCheckPurchase() throws Exception {
        Game.toMenu();
        // Clearing both flags makes the trial path run again, even after earlier tests.
        Game.set(Game.canvas, "purchased", false);
        Game.set(Game.canvas, "adTimerStarted", false);
        Game.menu(1, 1);
        Game.waitState(21);
        assertTrue((Boolean) Game.get(Game.canvas, "adTimerStarted"));
        // A countdown of 5 ends within the 5 s wait, and its end sets purchased.
        Game.set(Game.canvas, "adCountdown", 5);
        Game.waitFor(() -> (Boolean) Game.get(Game.canvas, "purchased"), 5000);
    }

    /** Calls PayManager.startPayment from fighter select as MainCanvas.checkPurchase calls it. */
    private static Object startPayment() throws Exception {
        Game.toMenu();
        Game.menu(1, 1);
        Game.waitState(21);
        // purchased is cleared after fighter select is reached, so the payment flow starts from an
        // unpaid game.
        Game.set(Game.canvas, "purchased", false);
        Object pay = Game.type("PayManager").getConstructor(int.class).newInstance(1);
        // ScreenCallback has a constructor that takes the MainCanvas and is not accessible, so it
        // is opened by reflection.
        java.lang.reflect.Constructor<?> callback =
                Game.type("ScreenCallback").getDeclaredConstructor(Game.type("MainCanvas"));
        callback.setAccessible(true);
        Game.call(pay, "startPayment", Game.get(Game.canvas, "display"), Game.canvas, -6, -7, "activate?",
                callback.newInstance(Game.canvas), "http://wap.portal.example", false, 240, 320, -1, -2);
        // PayManager keeps the dialog it shows in its gameState field; mode and lines are read
        // from it below.
        Object dialog = Game.get(pay, "gameState");
        javax.microedition.lcdui.Display display = (javax.microedition.lcdui.Display) Game.get(Game.canvas, "display");
        // The payment flow is ready once a GameScreen is the current displayable.
        Game.waitFor(() -> display.getCurrent().getClass().getName().equals("GameScreen"), 5000);
        return dialog;
    }

    private static String saved(String key) throws Exception {
        // A fresh Settings reads the stored record; key 13 holds the activation code, and an empty
        // string is returned when nothing is stored, as j18a shows.
        return (String) Game.call(Game.type("Settings").getConstructor().newInstance(), "readValue", key);
    }

    private static String text(Object dialog) throws Exception {
        // The lines are joined with no separator, so startsWith checks the dialog's first words
        // however the text was wrapped.
        return String.join("", (String[]) Game.get(dialog, "lines"));
    }

    @Test
    public void j18a_unpaidActivationOffersRetryAndLeavingRestartsTheTrial() throws Exception {
        // The billing stub is run from source with argument 0; its first output line ends with the
        // address, which the code after the last space takes as wap.proxy.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BillingStub.java", "0")
                .redirectErrorStream(true).start();
        java.io.BufferedReader log = new java.io.BufferedReader(new java.io.InputStreamReader(stub.getInputStream()));
        try {
            String ready = log.readLine();
            System.setProperty("wap.proxy", ready.substring(ready.lastIndexOf(' ') + 1));
            Object dialog = startPayment();
            Game.key(-6);
            // Mode 3 is the failed-activation screen, and the stub's next log line shows that the
            // request kept the original host in X-Online-Host while it went to the proxy.
            Game.waitFor(() -> Game.num(dialog, "mode") == 3, 10000);
            assertEquals("activation request / X-Online-Host: wap.portal.example:80", log.readLine());
            assertTrue(text(dialog).startsWith("激活失败"));
            // Leaving the failed dialog returns to the menu and restarts the trial, with the
            // countdown back at 300, the timer stopped and nothing saved under key 13.
            Game.key(-7);
            Game.waitState(11);
            assertEquals(300, Game.num(Game.canvas, "adCountdown"));
            assertFalse((Boolean) Game.get(Game.canvas, "adTimerStarted"));
            assertFalse((Boolean) Game.get(Game.canvas, "purchased"));
            assertEquals("", saved("13"));
        } finally {
            stub.destroy();
            // The closing -5 runs even when an assertion fails, before the next test's toMenu.
            Game.key(-5);
        }
    }

    @Test
    public void j18b_paidActivationSavesTheCodeAndStartsTheGame() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The 800 ms delay keeps the request open long enough for the test to see mode 1,
                // the progress bar.
                Thread.sleep(800);
            } catch (InterruptedException e) {
                // answer at once
            }
            // The length 4 matches the four bytes of the body written next.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("1300".getBytes());
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("wap.proxy", "127.0.0.1:" + server.getAddress().getPort());
            Object dialog = startPayment();
            Game.key(-6);
            assertEquals("the progress bar shows", 1, Game.num(dialog, "mode"));
            Game.waitFor(() -> Game.num(dialog, "mode") == 2, 10000);
            // After mode 2 (success), the 100 ms sleep gives the dialog time to fill its lines
            // before the text is checked.
            Thread.sleep(100);
            assertTrue(text(dialog).startsWith("激活成功"));
            // A second -6 leaves the success dialog; the game then counts as purchased and has
            // stored the answer as the code.
            Game.key(-6);
            Game.waitFor(() -> (Boolean) Game.get(Game.canvas, "purchased"), 5000);
            assertEquals("1300", saved("13"));
        } finally {
            server.stop(0);
            Game.key(-5);
        }
    }
}

/*
 * Checks the rules under the jobs one by one, by calling the game's classes straight from this
 * class path: FightGame scoring, AI and wall push, text cutting in MainCanvas and StringUtil,
 * proxy URLs and redirects in HttpRequest and HttpFetcher, RecordNameFilter, and DialogBox
 * scrolling in GameScreen. These are not the classes inside the running MIDlet, so their statics
 * are separate from the game that GameTest drives. FightGame keeps its players and positions in
 * static fields, so each FightGame test builds and initialises its own game before it sets them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The rules the jobs rest on, on the game's classes as this JVM loads them; the emulator runs
 * for the device behind fonts, canvases and connections.
 */
public class RulesTest {
    @BeforeClass
    public static void startDevice() throws Exception {
        // Font.getFont, the canvases and the connections need the emulated device, which
        // Game.start brings up if no other test class has.
        Game.start();
    }

    @Test
    public void roundScoringCountsOncePerRoundAndATieScoresBoth() throws Exception {
        FightGame game = new FightGame(new MainCanvas());
        game.init();
        MainCanvas.gameMode = 1;
        FightGame.player1.energy = 500;
        FightGame.player2.energy = 500;
        // Energies 500 to 500 are a tie, so one call scores for both players.
        game.updateRoundEnd();
        assertEquals(1, game.scoreP1);
        assertEquals(1, game.scoreP2);
        // scored blocks further counting in the round; it is cleared here, and with player 2 ahead
        // the two calls add only one point.
        game.scored = false;
        FightGame.player2.energy = 600;
        game.updateRoundEnd();
        game.updateRoundEnd();
        assertEquals(1, game.scoreP1);
        assertEquals(2, game.scoreP2);
    }

    @Test
    public void roundScoreAddsClockEnergyCombosAndBonuses() throws Exception {
        FightGame game = new FightGame(null);
        game.init();
        FightGame.gameState = 31;
        FightGame.roundTime = 500;
        FightGame.player1.maxEnergy = 1000;
        FightGame.player1.energy = 300;
        FightGame.player1.peakScore = 2;
        FightGame.player2.flagged = false;
        MainCanvas.finalScore = 0;
        // In state 31, clock 500, energy 300 of 1000, peakScore 2 and player 2 unflagged give
        // 5500.
        FightGame.addRoundScore();
        assertEquals(5500, MainCanvas.finalScore);
        FightGame.player1.energy = 1000;
        FightGame.player2.flagged = true;
        // Full energy with player 2 flagged adds 10200, in the terms the assertion lists, for
        // 15700 in all.
        FightGame.addRoundScore();
        assertEquals(5500 + 5000 + 1000 + 200 + 1000 + 3000, MainCanvas.finalScore);
        FightGame.gameState = 30;
        // In state 30 nothing is added, so the total stays 15700.
        FightGame.addRoundScore();
        assertEquals(15700, MainCanvas.finalScore);
    }

    @Test
    public void opponentHoldsItsGuardWhilePlayerOneAttacks() throws Exception {
        FightGame game = new FightGame(null);
        game.init();
        FightGame.player1.mode = 11;
        FightGame.player2.mode = 9;
        // Over 200 AI updates, player 2 never leaves mode 9 while player 1 is in mode 11.
        for (int i = 0; i < 200; i++) {
            game.updateAi();
        }
        assertEquals(9, FightGame.player2.mode);
    }

    @Test
    public void overlapAtTheRightWallPushesTheFoeBack() throws Exception {
        FightGame game = new FightGame(null);
        game.init();
        // scrollWidth 360 is the right wall; extents of 20 on each side make the two fighters at
        // 350 and 340 overlap.
        ScreenTransition.scrollWidth = 360;
        for (Unit unit : new Unit[] {FightGame.player1, FightGame.player2}) {
            Game.set(unit, "leftExtent", 20);
            Game.set(unit, "rightExtent", 20);
            Game.set(unit, "visible", true);
        }
        FightGame.xPlayer1 = 350;
        FightGame.xPlayer2 = 340;
        FightGame.player1.setPosition(350, 0);
        FightGame.player2.setPosition(340, 0);
        // separateUnits holds player 1 at the wall (360) and pushes player 2 back to 309, 51 to
        // its left.
        Game.call(FightGame.player1, "separateUnits", FightGame.player2);
        assertEquals(360, FightGame.xPlayer1);
        assertEquals(309, FightGame.xPlayer2);
    }

    @Test
    public void canvasTextSectionsAndWrapping() throws Exception {
        // extractSection returns the trimmed text between the start and end markers, so " b "
        // gives "b"; a missing start marker gives "", and an empty one reads from index 0 up to
        // the first end marker.
        assertEquals("是否退出", Game.call(MainCanvas.class, "extractSection", "[w2]是否退出!!", "[w2]", "!!", 0));
        assertEquals("b", Game.call(MainCanvas.class, "extractSection", "[A]a!![B] b !!", "[B]", "!!", 0));
        assertEquals("", Game.call(MainCanvas.class, "extractSection", "[A]a!!", "[C]", "!!", 0));
        assertEquals("a", Game.call(MainCanvas.class, "extractSection", "a!!b", "", "!!", 0));

        Font font = Font.getFont(0, 0, 8);
        // CR LF splits lines without leaving either character in the result.
        assertArrayEquals(new String[] {"one", "two"},
                (String[]) Game.call(MainCanvas.class, "wrapText", "one\r\ntwo", font, 220));
        // Twenty wide characters at width 60 must break into several lines, each within 60, with
        // no character lost; empty text gives no lines.
        String[] lines = (String[]) Game.call(MainCanvas.class, "wrapText", "一二三四五六七八九十一二三四五六七八九十", font, 60);
        assertTrue(lines.length > 1);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(font.stringWidth(line) <= 60);
            joined.append(line);
        }
        assertEquals("一二三四五六七八九十一二三四五六七八九十", joined.toString());
        assertEquals(0, ((String[]) Game.call(MainCanvas.class, "wrapText", "", font, 60)).length);
    }

    @Test
    public void stringUtilWrapsAtLineEndsAndWidth() {
        Font font = Font.getFont(0, 0, 8);
        // At width 1000, the breaks come only from the newlines.
        assertArrayEquals(new String[] {"first", "second"}, StringUtil.wrapText("first\nsecond", 1000, font, 0, null));
        assertArrayEquals(new String[] {"a", "b"}, StringUtil.wrapText("a\nb", 1000, font, 0, null));
        String text = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        // Every line fits within 70, which is the width 80 less the fourth argument of 10, and
        // joining the lines gives back the whole text.
        String[] lines = StringUtil.wrapText(text, 80, font, 10, null);
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(font.stringWidth(line) <= 70);
        }
        assertEquals(text, String.join("", lines));
        // stripPrefix drops the text up to and including "$: " and trims the rest.
        assertEquals("value", StringUtil.stripPrefix("$key$: value "));
    }

    @Test
    public void requestsGoThroughTheProxySettingWithTheHostApart() {
        // With no end marker after the host, the text runs to the end of the string; with no start
        // marker, the result is "".
        assertEquals("host", HttpRequest.extractBetween("http://host/path", "http://", "/"));
        assertEquals("host", HttpRequest.extractBetween("http://host", "http://", "/"));
        assertEquals("", HttpRequest.extractBetween("host/path", "http://", "/"));
        // The end marker is looked for only from the second character after the start marker, so
        // the ":" right after "x=" is skipped and ":y" is returned.
        assertEquals(":y", HttpRequest.extractBetween("x=:y:", "x=", ":"));

        System.setProperty("wap.proxy", "127.0.0.1:9");
        HttpRequest request = new HttpRequest(0);
        // The request URL swaps the host for the proxy and keeps the path and query; host keeps
        // the original host and port, and ":80" is added when none is given.
        request.setUrl("pay.example:8080/fee/a?b=1");
        assertEquals("http://127.0.0.1:9/fee/a?b=1", request.getRequestUrl());
        assertEquals("pay.example:8080", request.host);
        request.setUrl("http://pay.example");
        // A URL with no path gets "/" as its path.
        assertEquals("http://127.0.0.1:9/", request.getRequestUrl());
        assertEquals("pay.example:80", request.host);
        request.setUrl("http://ab/x");
        assertEquals("http://127.0.0.1:9/x", request.getRequestUrl());
    }

    @Test
    public void fetcherFollowsARedirectPostsTheBodyAndFailsOnABadEscape() throws Exception {
        List<String> asked = new ArrayList<>();
        StringBuilder posted = new StringBuilder();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Each request's URI and X-Online-Host are recorded, so the test can see the
            // redirect's host kept apart from the proxy.
            asked.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Online-Host"));
            posted.append(new String(exchange.getRequestBody().readAllBytes()));
            String path = exchange.getRequestURI().getPath();
            // /first answers with a WML page whose onenterforward go points to another host; the
            // &amp; in its href has to reach the server as &.
            String body = path.equals("/first")
                    ? "<wml><card><onevent type=\"onenterforward\"><go href=\"http://other.example/second?a=1&amp;b=2\"/>"
                            + "</onevent></card></wml>"
                    : path.equals("/bad") ? "1300%" : "1300";
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("wap.proxy", "127.0.0.1:" + server.getAddress().getPort());
            HttpRequest request = new HttpRequest(0);
            request.setUrl("http://pay.example/first");
            assertTrue(new HttpFetcher().fetch(request));
            assertEquals("[/first pay.example:80, /second?a=1&b=2 other.example:80]", asked.toString());
            // The final answer's text is read back from request.charset.
            assertEquals("1300", request.charset);

            request.method = "POST";
            request.body = "a=1";
            assertTrue(new HttpFetcher().fetch(request));
            assertEquals("a=1", posted.toString());
            // an answer whose % escape cannot be decoded is a failure, not content
            request.setUrl("http://pay.example/bad");
            try {
                new HttpFetcher().fetch(request);
                fail();
            } catch (Exception expected) {
                // fetch rethrows the read error
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void recordFilterMatchesTheKeyOfAReadableRecord() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("13");
        out.writeUTF("1300");
        // A record is the key and then the value, both written by writeUTF; the filter matches
        // only when the first string equals its key.
        assertTrue(new RecordNameFilter("13").matches(bytes.toByteArray()));
        assertFalse(new RecordNameFilter("31").matches(bytes.toByteArray()));
        // A null key never matches, and bytes that cannot be read as UTF give false rather than an
        // exception.
        assertFalse(new RecordNameFilter(null).matches(bytes.toByteArray()));
        assertFalse(new RecordNameFilter("13").matches(new byte[] {-1}));
    }

    @Test
    public void dialogScrollsOnlyWhileLinesAreHidden() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            text.append("line ").append(i).append('\n');
        }
        DialogBox dialog = new DialogBox(240, 320, text.toString(), 0);
        dialog.keyUp = -1;
        dialog.keyDown = -2;
        // Room for 12 rows of lineHeight+2 plus 1 pixel gives 11 visible lines, so 20 lines need
        // scrolling.
        dialog.viewHeight = 12 * (dialog.lineHeight + 2) + 1;
        dialog.updateScroll();
        assertEquals(11, dialog.visibleLines);
        assertTrue(dialog.scrollable);
        GameScreen screen = new GameScreen(dialog);
        Field index = GameScreen.class.getDeclaredField("scrollIndex");
        index.setAccessible(true);
        // Fifteen presses of keyDown stop at lineCount-11-1, and fifteen of keyUp stop at 0.
        for (int i = 0; i < 15; i++) {
            screen.keyPressed(-2);
        }
        assertEquals(dialog.lineCount - 11 - 1, index.getInt(screen));
        for (int i = 0; i < 15; i++) {
            screen.keyPressed(-1);
        }
        assertEquals(0, index.getInt(screen));
        // A tap on the bottom row at x 150 scrolls down one line, and one at x 90 scrolls back up.
        screen.pointerPressed(150, 319);
        assertEquals(1, index.getInt(screen));
        screen.pointerPressed(90, 319);
        assertEquals(0, index.getInt(screen));
        // With room for 30 lines, every line fits and scrolling is turned off.
        dialog.viewHeight = 30 * (dialog.lineHeight + 2);
        dialog.updateScroll();
        assertFalse(dialog.scrollable);
    }
}

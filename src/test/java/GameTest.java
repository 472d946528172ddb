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
        Game.start();
    }

    @Test
    public void j01_startReachesMenuThroughPromptLogosAndIntro() throws Exception {
        assertEquals(2, Game.state());
        Game.waitFor(() -> Game.num(Game.fight(), "tick") > 20, 10000);
        Game.key(-6);
        Game.waitState(1);
        Game.waitState(3);
        Game.key(53);
        Game.waitState(11);
    }
}

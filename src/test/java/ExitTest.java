/*
 * Checks that the title's more-games entry requests the portal, and that the exit prompt either
 * returns to the title or quits, clearing the MIDlet instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameTestBase {

	@Test
	public void moreGamesOpensThePortalAndTheExitPromptsReturnOrQuit() throws Exception {
		toTitle();
		press(GameScreen.KEY_DOWN_ARROW);
		press(GameScreen.KEY_DOWN_ARROW);
		press(GameScreen.KEY_FIRE);
		assertTrue(logged("http://portal.example/gamecms/go/jpgd"));
		log.removeAllElements();

		press(GameScreen.KEY_UP_ARROW);
		press(GameScreen.KEY_UP_ARROW);
		press(GameScreen.KEY_UP_ARROW);
		// Three up presses land on index 6, which opens the exit prompt (-50).
		assertEquals(6, GameScreen.menuIndex);
		press(GameScreen.KEY_FIRE);
		until(-50, 1);
		frames(2);
		press(GameScreen.KEY_LEFT_SOFT);
		until(0, 1);
		press(GameScreen.KEY_FIRE);
		until(-50, 1);
		press(GameScreen.KEY_RIGHT_SOFT);
		until(-51, 1);
		frames(2);
		down(GameScreen.KEY_LEFT_SOFT);
		assertTrue(logged("http://portal.example/gamecms/go/jpgd"));
		assertNull(GameMIDlet.instance);
	}
}

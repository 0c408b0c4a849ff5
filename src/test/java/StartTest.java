import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {

	@Test
	public void soundPromptSplashesMusicPromptLoadingIntroTitle() throws Exception {
		assertEquals(-5, GameScreen.savedState);
		press(GameScreen.KEY_RIGHT_SOFT);
		assertFalse(GameScreen.soundOn);
		until(-2, 60);
		press(GameScreen.KEY_LEFT_SOFT);
		assertTrue(GameScreen.soundOn);
		until(0, 60);
	}
}

/*
 * Steps through the start-up states from -5 to the title state 0, checking soundOn after each soft
 * key answer and whether music tracks play.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends GameTestBase {

	@Test
	public void soundPromptSplashesMusicPromptLoadingIntroTitleWithMusic() throws Exception {
		assertEquals(-5, GameScreen.savedState);
		// The right soft key answers no, so soundOn stays false until the later left soft key.
		press(GameScreen.KEY_RIGHT_SOFT);
		assertFalse(GameScreen.soundOn);
		until(-3, 1);
		until(-4, 30);
		until(-2, 30);
		press(GameScreen.KEY_LEFT_SOFT);
		assertTrue(GameScreen.soundOn);
		until(18, 20);
		until(0, 30);
		assertEquals(Player.STARTED, trackState(0));

		// 设置: sound off, back on the title no track plays
		press(GameScreen.KEY_UP_ARROW);
		// Four up presses from index 0 wrap round to 3: 0, 6, 5, 4, 3.
		press(GameScreen.KEY_UP_ARROW);
		press(GameScreen.KEY_UP_ARROW);
		press(GameScreen.KEY_UP_ARROW);
		press(GameScreen.KEY_FIRE);
		until(4, 1);
		press(GameScreen.KEY_FIRE);
		assertFalse(GameScreen.soundOn);
		press(GameScreen.KEY_RIGHT_SOFT);
		until(0, 1);
		frames(3);
		for (int i = 0; i < 6; i++) {
			assertTrue(trackState(i) != Player.STARTED);
		}
	}
}

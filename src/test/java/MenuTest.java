/*
 * Drives the title menu with simulated key presses and frame steps, checking the static GameScreen
 * fields menuIndex, savedState and frameCounter, and the player data, after each step.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameTestBase {

	@Test
	public void titleCursorMovesAndNewGameGoesThroughTheStoryToTheStageMap() throws Exception {
		toTitle();
		press(GameScreen.KEY_DOWN_ARROW);
		assertEquals(1, GameScreen.menuIndex);
		press(GameScreen.KEY_UP_ARROW);
		press(GameScreen.KEY_UP_ARROW);
		// Up from index 0 wraps to the last entry, 6, and the next down from 6 wraps back to 0.
		assertEquals(6, GameScreen.menuIndex);
		press(GameScreen.KEY_DOWN_ARROW);
		assertEquals(0, GameScreen.menuIndex);
		press(GameScreen.KEY_FIRE);
		until(7, 1);
		frames(20);
		press(GameScreen.KEY_LEFT_SOFT);
		until(8, 1);
		frames(2);
		// A fresh player has 5 attribute points once the left soft key has taken the game past
		// state 7.
		assertEquals(5, data().player.attributePoints);
	}

	@Test
	public void continueLoadsTheSaveOrStaysOnTheTitleWithoutOne() throws Exception {
		toTitle();
		// Deleting the store named kbz removes any earlier save; the exception thrown when no such
		// store exists is ignored.
		try {
			RecordStore.deleteRecordStore("kbz");
		} catch (Exception e) {
		}
		press(GameScreen.KEY_DOWN_ARROW);
		press(GameScreen.KEY_FIRE);
		frames(2);
		// With no save, choosing index 1 leaves savedState at 0.
		assertEquals(0, GameScreen.savedState);

		newGameToStageMap();
		screen().stageUnlocked[3] = 1;
		data().player.level = 4;
		data().playerClass = 3;
		screen().saveGame();
		newGameToStageMap();
		// Starting another game clears stageUnlocked, so the later value of 1 can only come from
		// the save.
		assertEquals(0, screen().stageUnlocked[3]);

		toTitle();
		press(GameScreen.KEY_DOWN_ARROW);
		press(GameScreen.KEY_FIRE);
		until(8, 2);
		assertEquals(1, screen().stageUnlocked[3]);
		assertEquals(4, data().player.level);
		// The test never sets maxExperience; loading level 4 yields 120.
		assertEquals(120, data().player.maxExperience);
	}

	@Test
	public void helpPagesTurnAndAboutReturnsToTheTitle() throws Exception {
		toTitle();
		for (int i = 0; i < 4; i++) {
			press(GameScreen.KEY_DOWN_ARROW);
		}
		press(GameScreen.KEY_FIRE);
		until(2, 1);
		frames(1);
		press(GameScreen.KEY_RIGHT_ARROW);
		frames(1);
		assertEquals(1, GameScreen.frameCounter);
		press(GameScreen.KEY_RIGHT_ARROW);
		press(GameScreen.KEY_RIGHT_ARROW);
		frames(1);
		// From page 1, two right presses stop at 2, so 2 is the last page; left then steps back to
		// 1.
		assertEquals(2, GameScreen.frameCounter);
		press(GameScreen.KEY_LEFT_ARROW);
		assertEquals(1, GameScreen.frameCounter);
		press(GameScreen.KEY_RIGHT_SOFT);
		until(0, 1);

		press(GameScreen.KEY_DOWN_ARROW);
		press(GameScreen.KEY_FIRE);
		until(3, 1);
		frames(2);
		press(GameScreen.KEY_RIGHT_SOFT);
		until(0, 1);
	}

	@Test
	public void suspendShowsThePauseScreenAndRightSoftResumes() throws Exception {
		toTitle();
		onPhone(new Runnable() {
			public void run() {
				GameMIDlet.instance.pauseApp();
			}
		});
		until(21, 1);
		frames(2);
		press(GameScreen.KEY_LEFT_SOFT);
		// The left soft key changes nothing in the pause state 21.
		assertEquals(21, GameScreen.savedState);
		press(GameScreen.KEY_RIGHT_SOFT);
		assertEquals(0, GameScreen.savedState);
	}
}

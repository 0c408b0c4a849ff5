/*
 * Checks that dialog chapters open at their trigger columns and hold the enemies until they end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DialogTest extends GameTestBase {

	@Test
	public void chapterOneComesBeforeTheHighWallWhichOnlyRunningClimbs() throws Exception {
		newGameToStageMap();
		screen().stageUnlocked[1] = 1;
		strengthen();
		enterStage(1);
		fight(300);
		assertEquals(10, GameScreen.savedState);
		assertEquals(1, GameScreen.chapterIndex);
		assertTrue(data().player.x < 18 * 32);
		skipDialog();

		Fighter p = data().player;
		down(GameScreen.KEY_RIGHT_ARROW);
		frames(30);
		up(GameScreen.KEY_RIGHT_ARROW);
		// Wall column 18 starts at pixel 576 and the player's right probe is at x + 7, so walking
		// stops at 568 on the floor at y 288.
		assertEquals(18 * 32 - 8, p.x);
		assertEquals(288, p.y);

		// A double tap runs, and running into the wall climbs it.
		press(GameScreen.KEY_RIGHT_ARROW);
		down(GameScreen.KEY_RIGHT_ARROW);
		frames(30);
		up(GameScreen.KEY_RIGHT_ARROW);
		assertTrue(p.x > 18 * 32);
	}

	@Test
	public void eachBossStageShowsItsChapterAtTheBossWhoWaitsUntilItEnds() throws Exception {
		newGameToStageMap();
		for (int stage = 6; stage <= 8; stage++) {
			screen().stageUnlocked[stage] = 1;
			strengthen();
			enterStage(stage);
			fight(600);
			assertEquals(10, GameScreen.savedState);
			// Boss stages 6 to 8 show chapters 2 to 4.
			assertEquals(stage - 4, GameScreen.chapterIndex);
			Fighter boss = data().enemies[data().enemies.length - 1];
			assertTrue(boss.boss);
			assertTrue(Math.abs(boss.x - data().player.x) < 240);
			frames(3);
			assertFalse(boss.active);
			skipDialog();
			assertTrue(boss.active);
			toTitle();
			// From the title, fire and then the left soft key return to the stage map for the next
			// stage.
			press(GameScreen.KEY_FIRE);
			press(GameScreen.KEY_LEFT_SOFT);
			until(8, 5);
		}
	}
}

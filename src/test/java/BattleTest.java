/*
 * JUnit tests that play battles through the GameTestBase helpers: they press keys, paint frames,
 * and check fields of GameData, Fighter and GameScreen. States are compared by number. 11 is the
 * battle state the helpers wait for, and 10 is the dialog state that skipDialog pages through.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class BattleTest extends GameTestBase {

	@Test
	public void tutorialDialogHoldsTheEnemiesThenEveryBattleKeyWorks() throws Exception {
		newGameToStageMap();
		press(GameScreen.KEY_FIRE);
		// Entering stage 0 opens chapter 0 first, and its enemy stays still while inactive.
		until(10, 40);
		assertEquals(0, GameScreen.chapterIndex);
		int enemyX = data().enemies[0].x;
		frames(5);
		assertFalse(data().enemies[0].active);
		assertEquals(enemyX, data().enemies[0].x);
		skipDialog();
		assertEquals(11, GameScreen.savedState);
		assertTrue(data().enemies[0].active);
		frames(2);
		assertTrue(data().enemies[0].x < enemyX);

		Fighter p = data().player;
		int x = p.x;
		down(GameScreen.DIGIT_6);
		frames(5);
		// Walking covers 4 pixels a frame, so 20 over 5 frames.
		assertEquals(x + 20, p.x);
		up(GameScreen.DIGIT_6);
		frames(8);
		x = p.x;
		// A press followed by a hold within 5 ticks counts as a double tap, so the player runs.
		press(GameScreen.KEY_RIGHT_ARROW);
		down(GameScreen.KEY_RIGHT_ARROW);
		frames(3);
		up(GameScreen.KEY_RIGHT_ARROW);
		assertTrue(p.x >= x + 20);

		int ground = p.y;
		press(GameScreen.KEY_UP_ARROW);
		frames(3);
		// The rise over 3 frames is 12 + 10 + 8 = 30 pixels, and 20 more frames are enough to
		// land.
		assertTrue(p.y < ground - 20);
		frames(20);
		assertEquals(ground, p.y);

		int view = Viewport.originY;
		down(GameScreen.KEY_DOWN_ARROW);
		frames(1);
		// Looking down moves the camera target 120 pixels lower.
		assertTrue(Viewport.originY > view);
		up(GameScreen.KEY_DOWN_ARROW);
		frames(1);
		assertEquals(view, Viewport.originY);

		press(GameScreen.DIGIT_5);
		frames(1);
		assertEquals(Fighter.ATTACK, p.actionState);

		x = p.x;
		press(GameScreen.DIGIT_0);
		// The dash covers its full 64 pixels here because no wall is in the way.
		frames(1);
		assertEquals(x + 64, p.x);
	}

	@Test
	public void enemiesFightBackUntilThePlayerFallsAndTheContinuePromptAnswersBothWays() throws Exception {
		newGameToStageMap();
		enterStage(0);
		// Low life and no dodge let the enemies kill the player while the loop only walks toward
		// them.
		data().player.life = 10;
		data().player.dodge = 0;
		for (int i = 0; i < 300 && GameScreen.savedState == 11; i++) {
			Fighter t = nearestLiving();
			int key = t.x > data().player.x ? GameScreen.KEY_RIGHT_ARROW : GameScreen.KEY_LEFT_ARROW;
			if (Math.abs(t.x - data().player.x) > 30) {
				down(key);
				frames(2);
				up(key);
			} else {
				frames(1);
			}
		}
		assertEquals(14, GameScreen.savedState);
		until(12, 25);
		assertEquals(Fighter.DOWN, data().player.actionState);
		until(13, 40);
		// frameCounter is moved to 0 before confirming, which leads back to the stage map (8).
		// Moving it to 1 leads through state 18 to the title (0).
		while (GameScreen.frameCounter != 0) {
			press(GameScreen.KEY_UP_ARROW);
		}
		press(GameScreen.KEY_FIRE);
		until(8, 1);

		enterStage(0);
		data().player.life = 0;
		until(13, 80);
		while (GameScreen.frameCounter != 1) {
			press(GameScreen.KEY_DOWN_ARROW);
		}
		press(GameScreen.KEY_FIRE);
		until(18, 1);
		until(0, 25);
	}

	@Test
	public void levelUpPointsAreSpentOnTheCharacterAndSkillScreens() throws Exception {
		newGameToStageMap();
		enterStage(0);
		// Exactly one level's worth: 30 experience at level 1.
		data().gainExperience(data().player.maxExperience);
		Fighter p = data().player;
		assertEquals(2, p.level);
		assertEquals(10, p.attributePoints);
		assertEquals(1, p.skillPoints);

		press(GameScreen.KEY_RIGHT_SOFT);
		until(15, 1);
		frames(1);
		press(GameScreen.KEY_FIRE);
		assertEquals(5, p.constitution);
		assertEquals(50, p.life);
		assertEquals(9, p.attributePoints);
		press(GameScreen.KEY_DOWN_ARROW);
		press(GameScreen.KEY_FIRE);
		assertEquals(7, p.strength);
		assertEquals(17, p.attack);
		frames(1);
		press(GameScreen.KEY_RIGHT_ARROW);
		until(17, 1);
		frames(1);
		press(GameScreen.KEY_DOWN_ARROW);
		frames(1);
		press(GameScreen.KEY_FIRE);
		assertEquals(1, GameScreen.skillLevels[1]);
		assertEquals(0, p.skillPoints);
		press(GameScreen.KEY_RIGHT_ARROW);
		assertEquals(2, GameScreen.menuIndex);
		press(GameScreen.KEY_FIRE);
		assertEquals(0, GameScreen.skillLevels[16]);
		frames(1);
		press(GameScreen.KEY_RIGHT_SOFT);
		until(11, 1);

		int magic = p.magic;
		// With only skill 1 learned, the cycle key selects it and 9 casts it for 3 magic, spawning
		// one shot.
		press(GameScreen.DIGIT_7);
		press(GameScreen.DIGIT_9);
		frames(1);
		assertEquals(1, p.skill);
		assertEquals(magic - 3, p.magic);
		assertEquals(1, data().shots.size());
	}

	@Test
	public void battleMenuReturnsToTheGameOrToTheTitle() throws Exception {
		newGameToStageMap();
		enterStage(0);
		press(GameScreen.KEY_LEFT_SOFT);
		until(19, 1);
		frames(2);
		press(GameScreen.KEY_FIRE);
		until(11, 1);

		// Each menu target is reached by i + 2 down presses. -50 is answered with the left soft
		// key and the others with the right, and each returns to the menu (19).
		int[] screens = { 4, 2, 3, -50 };
		for (int i = 0; i < screens.length; i++) {
			press(GameScreen.KEY_LEFT_SOFT);
			for (int j = 0; j <= i + 1; j++) {
				press(GameScreen.KEY_DOWN_ARROW);
			}
			press(GameScreen.KEY_FIRE);
			until(screens[i], 1);
			frames(2);
			press(screens[i] == -50 ? GameScreen.KEY_LEFT_SOFT : GameScreen.KEY_RIGHT_SOFT);
			until(19, 1);
			press(GameScreen.KEY_FIRE);
			until(11, 1);
		}

		press(GameScreen.KEY_LEFT_SOFT);
		press(GameScreen.KEY_DOWN_ARROW);
		press(GameScreen.KEY_FIRE);
		until(100, 1);
		frames(2);
		press(GameScreen.KEY_RIGHT_SOFT);
		until(19, 1);
		press(GameScreen.KEY_DOWN_ARROW);
		press(GameScreen.KEY_FIRE);
		until(100, 1);
		press(GameScreen.KEY_FIRE);
		until(0, 30);
	}

	@Test
	public void eachStagePlaysItsTrackWhenSoundIsOn() throws Exception {
		GameScreen.soundOn = true;
		newGameToStageMap();
		screen().stageUnlocked[2] = 1;
		enterStage(2);
		// Reads the track players through reflection. Stage 2 plays track 4, not track 1.
		assertEquals(Player.STARTED, trackState(4));
		assertTrue(trackState(1) != Player.STARTED);
	}
}

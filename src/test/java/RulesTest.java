/*
 * Checks lower-level rules directly: queued Drawer calls painted into an offscreen image, the
 * stage map marker staying inside the viewport, Fighter damage through strike, and skills cast
 * with digit keys. Fields are changed inside onPhone runnables, and key presses and frame steps
 * come from GameTestBase.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest extends GameTestBase {

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB, so the alpha byte is masked off to compare plain RGB values.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void queuedDrawsLandByDepthAndRegionsStopAtTheImageEdge() throws Exception {
		toTitle();
		final Image image = Image.createImage(240, 320);
		onPhone(new Runnable() {
			public void run() {
				GameMIDlet.instance.pauseApp();
				Drawer.draw((byte) 1, 0, 0, 20, 20, true, 20, 0xFF0000, 9);
				Drawer.draw((byte) 1, 10, 10, 20, 20, true, 20, 0x00FF00, 1);
				// image 45 is 91 wide: only 11 of the 20 columns asked for exist
				Drawer.draw(45, 100, 0, 80, 0, 20, 11, 20, (byte) 0, 1);
				screen().paint(image.getGraphics());
			}
		});
		// Both squares cover (15,15), and red, queued with depth 9, shows there over green, queued
		// with depth 1.
		assertEquals(0xFF0000, pixel(image, 15, 15));
		assertEquals(0x00FF00, pixel(image, 25, 25));
		// x=105 lies within the 11 existing columns, 100 to 110; x=115 lies past them and stays
		// black.
		assertEquals(0xFFFFFF, pixel(image, 105, 5));
		assertEquals(0x000000, pixel(image, 115, 5));
	}

	@Test
	public void stageMapFollowsTheSelectedMarker() throws Exception {
		newGameToStageMap();
		for (int stage = 0; stage < 9; stage++) {
			frames(1);
			int x = GameScreen.stagePositions[stage][0];
			// Each marker x, with 12 added, must lie between Viewport.originX and Viewport.mapX.
			assertTrue(x >= Viewport.originX && x + 12 <= Viewport.mapX);
			press(GameScreen.KEY_RIGHT_ARROW);
		}
	}

	@Test
	public void hitsMissByDodgeDoubleByCritAndAreLessenedByDefense() throws Exception {
		newGameToStageMap();
		enterStage(0);
		onPhone(new Runnable() {
			public void run() {
				Fighter p = data().player;
				Fighter e = data().enemies[0];
				// map0.txt ends without a newline: its bottom row still counts
				assertEquals(16, data().viewport.stageLimits[1]);
				e.dodge = 100;
				data().strike(p, e, 20);
				// With dodge 100 the 20-point hit misses, so life stays at its starting 30.
				assertEquals(30, e.life);
				e.dodge = 0;
				e.defense = 10;
				p.crit = 0;
				e.actionState = Fighter.ATTACK;
				data().strike(p, e, 20);
				// Against defense 10 with no crit, the 20-point hit takes 15, leaving 15;
				// experience comes only with the kill.
				assertEquals(15, e.life);
				assertEquals(0, p.experience);
				p.crit = 100;
				data().strike(p, e, 10);
				assertEquals(0, e.life);
				assertEquals(10, p.experience);
			}
		});
	}

	@Test
	public void skillsNeedLearningAndMagicRiseByLevelAndCharmHoldsEnemiesOnScreen() throws Exception {
		newGameToStageMap();
		enterStage(0);
		final Fighter p = data().player;
		final Fighter e = data().enemies[0];
		onPhone(new Runnable() {
			public void run() {
				e.active = false;
				e.x = p.x + 30;
				e.life = 1000;
				e.dodge = 0;
				e.defense = 0;
				p.crit = 0;
				p.facing = 1;
			}
		});
		// Skill 4 is not learned yet, so pressing 7 then 9 leaves skill at 0 and magic at 25.
		press(GameScreen.DIGIT_7);
		press(GameScreen.DIGIT_9);
		frames(1);
		assertEquals(0, p.skill);
		assertEquals(25, p.magic);

		GameScreen.skillLevels[4] = 1;
		press(GameScreen.DIGIT_7);
		press(GameScreen.DIGIT_9);
		frames(5);
		assertEquals(4, p.skill);
		assertEquals(10, p.magic);
		assertEquals(1000 - 45, e.life);
		// Magic is now 10, less than the 15 the last cast used, so this cast deals no damage.
		press(GameScreen.DIGIT_9);
		frames(5);
		assertEquals(1000 - 45, e.life);

		GameScreen.skillLevels[4] = 2;
		p.magic = 25;
		press(GameScreen.DIGIT_9);
		frames(5);
		// At skill level 2 the same cast takes 54 instead of 45.
		assertEquals(1000 - 45 - 54, e.life);

		GameScreen.skillLevels[16] = 1;
		p.bonusDamage = 5;
		press(GameScreen.DIGIT_7);
		press(GameScreen.DIGIT_9);
		frames(1);
		assertEquals(16, p.skill);
		assertEquals(24, e.hold);
		// Charm sets hold to 24 on enemy 0, 30 pixels ahead, but leaves enemies[2] at 0.
		assertEquals(0, data().enemies[2].hold);
	}
}

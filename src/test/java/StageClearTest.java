/*
 * Plays stages with fight and checks what a clear saves and unlocks, including stage 8, whose
 * dialog with chapterIndex 4 comes between two fights, and the state chain that ends back at 0.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageClearTest extends GameTestBase {

	@Test
	public void clearingAStageSavesAndOpensTheNextOnTheStageMap() throws Exception {
		newGameToStageMap();
		enterStage(0);
		fight(400);
		assertEquals(12, GameScreen.savedState);
		assertEquals(1, data().progress);
		assertEquals(2, data().player.level);
		until(8, 60);
		assertEquals(1, screen().stageUnlocked[1]);
		RecordStore store = RecordStore.openRecordStore("kbz", false);
		// The first byte of record 1 in the kbz store is expected to be 1 after the clear.
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();

		press(GameScreen.KEY_RIGHT_ARROW);
		press(GameScreen.KEY_RIGHT_ARROW);
		press(GameScreen.KEY_FIRE);
		frames(1);
		// Stage 2 is still locked, so fire stays in state 8; stage 1 is open, and fire there
		// reaches state 6.
		assertEquals(8, GameScreen.savedState);
		press(GameScreen.KEY_LEFT_ARROW);
		press(GameScreen.KEY_FIRE);
		until(6, 1);
		assertEquals(1, data().progress);
	}

	@Test
	public void clearingTheLastStageShowsTheEndingThenTheTitle() throws Exception {
		newGameToStageMap();
		screen().stageUnlocked[8] = 1;
		strengthen();
		enterStage(8);
		fight(600);
		assertEquals(10, GameScreen.savedState);
		assertEquals(4, GameScreen.chapterIndex);
		skipDialog();
		fight(600);
		assertEquals(12, GameScreen.savedState);
		assertEquals(9, data().progress);
		until(7, 60);
		until(20, 400);
		until(18, 120);
		until(0, 30);
	}
}

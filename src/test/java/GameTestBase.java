import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** Starts the game once in MicroEmulator's headless phone and drives it on the phone's event thread. */
public abstract class GameTestBase {

	static boolean started;

	/** What the phone logged, platform requests among it. */
	static Vector log = new Vector();

	@BeforeClass
	public static void startPhone() throws Exception {
		// The phone starts once per JVM, and later test classes share it along with whatever game
		// state it was left in.
		if (!started) {
			started = true;
			Logger.addAppender(new LoggerAppender() {
				public void append(LoggingEvent event) {
					log.addElement(event.getMessage());
				}
			});
			Headless.main(new String[] { "--appclassloader", "system", "--device",
					"org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "GameMIDlet" });
		}
	}

	static GameScreen screen() {
		return GameScreen.instance;
	}

	static GameData data() {
		return GameScreen.instance.gameData;
	}

	/** Runs r on the event thread, between two frames; what it throws is thrown here. */
	static void onPhone(final Runnable r) throws Exception {
		final Object done = new Object();
		final Throwable[] failed = { null };
		final boolean[] ran = { false };
		synchronized (done) {
			Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
				public void run() {
					try {
						r.run();
					} catch (Throwable t) {
						failed[0] = t;
					}
					synchronized (done) {
						ran[0] = true;
						done.notifyAll();
					}
				}
			});
			while (!ran[0]) {
				done.wait(5000);
			}
		}
		if (failed[0] instanceof Error) {
			throw (Error) failed[0];
		}
		if (failed[0] != null) {
			// Any other throwable is cast to Exception here.
			throw (Exception) failed[0];
		}
	}

	static void press(final int key) throws Exception {
		down(key);
		up(key);
	}

	static void down(final int key) throws Exception {
		onPhone(new Runnable() {
			public void run() {
				screen().keyPressed(key);
			}
		});
	}

	static void up(final int key) throws Exception {
		onPhone(new Runnable() {
			public void run() {
				screen().keyReleased(key);
			}
		});
	}

	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			screen().repaint();
			screen().serviceRepaints();
		}
	}

	/** Paints frames until the game is in the given state. */
	static void until(int state, int maxFrames) throws Exception {
		for (int i = 0; i < maxFrames && GameScreen.savedState != state; i++) {
			frames(1);
		}
		org.junit.Assert.assertEquals(state, GameScreen.savedState);
	}

	static boolean logged(String text) throws Exception {
		// This polls for about a second, because log messages can arrive from another thread.
		for (int i = 0; i < 50; i++) {
			for (int j = 0; j < log.size(); j++) {
				if (String.valueOf(log.elementAt(j)).indexOf(text) >= 0) {
					return true;
				}
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Title → 开始游戏 → story → stage map. */
	static void newGameToStageMap() throws Exception {
		toTitle();
		press(GameScreen.KEY_FIRE);
		until(7, 5);
		press(GameScreen.KEY_LEFT_SOFT);
		until(8, 5);
	}

	/** From the stage map into the selected stage's battle, pages through a dialog at its start. */
	static void enterStage(int stage) throws Exception {
		// The selection is only ever moved right.
		while (GameScreen.selectedStage < stage) {
			press(GameScreen.KEY_RIGHT_ARROW);
		}
		press(GameScreen.KEY_FIRE);
		until(11, 40);
		// One more frame lets a stage-start dialog begin before skipDialog checks for it.
		frames(1);
		skipDialog();
	}

	static void skipDialog() throws Exception {
		for (int i = 0; i < 100 && GameScreen.savedState == 10; i++) {
			press(GameScreen.DIGIT_5);
			frames(5);
		}
	}

	static Fighter nearestLiving() {
		Fighter best = null;
		for (int i = 0; i < data().enemies.length; i++) {
			Fighter e = data().enemies[i];
			if (e.life > 0 && (best == null
					|| Math.abs(e.x - data().player.x) < Math.abs(best.x - data().player.x))) {
				best = e;
			}
		}
		return best;
	}

	/** Makes the player strong enough to clear a late stage quickly. */
	static void strengthen() {
		data().player.strength = 200;
		data().player.constitution = 200;
		data().player.recalculate();
	}

	/** Walks to the nearest enemy and strikes until the battle leaves state 11. */
	static void fight(int maxSteps) throws Exception {
		for (int i = 0; i < maxSteps && GameScreen.savedState == 11; i++) {
			Fighter t = nearestLiving();
			if (t == null) {
				frames(1);
				continue;
			}
			int dx = t.x - data().player.x;
			int key = dx > 0 ? GameScreen.KEY_RIGHT_ARROW : GameScreen.KEY_LEFT_ARROW;
			// Beyond 30 pixels the helper walks. If two frames gain no ground, it jumps.
			if (Math.abs(dx) > 30) {
				int before = data().player.x;
				down(key);
				frames(2);
				if (data().player.x == before) {
					// a step in the way: jump onto it
					press(GameScreen.KEY_UP_ARROW);
					frames(8);
				}
				up(key);
			} else {
				// It turns to face the enemy first, because attacks reach only forward.
				if ((dx > 0) != (data().player.facing > 0)) {
					press(key);
				}
				press(GameScreen.DIGIT_5);
				frames(4);
			}
		}
	}

	/** State of one of MidiPlayer's tracks. */
	static int trackState(int track) throws Exception {
		// players is private, so it is read through reflection.
		java.lang.reflect.Field players = MidiPlayer.class.getDeclaredField("players");
		players.setAccessible(true);
		return ((javax.microedition.media.Player[]) players.get(null))[track].getState();
	}

	/** Back to the title menu, as the game's own 返回主菜单 does. */
	static void toTitle() throws Exception {
		onPhone(new Runnable() {
			public void run() {
				// State 18 leads on to the title, state 0.
				GameScreen.setState((byte) 18);
				GameScreen.menuIndex = 0;
			}
		});
		until(0, 40);
		frames(1);
	}
}

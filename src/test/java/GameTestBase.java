import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator's headless phone and drives it on the phone's event thread. */
public abstract class GameTestBase {

	static boolean started;

	@BeforeClass
	public static void startPhone() throws Exception {
		if (!started) {
			started = true;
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

	/** Runs r on the event thread, between two frames. */
	static void onPhone(final Runnable r) throws Exception {
		final Object done = new Object();
		final boolean[] ran = { false };
		synchronized (done) {
			Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
				public void run() {
					r.run();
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

	/** Back to the title menu, as the game's own 返回主菜单 does. */
	static void toTitle() throws Exception {
		onPhone(new Runnable() {
			public void run() {
				GameScreen.setState((byte) 18);
				GameScreen.menuIndex = 0;
			}
		});
		until(0, 40);
	}
}

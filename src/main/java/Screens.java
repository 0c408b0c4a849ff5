/*
 * Draws full-screen yes/no prompts in screen coordinates and answers the sound prompt. init wraps
 * each message into lines with GameScreen.splitText. It must run before any draw, since drawPrompt
 * reads those lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** 声音设置与退出确认等提示画面，使用屏幕坐标 */
public final class Screens {

	static final String[] messages = { "是否开启声音", "确定退出游戏吗?", "是否查看更多游戏" };

	/** 各提示按屏幕宽度分好的行 */
	static Vector[] messageLines;

	private Screens() {
	}

	public static void init() {
		messageLines = new Vector[messages.length];
		for (int i = 0; i < messages.length; i++) {
			messageLines[i] = GameScreen.instance.splitText(messages[i],
					GameScreen.MAX_LINE_CHARS);
		}
	}

	private static void drawPrompt(Graphics g, int message, String left,
			String right) {
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
		Vector lines = messageLines[message];
		// Lines are centred and stacked 25 pixels apart, starting at y 130.
		for (int i = 0; i < lines.size(); i++) {
			Drawer.draw(Drawer.TEXT, (String) lines.elementAt(i),
					GameScreen.SCREEN_WIDTH / 2, 130 + i * 25,
					Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 50);
		}
		drawYesNo(left, right);
	}

	public static void drawSoundSetting(Graphics g) {
		drawPrompt(g, 0, "是", "否");
	}

	public static void handleKey(int keyCode) {
		// The left soft key, fire or 5 turns sound on, and the right soft key turns it off. Both
		// continue to the first splash, and other keys are ignored.
		switch (keyCode) {
		case GameScreen.KEY_LEFT_SOFT:
		case GameScreen.KEY_FIRE:
		case GameScreen.DIGIT_5:
			GameScreen.soundOn = true;
			GameScreen.setState(GameScreen.STATE_FIRST_SPLASH);
			break;
		case GameScreen.KEY_RIGHT_SOFT:
			GameScreen.soundOn = false;
			GameScreen.setState(GameScreen.STATE_FIRST_SPLASH);
			break;
		default:
			break;
		}
	}

	public static void drawLoadConfirm(Graphics g) {
		drawPrompt(g, 1, "返回", "退出");
	}

	public static void drawSaveConfirm(Graphics g) {
		drawPrompt(g, 2, "是", "否");
	}

	public static void drawExitConfirm(Graphics g) {
		drawPrompt(g, 2, "是", "返回");
	}

	/** 左右软键的提示文字 */
	public static void drawYesNo(String left, String right) {
		// Labels sit 3 pixels inside the bottom corners, on the same sides as the soft keys.
		Drawer.draw(Drawer.TEXT, left, 3, GameScreen.SCREEN_HEIGHT - 3,
				Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 1000);
		Drawer.draw(Drawer.TEXT, right, GameScreen.SCREEN_WIDTH - 3,
				GameScreen.SCREEN_HEIGHT - 3, Graphics.BOTTOM | Graphics.RIGHT,
				0xFFFFFF, 1000);
	}
}

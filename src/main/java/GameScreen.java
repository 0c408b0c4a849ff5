/*
 * Runs the game as a state machine on a full-screen MIDP canvas. The static savedState selects
 * what paint draws each frame and how keyPressed reacts to keys. setState records the old state in
 * previousState and zeroes frameCounter, which each state reuses as its own timer, page number or
 * cursor. Most drawing is queued through Drawer with a priority; paint sorts and flushes the queue
 * at the end of each frame, then draws the dialog box directly on top. Progress, attributes, skill
 * levels and unlocked stages are written to a record store by saveGame and read back in the same
 * order by loadGame, while hideNotify parks the game in a pause state that remembers the
 * interrupted one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas {

	/**
	 * Shared font for all text; drawText also uses it to estimate how wide a scrolling hint is.
	 */
	protected final static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Logical screen size; every layout offset and the viewport clamp in drawLoadingProgress
	 * assume 240 by 320.
	 */
	public static final int SCREEN_WIDTH = 240;

	public static final int SCREEN_HEIGHT = 320;
	/**
	 * Arrow, soft and fire keys arrive as negative device key codes, so they can share one switch
	 * with the positive digit codes below.
	 */
	public static final int KEY_UP_ARROW = -1;

	public static final int KEY_DOWN_ARROW = -2;

	public static final int KEY_LEFT_ARROW = -3;

	public static final int KEY_RIGHT_ARROW = -4;

	public static final int KEY_LEFT_SOFT = -6;

	public static final int KEY_RIGHT_SOFT = -7;

	public static final int KEY_FIRE = -5;
	/**
	 * The digit constants equal the character codes of '0' to '9', which is what number keys
	 * deliver to keyPressed.
	 */
	public static final byte DIGIT_0 = 48;

	public static final byte DIGIT_1 = 49;

	public static final byte DIGIT_2 = 50;

	public static final byte DIGIT_3 = 51;

	public static final byte DIGIT_4 = 52;

	public static final byte DIGIT_5 = 53;

	public static final byte DIGIT_6 = 54;

	public static final byte DIGIT_7 = 55;

	public static final byte DIGIT_8 = 56;

	public static final byte DIGIT_9 = 57;
	public static final byte KEY_STAR = 42;

	public static final byte KEY_HASH = 35;
	/**
	 * Negative codes are the startup, splash and confirm screens; paint and keyPressed each switch
	 * on these values.
	 */
	protected final static byte STATE_SOUND_SETTING = -5;
	protected final static byte STATE_SECOND_SPLASH = -4;
	protected final static byte STATE_FIRST_SPLASH = -3;
	protected final static byte STATE_MUSIC_PROMPT = -2;
	protected final static byte STATE_LOADING_PROMPT = -1;
	protected final static byte STATE_TITLE = 0;
	protected final static byte STATE_INTRO = 18;


	protected final static byte STATE_STORY = 1;

	protected final static byte STATE_HELP = 2;

	protected final static byte STATE_ABOUT = 3;

	protected final static byte STATE_SETTINGS = 4;

	protected final static byte STATE_CREDITS = 5;

	protected final static byte STATE_BATTLE_PREP = 6;

	protected final static byte STATE_STORY_SCROLL = 7;

	protected final static byte STATE_STAGE_SELECT = 8;

	protected final static byte STATE_STAGE_ENTRY = 9;
	protected final static byte STATE_DIALOG = 10;
	protected final static byte STATE_BATTLE = 11;


	protected final static byte STATE_FADE = 12;


	protected final static byte STATE_CONTINUE_PROMPT = 13;


	protected final static byte STATE_DEATH = 14;

	protected final static byte STATE_CHARACTER_SCREEN = 15;


	protected final static byte STATE_LOAD_MENU = 16;

	protected final static byte STATE_SKILL_SCREEN = 17;


	protected final static byte STATE_GAME_MENU = 19;
	protected final static byte STATE_ENDING = 20;


	protected final static byte STATE_PAUSE = 21;


	protected final static byte STATE_LOAD_CONFIRM = -50;


	protected final static byte STATE_SAVE_CONFIRM = -51;

	protected final static byte STATE_EXIT_CONFIRM = -52;

	/**
	 * The value 100 is also the return-to-title prompt handled by the "case 100" branches, and
	 * drawSplashImage passes it to keyPressed as a key code to advance a splash.
	 */
	protected final static byte STATE_SPLASH = 100;
	/**
	 * savedState is the current state, and previousState is the one before the last setState. Some
	 * screens also overwrite previousState while painting, so that leaving help, about or settings
	 * returns to the title or the in-game menu.
	 */
	static byte savedState = STATE_SOUND_SETTING;
	static byte previousState = STATE_SOUND_SETTING;

	/**
	 * Reset to 0 by every setState, so a new state always starts its animation, page or cursor
	 * from zero.
	 */
	static int frameCounter = 0;
	/**
	 * Shared cursor for the title menu, the in-game menu, the attribute rows and the skill grid
	 * slots; the key handlers reset it when they switch between these.
	 */
	static int menuIndex = 0;

	/**
	 * Incremented once per paint; tickCount / 2 % 2 gives the two-tick blink used by the cursors
	 * and the dialog arrow.
	 */
	public static int tickCount = 0;
	static boolean soundOn;
	static MidiPlayer musicPlayer = new MidiPlayer();
	static GameScreen instance;
	GameData gameData;
	/**
	 * drawStatRow looks a label up here and uses its index times 11 as the source row in the label
	 * strip, so this order must match the image rows.
	 */
	String statNames[] = { "力量", "体质", "敏捷", "感知", "幸运", "等级", "经验", "生命", "魔法", "攻击", "闪避", "必杀", "防御" };

	/**
	 * On the character screen this is set after a point is spent, so the next paint shows the
	 * pressed plus icon once and then clears it. On the skill screen it means the cursor is inside
	 * the grid rather than on the tab bar.
	 */
	boolean selectionActive;
	/**
	 * Indexed by menuIndex 0 to 4 on the character screen, in the same row order as the attribute
	 * panel and the spend-point switch.
	 */
	String attributeHints[] = { "1点体质等于10点生命值",
			"力量决定攻击的高底,同时影响防御力", "1点感知等于5点魔法值",
			"敏捷同时影响攻击与闪避率", "幸运影响暴击率的成长"
	};
	/**
	 * Position of the scrolling hint text, in map coordinates; resetTextCursor puts it just past
	 * the right edge of the view.
	 */
	static int textCursorX;
	static int textCursorY;
	/**
	 * The skill grid is three columns wide; with 15 slots that gives five rows.
	 */
	int skillColumns = 3;

	/**
	 * Indexed by skill id, not by grid slot; empty strings belong to ids that have no skill.
	 */
	String skillDescriptions[] = {
			"",
			"手里剑：剑头染有毒汁，远距离攻击暗器，每等级提升20%伤害。",
			"豪火球之术：以卓罗提炼，从口中发中一发大火球,攻守兼备,每等级提升20%伤害。",
			"",
			"千鸟：将精神力集中于手掌，以达一击杀敌的雷系攻击，每等级提升20%伤害。",
			"强化体质：增加你的基础体质，每等级增加2点。",
			"强化力量：增加你的基础力量，每等级增加2点。",
			"强化感知：增加你的基础感知，每等级增加2点。",
			"强化敏捷 ：增加你的基础敏捷，每等级增加2点。",
			"强化幸运：增加你的基础幸运，每等级增加2点。", "", "", "", "", "",
			"",
			"色诱术：基本的忍术，诱惑敌人两秒，每等级提升0.5秒效果。",
			"",
			"",
			"",
	};
	/**
	 * Maps each grid slot to a skill id, with -1 marking an empty slot that findNextCell steps
	 * over. For example, slot 2 holds skill 16.
	 */
	byte slotSkillIds[] = { 1, -1, 16, 4, -1,
			2, 5, -1, 6, 7,
			-1, 8, -1, 9, -1,
	};
	/**
	 * Levels indexed by skill id and capped at 5 by the skill screen. saveGame and loadGame move
	 * this array raw by its length, so changing its size changes the record layout.
	 */
	static byte skillLevels[]
	= {
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0, 0, 0, 0, 0, 0, 0, 0,
	};
	private final static String aboutLines[] = { "开发商：", "示例", "工作室", "客服电话:", "000-00000000", "客服邮箱：",
			"support@mail.example", "示例作者为公司", "疾风忍者传游戏", "的软件著作权人", "版本号:V1.0.0" };

	static final String[] storyLines = { "游戏背景",

			"这里是最热血的少",
			"年漫画、最热血的",
			"打斗、最热血的色",

			"诱术，这是一个忍",
			"者的世界。忍者这",
			"个职业，就像Hunter",

			"XHunter里的猎人",
			"、OnePiece里的",
			"海盗一样，是少年",

			"们的梦想不过，这",
			"回的主角是一名忍",
			"者学校中未毕业，",

			"被称为万年吊车尾",
			"的“差生”。首先",
			"帮助主角毕业，然",

			"后向着你少年的梦",
			"想去前进吧！！！",

			"按键说明",
			"方向键左/数字",
			"键4:向左移动",

			"方向键右/数字",
			"键6:向右移动",
			"方向键上/数字",

			"键2:向上跳",
			"方向键下:预览视角",
			"数字键5:普通攻击",

			"数字键7:技能切换",
			"数字键9:必杀",
			"数字键0:顺光",

			"左软键:中途菜单",
			"右软键:属性技能菜单"
	};
	/**
	 * Recomputed on every paint of the help screen; the help key handler reads it to clamp page
	 * turns.
	 */
	private int pageCount;
	int spareCounter = 0;
	/**
	 * In this class only its length is read, to wrap the in-game menu cursor over six entries.
	 */
	String[] menuOptions = { "返回游戏", "返回菜单", "帮助", "关于", "设置", "退出"
	};

	/**
	 * battleStarted is set when a stage is entered. returnState is the state that hideNotify
	 * interrupted. pausedFlag stops a second hideNotify from overwriting returnState.
	 */
	boolean battleStarted;
	byte returnState;
	boolean pausedFlag;
	/**
	 * storyComplete chooses the final text in drawEndingText and sends the next confirm to the
	 * ending instead of stage select. dialogFinished starts the scroll to the next dialog line.
	 */
	boolean storyComplete;
	boolean dialogFinished;
	/**
	 * dialogLine is the first visible wrapped line of the current entry. chapterIndex selects a
	 * dialog group and dialogIndex selects an entry within it.
	 */
	static int dialogLine;
	static byte chapterIndex;
	static byte dialogIndex;
	static final int playerClass = 1;
	static final int MAX_LINE_CHARS = 8;
	final static byte skillPointsPerLevel = 1;

	/**
	 * Parallel to dialogTexts, with the same outer and inner lengths; each byte picks a portrait
	 * case in drawPortrait. loadDialogData replaces both arrays together.
	 */
	byte[][] dialogSpeakers = { { 0x04 },
			{ 0x04 },
			{ 0x00, 0x01, 0x00, 0x01 },
			{ 0x01, 0x03, 0x01, 0x03 },
			{ 0x02, 0x01, 0x02 },
	};
	String[][] dialogTexts = {
			{ "依鲁卡:做为一名忍者,首先要熟悉攻击技能.5键:普通攻击.7键:技能切换.9键:技能释放.0键:顺光.效果怎么样用用就知道了,前面有敌人,上吧!" },
			{ "依鲁卡:注意到了吗?连续两次按下左或右方向键可以快速奔跑,这堵高墙可以奔跑冲刺上去!" },
			{ "手鞠:你是木叶的忍者吗?咱们玩一玩!", "鸣人:准备潜入我们村子么?你想怎么样?",
					"手鞠:吵死了!到底是我问你还是你问我?给我安静点,臭小子!", "鸣人:看来是沟通不了了.那么,要上了!!!" },
			{ "鸣人:猪啊......", "丁次:我不是猪!人家只是胖的可爱点,竟然这么侮辱我,不可原谅!",
					"鸣人:- -||| 等等,等等...",
					"丁次:说什么也没用了,以后说话小心点!还有,我不是猪!!!" },
			{ "牙:喂,喂!在此停下,鸣人,打败我你才能算的上一名合格的忍者,知道吗?",
					"鸣人:正合我意,我早晚也将是成为火影的男人,来吧!",
					"牙:切!口气这么狂,看我怎么收拾你!" }

	};
	static boolean dialogLoaded;
	byte currentSlot;
	/**
	 * Fade grid: 8 columns of 240 / 8 = 30 pixel cells and 320 / 30 + 1 = 11 rows, so the partial
	 * bottom row is covered too. Each row has one counter, and each row starts growing one frame
	 * after the row above it.
	 */
	byte gridCols = 8;
	byte gridRowStep = 1;
	byte gridRows = 3;
	int cellSize = SCREEN_WIDTH / gridCols;
	int gridCellCount = (SCREEN_HEIGHT / cellSize) + 1;
	int[] cellFillCounters = new int[gridCellCount];
	/**
	 * The threshold is 11 * 1 + 15 + 2 = 28 on row 0. A cell is full at counter 15, which the last
	 * row reaches when row 0 is near 25, so the screen is covered before the fade ends.
	 */
	int fadeThreshold = ((gridCellCount * gridRowStep)) + (cellSize / 2) + 2;
	/**
	 * stageNames, stageUnlocked (1 open, 0 locked), stageIds and stagePositions are all indexed by
	 * selectedStage and must stay the same length, nine entries.
	 */
	final String[] stageNames = { "海边的桥", "山路", "山洞",
			"平原1", "平原2", "平原3", "木叶村口", "木叶村大街", "火影办公室" };
	byte[] stageUnlocked = { 1, 0, 0,
			0, 0,
			0, 0, 0, 0 };
	final byte[] stageIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * Map coordinates of each stage marker; the viewport scrolls to them, so x can exceed the
	 * 240-pixel screen width.
	 */
	final static short stagePositions[][] = {
			{ 20, 70 }, { 85, 55 }, { 115, 75 }, { 145, 85 }, { 180, 65 },
			{ 220, 90 }, { 260, 75 }, { 313, 85, },
			{ 313, 50, }, };

	static int selectedStage = 0;

	/**
	 * Opened by openRecordStore at the start of every save or load and closed again before that
	 * method returns normally.
	 */
	RecordStore recordStore;

	/**
	 * The static instance is assigned before GameData and Screens are built.
	 */
	public GameScreen() {
		setFullScreenMode(true);
		instance = this;
		gameData = new GameData();
		Screens.init();

	}

	/**
	 * The splash image is chosen by state and loaded each frame. Paints 1 to 20 draw it centred on
	 * white, and the 21st call feeds code 100 to keyPressed, which the splash states treat as any
	 * key.
	 */
	private void drawSplashImage(Graphics g, int state) {
		Image splashImage = null;
		switch (state) {
		case STATE_SOUND_SETTING:
			splashImage = Drawer.loadImage(14);
			break;
		case STATE_SECOND_SPLASH:
			splashImage = Drawer.loadImage(3);
			break;
		case STATE_FIRST_SPLASH:
			splashImage = Drawer.loadImage(21);
			break;
		default:
			break;
		}
		if (++frameCounter <= 20) {
			fillBackground(g, 0x00FFFFFF);
			g.drawImage(splashImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		} else {
			this.keyPressed(STATE_SPLASH);
		}
	}

	/**
	 * Two one-pixel lines, dark over light, px pixels long, used as separators on the character
	 * screen.
	 */
	public void drawBar(int x, int y, int px, int depth) {
		Drawer.draw((byte) 3, x, y, x + px, y, 20,
				0x00685121, depth);
		Drawer.draw((byte) 3, x, y + 1, x + px, y + 1,
				20, 0x00E5D7B3, depth);

	}

	/**
	 * Full-screen backdrop at the viewport origin with priority 0, so it sorts beneath every other
	 * queued item.
	 */
	public void drawBackground() {
		Drawer.draw(11, Viewport.originX, Viewport.originY,
				20, (byte) 0, 0);
	}

	/**
	 * Digits are taken off least-significant first and then drawn in reverse. For 305 the values
	 * are {5, 0, 3}, drawn as 3, 0, 5 at x, x + gap and x + 2 * gap. Each glyph is cut from the
	 * strip at digit * digit_width.
	 */
	public static void drawNumber(byte imageId, int number, int x, int y,
			int digit_width, int digit_height, int digit_gap, int anchor,
			int depth) {
		// -1, -2 and -3 select the symbol glyphs stored after the ten digits
		if (number == -1) {
			Drawer.draw(imageId, x, y, digit_width * 10, 0, digit_width,
					digit_height, anchor, (byte) 0, depth);
			return;
		}
		if (number == -2) {
			Drawer.draw(imageId, x, y, digit_width * 11, 0, digit_width,
					digit_height, anchor, (byte) 0, depth);
			return;
		}
		if (number == -3) {
			Drawer.draw(imageId, x, y, digit_width * 12, 0, digit_width,
					digit_height, anchor, (byte) 0, depth);
			return;
		}

		int digitCount = 0;
		// Ten slots hold every non-negative int, whose largest value has ten digits.
		int values[] = new int[10];

		do {
			values[digitCount] = number % 10;
			number /= 10;
			digitCount++;
		} while (number > 0);

		for (int i = 0; i < digitCount; i++) {
			Drawer.draw(imageId, x + i * digit_gap, y, values[(digitCount - 1) - i]
					* digit_width, 0, digit_width,
					digit_height, anchor, (byte) 0, depth);
		}
	}

	/**
	 * Draws five rows 30 pixels apart. A plus icon appears beside every row while attribute points
	 * remain. The row cursor shifts one pixel every two ticks. Row order matches the cases in the
	 * character-screen confirm handler: 0 constitution, 1 strength, 2 perception, 3 agility, 4
	 * luck.
	 */
	public void drawAttributePanel(int x, int y) {

		String[] labels = { "体质", "力量", "感知", "敏捷", "幸运" };

		int[] values = { gameData.player.constitution,
				gameData.player.strength, gameData.player.perception,
				gameData.player.agility, gameData.player.luck };

		for (int i = 0; i < labels.length; i++) {
			drawStatRow(x, y + i * 30, labels[i], values[i], 100);
			if (gameData.player.attributePoints != 0) {
				Drawer.draw(47, x + 55, y + i * 30 + 1, 0, 0, 12, 14, 0x24,
						(byte) 0, 100);
			}
			if (i == menuIndex) {
				Drawer.draw(46, x - 17 + ((tickCount / 2) % 2 == 0 ? 0 : 1), y
						+ i * 30, 0x24, (byte) 0, 100);
				// The pressed plus frame (source y 14) is drawn for a single paint after a point
				// is spent, because the flag is cleared here.
				if (gameData.player.attributePoints != 0 && selectionActive) {
					Drawer.draw(47, x + 55, y + menuIndex * 30 + 1, 0, 14, 12,
							14, 0x24, (byte) 0, 100);
					selectionActive = false;
				}
			}
		}
	}

	/**
	 * i % 2 picks the column (x or x + 120) and i / 2 picks the row. For example, i = 3 lands in
	 * the right column, second row, at y + 30.
	 */
	public void drawStatPanel(int x, int y) {

		String[] labels = { "生命", "闪避", "魔法", "必杀", "攻击", "防御" };

		int[] values = { gameData.player.life, gameData.player.dodge,
				gameData.player.magic, gameData.player.crit,
				gameData.player.attack, gameData.player.defense };

		for (int i = 0; i < labels.length; i++) {
			drawStatRow(x + i % 2 * SCREEN_WIDTH / 2, y + i / 2 * 30,
					labels[i], values[i], 100);
		}
	}

	/**
	 * An unknown label matches nothing and draws nothing. delay is only the priority of the label
	 * image; the separator glyph and the number use 100.
	 */
	public void drawStatRow(int x, int y, String label, int value, int delay) {
		for (int i = 0; i < statNames.length; i++) {
			if (label.equals(statNames[i])) {
				Drawer.draw(42, x, y, 0, i * 11, 23, 11, 0x24, (byte) 0,
						delay);
				drawNumber((byte) 45, -1, x + 26, y, 7, 11, 7,
						0x24, 100);
				drawNumber((byte) 45, value, x + 30, y, 7, 11, 7, 0x24, 100);
				return;
			}
		}
	}

	/**
	 * Draws "label, value, separator, bonus" with x positions taken from countDigits. For value 45
	 * the digits sit at x + 31 and x + 38, the -3 glyph at x + 45 and the bonus at x + 52.
	 */
	public void drawStatRowWithBonus(int x, int y, String label, int value,
			int bonus, int delay) {
		for (int i = 0; i < statNames.length; i++) {
			if (label.equals(statNames[i])) {
				Drawer.draw(42, x, y, 0, i * 11, 23, 11, 0x24, (byte) 0,
						delay);
				drawNumber((byte) 45, -1, x + 26, y, 7, 11, 7,
						0x24, 100);
				drawNumber((byte) 45, value, x + 26 + 5, y, 7, 11, 7, 0x24, 100);
				drawNumber((byte) 45, -3, x + 26 + countDigits(value) * 7 + 5,
						y, 7, 11, 7, 0x24, 100);
				drawNumber((byte) 45, bonus, x + 26 + countDigits(value) * 7
						+ 7 + 5, y, 7, 11, 7, 0x24, 100);
				return;
			}
		}
	}


	/**
	 * The tab index comes from the name and falls back to 0 on no match. A centre plate is drawn
	 * with two end pieces 35 pixels either side, then the tab title is cut from a 13-pixel row of
	 * its strip.
	 */
	public void drawTabs(int x, int y, int timerLength, String tabName) {

		String[] tabNames = { "装备升级", "技能选择", "天赋", "天赋二", "人物属性" };

		int activeTabIndex = 0;

		for (int i = 0; i < tabNames.length; i++) {
			if (tabNames[i].equals(tabName)) {
				activeTabIndex = i;
				break;
			}
		}

		Drawer.draw(40, x, y,
				0, 0, 57, 20, 0x11, (byte) 0,
				timerLength);
		Drawer.draw(40, x - 35, y, 57, 0, 9, 20, 0x11, (byte) 0,
				timerLength);
		Drawer.draw(40, x + 35, y, 57, 0, 9, 20, 0x11, (byte) 1,
				timerLength);

		// Tab 2 uses a narrower 25-pixel crop that starts 7 pixels in, and returns before the
		// default crop is drawn.
		if (activeTabIndex == 2) {
			Drawer.draw(41, x, y + 4, 7, activeTabIndex * 13, 25, 12, 0x11,
					(byte) 0, timerLength);
			return;
		}

		Drawer.draw(41, x + 1, y + 4, 0, activeTabIndex * 13, 51, 13, 0x11,
				(byte) 0, timerLength);
	}

	/**
	 * Lays out the attribute tab: level, experience against maxExperience, derived stats, the
	 * remaining attribute points at the bottom and the scrolling hint for the selected row.
	 */
	public void drawCharacterScreen(int x, int y) {
		drawBackground();

		drawTabs(x + 120, y + 3, 100, "人物属性");

		drawBar(x + 12, y + 25, 210, 120);

		Drawer.draw(63, x + 8 + 20, y + 26, 20, (byte) 0, 0);

		drawAttributePanel(x + 95 + 55, y + 40);

		drawStatRow(x + 8 + 20, y + 110 + 20, "等级", gameData.player.level, 100);

		int expValue = gameData.player.experience;

		drawStatRowWithBonus(x + 8 + 20, y + 125 + 35, "经验", expValue, gameData.player.maxExperience,
				100);

		drawBar(x + 12, y + 126 + 40, 210, 120);

		drawStatPanel(x + 8 + 20, y + 140 + 45);

		drawBar(x + 12, y + 175 + 80, 210, 120);

		Drawer.draw(43, x + 120, y + 320 - 30, 0x21, (byte) 0, 100);

		drawNumber((byte) 45, gameData.player.attributePoints, x + 120 + 34, y
				+ 320 - 30, 7, 11, 7, 0x24, 100);

		Drawer.draw(48, x, y + 320 - 4, 0x24, (byte) 0, 110);

		drawText(attributeHints[menuIndex]);

		Drawer.draw((byte) 4, "返回", x + SCREEN_WIDTH - 3, y + SCREEN_HEIGHT
				- 26, 40, 0x00FFFFFF, 120);

	}

	/**
	 * Icons sit in a sheet five cells wide of 20-pixel squares. Skill 16 is cut from (20, 60); id
	 * 20 (column 0, row 4) is the highlight frame used by drawSkillScreen.
	 */
	public void drawSkillIcon(int x, int y, int skillType, int index) {
		Drawer.draw(50, x, y, (skillType % 5) * 20, (skillType / 5) * 20, 20,
				20, 0x14, (byte) 0, index);
	}

	/**
	 * Places the hint text just past the right edge, 4 pixels above the bottom of the view.
	 */
	public static void resetTextCursor() {
		textCursorX = Viewport.originX + SCREEN_WIDTH;
		textCursorY = Viewport.originY + SCREEN_HEIGHT - 4;
	}


	// Scrolls the hint text leftwards along the bottom bar, restarting once it has fully left the screen
	public static void drawText(String content) {

		// The width is estimated as a wide glyph times the length plus 3, which leaves a gap
		// before the text restarts. The text moves 4 pixels per paint.
		int textWidth = defaultFont.charWidth('字') * (content.length() + 3);

		Drawer.draw((byte) 4, content, textCursorX, textCursorY + 2,
				36, 0x00FFFFFF, 1002);

		textCursorX -= 4;
		if (textCursorX < Viewport.originX - textWidth) {
			resetTextCursor();
		}
	}

	/**
	 * Each filled slot is drawn at column (i % 3) * 80 and row (i / 3) * 50, with its level digit
	 * cut from strip 49 at level * 6. The highlight and description only appear while the cursor
	 * is inside the grid.
	 */
	public void drawSkillScreen(int x, int y) {
		drawBackground();
		Drawer.draw((byte) 4, "返回", x + SCREEN_WIDTH - 3, y + SCREEN_HEIGHT
				- 26, 40, 0x00FFFFFF, 120);
		drawTabs(x + 120, y + 3, 100, "天赋");
		Drawer.draw(43, x + 120, y + 320 - 30, 0x21, (byte) 0, 110);


		drawNumber((byte) 45, gameData.player.skillPoints, x + 120 + 34, y
				+ 320 - 30, 7, 11, 7, 0x24, 100);

		Drawer.draw(48, x, y + SCREEN_HEIGHT - 4, 0x24, (byte) 0, 110);

		for (int i = 0; i < slotSkillIds.length; i++) {

			if (slotSkillIds[i] != -1) {
				drawSkillIcon(x + 35 + (i % skillColumns) * 80, y + 33
						+ (i / skillColumns) * 50, slotSkillIds[i], 120);
				Drawer.draw(49, x + 35 + (i % skillColumns) * 80 + 14, y + 33
						+ (i / skillColumns) * 50 + 13, skillLevels[slotSkillIds[i]]
						* 6, 0, 6, 7, 0x14, (byte) 0, 130);
			}

		}
		if (selectionActive) {

			drawSkillIcon(x + 35 + (menuIndex % skillColumns) * 80, y + 33
					+ (menuIndex / skillColumns) * 50, 20, 121);

			drawText(skillDescriptions[slotSkillIds[menuIndex]]);

		}

	}

	// Walks the grid in the given direction (0 up, 1 down, 2 left, 3 right) until a non-empty cell is found
	public static int findNextCell(int index, int direction, int shiftLeft,
			byte[] items) {
		int selectedLeft = index;
		int selectionIndex = 0;

		while (true) {
			switch (direction) {
			case 0:
				selectionIndex = -shiftLeft;
				break;
			case 1:
				selectionIndex = shiftLeft;
				break;
			case 2:
				selectionIndex = -1;
				break;
			case 3:
				selectionIndex = 1;
				break;
			default:
				break;
			}

			if (selectionIndex < 0) {
				// Requires selectedLeft >= |step|, so the subtraction never goes below index 0.
				if (selectedLeft > Math.abs(selectionIndex) - 1) {
					selectedLeft += selectionIndex;
					if (items[selectedLeft] != -1) {
						return selectedLeft;
					}
				} else {
					return index;
				}
				continue;
			}

			// Requires selectedLeft + step <= length - 1, so the index stays inside the array.
			if (selectedLeft < items.length - selectionIndex) {
				selectedLeft += selectionIndex;
				if (items[selectedLeft] != -1) {
					return selectedLeft;
				}
			} else {
				return index;
			}
		}
	}

	/**
	 * Shows the closing lines and exits the application once frameCounter passes 30.
	 */
	private void drawCreditsScreen(Graphics g) {
		gameData.viewport.moveTo(0, 0);
		String[] lines = { "感谢使用示例平台产品", "开发:示例工作室" };
		g.setFont(defaultFont);

		for (int i = 0; i < lines.length; i++) {

			Drawer.draw((byte) 4, lines[i], SCREEN_WIDTH / 2, 40 + i
					* 25, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF,
					1);
		}

		if (++frameCounter > 30) {
			GameMIDlet.exitApp();
		}
	}

	/**
	 * The text rises 5 pixels per frame from the bottom (y = 270 at frame 10) and clamps at -20
	 * from frame 69. After 100 frames the game goes to the intro, which leads back to the title.
	 */
	private void updateEndingScreen() {
		frameCounter++;
		int y = SCREEN_HEIGHT - frameCounter * 5;
		if (y < -20) {
			y = -20;
		}
		if (frameCounter <= 100) {
			String[] lines = { "恭喜通关", "", "", "开发公司:", "示例工作室", };
			for (int i = 0; i < lines.length; i++) {
				Drawer.draw((byte) 4, lines[i], SCREEN_WIDTH / 2, y + i
						* 20, 33, 0xFFFFFF, 0);
			}
			return;
		}
		setState(STATE_INTRO);

	}

	private void drawAboutScreen(Graphics g, int dx, int dy) {

		fillBackground(g, 0);
		g.setFont(defaultFont);

		drawWindow(Viewport.originX, Viewport.originY, SCREEN_WIDTH,
				SCREEN_HEIGHT, 1, 0x997776);

		Drawer.draw((byte) 4, "关      于", dx + 120, dy + 4,
				Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);

		g.setFont(defaultFont);

		for (int i = 0; i < aboutLines.length; i++) {
			Drawer.draw((byte) 4, aboutLines[i], dx + 120, dy + 30 + i
					* 24, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);

		}
		Drawer.draw((byte) 4, "返回", 235 + Viewport.originX,
				315 + Viewport.originY, 40, 0x00F0F0FF,
				111);
	}

	private void drawStoryScreen(Graphics g) {

		fillBackground(g, 0);

		drawWindow(Viewport.originX, Viewport.originY, SCREEN_WIDTH,
				SCREEN_HEIGHT, 1, 0x997776);

		final int maxLines = 11;
		// frameCounter serves as the page index here. Out-of-range values are wrapped, so -1
		// becomes (-1 + 3) % 3 = 2, the last page.
		pageCount = (storyLines.length - 1) / maxLines + 1;

		if (frameCounter >= pageCount || frameCounter < 0) {
			frameCounter = (frameCounter + pageCount) % pageCount;
		}
		int startLine = frameCounter * maxLines;

		g.setFont(defaultFont);

		for (int i = 0; i < maxLines && (startLine + i) < storyLines.length; i++) {
			Drawer.draw((byte) 4, storyLines[startLine + i],
					Viewport.originX + 8, 30 + i * 24 + Viewport.originY,
					36, 0xF0F0FF, 111);
		}

		// The back and forward arrows are hidden on the first and last page respectively.
		if (frameCounter != 0) {
			Drawer.draw((byte) 4, "<<", 119 + Viewport.originX,
					315 + Viewport.originY, 40, 0x00F0F0FF,
					111);
		}
		if (frameCounter != pageCount - 1) {
			Drawer.draw((byte) 4, ">>", 121 + Viewport.originX,
					315 + Viewport.originY, 36, 0x00F0F0FF,
					111);
		}
		Drawer.draw((byte) 4, "返回", 235 + Viewport.originX,
				315 + Viewport.originY, 40, 0x00F0F0FF,
				111);

	}

	/**
	 * Shows the sound toggle; the change takes effect when leaving, because music restarts only if
	 * soundOn is set.
	 */
	private void drawSettingsScreen(Graphics g) {

		fillBackground(g, 0);

		Drawer.draw((byte) 4, "游戏设置", 121 + Viewport.originX,
				30 + Viewport.originY, 17, 0x00F0F0FF, 1);

		Drawer.draw(
				(byte) 4,
				"声音",
				121 + Viewport.originX - 20,
				110 + Viewport.originY,
				Graphics.HCENTER | Graphics.TOP, 0x00FFFFFF, 1);

		Drawer.draw((byte) 4, soundOn ? "开" : "关", 121 + Viewport.originX
				+ 30, 110 + Viewport.originY,
				Graphics.HCENTER | Graphics.TOP, 0x00FFFFFF, 1);

		Drawer.draw((byte) 4, "返回", 239 + Viewport.originX,
				319 + Viewport.originY, 40, 0x00F0F0FF, 111);
	}

	/**
	 * Many states translate by the negative viewport origin, so queued draws given in map
	 * coordinates land on screen. The queue is flushed after the switch, and the dialog box is
	 * drawn after that so it lies over the scene.
	 */
	protected void paint(Graphics g) {

		tickCount++;
		g.setFont(defaultFont);

		switch (savedState) {
		case STATE_EXIT_CONFIRM:
			Screens.drawExitConfirm(g);
			break;
		case STATE_SAVE_CONFIRM:
			Screens.drawSaveConfirm(g);
			break;
		case STATE_LOAD_CONFIRM:
			Screens.drawLoadConfirm(g);
			break;
		case STATE_SOUND_SETTING:
			Screens.drawSoundSetting(g);
			break;
		case STATE_SECOND_SPLASH:
			drawSplashImage(g, STATE_SECOND_SPLASH);
			break;
		case STATE_FIRST_SPLASH:
			drawSplashImage(g, STATE_FIRST_SPLASH);
			break;
		case STATE_MUSIC_PROMPT:
			drawMusicPrompt(g);
			break;
		case STATE_LOADING_PROMPT:
			drawLoadingScreen(g);
			break;
		case STATE_TITLE:
			g.translate(-Viewport.originX, -Viewport.originY);
			drawBackgroundTile();

			drawMenuList(g, Viewport.originX, Viewport.originY);

			break;
		case STATE_HELP:
			g.translate(-Viewport.originX, -Viewport.originY);
			fillBackground(g, 0);
			drawStoryScreen(g);
			break;
		case STATE_ABOUT:
			g.translate(-Viewport.originX, -Viewport.originY);
			fillBackground(g, 0);
			drawAboutScreen(g, Viewport.originX, Viewport.originY);
			break;
		case STATE_SETTINGS:
			g.translate(-Viewport.originX, -Viewport.originY);
			fillBackground(g, 0);
			drawSettingsScreen(g);
			break;
		case STATE_CREDITS:
			fillBackground(g, 0);
			drawCreditsScreen(g);
			break;
		case STATE_BATTLE_PREP:
			g.translate(-Viewport.originX, -Viewport.originY);
			drawLoadingProgress(g);
			break;
		case STATE_STORY_SCROLL:
			drawEndingText(g);
			break;
		case STATE_STAGE_SELECT:
			g.translate(-Viewport.originX, -Viewport.originY);
			fillBackground(g, 0);

			drawStageSelect(Viewport.originX, Viewport.originY + 40);

			// Re-centres the view on the selected stage marker every frame, so left and right
			// moves follow the cursor.
			gameData.viewport.scrollTo(stagePositions[selectedStage][0], stagePositions[selectedStage][1]);
			break;
		case STATE_STAGE_ENTRY:
			gameData.player.updateEntrance();
			gameData.render(g, false);
			drawStageEntry(g);
			break;
		case STATE_DIALOG:
			g.translate(-Viewport.originX, -Viewport.originY);
			gameData.viewport.drawMap(g);
			gameData.player.updateIdle();
			gameData.renderOverlay(g);
			break;
		case STATE_BATTLE:
			// Recording the state here makes a later return from the pause or load-confirm screens
			// come back to the battle.
			previousState = STATE_BATTLE;
			gameData.prepareScene();
			gameData.render(g, true);
			break;
		case STATE_FADE:
			g.translate(-Viewport.originX, -Viewport.originY);

			drawFadeEffect(g);
			break;
		case STATE_CONTINUE_PROMPT:
			g.translate(-Viewport.originX, -Viewport.originY);
			fillBackground(g, 0);
			drawContinuePrompt(g);
			break;
		case STATE_DEATH:
			gameData.prepareScene();
			gameData.render(g, true);
			updateDeathAnimation();
			break;
		case STATE_CHARACTER_SCREEN:
			g.translate(-Viewport.originX, -Viewport.originY);
			fillBackground(g, 0);

			drawCharacterScreen(Viewport.originX, Viewport.originY);
			break;
		case STATE_SKILL_SCREEN:
			g.translate(-Viewport.originX, -Viewport.originY);
			fillBackground(g, 0);

			drawSkillScreen(Viewport.originX, Viewport.originY);
			break;
		case STATE_INTRO:
			g.translate(-Viewport.originX, -Viewport.originY);
			drawIntroText(g);
			break;
		case STATE_GAME_MENU:
			previousState = STATE_GAME_MENU;
			g.translate(-Viewport.originX, -Viewport.originY);

			gameData.viewport.drawMap(g);
			drawMenuList(g, Viewport.originX, Viewport.originY);
			break;
		case STATE_ENDING:
			gameData.viewport.moveTo(0, 0);
			g.translate(-Viewport.originX, -Viewport.originY);
			fillBackground(g, 0);
			updateEndingScreen();
			break;
		case STATE_PAUSE:
			g.translate(-Viewport.originX, -Viewport.originY);
			fillBackground(g, 0);
			Drawer.draw((byte) 4, "暂   停", Viewport.originX + 120, Viewport.originY + 160 - 10,
					Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
			Drawer.draw((byte) 4, "按右软键继续", Viewport.originX + 120, Viewport.originY + 160 + 20,
					Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
			break;
		// State 100 is the return-to-title prompt opened from the in-game menu.
		case 100:
			drawMessageBox(g);
			break;
		default:
			break;
		}
		flushDrawQueue(g);
		if (savedState == STATE_DIALOG) {
			drawDialogInPaint(g, Viewport.originX, Viewport.originY);
		}
	}

	/**
	 * Items are drawn in sorted order and the count is reset, so the next frame starts with an
	 * empty queue.
	 */
	private void flushDrawQueue(Graphics g) {
		sortDrawQueue();
		for (int i = 0; i < Drawer.queueCount; i++) {
			Drawer.draw(g, Drawer.drawQueue[i]);
		}
		Drawer.queueCount = 0;
	}

	// Insertion sort of the queued draw calls by their priority
	private void sortDrawQueue() {
		int current = 0;
		int j = 0;
		for (int i = 1; i < Drawer.queueCount; i++) {
			if (Drawer.drawPriority[Drawer.drawQueue[i]] < Drawer.drawPriority[Drawer.drawQueue[i - 1]]) {
				current = Drawer.drawQueue[i];
				j = i - 1;
				do {
					Drawer.drawQueue[j + 1] = Drawer.drawQueue[j];
				} while (--j >= 0
						&& Drawer.drawPriority[current] < Drawer.drawPriority[Drawer.drawQueue[j]]);
				Drawer.drawQueue[j + 1] = current;
			}
		}
	}

	/**
	 * Maps menuIndex 0 to 5 to a row of the menu label strip and draws it at the centre of the
	 * view.
	 */
	private void drawSelectionIcon(Graphics c, int pointX,
			int pointY) {
		byte[] selIconId = { 7, 6, 2, 3, 4, 5 };
		this.drawSkillIconAt(pointX + SCREEN_WIDTH / 2, pointY + SCREEN_HEIGHT / 2 - 15, selIconId[menuIndex], 1000);

	}

	public void keyPressed(int keyCode) {

		switch (savedState) {
			// Right soft returns to the title; confirm opens the platform link.
			case STATE_EXIT_CONFIRM:
				switch (keyCode) {
					case KEY_RIGHT_SOFT:
						setState(STATE_TITLE);
						break;
					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5:
						GameMIDlet.instance.openPlatformLink();
						break;
					default:
						break;
				}
				break;
			// Right soft exits; confirm opens the platform link and then exits.
			case STATE_SAVE_CONFIRM:
				switch (keyCode) {
					case KEY_RIGHT_SOFT:
						GameMIDlet.exitApp();
						break;
					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5:
						GameMIDlet.instance.openPlatformLink();
						GameMIDlet.exitApp();
						break;
					default:
						break;
				}
				break;
			// Right soft moves on to the second confirm. Confirm resumes the stored previousState,
			// restarting title music or the current stage's music. The argument is read before
			// setState overwrites previousState.
			case STATE_LOAD_CONFIRM:
				switch (keyCode) {
					case KEY_RIGHT_SOFT:
						setState(STATE_SAVE_CONFIRM);
						break;
					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5:
						if (previousState == STATE_TITLE) {
							if (soundOn)
								musicPlayer.playSound(0);
						} else {
							playStageMusic();
						}
						setState(previousState);
						break;
					default:
						break;
				}
				break;
			case STATE_SOUND_SETTING:
				Screens.handleKey(keyCode);
				break;
			// Any key advances: first splash, then second splash, then the music prompt.
			case STATE_SECOND_SPLASH:
				setState(STATE_MUSIC_PROMPT);
				break;
			case STATE_FIRST_SPLASH:
				setState(STATE_SECOND_SPLASH);
				break;
			// The answer here sets soundOn for the rest of the session, unless it is later changed
			// in settings.
			case STATE_MUSIC_PROMPT:
				switch (keyCode) {
					case KEY_RIGHT_SOFT:
						soundOn = false;
						setState(STATE_LOADING_PROMPT);
						break;
					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5:
						soundOn = true;
						setState(STATE_LOADING_PROMPT);
						break;
					default:
						break;
				}
				break;
			// The title menu has seven entries, 0 to 6, with wrap-around. The display order comes
			// from the item ids in drawMenuList.
			case STATE_TITLE:
				switch (keyCode) {

					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5: {
						switch (menuIndex) {
							case 0:
								musicPlayer.stopSound();
								// The state is set before the reset; resetGameState does not touch
								// the state, so this order only matters for previousState.
								setState(STATE_STORY_SCROLL);
								resetGameState();
								break;
							case 1:
								musicPlayer.stopSound();
								// loadGame chooses the next state itself: the title when no record
								// exists, stage select on success.
								loadGame();
								break;
							case 2:
								GameMIDlet.instance.openPlatformLink();
								break;
							case 3:
								musicPlayer.stopSound();
								setState(STATE_SETTINGS);
								break;
							case 4:
								musicPlayer.stopSound();
								setState(STATE_HELP);
								break;
							case 5:
								musicPlayer.stopSound();
								setState(STATE_ABOUT);
								break;
							case 6:
								musicPlayer.stopSound();
								setState(STATE_LOAD_CONFIRM);
								break;
							default:
								break;
						}

						break;
					}
					case KEY_DOWN_ARROW:
					case DIGIT_8: {
						if ((menuIndex) < 6) {
							menuIndex++;
						} else {
							menuIndex = 0;
						}
						break;
					}
					case KEY_UP_ARROW:
					case DIGIT_2: {
						if ((menuIndex) > 0) {
							menuIndex--;
						} else {
							menuIndex = 6;
						}
						break;
					}
					default:
						break;
				}
				break;
			// Right soft leaves and restarts the music that belongs to the screen being returned
			// to. Left and right turn pages within 0 to pageCount - 1.
			case STATE_HELP:
				switch (keyCode) {

					case KEY_RIGHT_SOFT: {
						if (soundOn) {
							switch (previousState) {

								case STATE_TITLE:
									musicPlayer.playSound(0);
									break;

								case STATE_GAME_MENU:
									playStageMusic();
									break;

								default:
									break;
							}
						}
						frameCounter = 0;
						setState(previousState);
						break;
					}
					case KEY_RIGHT_ARROW:
					case DIGIT_6: {
						if (frameCounter < pageCount - 1) {
							frameCounter++;
						}
						break;
					}

					case KEY_LEFT_ARROW:
					case DIGIT_4: {
						if (frameCounter > 0) {
							frameCounter--;
						}
						break;
					}
					default:
						break;
				}
				break;
			case STATE_ABOUT:
				switch (keyCode) {
					case KEY_RIGHT_SOFT: {
						if (soundOn) {
							switch (previousState) {

								case STATE_TITLE:
									musicPlayer.playSound(0);
									break;

								case STATE_GAME_MENU:
									playStageMusic();
									break;

								default:
									break;
							}
						}
						setState(previousState);
						break;
					}
					default:
						break;

				}
				break;
			case STATE_SETTINGS:
				switch (keyCode) {
					case KEY_RIGHT_SOFT: {
						if (soundOn) {
							switch (previousState) {

								case STATE_TITLE:
									musicPlayer.playSound(0);
									break;

								case STATE_GAME_MENU:
									playStageMusic();
									break;

								default:
									break;
							}
						}
						setState(previousState);
						break;
					}
					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5:
						soundOn = !soundOn;
						break;
					default:
						break;
				}
				break;
			// Confirm goes to stage select, or to the ending after the final stage. drawEndingText
			// sends this same key when the text has fully scrolled.
			case STATE_STORY_SCROLL:
				switch (keyCode) {
					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5:
						if (storyComplete) {
							setState(STATE_ENDING);
							break;
						}
						setState(STATE_STAGE_SELECT);
						break;
					default:
						break;
				}
				break;
			case STATE_STAGE_SELECT:
				switch (keyCode) {

					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5: {

						// Locked stages ignore confirm. Entering sets progress from stageIds and
						// starts the loading sequence in STATE_BATTLE_PREP.
						if (stageUnlocked[selectedStage] == 1) {
							battleStarted = true;

							gameData.progress = stageIds[selectedStage];

							gameData.lastSlot = -1;

							setState(STATE_BATTLE_PREP);
						}
						break;

					}

					case KEY_RIGHT_ARROW:
					case DIGIT_6: {
						if (selectedStage < stagePositions.length - 1) {
							selectedStage++;

						}
						break;
					}
					case KEY_LEFT_ARROW:
					case DIGIT_4: {
						if (selectedStage > 0) {
							selectedStage--;

						}
						break;

					}
					default:
						break;
				}
				break;
			case STATE_DIALOG:
				switch (keyCode) {

					// Fire starts the scroll to the next line only if none is running;
					// drawDialogInPaint clears the flag when the scroll ends.
					case KEY_FIRE:
					case DIGIT_5: {

						if (!dialogFinished) {
							dialogFinished = true;
							frameCounter = 0;

						}
						break;
					}
					default:
						break;
				}
				break;
			case STATE_BATTLE: {

				// Every key reaches the player first. The soft keys then also drop pending events
				// and open the character screen or the in-game menu.
				gameData.player.onKeyDown(keyCode);

				switch (keyCode) {
					case KEY_RIGHT_SOFT: {
						gameData.pendingEvents.removeAllElements();
						setState(STATE_CHARACTER_SCREEN);
						menuIndex = 0;
						resetTextCursor();

						break;
					}

					case KEY_LEFT_SOFT: {
						gameData.pendingEvents.removeAllElements();
						setState(STATE_GAME_MENU);
						menuIndex = 0;
						break;
					}

					default: {
						break;
					}
				}

				break;
			}
			// frameCounter is the cursor here: 0 is "yes" and 1 is "no", and up and down wrap
			// between them. Yes returns to stage select on the current stage; no goes to the intro
			// with title music.
			case STATE_CONTINUE_PROMPT:
				switch (keyCode) {

					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5: {

						Drawer.resetEffects();
						switch (frameCounter) {
							case 0:
								musicPlayer.stopSound();
								gameData.viewport.scrollTo(stagePositions[selectedStage][0], stagePositions[selectedStage][1]);
								setState(STATE_STAGE_SELECT);
								break;

							case 1:
								musicPlayer.stopSound();

								setState(STATE_INTRO);

								if (soundOn) {
									musicPlayer.playSound(0);
								}
								break;

							default:
								break;
						}

						frameCounter = 0;
						break;
					}
					case KEY_DOWN_ARROW:
					case DIGIT_8: {
						if (frameCounter < 1) {
							frameCounter++;

						} else {
							frameCounter = 0;
						}
						break;
					}
					case KEY_UP_ARROW:
					case DIGIT_2: {
						if (frameCounter > 0) {
							frameCounter--;

						} else {
							frameCounter = 1;
						}
						break;
					}
					default:
						break;
				}
				break;
			case STATE_CHARACTER_SCREEN:
				switch (keyCode) {
					case KEY_RIGHT_SOFT:
						setState(STATE_BATTLE);
						break;

					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5: {

						// Spends one point on the attribute of the selected row and recomputes
						// derived stats. The flag shows the pressed icon for one frame.
						if (gameData.player.attributePoints > 0) {
							gameData.player.attributePoints--;

							switch (menuIndex) {
								case 0:
									gameData.player.constitution++;
									gameData.player.recalculate();
									break;
								case 1:
									gameData.player.strength++;
									gameData.player.recalculate();
									break;
								case 2:
									gameData.player.perception++;
									gameData.player.recalculate();
									break;
								case 3:
									gameData.player.agility++;
									gameData.player.recalculate();
									break;
								case 4:
									gameData.player.luck++;
									gameData.player.recalculate();
									break;
								default:
									break;
							}
							selectionActive = true;
						}
						break;
					}

					// Either horizontal key switches to the skill tab with the cursor reset to
					// slot 0.
					case KEY_RIGHT_ARROW:
					case KEY_LEFT_ARROW:
					case DIGIT_4:
					case DIGIT_6:
						setState(STATE_SKILL_SCREEN);
						resetTextCursor();
						menuIndex = 0;
						break;

					case KEY_DOWN_ARROW:
					case DIGIT_8:
						menuIndex = (menuIndex + 1 > 4) ? 0 : menuIndex + 1;
						resetTextCursor();
						break;
					case KEY_UP_ARROW:
					case DIGIT_2:
						menuIndex = (menuIndex - 1 < 0) ? 4 : menuIndex - 1;
						resetTextCursor();
						break;
					default:
						break;
				}

				break;
			case STATE_SKILL_SCREEN:
				switch (keyCode) {
					case KEY_RIGHT_SOFT: {

						setState(STATE_BATTLE);
						break;
					}

					case KEY_FIRE:
					case DIGIT_5: {

						// A level rises only while points remain and the level is below 5. The
						// extra effects are keyed on the slot: slot 2 (skill 16) adds 5 bonus
						// damage, and slots 6, 8, 9, 11 and 13 (skills 5 to 9) add 2 to
						// constitution, strength, perception, agility and luck.
						if (gameData.player.skillPoints > 0 && skillLevels[slotSkillIds[menuIndex]] < 5) {
							gameData.player.skillPoints--;

							skillLevels[slotSkillIds[menuIndex]]++;

							switch (menuIndex) {
								case 2:
									gameData.player.bonusDamage += 5;
									break;

								case 0x6:
									gameData.player.constitution += 2;

									gameData.player.recalculate();

									break;

								case 8:
									gameData.player.strength += 2;

									gameData.player.recalculate();
									break;
								case 9:
									gameData.player.perception += 2;

									gameData.player.recalculate();
									break;

								case 0xb:
									gameData.player.agility += 2;

									gameData.player.recalculate();
									break;

								case 0xd:
									gameData.player.luck += 2;

									gameData.player.recalculate();
									break;

								default:
									break;
							}
						}
						break;
					}

					// On the tab bar (flag clear) a horizontal key switches back to the attribute
					// tab; inside the grid it moves the cursor.
					case KEY_RIGHT_ARROW:
					case DIGIT_6: {
						if (!selectionActive) {
							setState(STATE_CHARACTER_SCREEN);
						} else {
							menuIndex = findNextCell(menuIndex, 3, skillColumns,
									slotSkillIds);
						}
						resetTextCursor();
						break;
					}

					case KEY_LEFT_ARROW:
					case DIGIT_4: {
						if (!selectionActive) {
							setState(STATE_CHARACTER_SCREEN);
						} else {
							menuIndex = findNextCell(menuIndex, 2, skillColumns,
									slotSkillIds);
						}
						resetTextCursor();
						break;
					}

					// The first down press enters the grid at slot 0; later presses move down a
					// row.
					case KEY_DOWN_ARROW:
					case DIGIT_8: {
						if (!selectionActive) {
							selectionActive = true;
							menuIndex = 0;
						} else {
							menuIndex = findNextCell(menuIndex, 1, skillColumns,
									slotSkillIds);
						}

						resetTextCursor();
						break;
					}

					case KEY_UP_ARROW:
					case DIGIT_2: {
						// Up from the top row (slots 0 to 2) leaves the grid for the tab bar,
						// keeping the slot index.
						if (menuIndex < 3) {
							selectionActive = false;
						} else {
							menuIndex = findNextCell(menuIndex, 0, skillColumns,
									slotSkillIds);
						}

						resetTextCursor();
						break;
					}
					default:
						break;
				}
				break;
			// Entries are 0 resume, 1 return-to-title prompt, 2 settings, 3 help, 4 about and 5
			// the exit confirm chain. The cursor goes back to 0 after any choice.
			case STATE_GAME_MENU:
				switch (keyCode) {
					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5:
						switch (menuIndex) {
							case 0:
								setState(STATE_BATTLE);
								break;
							case 1:
								musicPlayer.stopSound();
								setState((byte) 100);
								break;
							case 2:
								musicPlayer.stopSound();
								setState(STATE_SETTINGS);
								break;
							case 3:
								musicPlayer.stopSound();
								setState(STATE_HELP);
								break;
							case 4:
								musicPlayer.stopSound();
								setState(STATE_ABOUT);
								break;
							case 5:
								musicPlayer.stopSound();
								setState(STATE_LOAD_CONFIRM);
								break;
							default:
								break;
						}
						menuIndex = 0;
						break;
					case KEY_DOWN_ARROW:
					case DIGIT_8:
						if (menuIndex < menuOptions.length - 1) {
							menuIndex++;
						} else {
							menuIndex = 0;
						}
						break;
					case KEY_UP_ARROW:
					case DIGIT_2:
						if (menuIndex > 0) {
							menuIndex--;
						} else {
							menuIndex = menuOptions.length - 1;
						}
						break;
					default:
						break;
				}
				break;
			// Only right soft resumes. savedState is assigned directly rather than through
			// setState, so frameCounter and previousState keep their values from before the pause.
			case STATE_PAUSE:
				if (keyCode == KEY_RIGHT_SOFT) {
					switch (returnState) {
						case STATE_TITLE:
							if (soundOn) {
								musicPlayer.playSound(0);
							}
							break;
						case STATE_BATTLE:
						case STATE_CHARACTER_SCREEN:
						case STATE_SKILL_SCREEN:
						case STATE_GAME_MENU:
							playStageMusic();
							break;
						default:
							break;
					}
					savedState = returnState;
					pausedFlag = false;
				}
				break;
			// Right soft goes back to the in-game menu with stage music; confirm abandons the run
			// and goes to the intro with title music.
			case 100:
				switch (keyCode) {
					case KEY_RIGHT_SOFT:
						setState(previousState);
						playStageMusic();
						break;
					case KEY_LEFT_SOFT:
					case KEY_FIRE:
					case DIGIT_5:
						setState(STATE_INTRO);
						if (soundOn) {
							musicPlayer.playSound(0);
						}
						break;
					default:
						break;
				}
				break;
			default: {

				break;
			}

		}
	}

	/**
	 * Key releases only matter in battle, where the player tracks held keys.
	 */
	public void keyReleased(int keyCode) {
		if (savedState == STATE_BATTLE) {
			gameData.player.onKeyUp(keyCode);
		}
	}

	public void showNotify() {
		musicPlayer.stopSound();
	}

	/**
	 * Stops music and switches to the pause screen. The interrupted state is kept only on the
	 * first hide, so repeated hides cannot replace it with STATE_PAUSE.
	 */
	public void hideNotify() {
		musicPlayer.stopSound();
		if (pausedFlag == false) {
			returnState = savedState;
		}
		pausedFlag = true;
		savedState = STATE_PAUSE;
	}

	/**
	 * The body is empty, so calls have no effect.
	 */
	public static void doNothing(int monitorEnabled, int x, int y, int z) {

	}


	/**
	 * Fills at the viewport origin, which covers the screen in states that translated by the
	 * negative origin.
	 */
	public void fillBackground(Graphics g, int bkColour) {
		g.setColor(bkColour);
		g.fillRect(gameData.viewport.originX, gameData.viewport.originY,
				SCREEN_WIDTH, SCREEN_HEIGHT);
	}


	/**
	 * previousState is captured before savedState changes, and frameCounter is zeroed so the new
	 * state starts from its first frame.
	 */
	public static void setState(byte newState) {
		frameCounter = 0;
		previousState = savedState;
		savedState = newState;
	}


	public void drawMusicPrompt(Graphics g) {
		fillBackground(g, 0);
		Drawer.draw((byte) 4, "是否开启音乐", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2,
				33, 0xFFFFFF,
				50);

		Drawer.draw((byte) 4, "是", 10, SCREEN_HEIGHT - 5, 33, 0xFFFFFF, 50);

		Drawer.draw((byte) 4, "否", SCREEN_WIDTH - 10, SCREEN_HEIGHT - 5,
				33, 0xFFFFFF, 50);
	}

	public void drawLoadingScreen(Graphics g) {
		fillBackground(g, 0);

		Drawer.draw((byte) 4, "加载中", SCREEN_WIDTH / 2, 150,
				Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 10);

		// The bar grows 24 pixels per frame, reaching 120 at frame 5. At frame 10 the game moves
		// to the intro and starts title music when sound is on.
		int progress = (frameCounter * SCREEN_WIDTH) / 10;

		Drawer.draw((byte) 1, 0, 180, progress,
				2, true, Graphics.TOP | Graphics.LEFT, 0xFF0000, 10);

		frameCounter++;
		switch (frameCounter) {
			case 10:
				setState(STATE_INTRO);

				if (soundOn) {
					musicPlayer.playSound(0);
				}
				break;
			default:
				break;
		}

	}

	private void drawLoadingProgress(Graphics g) {
		fillBackground(g, 0);

		// frameCounter is both the displayed step number and the argument to playLoadingStep,
		// which runs for steps 0 to 10 in successive paints.
		String text = "加载中" + frameCounter;
		int x = gameData.viewport.originX + SCREEN_WIDTH / 2;
		int y = gameData.viewport.originY + SCREEN_HEIGHT / 2 - 15;
		Drawer.draw((byte) 4, text, x, y, Graphics.TOP
				| Graphics.HCENTER, 0xFFFFFF, 10);

		int progress = (frameCounter * SCREEN_WIDTH) / 10;
		Drawer.draw((byte) 1, 0 + gameData.viewport.originX,
				SCREEN_HEIGHT / 2 + gameData.viewport.originY + 10 + 10,
				progress, 2, true, Graphics.TOP | Graphics.LEFT, 0xFF0000, 10);

		gameData.playLoadingStep(frameCounter);

		if (++frameCounter >= 11) {
			// Centre the view on the player, clamped to the stage bounds
			gameData.viewport.originY = (short) (gameData.player.y - 200);

			gameData.viewport.originY = (short) Math.max(gameData.viewport.originY, 0);

			gameData.viewport.originY = (short) (Math.min(gameData.viewport.originY,
					gameData.viewport.stageLimits[1]
							* gameData.viewport.tileSize - SCREEN_HEIGHT));

			setState(STATE_STAGE_ENTRY);
			playStageMusic();
		}
	}


	public void drawIntroText(Graphics g) {

		// Paints 1 to 19 draw the backdrop and image at map coordinates; the 20th call switches to
		// the title.
		if (++frameCounter >= 20) {
			setState(STATE_TITLE);
		} else {
			drawBackgroundTile();
			Drawer.draw(7, Viewport.mapX - 80 * 2, Viewport.mapY - 20, 36,
					(byte) 0, 10);

		}

	}


	/**
	 * Drawn straight to the Graphics, without translation or the queue, over a black screen.
	 */
	public static void drawMessageBox(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0xFFFFFF);
		g.drawString("是否返回主菜单", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2,
				Graphics.TOP | Graphics.HCENTER);
		Screens.drawYesNo("是", "否");
	}

	public void drawMenuList(Graphics g, int dx, int dy) {
		// Title menus always clear storyComplete. Painting the title also resets progress and the
		// viewport, and both menus set previousState so screens opened from them know where to
		// return.
		storyComplete = false;
		byte[] itemIds = null;
		switch (savedState) {

			case STATE_TITLE:
				gameData.progress = 0;

				gameData.viewport.moveTo(0, 0);

				previousState = STATE_TITLE;

				itemIds = new byte[] { 0, 1, 8, 4,
						2, 3, 5
				};
				break;

			case STATE_GAME_MENU:
				previousState = STATE_GAME_MENU;
				itemIds = new byte[] { 7, 6,
						4, 2, 3, 5
				};
				break;

			default:
				break;
		}


		int offsetY = 15;

		// The menu frame unrolls downwards before the items appear
		if (frameCounter >= 126 / offsetY) {
			Drawer.draw(10, dx + 120, dy + 75, Graphics.TOP | Graphics.HCENTER, (byte) 0, 100);
			Drawer.draw(59, dx + 120, dy + 75 + 132, Graphics.TOP | Graphics.HCENTER, (byte) 0, 100);

			for (int i = 0; i < itemIds.length; i++) {
				drawSkillIconAt(dx + 120, dy + 100 + i * 17 - 10, itemIds[i], 102);
			}


			Drawer.draw(12, dx + 120, dy + 102 + menuIndex * 17 - 10,
					Graphics.TOP | Graphics.HCENTER, (byte) 0, 101);

		} else {
			Drawer.draw(10, dx + 120, dy + 75, 0, 0, 73, 17 + offsetY * frameCounter,
					Graphics.TOP | Graphics.HCENTER, (byte) 0, 100);
			Drawer.draw(10, dx + 120, dy + 75 + 17 + offsetY * frameCounter, 0, 137, 73, offsetY,
					Graphics.TOP | Graphics.HCENTER, (byte) 0, 100);
			Drawer.draw(59, dx + 120, dy + 75 + 17 + offsetY * frameCounter,
					Graphics.TOP | Graphics.HCENTER, (byte) 0, 100);
		}
		frameCounter++;
	}

	private void drawBackgroundTile() {

		Drawer.draw(8, Viewport.originX, Viewport.originY, 0x14, (byte) 0, 0);
	}

	/**
	 * Each id selects a 13-pixel-high, 43-pixel-wide row of image 13.
	 */
	public void drawSkillIconAt(int x, int y, int skillType, int index) {
		Drawer.draw(13, x, y, 0, skillType * 13, 43, 13, 0x11, (byte) 0, index);
	}

	private void drawStageEntry(Graphics g) {
		// For the first 10 frames four shapes are queued at start values 90 apart, with a sweep
		// value of (10 - f) * 9 that shrinks from 90 to 9. After that the battle begins.
		if (frameCounter < 10) {
			for (int i = 0; i < 4; i++) {
				Drawer.draw((byte) 2, Viewport.originX - 200 + 120, Viewport.originY - 200 + 160,
						400, 400, 90 * i, (10 - frameCounter) * 9, true, 20, 0, 3000);
			}
		} else {
			setState(STATE_BATTLE);
		}
		frameCounter++;
	}

	public void drawEndingText(Graphics g) {
		fillBackground(g, 0);
		g.setColor(0xFFFFFF);
		String text;
		if (storyComplete) {
			text = "你已经成为一名合格的忍者,继续努力吧!!!";
		} else {
			text = "这里是最热血的少年漫画、最热血的打斗、最热血的色诱术。这是一个忍者的世界。忍者这个职业，就像HunterXHunter里的猎人、One Piece里的海盗一样,是少年们的梦想！不过这回的主角是一名忍者学校中未毕业，被称为万年吊车尾的“差生”。首先帮助主角毕业，然后向着你少年的梦想去前进吧！！！";
		}
		// Text is cut into 9-character lines starting at y 310 and moving up 2 pixels per frame.
		// With 10 lines the test holds while frameCounter < 500, that is 250 paints, and then a
		// left soft press is simulated to leave.
		Vector lines = splitText(text, 9);
		if (300 - frameCounter + lines.size() * 20 > 0) {
			for (int i = 0; i < lines.size(); i++) {
				g.drawString((String) lines.elementAt(i), 120, 310 - frameCounter + i * 25,
						Graphics.HCENTER | Graphics.TOP);
			}
			frameCounter += 2;
		} else {
			keyPressed(KEY_LEFT_SOFT);
		}
		g.setColor(0);
		// Black bands 30 pixels high at the top and bottom hide lines as they enter and leave.
		g.fillRect(0, 0, SCREEN_WIDTH, 30);
		g.fillRect(0, 290, SCREEN_WIDTH, 30);
	}

	/**
	 * Same digit extraction as drawNumber, with a fixed 19-pixel height and a gap equal to the
	 * digit width; it has no symbol glyphs.
	 */
	public static void drawLargeNumber(byte imageId, int number, int x, int y,
			int digitWidth, int anchor, int depth) {
		int digitHeight = 19;
		int digitGap = digitWidth;
		int digitCount = 0;
		int values[] = new int[10];
		do {
			values[digitCount] = number % 10;
			number /= 10;
			digitCount++;
		} while (number > 0);
		for (int i = 0; i < digitCount; i++) {
			Drawer.draw(imageId, x + i * digitGap, y, values[(digitCount - 1) - i] * digitWidth, 0,
					digitWidth, digitHeight, anchor, (byte) 0, depth);
		}
	}

	public void drawPortrait(Graphics g, int x, int y, int speaker) {
		// Speaker codes 0 to 4 cut a portrait from sheet 52; any other value draws nothing.
		switch (speaker) {
			case 0:
				Drawer.draw(g, 52, x, y, 246, 0, 50, 70, 36, 0);
				break;
			case 1:
				Drawer.draw(g, 52, x, y, 0, 0, 65, 69, 36, 0);
				break;
			case 2:
				Drawer.draw(g, 52, x, y, 175, 10, 71, 59, 36, 0);
				break;
			case 3:
				Drawer.draw(g, 52, x, y, 374, 2, 67, 67, 36, 0);
				break;
			case 4:
				Drawer.draw(g, 52, x, y, 66, 0, 59, 70, 36, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * The entry is wrapped to 8 characters per line, and while idle only dialogLine is shown. Fire
	 * scrolls this line and the next up 5 pixels per frame inside a 20-pixel clip; after 4 frames,
	 * one line height, dialogLine advances. A 20-character entry wraps to 8, 8 and 4 characters,
	 * so it takes two scrolls.
	 */
	public void drawDialogInPaint(Graphics g, int x, int y) {
		g.drawImage(Drawer.loadImage(53), x, y + 320, 36);
		drawPortrait(g, x + 2, y + 320 - 47, dialogSpeakers[chapterIndex][dialogIndex]);
		Drawer.draw(g, 54, x + 240 - 10, y + 320 - 5, tickCount / 2 % 2 == 0 ? 14 : 0, 0, 14, 12, 40, 0);
		g.setColor(0);
		g.setFont(defaultFont);
		Vector lines = splitText(dialogTexts[chapterIndex][dialogIndex], 8);
		int size = lines.size();
		if (dialogFinished) {
			// Scroll the next line into the text box
			g.setClip(x, y + 320 - 40, 240, 20);
			for (int line = dialogLine; line < dialogLine + 1 + 1; line++) {
				if (line <= size - 1) {
					g.drawString((String) lines.elementAt(line), x + 13,
							y + 320 - 37 + (line - dialogLine) * 20 - frameCounter * 5, 20);
				}
			}
			// These checks run before scrolling, so a press on an entry's last line jumps straight
			// to the next entry or, after the final entry, ends the dialog without a scroll.
			if (dialogIndex >= dialogTexts[chapterIndex].length - 1) {
				if (dialogLine + 1 > size - 1) {
					finishDialog();
					dialogFinished = false;
					return;
				}
			} else if (dialogLine + 1 >= size) {
				dialogIndex++;
				dialogLine = 0;
				frameCounter = 0;
				dialogFinished = false;
				return;
			}
			frameCounter++;
			if (frameCounter >= 4) {
				dialogFinished = false;
				if (dialogIndex >= dialogTexts[chapterIndex].length - 1) {
					if (dialogLine + 1 > size - 1) {
						finishDialog();
						dialogFinished = false;
						frameCounter = 0;
						return;
					}
					dialogLine++;
				} else {
					if (dialogLine + 1 >= size) {
						dialogIndex++;
						dialogLine = 0;
						frameCounter = 0;
						dialogFinished = false;
						return;
					}
					dialogLine++;
				}
				dialogFinished = false;
			}
			return;
		}
		for (int line = dialogLine; line < dialogLine + 1; line++) {
			if (line <= size - 1) {
				g.drawString((String) lines.elementAt(line), x + 13, y + 320 - 37 + (line - dialogLine) * 20,
						20);
			}
		}
	}

	// Grows black squares over the screen, then moves on to the next state once covered
	private void drawFadeEffect(Graphics g) {
		if (cellFillCounters[0] < fadeThreshold) {
			for (int row = 0; row < gridCellCount; row++) {
				for (int col = 0; col < gridCols; col++) {
					// Each cell is a square centred in its 30-pixel cell, with side 2 * counter
					// capped at 30. A counter of 6 gives a 12-pixel square offset 6 from the
					// centre.
					int half = cellFillCounters[row] > cellSize / 2 ? cellSize / 2 : cellFillCounters[row];
					int size = cellFillCounters[row] * 2 > cellSize ? cellSize : cellFillCounters[row] * 2;
					Drawer.draw((byte) 1, Viewport.originX + cellSize / 2 + col * cellSize - half,
							Viewport.originY + cellSize / 2 + row * cellSize - half,
							size, size, true, 20, 0, 500);
				}
			}
		} else {
			for (int row = 0; row < gridCellCount; row++) {
				cellFillCounters[row] = 0;
			}
			// Once the screen is covered: a dead player goes to the continue prompt, progress 9
			// goes to the final story text, and otherwise progress is set to playerClass, the game
			// is saved and stage select opens.
			gameData.viewport.moveTo(0, 0);
			if (gameData.player.life <= 0) {
				Drawer.resetEffects();
				setState(STATE_CONTINUE_PROMPT);
			} else if (gameData.progress == 9) {
				setState(STATE_STORY_SCROLL);
				storyComplete = true;
			} else {
				gameData.progress = gameData.playerClass;
				saveGame();
				Drawer.resetEffects();
				setState(STATE_STAGE_SELECT);
				gameData.viewport.scrollTo(stagePositions[selectedStage][0], stagePositions[selectedStage][1]);
			}
		}
		frameCounter++;
		// This increment also runs on the frame that reset the counters, so the next fade starts
		// with row 0 at 1.
		cellFillCounters[0]++;
		for (int i = 0; i < cellFillCounters.length - 1; i++) {
			if (cellFillCounters[i] > gridRowStep) {
				cellFillCounters[i + 1]++;
			}
		}
	}

	/**
	 * The cursor sits 30 pixels lower per option (y 80 for yes, 110 for no) and alternates between
	 * two 10 by 12 frames each tick.
	 */
	public void drawContinuePrompt(Graphics g) {
		Drawer.draw(g, "是否继续游戏", 120 + Viewport.originX, 50 + Viewport.originY, 17, 0xFFFFFF);
		Drawer.draw(g, "是", 120 + Viewport.originX, 80 + Viewport.originY, 17, 0xFFFFFF);
		Drawer.draw(g, "否", 120 + Viewport.originX, 110 + Viewport.originY, 17, 0xFFFFFF);
		byte[][] cursorFrames = { { 0, 0, 10, 12 }, { 10, 0, 10, 12 } };
		Drawer.draw(20, 50 + Viewport.originX, 80 + 30 * frameCounter + Viewport.originY,
				cursorFrames[tickCount % 2], 20, (byte) 1, 10);
	}

	public void updateDeathAnimation() {
		// While the player's actionState is 0 or 1, this clears loaded and sets action 1. After 20
		// frames the fade starts.
		if (gameData.player.actionState == 1 || gameData.player.actionState == 0) {
			gameData.player.loaded = false;
			gameData.player.setAction((byte) 1);
		}
		if (++frameCounter == 20) {
			setState(STATE_FADE);
		}
	}

	/**
	 * Returns to battle and activates every enemy.
	 */
	public void finishDialog() {
		setState(STATE_BATTLE);
		gameData.inDialog = false;
		if (gameData.enemies != null) {
			for (int i = 0; i < gameData.enemies.length; i++) {
				gameData.enemies[i].active = true;
			}
		}
	}

	public void drawStageSelect(int x, int y) {
		// Player control is off while the map is shown. Locked stages get a suffix on their name,
		// and the marker is placed at the stage coordinates plus the same 40-pixel offset paint
		// gives the map.
		gameData.player.controllable = false;
		Drawer.draw(57, 0, y, 20, (byte) 0, 5);
		Drawer.draw(53, x, y + 140, 20, (byte) 0, 10);
		String name = stageNames[selectedStage];
		if (stageUnlocked[selectedStage] == 0) {
			name = stageNames[selectedStage] + "(未开通)";
		}
		Drawer.draw((byte) 4, name, x + 120, y + 150, 17, 0, 1000);
		Drawer.draw(58, stagePositions[selectedStage][0], stagePositions[selectedStage][1] + 40, 36, (byte) 0, 10);
		Drawer.draw((byte) 4, "进入", x + 2, y + 320 - 40, 36, 0xFFFFFF, 1000);
	}

	/**
	 * Cuts text into fixed chunks by character count, with the remainder in the last chunk. For
	 * example, 20 characters with length 8 give 8, 8 and 4. Empty text gives an empty Vector.
	 * lineLength must be positive, otherwise the text never gets shorter.
	 */
	public Vector splitText(String text, int lineLength) {
		Vector lines = new Vector();
		while (!text.equals("")) {
			if (text.length() > lineLength) {
				lines.addElement(text.substring(0, lineLength));
				text = text.substring(lineLength);
				continue;
			}
			lines.addElement(text);
			text = "";
		}
		return lines;
	}

	/**
	 * Does nothing with sound off. Otherwise progress picks the track: 0 and 1 play track 1, 2
	 * plays 4, 3 to 5 play 3, 6 to 8 play 2, and other values play nothing.
	 */
	public void playStageMusic() {
		if (!soundOn) {
			return;
		}
		switch (gameData.progress) {
			case 0:
			case 1:
				musicPlayer.playSound(1);
				break;
			case 2:
				musicPlayer.playSound(4);
				break;
			case 3:
			case 4:
			case 5:
				musicPlayer.playSound(3);
				break;
			case 6:
			case 7:
			case 8:
				musicPlayer.playSound(2);
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the starting profile: level 1, 5 attribute points and fixed base stats. New arrays
	 * replace the skill levels and unlocks with only the first stage open. recalculate runs last
	 * so derived stats follow the new base values.
	 */
	public void resetGameState() {
		gameData.progress = 0;
		gameData.playerClass = 0;
		gameData.player.level = 1;
		gameData.player.attributePoints = 5;
		gameData.player.strength = 6;
		gameData.player.constitution = 4;
		gameData.player.agility = 3;
		gameData.player.perception = 5;
		gameData.player.luck = 2;
		gameData.player.skillPoints = 0;
		gameData.player.experience = 0;
		gameData.player.bonusDamage = 0;
		gameData.player.loaded = false;

		gameData.lastSlot = 0;
		// extraBytes is written into the save record, so its five-byte length is part of the
		// record layout.
		gameData.extraBytes = new byte[] { (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0 };
		skillLevels = new byte[] { 0, 0, 0, 0, 0,
				0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0,
				0, 0
		};
		stageUnlocked = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0 };
		selectedStage = 0;

		menuIndex = 0;
		gameData.player.recalculate();

	}

	/**
	 * Format: a short giving the group count; per group a count byte passed through
	 * Drawer.readCount; per entry a speaker byte, a short byte length and that many UTF-8 bytes.
	 * Both arrays are cleared first, so an exception leaves them only partly filled.
	 */
	public void loadDialogData() {
		InputStream is = getClass().getResourceAsStream("/dat/dialog.dat");
		DataInputStream dis = new DataInputStream(is);
		dialogSpeakers = null;
		dialogTexts = null;
		try {
			int strLen;
			short totalBranches = dis.readShort();
			dialogSpeakers = new byte[totalBranches][];
			dialogTexts = new String[totalBranches][];
			int branchCount;
			for (int i = 0; i < totalBranches; i++) {
				branchCount = Drawer.readCount(dis.readByte());

				dialogSpeakers[i] = new byte[branchCount];
				dialogTexts[i] = new String[branchCount];

				for (int j = 0; j < branchCount; j++) {

					dialogSpeakers[i][j] = dis.readByte();

					strLen = dis.readShort();

					byte[] textBytes = new byte[strLen];
					dis.read(textBytes);

					dialogTexts[i][j] = new String(textBytes, "UTF-8");
				}
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveGame() {
		openRecordStore();

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Record layout: progress and playerClass as bytes, 11 ints, then extraBytes,
			// skillLevels and stageUnlocked raw. With the current lengths that is 2 + 44 + 5 + 20
			// + 9 = 80 bytes, and loadGame must read the same order.
			dos.writeByte(gameData.progress);
			dos.writeByte(gameData.playerClass);
			dos.writeInt(gameData.player.level);
			dos.writeInt(gameData.player.experience);
			dos.writeInt(gameData.player.maxExperience);
			dos.writeInt(gameData.player.attributePoints);
			dos.writeInt(gameData.player.strength);
			dos.writeInt(gameData.player.constitution);
			dos.writeInt(gameData.player.agility);
			dos.writeInt(gameData.player.perception);
			dos.writeInt(gameData.player.luck);
			dos.writeInt(gameData.player.skillPoints);
			dos.writeInt(gameData.lastSlot);
			dos.write(gameData.extraBytes);
			dos.write(skillLevels);
			dos.write(stageUnlocked);

			byte[] profileData = baos.toByteArray();
			baos.close();
			dos.close();

			try {
				// The profile lives in record 1. When setting it fails, for instance in a new
				// store, addRecord creates it, and the first record of a store gets id 1.
				recordStore.setRecord(1, profileData, 0, profileData.length);
			} catch (Exception e) {

				recordStore.addRecord(profileData, 0, profileData.length);
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadGame() {
		openRecordStore();

		try {

			// With no record the title stays, and the store is closed first.
			if (recordStore.getNumRecords() < 1) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
				setState(STATE_TITLE);
				return;
			}

			byte[] data = recordStore.getRecord(1);

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			gameData.progress = dis.readByte();
			gameData.playerClass = dis.readByte();
			gameData.player.level = dis.readInt();
			gameData.player.experience = dis.readInt();
			gameData.player.maxExperience = dis.readInt();
			gameData.player.attributePoints = dis.readInt();
			gameData.player.strength = dis.readInt();
			gameData.player.constitution = dis.readInt();
			gameData.player.agility = dis.readInt();
			gameData.player.perception = dis.readInt();
			gameData.player.luck = dis.readInt();
			gameData.player.skillPoints = dis.readInt();
			gameData.lastSlot = dis.readInt();
			// These reads fill the existing arrays in place, so their lengths decide how many
			// bytes each takes from the record.
			dis.read(gameData.extraBytes);
			dis.read(skillLevels);
			dis.read(stageUnlocked);

			bais.close();
			dis.close();
			recordStore.closeRecordStore();

			gameData.player.recalculate();

			setState(STATE_STAGE_SELECT);

		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
			e.printStackTrace();
		}
	}

	/**
	 * Opens or creates the store. A failure is ignored, and recordStore keeps its previous value.
	 */
	private void openRecordStore() {
		try {
			recordStore = RecordStore.openRecordStore("kbz", true);
		} catch (Exception e) {
		}
	}


	/**
	 * The do-while counts 0 as one digit; 1234 gives 4. Used to place the separator and bonus in
	 * drawStatRowWithBonus.
	 */
	public int countDigits(int N) {
		int counter = 0;

		do {
			N /= 10;
			counter++;
		} while (N > 0);

		return counter;
	}


	public static void drawWindow(int x, int y, int width, int height, int depth, int color) {

		// The fill is inset 4 pixels and uses depth - 1, so it sorts under the border drawn at
		// depth.
		Drawer.draw((byte) 1, x + 4, y + 4, width - 8, height - 8, true, Graphics.TOP | Graphics.LEFT, color, depth - 1);

		// Corner pieces use transform values 0 to 3, one per corner. The edge bands below stop 13
		// pixels short of each corner to leave room for them.
		Drawer.draw(62, x, y, 20, (byte) 0, depth);
		Drawer.draw(62, x + width, y, 24, (byte) 1, depth);
		Drawer.draw(62, x, y + height, 36, (byte) 2, depth);
		Drawer.draw(62, x + width, y + height, 40, (byte) 3, depth);

		// Each edge is four one-pixel lines: black, yellow, orange, black. The bottom edge runs
		// black, orange, yellow, black from the inside out.
		Drawer.draw((byte) 3, x + 13, y, x + width - 13, y, 20, 0x000000, depth);
		Drawer.draw((byte) 3, x + 13, y + 1, x + width - 13, y + 1, 20, 0xFFDD00, depth);
		Drawer.draw((byte) 3, x + 13, y + 2, x + width - 13, y + 2, 20, 0xC36E00, depth);
		Drawer.draw((byte) 3, x + 13, y + 3, x + width - 13, y + 3, 20, 0x000000, depth);

		Drawer.draw((byte) 3, x + width - 4, y + 13, x + width - 4, y + height - 13, 20, 0x000000, depth);
		Drawer.draw((byte) 3, x + 1 + width - 4, y + 13, x + 1 + width - 4, y + height - 13, 20, 0xFFDD00, depth);
		Drawer.draw((byte) 3, x + 2 + width - 4, y + 13, x + 2 + width - 4, y + height - 13, 20, 0xC36E00, depth);
		Drawer.draw((byte) 3, x + 3 + width - 4, y + 13, x + 3 + width - 4, y + height - 13, 20, 0x000000, depth);

		Drawer.draw((byte) 3, x, y + 13, x, y + height - 13, 20, 0x000000, depth);
		Drawer.draw((byte) 3, x + 1, y + 13, x + 1, y + height - 13, 20, 0xFFDD00, depth);
		Drawer.draw((byte) 3, x + 2, y + 13, x + 2, y + height - 13, 20, 0xC36E00, depth);
		Drawer.draw((byte) 3, x + 3, y + 13, x + 3, y + height - 13, 20, 0x000000, depth);

		Drawer.draw((byte) 3, x + 13, y + height - 4, x + width - 13, y + height - 4, 20, 0x000000, depth);
		Drawer.draw((byte) 3, x + 13, y + height - 3, x + width - 13, y + height - 3, 20, 0xC36E00, depth);
		Drawer.draw((byte) 3, x + 13, y + height - 2, x + width - 13, y + height - 2, 20, 0xFFDD00, depth);
		Drawer.draw((byte) 3, x + 13, y + height - 1, x + width - 13, y + height - 1, 20, 0x000000, depth);
	}

}

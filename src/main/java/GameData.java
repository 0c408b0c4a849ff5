/*
 * Runs a battle stage. The loading steps read the map and place the fighters. prepareScene then
 * advances one frame: it applies queued keys, updates the player, each enemy and the flying
 * skills, and then checks dialog triggers, death and stage clear. Hits go through inReach and
 * strike, which apply dodge, critical hits and defense and pay experience to the player. render
 * draws the map, the fighters and the HUD in map coordinates, reading the view corners that
 * Viewport keeps in static fields.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** 战斗世界：关卡、玩家、敌人、技能与战斗结果 */
public final class GameData {

	Fighter player = new Fighter();
	Viewport viewport = new Viewport();
	Fighter[] enemies;

	/** 正在进行的关卡；通关最后一关后为 9 */
	byte progress;
	/** 到达的最远关卡 */
	byte playerClass;
	int lastSlot;
	byte[] extraBytes = new byte[5];
	boolean inDialog;
	/** 等待下一帧处理的按键 { 键值, 1 按下 / 0 松开 } */
	Vector pendingEvents = new Vector();

	/** 飞行中的技能 { 技能, x, y, 方向, 伤害, 剩余帧数 } */
	Vector shots = new Vector();
	/** 对话触发列与章节 */
	int[] triggerCols = new int[0];
	byte[] triggerChapters = new byte[0];

	/**
	 * Skill ids in the order the skill key cycles through them. They also index
	 * GameScreen.skillLevels.
	 */
	static final byte[] SKILLS = { 1, 2, 4, 16 };
	static Random random = new Random();

	/** 关卡加载的第 step 步（0 到 10） */
	public void playLoadingStep(int step) {
		switch (step) {
		case 0:
			if (!GameScreen.dialogLoaded) {
				GameScreen.instance.loadDialogData();
				GameScreen.dialogLoaded = true;
			}
			break;
		case 1:
			// The map must be loaded before steps 2 and 3, which scan its tiles.
			viewport.load(progress);
			break;
		case 2:
			placeFighters(true);
			break;
		case 3:
			placeFighters(false);
			break;
		default:
			break;
		}
	}

	/** 按地图中的标记放置玩家（P）或敌人（e 小兵，B 首领）与对话触发点（数字） */
	private void placeFighters(boolean placePlayer) {
		Vector found = new Vector();
		Vector cols = new Vector();
		int tile = viewport.tileSize;
		for (int row = 0; row < viewport.stageLimits[1]; row++) {
			for (int col = 0; col < viewport.stageLimits[0]; col++) {
				byte c = viewport.tileAt(col, row);
				// Fighters stand centred on the bottom edge of their tile. With 32-pixel tiles,
				// column 3, row 5 gives x 112, y 192.
				int x = col * tile + tile / 2;
				int y = (row + 1) * tile;
				if (placePlayer && c == 'P') {
					player.recalculate();
					player.entranceX = x;
					// The player starts 64 pixels left of the mark, and updateEntrance walks it in
					// at 8 pixels a frame.
					player.x = x - 64;
					player.y = y;
					player.vy = 0;
					player.loaded = false;
					player.updateIdle();
					viewport.scrollTo(x, y - 40);
				} else if (!placePlayer && (c == 'e' || c == 'B')) {
					found.addElement(newEnemy(c == 'B', x, y));
				} else if (!placePlayer && c >= '0' && c <= '9') {
					cols.addElement(new int[] { col, c - '0' });
				}
			}
		}
		if (placePlayer) {
			return;
		}
		enemies = new Fighter[found.size()];
		found.copyInto(enemies);
		triggerCols = new int[cols.size()];
		triggerChapters = new byte[cols.size()];
		for (int i = 0; i < cols.size(); i++) {
			int[] t = (int[]) cols.elementAt(i);
			triggerCols[i] = t[0];
			triggerChapters[i] = (byte) t[1];
		}
		// 对话之后出场的敌人在对话结束前不动
		for (int i = 0; i < enemies.length; i++) {
			for (int j = 0; j < triggerCols.length; j++) {
				// The test is in pixels. Trigger column 18 has its edge at 576, so any enemy at x
				// 576 or more starts inactive.
				if (enemies[i].x >= triggerCols[j] * tile) {
					enemies[i].active = false;
				}
			}
		}
		shots.removeAllElements();
		pendingEvents.removeAllElements();
		inDialog = false;
	}

	/** 敌人随关卡变强，首领更强 */
	private Fighter newEnemy(boolean boss, int x, int y) {
		Fighter e = new Fighter();
		e.boss = boss;
		e.x = x;
		e.y = y;
		e.facing = -1;
		// Stage 0 gives strength 3, constitution 3, agility 2 and luck 1. That makes 30 life,
		// attack 8, defense 1, dodge 6 and crit 3, worth 10 experience. A stage 0 boss has
		// strength 6 and constitution 9, so 90 life and attack 14, worth 50.
		e.level = progress + 1;
		e.strength = 3 + 2 * progress;
		e.constitution = 3 + 2 * progress;
		e.agility = 2 + progress;
		e.luck = 1 + progress;
		e.image = 32;
		if (boss) {
			e.strength += 3;
			e.constitution *= 3;
			e.image = 33;
			e.width = 32;
			e.height = 52;
		}
		e.recalculate();
		e.experience = (boss ? 50 : 10) * (progress + 1);
		e.active = true;
		return e;
	}

	/** 战斗的一帧 */
	public void prepareScene() {
		// Keys are applied in arrival order before any movement, so a press and release queued in
		// the same frame both take effect.
		while (pendingEvents.size() > 0) {
			int[] event = (int[]) pendingEvents.elementAt(0);
			pendingEvents.removeElementAt(0);
			handleKey(event[0], event[1] == 1);
		}
		updatePlayer();
		for (int i = 0; i < enemies.length; i++) {
			Fighter e = enemies[i];
			e.think(player);
			e.move(viewport, false);
			e.animate();
			// Enemy melee lands once per attack, on its second animated frame, and only if the
			// player is in front within 16 pixels.
			if (e.actionState == Fighter.ATTACK && e.actionFrame == 2 && inReach(e, player, 16)) {
				strike(e, player, e.attack);
			}
		}
		updateShots();
		viewport.scrollTo(player.x, player.y - 40 + (player.lookDown ? 120 : 0));
		if (GameScreen.savedState != GameScreen.STATE_BATTLE) {
			return;
		}
		for (int i = 0; i < triggerCols.length; i++) {
			if (triggerCols[i] >= 0 && player.x >= triggerCols[i] * viewport.tileSize) {
				// Marking the column -1 fires each trigger only once. Returning here skips the
				// death and clear checks for this frame.
				triggerCols[i] = -1;
				startDialog(triggerChapters[i]);
				return;
			}
		}
		if (player.life <= 0) {
			GameScreen.setState(GameScreen.STATE_DEATH);
		} else if (allDown()) {
			// Stages are unlocked only up to index 8, while progress keeps rising.
			if (progress < 8) {
				GameScreen.instance.stageUnlocked[progress + 1] = 1;
			}
			progress++;
			playerClass = (byte) Math.max(playerClass, progress);
			if (GameScreen.soundOn) {
				GameScreen.musicPlayer.playSound(5);
			}
			GameScreen.setState(GameScreen.STATE_FADE);
		}
	}

	/** 所有敌人倒下，且倒地动作已显示 */
	private boolean allDown() {
		for (int i = 0; i < enemies.length; i++) {
			// deadFrames is counted by think while an enemy is down, so each fall is shown for 10
			// frames before the stage ends.
			if (enemies[i].life > 0 || enemies[i].deadFrames < 10) {
				return false;
			}
		}
		return true;
	}

	private void startDialog(byte chapter) {
		GameScreen.chapterIndex = chapter;
		GameScreen.dialogIndex = 0;
		GameScreen.dialogLine = 0;
		inDialog = true;
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].active = false;
		}
		player.updateIdle();
		GameScreen.setState(GameScreen.STATE_DIALOG);
	}

	private void handleKey(int key, boolean down) {
		Fighter p = player;
		int dir = 0;
		if (key == GameScreen.KEY_LEFT_ARROW || key == GameScreen.DIGIT_4) {
			dir = -1;
		} else if (key == GameScreen.KEY_RIGHT_ARROW || key == GameScreen.DIGIT_6) {
			dir = 1;
		}
		if (dir != 0) {
			if (down) {
				// 连按两次方向键奔跑
				p.running = dir == p.lastTapDir && GameScreen.tickCount - p.lastTapTick <= 5;
				p.lastTapDir = dir;
				p.lastTapTick = GameScreen.tickCount;
				p.walkDir = dir;
				p.facing = dir;
			} else if (p.walkDir == dir) {
				p.walkDir = 0;
				p.running = false;
			}
			return;
		}
		if (key == GameScreen.KEY_DOWN_ARROW) {
			p.lookDown = down;
			return;
		}
		// The remaining actions fire on press only, and not while the player is down.
		if (!down || p.life <= 0) {
			return;
		}
		switch (key) {
		case GameScreen.KEY_UP_ARROW:
		case GameScreen.DIGIT_2:
			if (p.onGround) {
				p.vy = -Fighter.JUMP_SPEED;
			}
			break;
		case GameScreen.KEY_FIRE:
		case GameScreen.DIGIT_5:
			if (!p.busy()) {
				p.setAction(Fighter.ATTACK);
			}
			break;
		case GameScreen.DIGIT_7:
			// 切换到下一个已学会的技能
			int from = 0;
			// from is the index after the current skill, or 0 when none is chosen. From skill 2
			// the search tries 4, 16, 1, then 2, and it leaves the skill unchanged if none is
			// learned.
			for (int i = 0; i < SKILLS.length; i++) {
				if (SKILLS[i] == p.skill) {
					from = i + 1;
				}
			}
			for (int i = 0; i < SKILLS.length; i++) {
				byte id = SKILLS[(from + i) % SKILLS.length];
				if (GameScreen.skillLevels[id] >= 1) {
					p.skill = id;
					break;
				}
			}
			break;
		case GameScreen.DIGIT_9:
			cast();
			break;
		case GameScreen.DIGIT_0:
			// 顺光：瞬间向前移动
			for (int i = 0; i < 64 && !p.blocked(viewport, p.x + p.facing, p.y); i++) {
				p.x += p.facing;
			}
			break;
		default:
			break;
		}
	}

	static int skillCost(byte id) {
		switch (id) {
		case 1:
			return 3;
		case 2:
			return 10;
		case 4:
			return 15;
		default:
			return 8;
		}
	}

	/** 释放选中的技能：须已学会并有足够魔法，每等级伤害提升20% */
	void cast() {
		Fighter p = player;
		byte id = p.skill;
		if (id == 0 || GameScreen.skillLevels[id] < 1 || p.magic < skillCost(id) || p.busy()) {
			return;
		}
		p.magic -= skillCost(id);
		p.setAction(Fighter.CAST);
		// The multiplier is 1, 2 or 3 by skill, scaled to 100 percent at level 1 plus 20 percent
		// per further level. For example, attack 17 with skill 2 at level 3 gives 17 * 2 * 140 /
		// 100 = 47.
		int power = p.attack * (id == 1 ? 1 : id == 2 ? 2 : 3) * (80 + 20 * GameScreen.skillLevels[id]) / 100;
		switch (id) {
		case 1:
		case 2:
			// The projectile starts 16 pixels ahead of the player and 24 above the feet, and lives
			// 24 frames.
			shots.addElement(new int[] { id, p.x + p.facing * 16, p.y - 24, p.facing, power, 24 });
			break;
		case 4:
			for (int i = 0; i < enemies.length; i++) {
				if (inReach(p, enemies[i], 32)) {
					strike(p, enemies[i], power);
				}
			}
			break;
		default:
			// 色诱术：定住屏幕内的敌人
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].x >= Viewport.originX && enemies[i].x <= Viewport.mapX) {
					enemies[i].hold = 20 + p.bonusDamage;
				}
			}
			break;
		}
	}

	private void updatePlayer() {
		Fighter p = player;
		if (p.life <= 0) {
			p.vx = 0;
			p.setAction(Fighter.DOWN);
		} else if (p.busy()) {
			p.vx = 0;
		} else {
			if (p.walkDir != 0) {
				p.facing = p.walkDir;
			}
			p.vx = p.walkDir * (p.running ? 8 : 4);
			p.setAction(!p.onGround ? Fighter.JUMP : p.walkDir == 0 ? Fighter.STAND
					: p.running ? Fighter.RUN : Fighter.WALK);
		}
		// 奔跑撞上高墙时沿墙冲上去
		p.move(viewport, p.running && p.walkDir != 0);
		p.animate();
		// Player melee lands on actionFrame 2, on every enemy within 24 pixels in front.
		if (p.actionState == Fighter.ATTACK && p.actionFrame == 2) {
			for (int i = 0; i < enemies.length; i++) {
				if (inReach(p, enemies[i], 24)) {
					strike(p, enemies[i], p.attack);
				}
			}
		}
	}

	private void updateShots() {
		// Walks backwards so that removing a shot does not skip the next one.
		for (int i = shots.size() - 1; i >= 0; i--) {
			int[] s = (int[]) shots.elementAt(i);
			// Skill 1 flies 10 pixels a frame and the others fly 7, so a shot covers at most 240
			// pixels over its 24 frames.
			s[1] += s[3] * (s[0] == 1 ? 10 : 7);
			boolean gone = --s[5] <= 0 || viewport.solid(s[1], s[2]);
			for (int j = 0; j < enemies.length && !gone; j++) {
				Fighter e = enemies[j];
				if (e.life > 0 && Math.abs(e.x - s[1]) < e.width / 2 + 6
						&& s[2] <= e.y && s[2] > e.y - e.height) {
					// A shot hits one living enemy whose body box contains it, and the hit is
					// credited to the player.
					strike(player, e, s[4]);
					gone = true;
				}
			}
			if (gone) {
				shots.removeElementAt(i);
			}
		}
	}

	/** 目标在攻击者面前 reach 像素之内 */
	static boolean inReach(Fighter a, Fighter t, int reach) {
		int dx = (t.x - a.x) * a.facing;
		// The horizontal limit is half of both widths plus reach, so two 24-wide fighters with
		// reach 24 connect up to 48 pixels apart. A negative dx means the target is behind.
		return t.life > 0 && dx >= 0 && dx <= (a.width + t.width) / 2 + reach
				&& Math.abs(t.y - a.y) < Math.max(a.height, t.height);
	}

	/** 一次攻击：闪避则不中，必杀则双倍，防御减少伤害 */
	void strike(Fighter a, Fighter t, int power) {
		if (random.nextInt(100) < t.dodge) {
			return;
		}
		int damage = power;
		if (random.nextInt(100) < a.crit) {
			damage *= 2;
		}
		// Damage loses half the defense and is at least 1. Power 17 against defense 3 does 16, or
		// 33 when the critical hit doubles it to 34.
		t.life = Math.max(0, t.life - Math.max(1, damage - t.defense / 2));
		// A target in the middle of its own attack is not interrupted. A killed enemy pays its
		// experience to the player.
		if (t.life > 0 && t.actionState != Fighter.ATTACK) {
			t.setAction(Fighter.HURT);
		} else if (t.life == 0 && t != player) {
			gainExperience(t.experience);
		}
	}

	/** 经验满则升级，获得属性点与技能点 */
	void gainExperience(int amount) {
		player.experience += amount;
		// Loops so that one large gain can pass several levels. recalculate raises maxExperience
		// to 30 per level.
		while (player.experience >= player.maxExperience) {
			player.experience -= player.maxExperience;
			player.level++;
			player.attributePoints += 5;
			player.skillPoints += GameScreen.skillPointsPerLevel;
			player.recalculate();
		}
	}

	public void render(Graphics g, boolean hud) {
		g.translate(-Viewport.originX, -Viewport.originY);
		viewport.drawMap(g);
		renderOverlay(g);
		if (!hud) {
			return;
		}
		// Offsets by the view origin because g is translated to map coordinates, which keeps the
		// HUD fixed on screen.
		int x = Viewport.originX + 6;
		int y = Viewport.originY + 6;
		drawGauge(x, y, player.life, player.maxLife, 0xE02020);
		drawGauge(x, y + 10, player.magic, player.maxMagic, 0x2060E0);
		if (player.skill != 0) {
			GameScreen.instance.drawSkillIcon(x, y + 22, player.skill, 2000);
		}
		Drawer.draw(Drawer.TEXT, "等级" + player.level, Viewport.mapX - 6, y - 2,
				Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 2000);
	}

	private void drawGauge(int x, int y, int value, int max, int colour) {
		Drawer.draw(Drawer.RECT, x, y, 82, 8, true, Graphics.TOP | Graphics.LEFT, 0, 1999);
		// The fill scales to 80 pixels, so 25 of 50 life gives 40. The max of 1 avoids dividing by
		// zero.
		Drawer.draw(Drawer.RECT, x + 1, y + 1, 80 * value / Math.max(1, max), 6, true,
				Graphics.TOP | Graphics.LEFT, colour, 2000);
	}

	/** 玩家、敌人与技能，g 已平移到地图坐标 */
	public void renderOverlay(Graphics g) {
		for (int i = 0; i < enemies.length; i++) {
			Fighter e = enemies[i];
			// A fallen enemy stays visible for 10 frames.
			if (e.deadFrames < 10) {
				e.draw();
			}
			if (e.life > 0) {
				Drawer.draw(Drawer.RECT, e.x - 12, e.y - e.height - 6,
						24 * e.life / e.maxLife, 3, true, Graphics.TOP | Graphics.LEFT,
						e.hold > 0 ? 0xFF80C0 : 0xE02020, 201);
			}
		}
		player.draw();
		for (int i = 0; i < shots.size(); i++) {
			int[] s = (int[]) shots.elementAt(i);
			int size = s[0] == 1 ? 10 : 24;
			Drawer.draw(34, s[1], s[2], s[0] == 1 ? 0 : 10, 0, size, size,
					Graphics.VCENTER | Graphics.HCENTER, (byte) (s[3] < 0 ? 1 : 0), 220);
		}
		if (player.actionState == Fighter.CAST && (player.skill == 4 || player.skill == 16)) {
			// 千鸟的雷光与色诱术的烟雾
			Drawer.draw(Drawer.ARC, player.x + (player.skill == 4 ? player.facing * 24 : 0),
					player.y - 20, 40, 40, 0, 360, player.skill == 16,
					Graphics.VCENTER | Graphics.HCENTER, player.skill == 4 ? 0x80E0FF : 0xFFC0E0, 215);
		}
	}
}

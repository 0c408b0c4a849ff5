/*
 * Holds one fighter's stats, motion and animation, used for the player and for each enemy.
 * recalculate turns the five base attributes into combat numbers. Each frame GameData calls think
 * for enemies, then move for physics against a Viewport, then animate, and it reads actionState
 * and actionFrame to time hits. The key handlers only queue events, which GameData applies at the
 * start of its next frame.
 */
import javax.microedition.lcdui.Graphics;

/** 战斗中的人物：玩家与敌人共用 */
public final class Fighter {

	// 动作
	static final byte STAND = 0;
	static final byte DOWN = 1;
	static final byte WALK = 2;
	static final byte RUN = 3;
	static final byte JUMP = 4;
	static final byte ATTACK = 5;
	static final byte CAST = 6;
	static final byte HURT = 7;
	static final byte CLIMB = 8;

	/**
	 * Values are in pixels per frame. move adds gravity before it moves, so a jump that starts at
	 * -14 rises 12, 10, ... 2 pixels, 42 in all.
	 */
	static final int GRAVITY = 2;
	static final int JUMP_SPEED = 14;
	static final int MAX_FALL = 12;

	// 基础属性
	int strength, constitution, agility, perception, luck;
	int level = 1, experience, maxExperience, attributePoints, skillPoints;
	// 由基础属性算出
	int life, magic, attack, defense, dodge, crit, maxLife, maxMagic;
	/** 色诱术每等级增加的定身帧数 */
	int bonusDamage;

	byte actionState;
	int actionFrame;
	boolean loaded;
	boolean controllable;
	boolean active;

	/** 脚下位置 */
	int x, y;
	int vx, vy;
	int facing = 1;
	boolean onGround;
	int width = 24, height = 40, image = 31;

	// 玩家的操作状态
	int walkDir, lastTapDir, lastTapTick, entranceX;
	boolean running, lookDown;
	byte skill;

	// 敌人
	boolean boss;
	int hold, cooldown, deadFrames;

	/** 由基础属性计算各项数值，生命与魔法回满 */
	public void recalculate() {
		// Dodge and crit approach 100 but never reach it for non-negative inputs. For example,
		// agility 30 gives 3000 / 60 = 50 percent.
		maxLife = constitution * 10;
		life = maxLife;
		maxMagic = perception * 5;
		magic = maxMagic;
		attack = strength * 2 + agility;
		defense = strength / 2;
		dodge = agility * 100 / (agility + 30);
		crit = luck * 100 / (luck + 30);
		maxExperience = level * 30;
	}

	public void setAction(byte a) {
		// Repeating the current action keeps actionFrame running, so walk loops continue. Setting
		// loaded to false forces a restart even of the same action.
		if (a == actionState && loaded) {
			return;
		}
		actionState = a;
		actionFrame = 0;
		loaded = true;
	}

	/** 攻击、施法、受伤的动作未完成 */
	boolean busy() {
		return actionState == ATTACK || actionState == CAST || actionState == HURT;
	}

	void animate() {
		actionFrame++;
		// Hurt lasts 2 frames and attack and cast last 4. GameData deals melee damage when
		// actionFrame reaches 2.
		if (busy() && actionFrame >= (actionState == HURT ? 2 : 4)) {
			setAction(STAND);
		}
	}

	/** 关卡开始时走到起点 */
	public void updateEntrance() {
		if (x < entranceX) {
			x = Math.min(entranceX, x + 8);
			facing = 1;
			setAction(WALK);
		} else {
			controllable = true;
			setAction(STAND);
		}
		animate();
	}

	/** 对话时原地站立 */
	public void updateIdle() {
		walkDir = 0;
		running = false;
		lookDown = false;
		vx = 0;
		setAction(STAND);
		animate();
	}

	public void onKeyDown(int keyCode) {
		if (controllable) {
			// The key is only queued, with 1 for down and 0 for up, and prepareScene applies it at
			// a fixed point of its next frame.
			GameScreen.instance.gameData.pendingEvents.addElement(new int[] { keyCode, 1 });
		}
	}

	public void onKeyUp(int keyCode) {
		if (controllable) {
			GameScreen.instance.gameData.pendingEvents.addElement(new int[] { keyCode, 0 });
		}
	}

	boolean blocked(Viewport map, int px, int py) {
		// Probes two columns inside the body, 8 pixels left and 7 right of centre for width 24. It
		// samples every 16 pixels from the feet up, plus the head, so no 32-pixel tile is skipped.
		int left = px - width / 2 + 4;
		int right = px + width / 2 - 5;
		for (int y = py - 1; y > py - height; y -= 16) {
			if (map.solid(left, y) || map.solid(right, y)) {
				return true;
			}
		}
		return map.solid(left, py - height + 1) || map.solid(right, py - height + 1);
	}

	/** 按速度移动，碰到实地停下；返回是否横向受阻。climb 时沿墙向上 */
	boolean move(Viewport map, boolean climb) {
		boolean blockedX = false;
		int step = vx > 0 ? 1 : -1;
		// Moving one pixel at a time makes a fast fighter stop flush against a wall instead of
		// entering it.
		for (int i = Math.abs(vx); i > 0; i--) {
			if (blocked(map, x + step, y)) {
				blockedX = true;
				break;
			}
			x += step;
		}
		if (climb && blockedX) {
			vy = -8;
			setAction(CLIMB);
		} else {
			// While standing, vy becomes 2 each frame, is blocked at once, and so sets onGround.
			vy = Math.min(vy + GRAVITY, MAX_FALL);
		}
		onGround = false;
		step = vy > 0 ? 1 : -1;
		for (int i = Math.abs(vy); i > 0; i--) {
			if (blocked(map, x, y + step)) {
				onGround = vy > 0;
				vy = 0;
				break;
			}
			y += step;
		}
		return blockedX;
	}

	/** 敌人：走向玩家，近身攻击 */
	void think(Fighter player) {
		if (cooldown > 0) {
			cooldown--;
		}
		vx = 0;
		if (life <= 0) {
			setAction(DOWN);
			deadFrames++;
			return;
		}
		if (hold > 0) {
			hold--;
			return;
		}
		if (!active || busy() || player.life <= 0) {
			return;
		}
		int dx = player.x - x;
		facing = dx > 0 ? 1 : -1;
		// Closes in until within half its width plus 16 pixels, which is 28 for a normal enemy.
		// cooldown spaces attacks 20 frames apart.
		if (Math.abs(dx) > width / 2 + 16) {
			vx = facing * (boss ? 3 : 2);
			setAction(WALK);
		} else if (cooldown == 0) {
			setAction(ATTACK);
			cooldown = 20;
		} else {
			setAction(STAND);
		}
	}

	void draw() {
		int w = width, h = height;
		if (actionState == DOWN) {
			w = height;
			h = width;
		}
		// The source column comes from actionFrame modulo 4 and the row from the action number. A
		// left-facing fighter is drawn mirrored.
		Drawer.draw(image, x, y, actionFrame % 4 * width, actionState * height, w, h,
				Graphics.BOTTOM | Graphics.HCENTER, (byte) (facing < 0 ? 1 : 0), image == 31 ? 210 : 200);
	}
}

/*
 * Records draw commands (images, rectangles, arcs, lines, text) into fixed per-slot arrays with a
 * depth, so they can later be replayed one slot at a time through draw(Graphics, slot). The
 * enqueue overloads all go through add, which claims the next slot, and set, which fills that
 * slot's nine parameters. All state is static and shared; queueCount is the only cursor, and
 * resetEffects rewinds it so old slots are overwritten. Images are loaded lazily by numeric id and
 * cached.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** 绘制队列：先记录每个绘制命令，帧末按深度排序后统一绘制；图片加载缓存 */
public final class Drawer {

	/**
	 * Capacity of the queue; commands issued once it is full are dropped without error.
	 */
	static final int MAX_SLOTS = 1024;

	// 命令类型
	static final byte IMAGE = 0;
	static final byte RECT = 1;
	static final byte ARC = 2;
	static final byte LINE = 3;
	static final byte TEXT = 4;

	/**
	 * drawQueue holds each command's own slot index and drawPriority its depth, both written in
	 * add.
	 */
	static int[] drawQueue = new int[MAX_SLOTS];
	static int[] drawPriority = new int[MAX_SLOTS];
	static int queueCount;

	// 每个槽位的命令内容
	static byte[] kinds = new byte[MAX_SLOTS];
	/**
	 * Nine ints per slot; images store image, x, y, sx, sy, w, h, anchor, transform, while shapes
	 * keep anchor at index 7 and colour at index 8.
	 */
	static int[][] params = new int[MAX_SLOTS][9];
	static String[] texts = new String[MAX_SLOTS];

	// 游戏的翻转编号：0 不变，1 左右镜像，2 上下翻转，3 旋转180度
	static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

	/**
	 * Indexed directly by image id, so ids must be 0 to 99.
	 */
	static Image[] images = new Image[100];

	private Drawer() {
	}

	/**
	 * Loads each id once from the jar; on IOException the slot stays null, null is returned, and
	 * the load is retried on the next call.
	 */
	public static Image loadImage(int id) {
		if (images[id] == null) {
			try {
				images[id] = Image.createImage("/img/" + id + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return images[id];
	}

	/**
	 * Reads a byte as unsigned, e.g. (byte) -56 gives 200.
	 */
	public static int readCount(byte b) {
		return b & 0xFF;
	}

	/** 战斗结束时清除未绘制的命令 */
	public static void resetEffects() {
		queueCount = 0;
	}

	/**
	 * When full, returns a scratch array so the caller's set writes land nowhere and queueCount
	 * stays unchanged.
	 */
	private static int[] add(byte kind, int depth) {
		if (queueCount >= MAX_SLOTS) {
			return new int[9];
		}
		int slot = queueCount++;
		drawQueue[slot] = slot;
		drawPriority[slot] = depth;
		kinds[slot] = kind;
		return params[slot];
	}

	private static void set(int[] p, int a, int b, int c, int d, int e, int f,
			int h, int i, int j) {
		p[0] = a;
		p[1] = b;
		p[2] = c;
		p[3] = d;
		p[4] = e;
		p[5] = f;
		p[6] = h;
		p[7] = i;
		p[8] = j;
	}

	public static void draw(int image, int x, int y, int anchor,
			byte transform, int depth) {
		// Queues the whole image as a region starting at (0,0).
		Image img = loadImage(image);
		draw(image, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor,
				transform, depth);
	}

	public static void draw(int image, int x, int y, int sx, int sy, int w,
			int h, int anchor, byte transform, int depth) {
		set(add(IMAGE, depth), image, x, y, sx, sy, w, h, anchor, transform);
	}

	/**
	 * frame holds sx, sy, w, h in its first four bytes.
	 */
	public static void draw(int image, int x, int y, byte[] frame, int anchor,
			byte transform, int depth) {
		draw(image, x, y, frame[0], frame[1], frame[2], frame[3], anchor,
				transform, depth);
	}

	public static void draw(byte type, int x, int y, int w, int h,
			boolean fill, int anchor, int colour, int depth) {
		set(add(RECT, depth), x, y, w, h, 0, 0, fill ? 1 : 0, anchor, colour);
	}

	public static void draw(byte type, int x, int y, int w, int h,
			int startAngle, int arcAngle, boolean fill, int anchor,
			int colour, int depth) {
		set(add(ARC, depth), x, y, w, h, startAngle, arcAngle, fill ? 1 : 0,
				anchor, colour);
	}

	public static void draw(byte type, int x1, int y1, int x2, int y2,
			int anchor, int colour, int depth) {
		set(add(LINE, depth), x1, y1, x2, y2, 0, 0, 0, anchor, colour);
	}

	public static void draw(byte type, String text, int x, int y, int anchor,
			int colour, int depth) {
		// Slot is captured before add advances queueCount; the check stores text only when add
		// really claimed that slot.
		int slot = queueCount;
		set(add(TEXT, depth), x, y, 0, 0, 0, 0, 0, anchor, colour);
		if (slot < MAX_SLOTS) {
			texts[slot] = text;
		}
	}

	/** 立即绘制队列中的一个命令 */
	public static void draw(Graphics g, int slot) {
		int[] p = params[slot];
		switch (kinds[slot]) {
		case IMAGE:
			draw(g, p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8]);
			break;
		case TEXT:
			draw(g, texts[slot], p[0], p[1], p[7], p[8]);
			break;
		case LINE:
			g.setColor(p[8]);
			g.drawLine(p[0], p[1], p[2], p[3]);
			break;
		// Handles RECT and ARC, which share anchor adjustment.
		default:
			// Converts the anchor point to a top-left corner, e.g. HCENTER with x=100, w=40 gives
			// 80.
			int x = anchorX(p[0], p[2], p[7]);
			int y = anchorY(p[1], p[3], p[7]);
			g.setColor(p[8]);
			if (kinds[slot] == RECT) {
				if (p[6] == 1) {
					g.fillRect(x, y, p[2], p[3]);
				} else {
					g.drawRect(x, y, p[2], p[3]);
				}
			} else if (p[6] == 1) {
				g.fillArc(x, y, p[2], p[3], p[4], p[5]);
			} else {
				g.drawArc(x, y, p[2], p[3], p[4], p[5]);
			}
			break;
		}
	}

	/** 立即绘制图片的一块区域，超出图片的部分不画 */
	public static void draw(Graphics g, int image, int x, int y, int sx,
			int sy, int w, int h, int anchor, int transform) {
		Image img = loadImage(image);
		// Clips the region to the image, e.g. width 64, sx=48, w=32 gives w=16.
		w = Math.min(w, img.getWidth() - sx);
		h = Math.min(h, img.getHeight() - sy);
		if (w <= 0 || h <= 0 || sx < 0 || sy < 0) {
			return;
		}
		// transform & 3 selects one of the four entries; anchor 0 becomes TOP|LEFT.
		g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform & 3], x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public static void draw(Graphics g, String text, int x, int y, int anchor,
			int colour) {
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
	}

	private static int anchorX(int x, int w, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return x - w / 2;
		}
		// Without HCENTER, RIGHT moves the corner left by the full width; otherwise x is already
		// the left edge.
		return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
	}

	private static int anchorY(int y, int h, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return y - h / 2;
		}
		// BOTTOM moves the corner up by the full height; otherwise y is already the top edge.
		return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
	}
}

/*
 * Loads a stage map from a text resource, one byte per tile with '#' solid, and answers pixel
 * collision queries for fighters and shots. The view's origin and opposite corner are static, so
 * GameData's HUD and skills read them directly. scrollTo centres and clamps the view, and moveTo
 * updates both corners together.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** 当前关卡的地图与屏幕视角 */
public final class Viewport {

	/** 视角左上角在地图中的位置 */
	static short originX;
	static short originY;

	/** 视角右下角 */
	static int mapX = GameScreen.SCREEN_WIDTH;
	static int mapY = GameScreen.SCREEN_HEIGHT;

	int tileSize = 32;

	/** 地图的列数与行数 */
	int[] stageLimits = { 0, 0 };

	/** 地图文字，每个字符一格：'#' 为实地 */
	byte[][] tiles = new byte[0][];

	/** 读取 /dat/map<关卡>.txt */
	public void load(int stage) {
		try {
			InputStream is = getClass().getResourceAsStream("/dat/map" + stage + ".txt");
			Vector rows = new Vector();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			// Splits on newlines and drops carriage returns. A last line without a newline is
			// kept. The column count comes from the first row.
			while ((c = is.read()) != -1) {
				if (c == '\n') {
					rows.addElement(line.toByteArray());
					line.reset();
				} else if (c != '\r') {
					line.write(c);
				}
			}
			if (line.size() > 0) {
				rows.addElement(line.toByteArray());
			}
			is.close();
			tiles = new byte[rows.size()][];
			rows.copyInto(tiles);
			stageLimits = new int[] { tiles[0].length, tiles.length };
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 格子上的字符；地图左右两边之外是墙，上下之外是空 */
	public byte tileAt(int col, int row) {
		// The walls beyond both sides keep fighters inside the map horizontally.
		if (col < 0 || col >= stageLimits[0]) {
			return '#';
		}
		if (row < 0 || row >= stageLimits[1]) {
			return '.';
		}
		return tiles[row][col];
	}

	public boolean solid(int x, int y) {
		return tileAt(floorDiv(x), floorDiv(y)) == '#';
	}

	private int floorDiv(int v) {
		// Negative pixels map to -1 rather than 0, so x -5 falls off the map and reads as wall.
		return v < 0 ? -1 : v / tileSize;
	}

	public void moveTo(int x, int y) {
		originX = (short) x;
		originY = (short) y;
		mapX = originX + GameScreen.SCREEN_WIDTH;
		mapY = originY + GameScreen.SCREEN_HEIGHT;
	}

	/** 使 (x, y) 位于屏幕中央，不超出地图边缘 */
	public void scrollTo(int x, int y) {
		int width = stageLimits[0] * tileSize;
		int height = stageLimits[1] * tileSize;
		if (GameScreen.savedState == GameScreen.STATE_STAGE_SELECT) {
			// 关卡地图以地图图片为界
			width = Drawer.loadImage(57).getWidth();
			height = GameScreen.SCREEN_HEIGHT;
		}
		// Clamps so the view never shows past the map. On a map 1280 pixels wide and a 240-pixel
		// screen, x 100 becomes -20 and then 0.
		x = Math.max(0, Math.min(x - GameScreen.SCREEN_WIDTH / 2, width - GameScreen.SCREEN_WIDTH));
		y = Math.max(0, Math.min(y - GameScreen.SCREEN_HEIGHT / 2, height - GameScreen.SCREEN_HEIGHT));
		moveTo(x, y);
	}

	/** 画出视角内的格子，g 已平移到地图坐标 */
	public void drawMap(Graphics g) {
		g.setColor(0x7EC0EE);
		g.fillRect(originX, originY, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
		for (int row = originY / tileSize; row <= mapY / tileSize; row++) {
			for (int col = originX / tileSize; col <= mapX / tileSize; col++) {
				// The bounds check stops the wall that tileAt reports beyond the right edge from
				// being drawn.
				if (tileAt(col, row) == '#' && row < stageLimits[1] && col < stageLimits[0]) {
					Drawer.draw(g, 30, col * tileSize, row * tileSize, 0, 0,
							tileSize, tileSize, Graphics.TOP | Graphics.LEFT, 0);
				}
			}
		}
	}
}

/*
 * Runs the game as a MIDlet: the constructor builds the canvas, records the single instance and
 * starts a thread that repaints the canvas every frameDelay milliseconds. startApp shows the
 * canvas on first start and later only resumes it, while pauseApp suspends it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** 主MIDlet类 */
public class GameMIDlet extends MIDlet implements Runnable {

    /**
     * Milliseconds the repaint thread sleeps between frames, so 100 gives about ten repaints per
     * second.
     */
    static short frameDelay = 100;

    /** MIDlet实例 */
    static GameMIDlet instance;

    /** 游戏主循环线程 */
    Thread gameThread;

    /** 显示设备 */
    static Display display;

    /** 游戏画布 */
    GameScreen gameCanvas;

    public GameMIDlet() {
        gameCanvas = new GameScreen();
        instance = this;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /** Called when the MIDlet is started. */
    public void startApp() {
        // display stays null only until the first start, so a start after a pause resumes the
        // canvas instead of setting it again.
        if (display == null) {
            display = Display.getDisplay(this);
            display.setCurrent(gameCanvas);
        } else {
            gameCanvas.showNotify();
        }
    }

    /** Called when the MIDlet is paused. */
    public void pauseApp() {
        gameCanvas.hideNotify();
    }

    /** Called when MIDlet is about to be destroyed. */
    public void destroyApp(boolean unconditional) {
    }

    /** 彻底退出游戏 */
    public static void exitApp() {
        // destroyApp is called first because the platform does not call it after notifyDestroyed.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(frameDelay);
                gameCanvas.repaint();
            } catch (Exception e) {
            }
        }
    }

    /** 打开网页 */
    public void openPlatformLink() {
        try {
            String url = "http://portal.example/gamecms/go/jpgd";
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

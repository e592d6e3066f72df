/*
 * Runs the MIDlet lifecycle around a single MainCanvas. The canvas is created on the first
 * startApp and reused on later resumes, pauseApp forwards to hideNotify, and quit drops the canvas
 * before calling destroyApp, which reports the end to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// 主MIDlet类，负责初始化和管理游戏画布
public class GameMIDlet extends MIDlet {

    MainCanvas canvas = null; // 游戏主画布

    Display display = null; // 显示对象

    // 构造函数，初始化显示
    public GameMIDlet() {
        display = Display.getDisplay(this);
    }

    // 启动应用程序，首次启动时创建画布并设为当前显示
    protected void startApp() throws MIDletStateChangeException {
        // Keeps game state across pause and resume because the canvas is never rebuilt.
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
        display.setCurrent(canvas);
    }

    // 暂停应用程序，通知画布已被隐藏
    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    // 销毁应用程序，通知应用管理软件该 MIDlet 已结束
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    // 退出MIDlet，释放画布后销毁应用程序
    public void quit() {
        canvas = null;
        System.gc();
        destroyApp(true);
    }
}

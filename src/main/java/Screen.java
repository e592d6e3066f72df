import javax.microedition.lcdui.Graphics;

// 屏幕接口，定义游戏屏幕的基本行为
public interface Screen {
    void checkScreenChange(); // 处理待定的屏幕切换
    void restartLoading(); // 回到加载状态
    void step(int x, int y); // 每帧推进一次
    void draw(Graphics g, boolean clearBackground); // 绘制屏幕内容
    void handleKey(); // 处理上一帧的按键
    void onMenuItem(int item); // 处理游戏内菜单的选项
}

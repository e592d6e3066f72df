import javax.microedition.lcdui.Graphics;

// 屏幕接口，定义游戏屏幕的基本行为
public interface Screen {
    void show(); // 显示屏幕
    void update(); // 更新屏幕内容
    void onPointer(int x, int y); // 处理触摸事件
    void paint2(Graphics g, boolean clearBackground); // 绘制屏幕内容
    void reset(); // 重置屏幕
    void onKey(int keyCode); // 处理按键事件
}

/*
 * Plays frame sequences from a SpriteSheet. The constructor loads the sheet and selects sequence 0
 * at frame 0; setSequence jumps to a sequence and starting frame, and update or advance then move
 * through it using each frame's duration. The fields sequence, frameIndex, tick and frameId are
 * shared across these methods. Only setSequence, advance and refreshFrame recompute frameId, and
 * paint draws whatever frameId was last computed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 动画播放器，封装了精灵图帧序列的播放逻辑
public class AnimationPlayer {

    SpriteSheet frames = null; // 存放精灵图帧部件数据

    /**
     * Reset to false by every non-negative setSequence, so a caller has to set it after choosing
     * the sequence.
     */
    boolean looping = false; // 播放到末尾时是否停在最后一帧
    public boolean finished = false; // 是否已经播放完毕
    boolean active = false; // 是否处于活动状态
    boolean changed = false; // 数据是否发生变化

    boolean hasFrames = false; // 是否已有帧数据
    boolean ended = false; // 是否已结束

    public int sequence = -1; // 当前播放的序列
    int frameIndex = -1; // 当前播放的帧模块编号
    public int tick = -1; // 当前模块经过的帧数
    public int elapsed = -1; // 动画已经播放的总数
    int frameId = -1; // 当前要绘制的帧模块编号

    // 构造函数，加载精灵表并初始化播放设置
    public AnimationPlayer(Image img, String fileName, byte palette) {
        try {
            frames = null;
            frames = new SpriteSheet();
            frames.load(img, fileName, palette);
            // If load throws, the catch leaves frames null, and paint then draws nothing.
            setSequence(0, 0);
        } catch (Exception e) {
            frames = null;
            System.out.println("create animation error " + e);
        }
    }

    // 重置播放器的状态（空实现）
    public void reset() {
    }

    // 设置当前要播放的帧序列
    public void setSequence(int sequence, int index) {
        finished = false;
        // A negative sequence leaves frameId and elapsed untouched, and tick -1 makes advance(0)
        // return -1.
        if (sequence < 0) {
            this.sequence = -1;
            frameIndex = -1;
            tick = -1;
        } else {
            this.sequence = sequence;
            frameIndex = index;
            elapsed = -1;
            tick = 0;
            frameId = frames.getFrameId(sequence, index);
            looping = false;
        }
    }

    // 按指定步长推进动画帧，步长为0时按帧持续时间推进
    public int advance(int steps) {
        elapsed++;
        // Example with a frame duration of 3: tick goes to 1 and then 2, and each call returns the
        // same frameId. At 3 the step becomes 1.
        if (steps == 0) {
            if (tick < 0) {
                return -1;
            }
            tick++;
            if (tick < frames.getFrameDuration(sequence, frameIndex)) {
                return frameId;
            }
            steps = 1;
        }
        frameIndex += steps;
        tick = 0;
        // Example with a sequence length of 4: index 3 plus 1 gives 4. With looping it returns to
        // 3, otherwise it wraps to 0. In both cases finished is set.
        if (frameIndex >= frames.sequenceLengths[sequence]) {
            elapsed = -1;
            if (looping) {
                frameIndex--;
            } else {
                frameIndex = 0;
            }
            finished = true;
        }
        frameId = frames.getFrameId(sequence, frameIndex);
        return frameId;
    }

    // 刷新当前帧显示
    public void refreshFrame() {
        // Clamps an index that setSequence(-1, …) left negative back to the first frame.
        if (frameIndex < 0) {
            frameIndex = 0;
        }
        frameId = frames.getFrameId(sequence, frameIndex);
    }

    // 更新动画状态
    public void update() {
        advance(0);
    }

    // 在指定位置绘制当前帧
    public void paint(Graphics g, int x, int y, boolean flipH, boolean flipV) {
        if (frames != null) {
            frames.paintFrame(g, x, y, frameId, flipH, flipV);
        }
    }
}

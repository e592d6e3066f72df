/*
 * Plays MIDI resources chosen by numeric id, one Player at a time. play skips the id already
 * current, closes any earlier player, then startSound builds, prefetches, sets the volume and loop
 * count, and starts the new player. stop, and setEnabled(false), clear the id and close the
 * player. Errors are printed, not thrown.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// 声音播放器，负责游戏中音效的播放与管理
public class SoundPlayer implements PlayerListener {

    // 当前播放器对象，用于播放音效
    private Player player = null;

    // 音效是否启用
    private boolean enabled = false;

    // 当前是否正在播放音效
    private boolean playing = false;

    // 当前播放的音效ID
    private int soundId = -1;

    // 音效的循环次数
    private int loopCount = -1;

    // 空实现
    public void onSoundEnd(int soundId) {
        // do nothing
    }

    // 构造函数，初始化播放器状态
    public SoundPlayer() {
        player = null;
        enabled = true;
        playing = false;
    }

    // 设置音效是否启用
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            stop();
        }
    }

    // 播放指定ID的音效，loop表示循环次数
    public void play(int soundId, int loop) {
        if (enabled && soundId != -1) {
            // Nothing in this class clears soundId when playback ends, so replaying the same id
            // needs stop first.
            if (this.soundId == soundId) {
                return;
            }
            if (null != this.player) {
                closePlayer();
            }
            this.playing = true;
            startSound(soundId, loop);
        }
    }

    // 停止当前音效播放
    public void stop() {
        this.playing = false;
        this.soundId = -1;
        this.loopCount = -1;
        if (null != this.player) {
            closePlayer();
        }
    }

    // 内部方法，实际启动音效播放
    private void startSound(int soundId, int loop) {
        try {
            // The id is recorded before createPlayer, so a failed load still blocks retries of
            // that id until stop.
            this.soundId = soundId;
            this.loopCount = loop;

            // Example: id 3 loads the resource "/3.mid".
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + soundId + ".mid"), "audio/midi");
            player.addPlayerListener(this);

            player.prefetch();

            VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(150);
            }
            // In MMAPI, -1 loops forever and 0 is rejected, which lands in the catch.
            player.setLoopCount(loop);

            player.start();
        } catch (Exception e) {
            System.out.println("play sound " + soundId + " error: " + e);
        }
    }

	private void closePlayer() {
        // The caller must check that player is non-null first.
        player.close();
        player = null;
    }
    // 播放器状态更新回调，当前未实现具体逻辑
    public void playerUpdate(Player p, String event, Object eventData) {
    }
}

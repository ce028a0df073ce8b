// Small replacement for the lock-pattern library's SoundPlayer, written from the app's callers:
// plays one raw sound resource from its start on each play().
package locker.android.lockpattern.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.RawRes;

public class SoundPlayer {
    private final MediaPlayer player;

    private SoundPlayer(MediaPlayer player) {
        this.player = player;
    }

    public static SoundPlayer create(Context context, @RawRes int soundRes) {
        // MediaPlayer.create gives null when the sound cannot be opened; play() then does nothing.
        return new SoundPlayer(MediaPlayer.create(context, soundRes));
    }

    public void play() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.seekTo(0);
        } else {
            player.start();
        }
    }
}

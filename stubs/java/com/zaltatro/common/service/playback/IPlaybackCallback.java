// Stand-in for the host music app: the player callback that screens extend to follow playback.
package com.zaltatro.common.service.playback;

import com.zaltatro.common.service.listener.RingtonePlayStateListener;

public interface IPlaybackCallback extends RingtonePlayStateListener {

    /** Base of the screens' player listeners. */
    abstract class PlaybackCallbackStub implements IPlaybackCallback {
    }
}

// A stand-in for the phone's sound pool loading a sound from an app asset's file descriptor, not
// the real thing. Robolectric's ShadowSoundPool records the sounds loaded by path or resource and
// the ones played, but SoundPool.load(AssetFileDescriptor, int) goes to a native loader that gives
// every sound the id 0. This shadow finds the asset the descriptor covers (the same start and
// length in the app's package) and loads it under that asset's name, so
// shadowOf(pool).wasPathPlayed("locked.mp3") tells the played sounds apart. A test turns it on
// with @Config(shadows = AssetSoundPool.class).
package standin;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;

@Implements(SoundPool.class)
public class AssetSoundPool extends ShadowSoundPool {
    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        try {
            for (String name : assets.list("")) {
                // left open, as the app leaves its own: closing one here needs java.io opened to Robolectric
                try {
                    AssetFileDescriptor candidate = assets.openFd(name);
                    // Only the start offset and length are compared, so the descriptor's file and
                    // audio are never read, whereas SoundPool decodes the sound the descriptor
                    // points at.
                    if (candidate.getStartOffset() == afd.getStartOffset() && candidate.getLength() == afd.getLength()) {
                        return load(name, priority);
                    }
                } catch (IOException notAFile) {
                    // a folder or a compressed entry: not the one
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }
}

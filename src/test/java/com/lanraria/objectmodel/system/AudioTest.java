package com.lanraria.objectmodel.system;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import com.lanraria.objectmodel.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void volumeIsSetAndReadAsAFraction() throws Exception {
        Page page = new Page();
        AudioManager audio = (AudioManager) page.app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        page.call("system.audio.volume", 0.5, AudioManager.STREAM_MUSIC);

        assertEquals((max / 2) * 1.0 / max, ((Number) page.call("system.audio.volume", AudioManager.STREAM_MUSIC)).doubleValue(), 1e-6);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}

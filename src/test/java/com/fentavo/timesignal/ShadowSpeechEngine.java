package com.fentavo.timesignal;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Device part: the speech engine answers with the language it was set to. */
@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech {
    @Implementation
    protected Locale getLanguage() {
        return getCurrentLanguage();
    }

    /** Device part: no speech engine is there, so creating one fails. */
    @Implements(TextToSpeech.class)
    public static class Missing extends ShadowTextToSpeech {
        @Implementation
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener,
                String engine, String packageName, boolean useFallback) {
            throw new IllegalStateException("no speech engine");
        }
    }
}

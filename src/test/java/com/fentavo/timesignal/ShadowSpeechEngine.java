package com.fentavo.timesignal;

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
}

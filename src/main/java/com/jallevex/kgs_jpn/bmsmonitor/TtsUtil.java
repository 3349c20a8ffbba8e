/*
 * Wraps Android TextToSpeech for Japanese speech on the accessibility stream at full volume.
 * Speaking stays disabled until onInit confirms the engine started and Japanese is available, and
 * a priority value decides whether new text interrupts or queues behind what is playing.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class TtsUtil implements TextToSpeech.OnInitListener {

    private Context m_context;
    private TextToSpeech m_tts;
    boolean m_ttsReady = false;
    protected int m_previousPriority = 0;

    public TtsUtil( Context cont){
        m_context = cont;
        m_tts = new TextToSpeech(cont, this);
    }

    /**
     * Shuts the engine down and drops it; a second call does nothing because of the null check.
     */
    public void destroyMe(){
        if( m_tts != null) {
            // Don't forget to shutdown!
            m_tts.shutdown();
            m_tts = null;
        }
    }
    /**
     * Always flushes the queue and resets the stored priority to 0, so the next prioritized call
     * with any positive priority can interrupt it.
     */
    public void speakText( String text ){
        if( !m_ttsReady ) return;
        if(text.length() > 0 ) {
            m_previousPriority = 0;
            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_VOLUME,
                    String.valueOf(1.0));
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_STREAM,
                    String.valueOf(AudioManager.STREAM_ACCESSIBILITY));
            m_tts.speak( text ,TextToSpeech.QUEUE_FLUSH,bundle,"BMSmartTerminal_TTS");
        }
    }
    public void speakText( int priority, String text  ){
        if( !m_ttsReady ) return;
        int q;
        if( text.length() > 0 ) {
            if( m_tts.isSpeaking() ) {
                // Bits 0x0F0 count when comparing the incoming priority but are cleared before
                // storing it: 0x31 is stored as 0x01, so a later 0x20 interrupts, and two 0x10
                // calls interrupt each other because 0x10 is stored as 0.
                if (m_previousPriority < priority) {
                    q = TextToSpeech.QUEUE_FLUSH;
                    m_previousPriority = priority & (~0x0F0);
                } else {
                    q = TextToSpeech.QUEUE_ADD;
                }
            }else{
                q = TextToSpeech.QUEUE_FLUSH;
                m_previousPriority = priority & (~0x0F0);
            }
            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_VOLUME,
                    String.valueOf(1.0));
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_STREAM,
                    String.valueOf(AudioManager.STREAM_ACCESSIBILITY));
            m_tts.speak(text, q, bundle,"BMSmartTerminal_TTS");
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // 言語を設定する
            Locale locale = Locale.JAPANESE;
            // 言語設定が可能かチェックする
            if (m_tts.isLanguageAvailable(locale)>= 0) {
                m_tts.setLanguage(locale);
                // 言語設定がうまくいったので読み上げ可能にする
                m_ttsReady = true;
            }
        }
    }
}

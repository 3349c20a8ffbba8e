/*
 * Plays one sine tone. beep stores the duration in milliseconds, the frequency and the volume
 * percentage in fields. waveGen fills m_waveData with 16-bit little-endian mono PCM at
 * m_sampleRate, and playSound hands that buffer to a static AudioTrack that releases itself at the
 * end. The fields carry the parameters and the buffer between the methods, so waveGen must run
 * before playSound.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

//
// -----------------------------------------------------------
// Class : MakeTone
// : Create Tone
// -----------------------------------------------------------
//
public class MakeTone {

    protected int m_sampleRate = 22050;

    protected int m_duration;
    protected int m_frequency;
    protected int m_volume;

    protected byte[] m_waveData;

    public void beep( int duration, int frequency, int volume)
    {
        m_duration = duration;
        m_frequency = frequency;
        m_volume = volume;
        // run() executes the runnable on the calling thread instead of starting a new one, so beep
        // returns only after playSound returns.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                waveGen(m_duration, m_frequency, m_volume);
                playSound();
            }
        });
        thread.run();
    }

    protected void waveGen( int duration, int frequency, int volume)
    {
        // Samples = rate × ms / 1000, computed in long so the product cannot overflow int. For
        // example, 200 ms gives 22050*200/1000 = 4410 samples.
        int dataLength = (int) ( (long) m_sampleRate * duration / 1000 );
        // The division is done in int before widening to double, so 1000 Hz gives 22 samples per
        // period, not 22.05. A frequency of 0 throws ArithmeticException.
        double prdLength = m_sampleRate / frequency;
        // 波形は周期単位で生成し、残りは無音
        int waveLength = (int)( (int)( dataLength / prdLength ) * prdLength );

        // Two bytes per 16-bit sample.
        m_waveData = new byte[ dataLength * 2];

        for ( int i = 0; i < waveLength; ++i ) {
            double dataSin = Math.sin( 2 * Math.PI * i / prdLength );
            // Volume scales the peak as a percentage of Short.MAX_VALUE; 50 gives a peak of about
            // 16383.
            short dataVal = (short)( Short.MAX_VALUE * dataSin * volume / 100 );
            // Low byte first, then high byte, which is the little-endian order ENCODING_PCM_16BIT
            // uses.
            m_waveData[ i * 2 ] = (byte)( dataVal & 0x00ff );
            m_waveData[ i * 2 + 1 ] = (byte) ( ( dataVal & 0xff00 ) >>> 8 );
        }
        for ( int i = waveLength; i < dataLength; ++i ) {
            m_waveData[ i * 2 ] = 0;
            m_waveData[ i * 2 + 1 ] = 0;
        }
    }

    protected void playSound()
    {
        // Any failure while building or playing the track is swallowed, so beep reports no error.
        try {
            final AudioTrack audioTrack = new AudioTrack.Builder()
                    .setTransferMode( AudioTrack.MODE_STATIC)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(m_sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_LEFT)
                            .build())
                    .setBufferSizeInBytes( m_waveData.length )
                    .build();

            audioTrack.flush();
            audioTrack.write(m_waveData,0,m_waveData.length );
            // The marker counts frames, not bytes. A mono 16-bit frame is two bytes, so half the
            // buffer length marks the end of the data, where the listener releases the track.
            audioTrack.setNotificationMarkerPosition( m_waveData.length / 2 );
            audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                    track.release();
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                }
            });
            audioTrack.play();

        } catch(Exception e) {
            //
        }
    }
}

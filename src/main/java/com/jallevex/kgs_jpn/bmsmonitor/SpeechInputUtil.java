/*
 * Wraps Android's SpeechRecognizer for one handler. setupRecognition builds the recognizer intent
 * from the constructor options and creates a listener that forwards outcomes to the
 * SpeechInputHandler. Recognize attaches that listener and starts listening, so setupRecognition
 * must run first or the intent and listener are still null. After a final result or any error,
 * reset destroys the recognizer and creates a new one, so the next Recognize call starts on a
 * fresh instance. The last final result list stays available through getResult.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

public class SpeechInputUtil {

	protected Context m_context;
	private SpeechRecognizer m_recognizer;
	private Intent m_recogIntent;
	protected SpeechInputHandler m_handler;
	protected boolean m_usePartialResult;
	protected int m_maxResult;
	protected RecognitionListener m_listener;
	/**
	 * Always false here and read only in setupRecognition, so the prefer-offline extra is never
	 * added.
	 */
	protected boolean m_preferOffline = false;
	protected List<String> m_recData;

	public SpeechInputUtil(Context context, SpeechInputHandler handler, boolean usePartialResult, int maxResult) {
		m_handler = handler;
		m_usePartialResult = usePartialResult;
		m_maxResult = maxResult;
		m_context = context;
	}
	
	public void destroyMe() {
		if (m_recognizer != null) {
			m_recognizer.destroy();
		}
	}

	public boolean setupRecognition() {
		m_recogIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		m_recogIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		m_recogIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, m_context.getPackageName());
		if (m_preferOffline) {
			m_recogIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
		}
		// If set this extension, Partial results are returned.
		if (m_usePartialResult) {
			m_recogIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		}
		// A maxResult of zero or less leaves out the extra, so the recognizer's own default
		// applies.
		if (m_maxResult > 0) {
			m_recogIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, m_maxResult);
		}
	    m_recognizer = SpeechRecognizer.createSpeechRecognizer(m_context);
		
	    m_listener = new RecognitionListener() {

			@Override
			public void onBeginningOfSpeech() {
			}

			@Override
			public void onBufferReceived(byte[] arg0) {
			}

			@Override
			public void onEndOfSpeech() {
			}

			@Override
			public void onError(int error) {
				// Only no-match and speech-timeout reach onInputFailed; the other listed codes go
				// to debugOut, and unlisted codes produce no callback. reset runs in every case.
				switch (error) {
					case SpeechRecognizer.ERROR_AUDIO:
						m_handler.debugOut("Audio recording error");
						break;
					case SpeechRecognizer.ERROR_CLIENT:
						m_handler.debugOut("Other client side errors");
						break;
					case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
						m_handler.debugOut("Insufficient permissions");
						break;
					case SpeechRecognizer.ERROR_NETWORK:
						m_handler.debugOut("Other network related errors");
						break;
					case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
						m_handler.debugOut("Network operation timed out");
						break;
					case SpeechRecognizer.ERROR_NO_MATCH:
						m_handler.onInputFailed(error);
						break;
					case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
						m_handler.debugOut("RecognitionService busy");
						break;
					case SpeechRecognizer.ERROR_SERVER:
						m_handler.debugOut("Server sends error status");
						break;
					case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
						m_handler.onInputFailed(error);
						break;
				}
				reset();
			}

			@Override
			public void onEvent(int eventType, Bundle params) {

			}

			@Override
			public void onPartialResults(Bundle partialResults) {
				// These arrive only when EXTRA_PARTIAL_RESULTS was set, that is, when
				// usePartialResult was true.
				ArrayList<String> data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				m_handler.onPartialResult(data);
			}

			@Override
			public void onReadyForSpeech(Bundle params) {

			}

			@Override
			public void onResults(Bundle results) {
				// Stored before the handler runs, so getResult returns the same list the handler
				// received.
				m_recData = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				m_handler.onInputSuccess(m_recData);
				reset();
			}

			@Override
			public void onRmsChanged(float rmsdB) {

			}
    	};

	    return true;
	}
	
	/**
	 * The new recognizer has no listener until the next Recognize call sets m_listener on it.
	 */
	public void reset() {
		if (m_recognizer != null) {
			m_recognizer.destroy();
			m_recognizer = null;
		}
		m_recognizer = SpeechRecognizer.createSpeechRecognizer(m_context);
	}
	
	/**
	 * Starts listening with the recognizer, creating it first if needed.
	 */
	public void Recognize() {
		
		// If creation still returns null, the call returns with no callback to the handler.
		if (m_recognizer == null) {
			m_recognizer = SpeechRecognizer.createSpeechRecognizer(m_context);
			if (m_recognizer == null) {
				return;
			}
		}

		m_recognizer.setRecognitionListener(m_listener);
		m_recognizer.startListening(m_recogIntent);
	}

	public List<String> getResult() {
		return m_recData;
	}
}

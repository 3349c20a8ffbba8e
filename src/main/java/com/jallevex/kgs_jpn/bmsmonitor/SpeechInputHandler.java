/*
 * Callbacks through which SpeechInputUtil delivers recognition results, failures, partial results
 * and debug text.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.List;

interface SpeechInputHandler {

	void onInputSuccess(List<String> data);
	void onInputFailed(int error);
	void onPartialResult(List<String> data);
	void debugOut(String message);
}

/*
 * Callbacks that a registered listener receives from AudioPlayerUtil when the player is prepared
 * and when playback finishes.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public interface AudioPlayerCallbackInterface {
	/*
	 * MediaPlayer準備完了
	 */
	public void onDataPrepared(AudioPlayerUtil audioUtil);
	/*
	 * 音声データ再生完了
	 */
	void onPlaybackComplete(AudioPlayerUtil audioUtil);
}

/*
 * Receives a finished recording's bytes, its duration in milliseconds and its file path.
 */
package net.lanralor.voicechatsdk;

public interface VoiceDataCallback {
	public void onRecordFinish(byte[] audioData, int playTime, String filePath);
}

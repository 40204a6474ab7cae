/*
 * Runs one recording at a time: startRecording stops any current recording, creates a fresh
 * MediaRecorder, lets the subclass set it up, then prepares and starts it. A failure to prepare or
 * start is only logged and leaves no recorder behind, so callers get no exception from
 * startRecording; filePath still holds the attempted path.
 */
package jp.belmelia.android.katsuuramate.object.base;

import android.media.MediaRecorder;

import java.io.IOException;

import jp.belmelia.android.katsuuramate.util.Log;

/**
 * MediaRecorder のラッパー。
 * 録音ごとに MediaRecorder を作り、出力先を決めてからサブクラスの initRecorderMore() で
 * 音源・形式・エンコーダを設定させ、準備して録音を始める。
 */
public abstract class MediaRecorderBase {

	private static final String TAG = MediaRecorderBase.class.getSimpleName();

	/** 録音に使う MediaRecorder(録音中のみ null 以外) */
	protected MediaRecorder recorder;

	/** 出力ファイルのパス */
	private String filePath;

	public MediaRecorderBase() {
		super();
	}

	/**
	 * 録音中のファイルパス
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * 録音の設定(音源・出力形式・エンコーダなど)をサブクラスで行う。
	 * 呼ばれる時点で getFilePath() は新しい出力先を返す。
	 */
	protected abstract void initRecorderMore();

	/**
	 * 指定したパスへ録音を開始する。録音中なら先に止める。
	 *
	 * @param path 出力ファイルのパス
	 */
	public void startRecording(String path) {
		if (recorder != null) {
			try {
				// A failing stop of the old recording is only logged so that the new recording can
				// still start; stopRecording has already released the old recorder by then.
				stopRecording();
			} catch (RuntimeException e) {
				Log.e(TAG, "stop before restart failed: " + e.getMessage());
			}
		}
		filePath = path;
		recorder = new MediaRecorder();
		initRecorderMore();
		// This call comes after initRecorderMore because MediaRecorder accepts an output file only
		// once the output format has been set.
		recorder.setOutputFile(filePath);
		try {
			recorder.prepare();
		} catch (IOException | IllegalStateException e) {
			Log.e(TAG, "prepare failed: " + e.getMessage());
			// Releasing here sets recorder back to null, so a later stopRecording does nothing.
			releaseRecorder();
			return;
		}
		try {
			recorder.start();
		} catch (RuntimeException e) {
			Log.e(TAG, "start failed: " + e.getMessage());
			releaseRecorder();
			return;
		}
		Log.v(TAG, "recording:[" + filePath + "]");
	}

	/**
	 * 録音を停止する。録音していなければ何もしない。
	 * MediaRecorder.stop() の RuntimeException(録音データなし等)はそのまま投げる。
	 */
	public void stopRecording() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} finally {
			// The release runs in finally, so recorder becomes null even when stop throws, and a
			// later start never reuses a stopped recorder.
			releaseRecorder();
		}
	}

	private void releaseRecorder() {
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			// With recorder null, both startRecording and stopRecording treat the object as idle.
			recorder = null;
		}
	}
}

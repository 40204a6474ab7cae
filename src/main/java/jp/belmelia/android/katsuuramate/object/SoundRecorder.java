/*
 * Configures an inherited MediaRecorder in the initRecorderMore override for mono audio in an
 * MPEG-4 container, using the bit rate and sampling rate given to the constructor.
 */
package jp.belmelia.android.katsuuramate.object;

import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;

import jp.belmelia.android.katsuuramate.object.base.MediaRecorderBase;
import jp.belmelia.android.katsuuramate.util.Log;

public class SoundRecorder extends MediaRecorderBase {
	
	private static final String TAG = SoundRecorder.class.getSimpleName();
	
	private final int mBitRate;
	private final int mSamplingRate;
	
	public SoundRecorder(int bitRate,int samplingRate) {
		mBitRate = bitRate;
		mSamplingRate = samplingRate;
	}
	
	@Override
	protected void initRecorderMore() {
		
        // An existing file at the output path is deleted first, so each recording starts from an
        // empty file.
        File file = new File(this.getFilePath());
        if (file.exists()) {
        	file.delete();
        	Log.v(TAG,"deleted:[" + this.getFilePath() + "]");
        }
		
        // The source must be set before the output format, and the format before the encoder, as
        // MediaRecorder requires.
        recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        recorder.setOutputFormat (MediaRecorder.OutputFormat.MPEG_4);
        // API level 10 and up gets AAC at the given bit rate; older levels use the default encoder
        // and ignore mBitRate.
        if (Build.VERSION.SDK_INT >= 10) {
        	recorder.setAudioEncoder (MediaRecorder.AudioEncoder.AAC);
        	recorder.setAudioEncodingBitRate (mBitRate);
        } else {
        	recorder.setAudioEncoder (MediaRecorder.AudioEncoder.DEFAULT);
        }
    	recorder.setAudioSamplingRate(mSamplingRate);
    	recorder.setAudioChannels(1);
	}
}

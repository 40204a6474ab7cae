/*
 * Downloads a file off the main thread. A spinner dialog is shown on the given activity, and the
 * URL passed as the first execute argument goes to SoundDownloadTask. The resulting file, or null,
 * is reported to the optional listener after the dialog closes.
 */
package jp.belmelia.android.katsuuramate.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;

import jp.belmelia.android.katsuuramate.task.message.SoundDownloadTask;

public class SoundDownloadAsyncTask extends AsyncTask<String, String, File> {
	private ProgressDialog progressDialog;
	private Activity mActivity;

	private DownloadCompleteListener mListener;

	public interface DownloadCompleteListener {
		void onComplete(File targetFile);

		void onFail();
	}

	public SoundDownloadAsyncTask(Activity activity,
			DownloadCompleteListener listener) {
		this.mActivity = activity;
		mListener = listener;
	}

	//　非同期処理の前に実行
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("読み込み中...");
        progressDialog.show();
	}

	//　非同期処理
	@Override
	protected File doInBackground(String... values) {
		String url = values[0];

		return new SoundDownloadTask(mActivity, url).execute();
	}

	//　非同期処理の後に実行
	@Override
	protected void onPostExecute(File targetFile) {

		progressDialog.dismiss();

		// A null file is the only failure signal, and onFail gets no detail; either callback is
		// skipped when no listener was given.
		if (targetFile == null) {
			if (mListener != null) {
				mListener.onFail();
			}
			return;
		}

		if (mListener != null) {
			mListener.onComplete(targetFile);
		}
	}
}

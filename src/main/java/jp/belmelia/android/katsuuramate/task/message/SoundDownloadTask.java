/*
 * Resolves a message's voice file to a local File, downloading it into the app cache when needed.
 * All instances share one lock held for all of download(), so concurrent tasks run one at a time.
 * The cache file name comes only from the request URL, so the key and the URL template together
 * decide where a file is stored.
 */
package jp.belmelia.android.katsuuramate.task.message;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.manager.MessageManager;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.UserAgentUtil;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 音声メッセージの音声ファイルを取得して、キャッシュ(cacheDir/sound/URLのmd5)に保存する。
 * キーはメッセージの uuid(数字だけならメッセージ ID として MessageManager.fetchVoiceFile に任せる)。
 * execute() はその場で取得して File を返す(失敗時は null)。
 * メインスレッドから呼ばれた場合は通信をバックグラウンドで行い、保存済みのファイルがあればそれを、なければ null を返す
 * (先読み。後で SoundDownloadAsyncTask が保存済みのファイルを使う)。
 */
public class SoundDownloadTask {
	private static final String TAG = "SoundDownloadTask";

	/** 同じファイルを同時に書き込まないための排他 */
	private static final Object LOCK = new Object();

	private final Context mContext;
	private final String mKey;

	public SoundDownloadTask(Context context, String messageUuid) {
		mContext = context.getApplicationContext();
		mKey = messageUuid;
	}

	public File execute() {
		// A null or empty key has nothing to fetch, so null is returned at once.
		if (mKey == null || mKey.length() == 0) {
			return null;
		}
		// Android refuses network access on the main thread, hence the split.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					download();
				}
			}).start();
			// This check can run before the new thread finishes, so a call made before the file
			// was ever saved returns null even if that background download then succeeds.
			File cached = getCacheFile();
			return cached.exists() ? cached : null;
		}
		return download();
	}

	private File download() {
		synchronized (LOCK) {
			// A key of digits only, for example "1234", is parsed to 1234 and handed to the
			// message manager; a key like "ab-12" goes through the direct download below.
			if (mKey.matches("[0-9]+")) {
				return new MessageManager(mContext).fetchVoiceFile(Integer.parseInt(mKey));
			}
			File file = getCacheFile();
			// A saved file is reused without any request; the code never checks whether it is
			// fresh.
			if (file.exists()) {
				return file;
			}
			// Writes go to a sibling .part file, so file.exists() above only sees fully copied
			// data.
			File tmp = new File(file.getPath() + ".part");
			HttpGet request = new HttpGet(getUrl());
			request.setHeader("User-Agent", UserAgentUtil.getApplicationUserAgentString(mContext));
			// When no cookie is stored, the request goes out without a Cookie header.
			String cookie = new ResourceUtil(mContext).getPreferenceStringCrypted("Cookie", null);
			if (cookie != null) {
				request.setHeader("Cookie", cookie);
			}
			request.setHeader("X-Requested-With", "XMLHttpRequest");
			try {
				HttpResponse response = new DefaultHttpClient().execute(request);
				// Any status other than 200 returns null. The body is consumed first so that the
				// connection can be freed.
				if (response.getStatusLine().getStatusCode() != 200) {
					Log.i(TAG, "status " + response.getStatusLine().getStatusCode() + " " + getUrl());
					response.getEntity().consumeContent();
					return null;
				}
				InputStream in = response.getEntity().getContent();
				OutputStream out;
				// If tmp cannot be opened, the response stream is closed before the error is
				// rethrown to the outer catch, which logs it and deletes tmp.
				try {
					out = new FileOutputStream(tmp, false);
				} catch (IOException e) {
					in.close();
					throw e;
				}
				try {
					byte[] buffer = new byte[10240];
					int length;
					// The data is copied in 10240-byte chunks until read returns -1 at the end of
					// the body.
					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
				} finally {
					out.close();
					in.close();
				}
				// 書き終えてから名前を変えるので、途中のファイルを保存済みと見なすことはない
				return tmp.renameTo(file) ? file : null;
			} catch (IOException e) {
				// Any IO failure, including one during the copy, deletes the partial .part file
				// and returns null, so no cache file is created.
				Log.e(TAG, "download failed: " + e.getMessage());
				tmp.delete();
				return null;
			}
		}
	}

	private String getUrl() {
		// The URL is the base URL followed by the voice path template, with the key filled in by
		// String.format.
		return Utility.getBaseUrl(mContext)
				+ String.format(mContext.getString(R.string.api_path_message_voice), mKey);
	}

	/** MessageManager.fetchVoiceFile と同じ保存先 */
	private File getCacheFile() {
		// mkdir is enough here because the app cache directory is the direct parent.
		File dir = new File(mContext.getCacheDir(), "sound");
		if (!dir.exists()) {
			dir.mkdir();
		}
		// The name is the md5 of the full URL, so the same key and base URL always give the same
		// file, and a different base URL gives a separate one.
		return new File(dir, StringUtil.md5(getUrl()));
	}
}

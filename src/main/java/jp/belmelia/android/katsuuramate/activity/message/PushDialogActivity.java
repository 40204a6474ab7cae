/*
 * Plays queued auto-play voice messages one after another in a dialog that can appear over the
 * lock screen. playNext takes the next entry from VoiceMessageDBHelper and AsyncHttpRequest
 * downloads its audio. prepareM4a loads the file into a MediaPlayer, showMessage shows or
 * refreshes SoundPlayerDialogFragment, and playM4a starts playback with a 200 ms timer that feeds
 * the position to the dialog. On completion the entry is marked read and playNext runs again,
 * until the queue is empty or a call is active and the activity finishes. close() and onDestroy
 * stop and release the player, mark every remaining queued entry read locally and through
 * postRead, and release the wake lock; download results and timer ticks all reach the main thread
 * through handler, so the shared fields player, spdf, timer and playingBean are only touched
 * there.
 */
package jp.belmelia.android.katsuuramate.activity.message;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.dialog.DownloadDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.SoundPlayerDialogFragment;
import jp.belmelia.android.katsuuramate.manager.MessageManager;
import jp.belmelia.android.katsuuramate.object.Message.AutoPlayBean;
import jp.belmelia.android.katsuuramate.provider.VoiceMessageDBHelper;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.UserAgentUtil;
import jp.belmelia.android.katsuuramate.util.WakeLocker;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PushDialogActivity extends FragmentActivity implements
		SoundPlayerDialogFragment.OnSoundPlayerDialogClick {

	/**
	 * Set true in onCreate and onRestart and false in onDestroy and close(); this class never
	 * reads it.
	 */
	public static boolean active = false;
    public static final String TAG = "PushDialogActivity";
    /**
     * Music stream volume saved before playback is forced up; -1 means nothing is saved, which
     * makes resetMediaVolume a no-op.
     */
    private int mediaVolume = -1;

    protected MediaPlayer player = null;
    private AlertDialog ad = null;
    private SoundPlayerDialogFragment spdf = null;
    private Timer timer;
    private int messageId;
    private Handler handler = new Handler();
    /**
     * When true at completion the activity finishes instead of taking the next entry; playNext
     * clears it for priority entries and onCompletion clears it after finishing.
     */
    private boolean close = false;
    private boolean can_play = true;
    /**
     * The latest download, kept so a priority-0 entry can cancel it before its own download
     * starts.
     */
    private AsyncHttpRequest task;
    private AutoPlayBean playingBean;

    private TelephonyManager telephonyManager = null;
    /**
     * Written by PhoneReceiver on each call state change; playNext asks the service directly
     * instead of reading this.
     */
    protected  int callState = TelephonyManager.CALL_STATE_IDLE;


    /**
     * Makes onStart start the playback loop only once; onNewIntent uses it to tell whether the
     * loop is already running. onDestroy and close() clear it.
     */
    private boolean start = false;

    /**
     * Without the permission the service is never asked and CALL_STATE_IDLE comes back, so
     * playback goes ahead.
     */
    private int getTelephoneCallState(){
        int result = TelephonyManager.CALL_STATE_IDLE;
        if(!hasReadPhoneState){
            return result;
        }
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        result = manager.getCallState();
        return result;
    }

    /**
     * Set only after the listener was registered, so a missing permission or an exception leaves
     * it false.
     */
    private boolean hasReadPhoneState = false;

    /**
     * Called from onCreate and from every onNewIntent; each call registers a new PhoneReceiver
     * with the reused manager.
     */
    private void initTelephoneManager(){
        try {
            int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            if(permissionCheck== PackageManager.PERMISSION_GRANTED){
                if(telephonyManager==null){
                    telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                }
                telephonyManager.listen(new PhoneReceiver(this), PhoneStateListener.LISTEN_CALL_STATE);
                hasReadPhoneState = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        start = false;
        // Workaround for platform bug 19917
        if (savedInstanceState != null) {
            savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        }
        // Loads AsyncTask on the main thread before any background code can, so on these old
        // releases its internal handler is bound to the main looper.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN){
            try {
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
            }
        }
		super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Lets the dialog show and dismiss the keyguard when a push arrives on a locked device.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        initTelephoneManager();
        
		active = true;
		setContentView(R.layout.activity_push_dialog);
        // Released in onDestroy and close(); onNewIntent acquires again for each new push.
        WakeLocker.acquire(getApplicationContext(), getWindow());
	}

    /**
     * A new push while the loop runs: playNext runs now if nothing is playing or the current entry
     * has priority above 0; a playing priority-0 entry is left to finish, and its completion takes
     * the next entry anyway.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WakeLocker.acquire(getApplicationContext(), getWindow());
        initTelephoneManager();
        if(start){
            if(playingBean==null||(playingBean!=null&&playingBean.priority>0)){
                playNext();
            }
        }
    }
    
    /**
     * Returning from the background calls onStart again; the start flag keeps that from restarting
     * the loop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(start){
            return;
        }else{
            start = true;
        }
        try {
            if((player==null)||(player!=null && !(player.isPlaying()))){
                playNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            playNext();
        }
    }

    /**
     * Empty queue or an active or ringing call finishes the activity; finishing leads to
     * onDestroy, which marks every remaining entry read. A priority-0 entry cancels the pending
     * download and releases the current player and its file first; a higher priority keeps the
     * current player, which prepareM4a resets once the new file arrives.
     */
    private void playNext() {
        VoiceMessageDBHelper db = new VoiceMessageDBHelper(getApplicationContext());
        AutoPlayBean b = db.queryAutoPlay();
        db.close();
        if(b==null){
            finish();
            return;
        }


        int state = getTelephoneCallState(); // 通話中・着信中
        if(state== TelephonyManager.CALL_STATE_OFFHOOK|| state==TelephonyManager.CALL_STATE_RINGING){
            finish();
            return;
        }
        if(b.priority==0){
            if(task!=null){
                task.cancel(true);
            }
            finishPlay();
        }else{
            close = false;
        }

        downloadM4a(b);
    }

    

    @Override
    protected void onRestart() {
        super.onRestart();
        active = true;
    }

	/**
	 * Looks the dialog up by the tag showMessage used; dismissAllowingStateLoss also works after
	 * the state was saved.
	 */
	private void closeDialog(){
        try {
            SoundPlayerDialogFragment f = (SoundPlayerDialogFragment)getSupportFragmentManager().findFragmentByTag("auto_play_dialog");
            if(f!=null){
                f.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            spdf =null;
        }
	}

    /**
     * The dialog is created once and reused for later entries by resetting progress, max (duration
     * in ms) and title. If preparing fails the player is reset and the file deleted, and no next
     * entry is requested from here.
     */
    private void showMessage(AutoPlayBean bean) {

        playingBean =bean;
        if(prepareM4a(bean.file)){
            if(null==spdf){
                spdf = new SoundPlayerDialogFragment();
                spdf.setCancelable(false);
                spdf.setProgress(0);
                spdf.setMax(player.getDuration());
                spdf.setMessage(bean.title);
                // If the dialog cannot be committed, a long toast is shown and close() ends the
                // whole session, marking the rest of the queue read.
                try {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(spdf, "auto_play_dialog");
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "音声自動再生に失敗しました。受信ＢＯＸからメッセージをご確認ください。", Toast.LENGTH_LONG).show();
                    close();
                    return;
                }
            }else{
                spdf.setProgress(0);
                spdf.setMax(player.getDuration());
                spdf.setMessage(bean.title);
            }
            playM4a();

        }else{
            if(player!=null){
                player.pause();
                player.stop();
                player.reset();
            }
            if (bean.file != null) {
                bean.file.delete();
            }
        }

    }

    /**
     * Volume is raised before start, and any earlier timer is cancelled so only one feeds the
     * dialog.
     */
    private void playM4a(){
        if(player==null){
            return;
        }
        if(spdf!=null){
            spdf.setVoiceStopIcon();
            spdf.setProgress(0);
        }
        setMaxMediaVolume();
        player.start();
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                updateSeek();

            }
        };
        // First tick at once, then every 200 ms; a 3000 ms clip gets about 15 progress updates.
        timer.scheduleAtFixedRate(task, 0, 200);
        // 未開封から開封済にする
        postRead(playingBean.message_id);
    } 

    /**
     * The player and its completion listener are built lazily, and a new one follows each
     * finishPlay, which nulls it. pause, stop and reset each sit in their own try because,
     * depending on the player state, some throw IllegalStateException; reset brings it back to
     * idle for setDataSource. Any failure deletes the file and returns false.
     */
    private boolean prepareM4a(File file){
    	try {
            if(player == null){
                player = new MediaPlayer();
                // 再生終了後の処理
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Marks the entry read locally, then finishPlay releases the player and
                        // deletes the file before the next entry is taken.
                        if (timer != null) {
                            timer.cancel();
                        }
                        // 未開封を開封済にする

                        VoiceMessageDBHelper dbHelper = new VoiceMessageDBHelper(getApplicationContext());
                        dbHelper.updateVoiceMessageReadFlag(playingBean.message_id);
                        dbHelper.close();

                        finishPlay();

                        if (close) {
                            finish();
                            close = false;
                        }else{
                            playNext();
                        }
                    }

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
        try {
            player.pause();
        } catch (Exception e) {
        }

        try {
            player.stop();
        } catch (Exception e) {
        }

        try {
            player.reset();
        } catch (Exception e) {
        }

        try {
            FileInputStream fis = new FileInputStream(file);

            // prepare runs synchronously, so getDuration is valid when showMessage reads it next.
            player.setDataSource(fis.getFD());
            player.setLooping(false);
            player.prepare();
            fis.close();
            return true;
        }catch(Exception e){
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        file.delete();
        return false;
    }
    
    /**
     * Runs on the timer thread, so the work is posted to the main thread where player and spdf are
     * changed; the null checks cover a player released between tick and run.
     */
    private void updateSeek() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(timer!=null){
                            if (player != null) {
                                if (spdf != null) {
                                    int sec = player.getCurrentPosition();
                                    spdf.setProgress(sec);
                                }
                            }
                        }
                    }
                });
        }
    
    private void resetSeek(){
    	if(spdf!=null){
    		spdf.setProgress(0);
            spdf.setVoicePlayIcon();
    	}
    }

    /**
     * Both callbacks arrive on the main thread through handler. A null bean from onCompleted means
     * the download was cancelled.
     */
    private void downloadM4a(AutoPlayBean bean) {
        task = new AsyncHttpRequest(this,
                new DownloadCompletedListener() {

                    @Override
                    public void onCompleted(AutoPlayBean bean) {
                        try {
                            // A null bean or file comes from a cancelled download, and the queue
                            // moves on.
                            if (bean == null || bean.file == null) {
                                if(bean!=null){
                                    File file =bean.file;
                                }
                                playNext();
                                return;
                            }

                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("url",
                                    bean.m4a_url));
                            params.add(new BasicNameValuePair("uuid",
                                    bean.message_uuid));
                            params.add(new BasicNameValuePair("title", bean.title));
                            params.add(new BasicNameValuePair("modified", bean.modified));
                            params.add(new BasicNameValuePair("file", bean.file
                                    .getAbsolutePath().toString()));
                            params.add(new BasicNameValuePair("priority",String.valueOf(bean.priority)));

                            params.add(new BasicNameValuePair("device", String
                                    .format("%s %s", Build.MANUFACTURER,
                                            Build.MODEL)));
                            // Only a fully written file reaches showMessage, because bean.file is
                            // set after the copy ends.
                            showMessage(bean);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFail() {
                        // The audio could not be fetched: the message leaves the auto-play queue
                        // (it stays unread on the server) and the next one is taken.
                        VoiceMessageDBHelper db = new VoiceMessageDBHelper(getApplicationContext());
                        db.updateVoiceMessageReadFlag(bean.message_id);
                        db.close();
                        playNext();
                    }
                }, bean);
        // From API 11 plain execute runs on one serial executor shared with postRead; the thread
        // pool keeps the download from waiting behind those tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new AutoPlayBean[]{bean});
        } else {
            task.execute(new AutoPlayBean[]{bean});
        }
    }
    
    /**
     * Stops the progress timer, pauses and rewinds without releasing the player, then restores the
     * saved volume.
     */
    private void stopM4a(){
        if (timer != null) {
            timer.cancel();
        }
    	if(player!=null){
        resetSeek();
    	player.pause();
    	player.seekTo(0);
        // The saved volume is restored here only while a player exists; close() restores it again
        // on its own.
        resetMediaVolume();
    	}
    }

	/**
	 * Order matters: stop and release the player, dismiss the dialog, then mark every still-queued
	 * entry read locally and on the server, and finally release the wake lock.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		active = false;
		stopM4a();

        if(player!=null){
            player.stop();
            player.release();
            player =null;
        }
		closeDialog();
        // 残りの自動再生メッセージを既読にする
        VoiceMessageDBHelper dbHelper = new VoiceMessageDBHelper(getApplicationContext());
        List<AutoPlayBean> beans = dbHelper.queryAutoPlays();
        for(AutoPlayBean b : beans){
            dbHelper.updateVoiceMessageReadFlag(b.message_id);
            postRead(b.message_id);
        }
        dbHelper.close();
        {
            start = false;
            WakeLocker.release();
        }
	}
    
    /**
     * Leaves player null so the next prepareM4a builds a fresh one, and deletes the downloaded
     * file of the entry just played.
     */
    private void finishPlay(){
        stopM4a();

        if(player!=null){
            player.stop();
            player.release();
            player =null;
        }
        if(playingBean!=null&&playingBean.file!=null){
            playingBean.file.delete();
        }
    }
    
    /**
     * Same cleanup as onDestroy, plus a volume restore that does not depend on a player existing,
     * then finish.
     */
    private void close(){
		stopM4a();
		active = false;
        
        if(player!=null){
            player.stop();
            player.release();
            player =null;
        }
		closeDialog();
        // 残りの自動再生メッセージを既読にする
        VoiceMessageDBHelper dbHelper = new VoiceMessageDBHelper(getApplicationContext());
        List<AutoPlayBean> beans = dbHelper.queryAutoPlays();
        for(AutoPlayBean b : beans){
            dbHelper.updateVoiceMessageReadFlag(b.message_id);
            postRead(b.message_id);
        }
        dbHelper.close();
        {
            WakeLocker.release();
        }
        resetMediaVolume();
        start = false;
        finish();
    }

	/**
	 * Any dialog button ends the session, whatever which holds.
	 */
	@Override
	public void onSoundPlayerDialogClick(int which) {
		close();
	}


	/**
	 * Reports through the listener, posted to the main thread, rather than through onPostExecute.
	 */
	public class AsyncHttpRequest extends AsyncTask<AutoPlayBean, Void, AutoPlayBean> {

        private final String TAG = AsyncHttpRequest.class.getSimpleName();
        DownloadCompletedListener listener;
        private DownloadDialogFragment ddf;
        private FragmentActivity activity;

        public AsyncHttpRequest(FragmentActivity activity,
                                DownloadCompletedListener listener, AutoPlayBean bean) {

            super();
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected AutoPlayBean doInBackground(AutoPlayBean... params) {

            AutoPlayBean bean = params[0] == null ? null : params[0];

            // canWrite is false for a directory that does not exist, so on a first run every
            // candidate fails and the last one, files/sound, is used and created; later runs pick
            // it again unless one of the earlier sound directories exists and is writable.
            File soundDir = new File(getApplicationContext()
                    .getExternalCacheDir(), "sound");
            if (!soundDir.canWrite()) {
                soundDir = new File(getApplicationContext()
                        .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        "sound");
            }

            if (!soundDir.canWrite()) {
                soundDir = new File(getApplicationContext().getCacheDir(),
                        "sound");
            }
            if (!soundDir.canWrite()) {
                soundDir = new File(getApplicationContext().getFilesDir(),
                        "sound");
            }
            if (!soundDir.exists()) {
                // mkdir creates only the last level; the parent comes from the context.
                soundDir.mkdir();
            }

            // Named by the MD5 of the URL, so a repeated URL overwrites the same file (append is
            // false).
            File destFile = new File(soundDir, StringUtil.md5(bean.m4a_url));
            HttpGet request = new HttpGet(bean.m4a_url);

            DefaultHttpClient client = new DefaultHttpClient();
            request.setHeader("User-Agent",
                    UserAgentUtil.getApplicationUserAgentString(this.activity));
            ResourceUtil res = new ResourceUtil(this.activity);
            // Sends the stored Cookie preference, read through getPreferenceStringCrypted, with
            // the request.
            String cookie = res.getPreferenceStringCrypted("Cookie", null);
            request.setHeader("Cookie", cookie);
            request.setHeader("X-Requested-With", "XMLHttpRequest");

            try {
                HttpResponse response = client.execute(request);
                // A status other than 200 is thrown so it takes the failure path below and reaches
                // onFail.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
                }
                InputStream ins;

                ins = response.getEntity().getContent();
                long size = response.getEntity().getContentLength();

                BufferedInputStream input = new BufferedInputStream(ins,
                        10240);
                BufferedOutputStream output = new BufferedOutputStream(
                        new FileOutputStream(destFile, false), 10240);
                byte data[] = new byte[10240];
                int bytes = 0;
                // Cancellation is checked after each chunk of up to 10240 bytes; the partial file
                // is then deleted and null reported.
                while (-1 != (bytes = input.read(data))) {
                    output.write(data, 0, bytes);
                    if (isCancelled() == true) {
                        output.flush();
                        output.close();
                        input.close();

                        bean.file = null;
                        destFile.delete();
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCompleted(null);
                                }
                            });
                        }

                        return null;
                    }
                }
                output.flush();
                output.close();
                input.close();
                bean.file = destFile;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCompleted(bean);
                        }
                    });
                }

                return bean;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception. The partial file is removed. A cancelled download
            // reports null; a failed one reports onFail.
            destFile.delete();
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) {
                            listener.onCompleted(null);
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(AutoPlayBean result) {
        }

    }

    /**
     * onCompleted(null) marks a cancelled download, onFail a failed one.
     */
    public interface DownloadCompletedListener {
        void onCompleted(AutoPlayBean bean);

        void onFail();
    }

	/**
	 * Closes only while audio is playing; with no player or a paused one the click does nothing.
	 */
	@Override
	public void onSoundPlayerStopClick() {
        if(player==null){
            return;
        }
        if(player.isPlaying()){
            close();
        }
	}

    /**
     * With priority above 0 and follow_media_volume on, the user's volume is kept and nothing is
     * saved. Otherwise the current volume is saved only when none is saved yet, so a second
     * playM4a before a reset does not overwrite it with the forced value; then the music stream is
     * set to 100 without showing volume UI.
     */
    private void setMaxMediaVolume(){
        ResourceUtil resUtil = ResourceUtil.getInstance(getApplicationContext());
        boolean sync_system_volume = resUtil.getPreferenceBoolean("follow_media_volume", false);
        if(playingBean.priority>0&&sync_system_volume){
            mediaVolume = -1;
            return;
        }
        AudioManager audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if(mediaVolume<0)
            mediaVolume= audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
    }
    
    /**
     * Clears the saved value after restoring, so a second call does nothing.
     */
    private void resetMediaVolume(){
    	if(mediaVolume<0){
    		return;
    	}    	
        AudioManager audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, 0);
        mediaVolume=-1;  	
    }



    /**
     * Finishes the activity on ringing or off-hook only while audio is playing; onDestroy then
     * stops playback and marks the queue read.
     */
    public class PhoneReceiver extends PhoneStateListener {
        PushDialogActivity activity = null;
        public PhoneReceiver(PushDialogActivity activity){
            this.activity = activity;
        }
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            activity.callState = state;
            if(state == TelephonyManager.CALL_STATE_OFFHOOK || state== TelephonyManager.CALL_STATE_RINGING){
                if(activity.player!=null&&activity.player.isPlaying()){
                    activity.finish();
                }

            }
        }
    }

    /**
     * Reports the message read through MessageManager on a background thread; authentication and
     * other errors are printed and dropped.
     */
    public void postRead(int messageId){
        final MessageManager mm = new MessageManager(this);
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    mm.read(messageId);
                } catch (HttpUtility.NeedAuthenticationException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute(new Void[0]);
    }
}

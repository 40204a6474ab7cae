/*
 * Holds plain state: an icon bitmap, a label, a sound id, a file path, a SoundPlayerUtil player,
 * and checked, preset and playing flags. Every method is a direct getter or setter with no checks
 * or side effects, so isPlaying is not tied to the player and callers must keep the two in step
 * themselves.
 */
package jp.belmelia.android.katsuuramate.object;

import android.graphics.Bitmap;

import jp.belmelia.android.katsuuramate.util.SoundPlayerUtil;

public class AppData {

	/**
	 * Icon and label start null and all three flags start false until a setter runs.
	 */
	private Bitmap icon = null;
	private String label = null;
	private String soundId;
	private String file;
	private boolean isChecked = false;
	private boolean isPreset  = false;
	private SoundPlayerUtil player;
	private boolean isPlaying = false;
	
	public Bitmap getIcon() {
		return icon;
	}
	public String getLabel() {
		return label;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	public String getSoundId() {
		return soundId;
	}
	public void setSoundId(String soundId) {
		this.soundId = soundId;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public boolean isPreset() {
		return isPreset;
	}
	public void setPreset(boolean isPreset) {
		this.isPreset = isPreset;
	}
	public SoundPlayerUtil getPlayer() {
		return player;
	}
	public void setPlayer(SoundPlayerUtil player) {
		this.player = player;
	}
	public boolean isPlaying() {
		return isPlaying;
	}
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

}

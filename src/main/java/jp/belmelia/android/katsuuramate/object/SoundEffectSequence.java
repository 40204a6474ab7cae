/*
 * Records when each sound effect is triggered, relative to start(), as strings of the form
 * elapsedMs,resId,seNo, and parses such arrays back into timing and resource-id lists. The
 * recorded list can be serialized, but startTime is transient and reads back as 0.
 */
package jp.belmelia.android.katsuuramate.object;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import jp.belmelia.android.katsuuramate.util.Log;

public class SoundEffectSequence implements Serializable {

	private static final long serialVersionUID = 1407787928081903422L;
transient String TAG = this.getClass().getName();

 
	/**
	 * Set by start(); add() measures from it, so start() must be called first or times count from
	 * the epoch.
	 */
	private transient long startTime = 0;
	private List<String> sequenceList = new LinkedList<String>();
	
	/**
	 * 開始時間を登録するメソッド
	 */
	public void start() {
		startTime = System.currentTimeMillis();
	}
	
	public void add(int seNo, int resId) {
		long currentTime = System.currentTimeMillis() - startTime;
		Log.v(TAG,"add currentTime:[" + currentTime + "] seNo:[" + seNo + "] resId:[" + resId + "]");
		// Example: add(2, 42) called 1500 ms after start() stores "1500,42,2".
		String aSequence = currentTime + "," + resId + "," + seNo;
		
		sequenceList.add(aSequence);
	}
	
	public List<String> getSequenceList() {
		return sequenceList;
	}
	public void setSequenceList(List<String> sequenceList) {
		this.sequenceList = sequenceList;
	}

	public String[] getSequenceArray() {
		return sequenceList.toArray(new String[sequenceList.size()]);
	}
	
	/**
	 * シーケンスリストからResourceID（効果音ファイルのIDのこと)だけを渡すメソッド
	 * @param sequenceList
	 */
	public static Integer[] getNumberSeList(String[] sequenceList) {
		
		List<Integer> seList = new LinkedList<Integer>();
		
		// Both parsers split each entry on commas, taking index 1 as the resource id here and
		// index 0 as the time in getTimingList; an entry with too few parts or non-numeric text
		// throws.
		for (int i=0;i < sequenceList.length;i++) {
			String[] splitText = sequenceList[i].split(",");
			seList.add(Integer.parseInt(splitText[1]));
		}
		
		return seList.toArray(new Integer[seList.size()]);
		
	}
	
	/**
	 * シーケンスリストからタイミング（開始からの時間（ミリ秒）のこと）だけリストとして渡すメソッド
	 * @param sequenceList
	 */
	public static Long[] getTimingList(String[] sequenceList) {
		
		List<Long> timingList = new LinkedList<Long>();
		
		for (int i=0;i < sequenceList.length;i++) {
			String[] splitText = sequenceList[i].split(",");
			timingList.add(Long.parseLong(splitText[0]));
		}
		
		return timingList.toArray(new Long[timingList.size()]);
		
	}
	
}

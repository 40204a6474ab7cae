/*
 * Plain holder of one message's audio entry, its URL, local file, priority and read state.
 */
package jp.belmelia.android.katsuuramate.object.Message;

import java.io.File;

public class AutoPlayBean {
	public int message_id;
	
	public String message_uuid;
			
	public String m4a_url;
	
	public File file;
			
	public int priority;

	public String title;
	
	public boolean read;
	
	public String modified;
	
}

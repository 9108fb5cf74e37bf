/*
 * Declares three methods whose bodies are empty, so each call does nothing.
 */
package welritec.service.common;

import android.app.Activity;

public class GDJpush {
	public void init(Activity act){
	}
	
	public void pushToDevice(Activity act,String deviceId){
	}
	
	public void pushToGroup(Activity act,String group){
	}
	
	}

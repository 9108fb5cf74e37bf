/*
 * Unity host activity that bridges the game and the SDK. The static currentActivity is set in
 * onCreate and cleared in onDestroy. The static gameSendMsgToSDK passes the game's string and that
 * activity to GDGameService, and its callback forwards each SDK reply to Unity. Every lifecycle
 * callback calls super first and then forwards to GDGameService.
 */
package welritec.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.good.misty.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import welritec.base.model.GDAppInfo;
import welritec.base.model.GDSDKCallBack;
import welritec.baseService.GDGameService;
import welritec.service.ThirdPlat.VstarGame.HuanWenPlatService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供的基础activity ，如果游戏使用的是默认的activity，那么直接使用该类
 * 
 */
public class GDActivity extends UnityPlayerNativeActivity {
	
	/**
	 * Null before onCreate and after onDestroy, so messages sent at those times reach
	 * GDGameService with a null activity.
	 */
	public static Activity currentActivity = null;

	public static void gameSendMsgToSDK(String str){
		GDGameService.gameSendMsgToSDKBy(str, currentActivity, new GDSDKCallBack() {
			@Override
			public void sdkToGame(JSONObject msg) {
				Log.d(GDAppInfo.baseTag, "sdk 给游戏发数据,业务数据为:" + msg.toString());
				try {
					// Replies must carry obj, method and msg; if any is missing, the stack trace
					// is printed and nothing reaches Unity.
					String obj = msg.getString("obj");
					String method = msg.getString("method");
					String sdkMsg = msg.getString("msg");
					
					UnityPlayer.UnitySendMessage(obj, method, sdkMsg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.d(GDAppInfo.baseTag, "主activity被初始化，将保存当前activity");
		// Set before the service's onCreate hook is forwarded.
		currentActivity = this;

		try {
			GDGameService.activity_onCreate(this, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override  
    protected void  onPause() {  
        super.onPause();  
        GDGameService.activity_onPause();  
    }
	
	@Override  
    protected void  onDestroy() {  
        super.onDestroy();  
        
        Log.d(GDAppInfo.baseTag, "主activity被销毁，将清空当前activity");  
        // Cleared before the destroy hook is forwarded.
        currentActivity = null;
        GDGameService.activity_onDestroy();  
    }
	
	@Override  
    protected void  onStart() {  
        super.onStart();  
        
        GDGameService.activity_onStart();  
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		GDGameService.activity_onLowMemory();
	}
	
	@Override  
    protected void  onStop() {  
        super.onStop();  
        GDGameService.activity_onStop();  
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GDGameService.activity_onBackPressed();
	}

	@Override  
    protected void  onRestart() {  
        super.onRestart();  
        GDGameService.activity_onRestart();  
    }
	
	@Override  
    protected void  onResume() {  
        super.onResume();  
        GDGameService.activity_onResume();  
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The result goes to the service first and then to HuanWenPlatService.mHelper; when the
		// helper returns false, the superclass handler runs a second time.
		GDGameService.activity_onActivityResult(requestCode, resultCode, data);

	    // Pass on the activity result to the helper for handling
	    if (!HuanWenPlatService.mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	        Log.d("test", "onActivityResult handled by IABUtil.");
	    }
	}  
}

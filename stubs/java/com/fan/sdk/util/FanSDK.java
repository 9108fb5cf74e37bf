package com.fan.sdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Observer;

/**
 * Stand-in for the FanSDK sign-in service (not rebuilt here). Its start dialog takes an account
 * name; the login button signs that name in (channel 1) and notifies the registered observers.
 * An empty name is a failed sign-in.
 */
public class FanSDK {

	private static final LoginOberser.LoginResultNotify notify = new LoginOberser.LoginResultNotify();
	private static Dialog dialog;

	public static void init(Activity activity) {
	}

	public static void registerOnLoginNotify(Observer observer) {
		notify.addObserver(observer);
	}

	public static Dialog getStartDialog(Activity activity) {
		dialog = new Dialog(activity);
		dialog.setTitle("FanSDK");
		final EditText name = new EditText(activity);
		name.setId(android.R.id.edit);
		name.setHint("account");
		Button login = new Button(activity);
		login.setId(android.R.id.button1);
		login.setText("login");
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String account = name.getText().toString().trim();
				notify.notifyResult(account.length() == 0
						? new LoginOberser.LoginResult(null, "empty account name")
						: new LoginOberser.LoginResult(new Account(1, "fan" + account, account), null));
			}
		});
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(name);
		layout.addView(login);
		dialog.setContentView(layout);
		return dialog;
	}

	public static void cleanUp() {
		notify.deleteObservers();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}

/*
 * Runs one Play billing purchase each time it is launched: onCreate starts the flow right away,
 * and the activity finishes once the flow reports a result. The helper and the outer listener are
 * static. Both must be set through the two setters before the activity starts, because onCreate
 * and the result callback use them directly.
 */
package com.good.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;

/**
 * Google Play购买界面：按ProductId发起购买，developerPayload为"mOrderId;callBack"，
 * 购买有结果后交给监听并关闭
 */
public class GooglePayActivity extends Activity {

	private static IabHelper mHelper;
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

	public static void setmHelper(IabHelper helper) {
		mHelper = helper;
	}

	public static void setmPurchaseFinishedListener(IabHelper.OnIabPurchaseFinishedListener listener) {
		mPurchaseFinishedListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Joins the two extras with a semicolon, so order 42 and callback cb give 42;cb. A missing
		// extra becomes the text null.
		String payload = intent.getStringExtra("mOrderId") + ";" + intent.getStringExtra("callBack");
		mHelper.launchPurchaseFlow(this, intent.getStringExtra("ProductId"),
				intent.getIntExtra("RC_REQUEST", 0),
				new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						// Forwards the result before closing the screen, whatever the outcome.
						mPurchaseFinishedListener.onIabPurchaseFinished(result, purchase);
						finish();
					}
				}, payload);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper must see the billing result for the flow to complete; results it does not
		// claim fall through to the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}

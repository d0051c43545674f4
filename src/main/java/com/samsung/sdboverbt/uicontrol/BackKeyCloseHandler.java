/*
 * Implements "press back twice to exit": a first back press, or one more than 2000 ms after the
 * last, records the time and shows a short toast. A second press within that window finishes the
 * activity.
 */
package com.samsung.sdboverbt.uicontrol;

import android.app.Activity;
import android.widget.Toast;

public class BackKeyCloseHandler {
	private long backKeyPressedTime = 0;
	private Toast toast;

	 private Activity activity;
	 
	 public BackKeyCloseHandler(Activity context) {
	     this.activity = context;
	 }

	 public void onBackPressed() {
		 
	     // For example, a press at t=5000 stores 5000; a second press at t=6500 is within
	     // 5000+2000, so it falls through to finish, while one at t=7500 starts a new window.
	     if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
	         backKeyPressedTime = System.currentTimeMillis();
	         showGuide();
	         return;
	     }
	     if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
	         activity.finish();
	         // The toast exists here because reaching this branch needs an earlier press that ran
	         // showGuide.
	         toast.cancel();
	     }
	 }
	 
	 public void showGuide() {
	     toast = Toast.makeText(activity, 
	         "If you press back-key one more time, SDBoverBT will be terminated.", Toast.LENGTH_SHORT);
	     toast.show();
	 }

}

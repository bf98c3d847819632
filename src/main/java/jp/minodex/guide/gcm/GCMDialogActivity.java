/*
 * Shows a pushed message as a non-cancelable alert that can appear over the lock screen. onCreate
 * copies the message fields from the launching intent, disables the keyguard and takes a timed
 * wake lock that turns the screen on, then builds the dialog. OK forwards the saved fields to
 * MainActivity, while the cancel button clears the pending push intent and the tab-change flag
 * held in MainApplication. The keyguard disabled in onCreate is re-enabled only in onDestroy, so
 * the two calls must stay paired.
 */
package jp.minodex.guide.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.guide.R;
import jp.ixsavel.jcsmart.MainActivity;

public class GCMDialogActivity extends Activity
{
	/**
	 * Message fields read once in onCreate and passed on unchanged by presentMainActivity; any of
	 * them may be null if the intent lacked that extra.
	 */
	private String id, sid, tid, eid, aid, detail, title, body;
	private KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * Wake lock timeout in milliseconds: 30 * 1000 = 30000, so the system drops the lock after 30
	 * seconds even if no button is pressed.
	 */
	private static long WAKE_LOCK_TIMEOUT = 30 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		this.title = intent.getStringExtra(getString(R.string.gcm_key_for_title));
		this.body = intent.getStringExtra(getString(R.string.gcm_key_for_body));
		this.id = intent.getStringExtra(getString(R.string.gcm_key_for_id));
		this.sid = intent.getStringExtra(getString(R.string.gcm_key_for_sid));
		this.tid = intent.getStringExtra(getString(R.string.gcm_key_for_tid));
		this.eid = intent.getStringExtra(getString(R.string.gcm_key_for_eid));
		this.aid = intent.getStringExtra(getString(R.string.gcm_key_for__aid));
		this.detail = intent.getStringExtra("detail");

		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock(getString(R.string.app_google_api_project_number));
		keyguardLock.disableKeyguard();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock wakeLock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK |
						PowerManager.ACQUIRE_CAUSES_WAKEUP |
						PowerManager.ON_AFTER_RELEASE,
				getString(R.string.app_google_api_project_number));
		// The timed acquire means the lock ends on its own, which is why both buttons check isHeld
		// before releasing.
		wakeLock.acquire(WAKE_LOCK_TIMEOUT);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		// With setCancelable(false) the back key cannot dismiss the dialog, so the activity ends
		// only through one of the two buttons.
		dialog.setTitle(getString(R.string.app_name))
			   .setMessage(title + "\n" + body)
			   .setCancelable(false)
			   .setNegativeButton("OK", (dlg, which) ->
			   		{
					   dlg.cancel();
					   // Called before finish so the fields are still set when the forwarding
					   // intent is built.
					   presentMainActivity();
					   if (wakeLock.isHeld()) wakeLock.release();
					   finish();
			   		})
				.setNeutralButton(getString(R.string.cancel), (dlg, which) ->
					{
						dlg.cancel();
						// Clears the intent that GCMIntentService stored, so the main screen does
						// not act on the dismissed message later.
						MainApplication.getInstance().setJccGCMIntent(null);
						MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(false);
						// ウェイクロックを解除する
						if (wakeLock != null) {
							if(wakeLock.isHeld()){
								try{
									wakeLock.release();
								} catch(Exception e){
									// ウェイクロックの解除に失敗
									Log.e(AppUtil.getTag(), "Exception occured.", e);
								}
							}
						}
						finish();
					});

		AlertDialog alert = dialog.create();
		alert.show();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Undoes disableKeyguard from onCreate so the lock screen returns once the dialog activity
		// is gone.
		keyguardLock.reenableKeyguard();
	}

	private void presentMainActivity()
	{
		Intent intent = new Intent(this, MainActivity.class);
		// NEW_TASK with CLEAR_TOP reuses an existing MainActivity by removing activities above it
		// instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(getString(R.string.gcm_key_for_type), getString(R.string.gcm_value_for_type));
		intent.putExtra(getString(R.string.gcm_key_for_title), title);
		intent.putExtra(getString(R.string.gcm_key_for_body), body);
		intent.putExtra(getString(R.string.gcm_key_for_id), id);
		intent.putExtra(getString(R.string.gcm_key_for_sid), sid);
		intent.putExtra(getString(R.string.gcm_key_for_tid), tid);
		intent.putExtra(getString(R.string.gcm_key_for_eid), eid);
		intent.putExtra(getString(R.string.gcm_key_for__aid), aid);
		intent.putExtra("detail", detail);
		startActivity(intent);
	}
}

/*
 * Stand-in for pd-for-android's org.puredata.android.service.PdService (no registry serves libpd
 * for Android, and there is no sound device here). initAudio takes each -1 from the stored
 * PdPreferences settings, startAudio turns on the DSP of the pd process behind PdBase and shows
 * the given notification in the foreground, stopAudio turns DSP off; pd ends with the service.
 */
package org.puredata.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalrolia.R;

import java.io.IOException;

import org.puredata.core.PdBase;

public class PdService extends Service {

	private static final String TAG = "PdService";
	private static final int NOTIFICATION_ID = 1;

	public class PdBinder extends Binder {
		public PdService getService() {
			return PdService.this;
		}
	}

	private final PdBinder binder = new PdBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Only works out and logs the settings; pd-for-android's initAudio also sets up audio with
	 * them.
	 */
	public synchronized void initAudio(int srate, int nic, int noc, float millis) throws IOException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (srate < 0)
			srate = Integer.parseInt(prefs.getString(getString(R.string.pref_key_srate), null));
		if (nic < 0)
			nic = Integer.parseInt(prefs.getString(getString(R.string.pref_key_inchannels), null));
		if (noc < 0)
			noc = Integer.parseInt(prefs.getString(getString(R.string.pref_key_outchannels), null));
		if (millis < 0)
			millis = Float.parseFloat(prefs.getString(getString(R.string.pref_key_bufsize_millis), null));
		Log.i(TAG, "audio: " + srate + " Hz, " + nic + " in, " + noc + " out, " + millis + " ms");
	}

	/**
	 * Turns on DSP in the pd process by message, where the library starts an audio device.
	 */
	public synchronized void startAudio(Intent intent, int icon, String title, String description) {
		PdBase.sendMessage("pd", "dsp", 1);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		startForeground(NOTIFICATION_ID, new Notification.Builder(this).setSmallIcon(icon)
				.setContentTitle(title).setContentText(description).setContentIntent(pi).build());
	}

	public synchronized void stopAudio() {
		PdBase.sendMessage("pd", "dsp", 0);
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		PdBase.release();
		super.onDestroy();
	}
}

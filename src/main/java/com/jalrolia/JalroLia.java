/*
 * Drives a Pure Data step sequencer from an Android activity. It binds to PdService, and once the
 * service connects it opens a patch extracted from a raw resource, starts audio and zeroes the
 * pattern. Six rows of 16 step toggles, with ids 0 to 95, map each step to the Pd receiver "pp"
 * plus that id. Floats that the patch sends back light a row of step-number buttons, ids 1000 to
 * 1015. The load buttons pick a track from 1 to 6, and a file browser rooted at external storage
 * then sends the chosen file's path to that track; other buttons send tempo and volume floats.
 */
package com.jalrolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.puredata.android.service.PdPreferences;
import org.puredata.android.service.PdService;
import org.puredata.core.PdBase;
import org.puredata.core.PdReceiver;
import org.puredata.core.utils.IoUtils;

public class JalroLia extends Activity implements View.OnClickListener,
		TextView.OnEditorActionListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener  {
	/**
	 * Log tag, used when the patch fails to load in initPd.
	 */
	private static final String TAG = "JalroLia";

	// Toggle button states
	static boolean t1Mute = false;
	static boolean t2Mute = false;
	static boolean t3Mute = false;
	static boolean t4Mute = false;
	static boolean t5Mute = false;
	static boolean t6Mute = false;
	static boolean t7Mute = false;
	static boolean t8Mute = false;

	/**
	 * Id of the step toggle whose checked state last changed; the note plus and minus buttons use
	 * it as the index into buttonnotes. Before any toggle changes it is 0, so those buttons act on
	 * step 0.
	 */
	private int focusedButton;
	/**
	 * Set to 1 to 6 by the load buttons and read by the file list's click handler to choose the Pd
	 * receivers; 0 matches no branch there.
	 */
	static int focusedtrack;
	/**
	 * External storage path; getDir compares against it to decide whether to add the root and
	 * parent entries.
	 */
	private String root;
	/**
	 * item and path are parallel lists rebuilt by each getDir call: item holds the display text
	 * and path holds the full path at the same index.
	 */
	private List<String> item = null;// filebrowser
	private List<String> path = null;
	private ListView myListView;

	private ToggleButton tb;
	private Button btnMinus, btnPlus, playButton, btnexit, btnload, btnload1, btnload2,
			btnload3, btnload4, btnload5, btnload6;
	private Button btnMinusP, btnPlusP, btnPlusV, btnMinusV, prefs;
	private LinearLayout loadlyt;
	private TextView myPath, logs;
	private float displaybpm;
	private String testbpm;
	/**
	 * Note for each step, indexed by toggle id; only indices 0 to 95 are written by the toggles
	 * and read by SendPattern, and the note buttons keep values within 0 to 127.
	 */
	private int[] buttonnotes = new int[97];// note value of each step button
	/**
	 * Checked state indexed by toggle id, so it covers all six rows, not only the first.
	 */
	static boolean[] track1Btn = new boolean[97];// on/off state of each step button
	final Formatter stringFormat = new Formatter();
	/**
	 * Float sent to the Pd "bpm" receiver. The displayed tempo is 60000 divided by this value, so
	 * 250 shows as 240 and a larger value shows a slower tempo.
	 */
	private int bpm = 250;// Puredata seq bpm control
	/**
	 * Sent to Pd as "vol" after the patch opens; the volume buttons change it in steps of 0.1.
	 */
	private float vol = 0.8f;//
	/**
	 * Null until onServiceConnected delivers the service; the exit and home paths check it before
	 * stopping audio.
	 */
	private PdService pdService = null;
	/**
	 * A single Toast is reused, so a new message replaces the text shown instead of queuing
	 * another toast.
	 */
	private Toast toast = null;

	// receives values from pd messages, floats from the sequencer light up
	// the step number buttons
	private PdReceiver receiver = new PdReceiver() {

		private void pdPost(String msg) {

			toast("Pure Data says, \"" + msg + "\"");
		}

		@Override
		public void print(String s) {

			// Pd console output goes to post, which drops it.
			post(s);
		}

		@Override
		public void receiveBang(String source) {

		}

		@Override
		public void receiveFloat(String source, final float x) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ToggleButton onb = (ToggleButton) findViewById((int)(1000 + x));
					onb.setBackgroundColor(Color.BLUE);
			
					if (x == 0)// first step: clear the last step of the row
					{

						TextView progtext = (TextView) findViewById((int)(1015 + x));
						progtext.setBackgroundColor(Color.BLACK);
					}
					if (x > 0)
					 {

					 TextView progtext = (TextView) findViewById((int)(999 + x));
					 progtext.setBackgroundColor(Color.BLACK);
					 }
				}
			});
		}

		@Override
		public void receiveList(String source, Object... args) {

			pdPost("list: " + Arrays.toString(args));
		}

		@Override
		public void receiveMessage(String source, String symbol, Object... args) {

			pdPost("message: " + Arrays.toString(args));
		}

		@Override
		public void receiveSymbol(String source, String symbol) {

			pdPost("symbol: " + symbol);
		}
	};

	/**
	 * The Toast is created lazily on the UI thread; its placeholder text is overwritten by setText
	 * before every show.
	 */
	private void toast(final String msg) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (toast == null) {
					toast = Toast.makeText(getApplicationContext(), "LOADING",
							5);
				}
				toast.setText("JalroLia: " + msg);
				toast.show();
			}
		});
	}

	private void post(final String s) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Pd log output is discarded
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Views are built before the service is bound, so they exist by the time
		// onServiceConnected runs initPd and Pd floats start lighting buttons.
		super.onCreate(savedInstanceState);

		PdPreferences.initPreferences(getApplicationContext());
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.registerOnSharedPreferenceChangeListener(this);
		initGui();
		// Binding is asynchronous; audio setup continues in pdConnection once the service arrives.
		bindService(new Intent(this, PdService.class), pdConnection,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Unbinds from PdService through cleanup.
		cleanup();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Any preference change, including those made in the PdPreferences screen, re-runs
		// initAudio and startAudio with the new settings.
		startAudio();
	}

	private void initGui() {

		setContentView(R.layout.main2);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		//========fullscreen
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Adds the fullscreen flag to the window's current attributes, keeping the other flags.
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		
		myPath = (TextView)findViewById(R.id.path); 
		root = Environment.getExternalStorageDirectory().getPath();
		// Fills the file browser from the storage root; the panel stays hidden until a load button
		// shows it.
		getDir(root);
		loadlyt=(LinearLayout)findViewById(R.id.loadlyt);
		loadlyt.setVisibility(View.GONE);
		
		prefs = (Button) findViewById(R.id.prefs);
		prefs.setOnClickListener(this);

		playButton = (Button) findViewById(R.id.playButton);
		playButton.setOnClickListener(this);

		btnMinus = (Button) findViewById(R.id.btnMinus);
		btnMinus.setOnClickListener(this);

		btnPlus = (Button) findViewById(R.id.btnPlus);
		btnPlus.setOnClickListener(this);

		btnMinusP = (Button) findViewById(R.id.btnMinusP);
		btnMinusP.setOnClickListener(this);

		btnPlusP = (Button) findViewById(R.id.btnPlusP);
		btnPlusP.setOnClickListener(this);

		btnMinusV = (Button) findViewById(R.id.btnMinusV);
		btnMinusV.setOnClickListener(this);

		btnPlusV = (Button) findViewById(R.id.btnPlusV);
		btnPlusV.setOnClickListener(this);

		btnload1 = (Button) findViewById(R.id.btnload1);
		btnload1.setOnClickListener(this);

		btnload2 = (Button) findViewById(R.id.btnload2);
		btnload2.setOnClickListener(this);

		btnload3 = (Button) findViewById(R.id.btnload3);
		btnload3.setOnClickListener(this);

		btnload4 = (Button) findViewById(R.id.btnload4);
		btnload4.setOnClickListener(this);

		btnload5 = (Button) findViewById(R.id.btnload5);
		btnload5.setOnClickListener(this);

		btnload6 = (Button) findViewById(R.id.btnload6);
		btnload6.setOnClickListener(this);

		btnexit = (Button) findViewById(R.id.btnexit);
		btnexit.setOnClickListener(this);

		// Java already creates int arrays filled with zero, so this loop only sets that state
		// again.
		for (int i = 0; i < buttonnotes.length; i++) {
			buttonnotes[i] = 0;

		}

		InitTracker();
	}

	/**
	 * Builds the step grid. The ids carry meaning: onCheckedChanged uses a toggle's id both as the
	 * buttonnotes index and in the Pd receiver name, and receiveFloat finds step-number buttons at
	 * 1000 plus the step. In every row, columns 3, 11 and 15 get a dark grey background and column
	 * 7 a dark green one; the rest are black.
	 */
	private void InitTracker() {

		LinearLayout rows1 = (LinearLayout) findViewById(R.id.track1);
		for (int iB = 0; iB < 16; iB++) {
			ToggleButton tgl = new ToggleButton(this);
			// Row one uses ids 0 to 15; rows two to six add 16, 32, 48, 64 and 80. For example,
			// row three column 5 is id 37, which drives "pp37".
			tgl.setId(iB);
			tgl.setOnCheckedChangeListener(this);
			tgl.setTextSize(16);
			tgl.setTextOn("C:O4 - - -");
			tgl.setTextOff(" - - - - -");
			tgl.setText("- - - - -");
			tgl.setSingleLine();
			tgl.setTextColor(Color.LTGRAY);
			tgl.setBackgroundColor(Color.BLACK);			
			tgl.setTag(iB);
			if (iB == 3) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 7) {
				tgl.setBackgroundColor(0xff002200);
			}
			if (iB == 11) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 15) {
				tgl.setBackgroundColor(0xff222222);
			}
			rows1.addView(tgl);
		}

		// The step-number row has no listener; receiveFloat changes only its colours.
		LinearLayout toggleContainer2 = (LinearLayout) findViewById(R.id.my_toggle_containerA);
		// step number row, lit by the sequencer
		for (int iB = 0; iB < 16; iB++) {
			ToggleButton tgl = new ToggleButton(this);
			tgl.setId(iB + 1000);
			String c = "" + iB;
			tgl.setBackgroundColor(Color.BLACK);
			tgl.setTextSize(16);
			tgl.setTextOff(c);
			tgl.setTextOn(c);
			tgl.setTextColor(Color.GRAY);
			tgl.setText(c);
			toggleContainer2.addView(tgl);
		}

		LinearLayout rows2 = (LinearLayout) findViewById(R.id.track2);
		for (int iB = 0; iB < 16; iB++) {
			ToggleButton tgl = new ToggleButton(this);
			tgl.setId(iB + 16);
			tgl.setOnCheckedChangeListener(this);
			tgl.setTextSize(16);
			tgl.setTextOn("C:O4 - - -");
			tgl.setTextOff(" - - - - -");
			tgl.setText("- - - - -");
			tgl.setSingleLine();
			tgl.setTextColor(Color.LTGRAY);
			tgl.setBackgroundColor(Color.BLACK);

			if (iB == 3) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 7) {
				tgl.setBackgroundColor(0xff002200);
			}
			if (iB == 11) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 15) {
				tgl.setBackgroundColor(0xff222222);
			}
			rows2.addView(tgl);
		}
		LinearLayout rows3 = (LinearLayout) findViewById(R.id.track3);
		for (int iB = 0; iB < 16; iB++) {
			ToggleButton tgl = new ToggleButton(this);
			tgl.setId(iB + 32);
			tgl.setOnCheckedChangeListener(this);
			tgl.setTextSize(16);
			tgl.setTextOn("C:O4 - - -");
			tgl.setTextOff(" - - - - -");
			tgl.setText("- - - - -");
			tgl.setSingleLine();
			tgl.setTextColor(Color.LTGRAY);
			tgl.setBackgroundColor(Color.BLACK);
			
			if (iB == 3) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 7) {
				tgl.setBackgroundColor(0xff002200);
			}
			if (iB == 11) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 15) {
				tgl.setBackgroundColor(0xff222222);
			}
			rows3.addView(tgl);
		}

		LinearLayout rows4 = (LinearLayout) findViewById(R.id.track4);
		for (int iB = 0; iB < 16; iB++) {
			ToggleButton tgl = new ToggleButton(this);
			tgl.setId(iB + 48);
			tgl.setOnCheckedChangeListener(this);
			tgl.setTextSize(16);
			tgl.setTextOn("C:O4 - - -");
			tgl.setTextOff(" - - - - -");
			tgl.setText("- - - - -");
			tgl.setSingleLine();
			tgl.setTextColor(Color.LTGRAY);
			tgl.setBackgroundColor(Color.BLACK);
	
			if (iB == 3) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 7) {
				tgl.setBackgroundColor(0xff002200);
			}
			if (iB == 11) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 15) {
				tgl.setBackgroundColor(0xff222222);
			}
			rows4.addView(tgl);
		}

		LinearLayout rows5 = (LinearLayout) findViewById(R.id.track5);
		for (int iB = 0; iB < 16; iB++) {
			ToggleButton tgl = new ToggleButton(this);
			tgl.setId(iB + 64);
			tgl.setOnCheckedChangeListener(this);
			tgl.setTextSize(16);
			tgl.setTextOn("C:O4 - - -");
			tgl.setTextOff(" - - - - -");
			tgl.setText("- - - - -");
			tgl.setSingleLine();
			tgl.setTextColor(Color.LTGRAY);
			tgl.setBackgroundColor(Color.BLACK);
		
			if (iB == 3) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 7) {
				tgl.setBackgroundColor(0xff002200);
			}
			if (iB == 11) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 15) {
				tgl.setBackgroundColor(0xff222222);
			}
			rows5.addView(tgl);
		}
		LinearLayout rows6 = (LinearLayout) findViewById(R.id.track6);
		for (int iB = 0; iB < 16; iB++) {
			ToggleButton tgl = new ToggleButton(this);
			tgl.setId(iB + 80);
			tgl.setOnCheckedChangeListener(this);
			tgl.setTextSize(16);
			tgl.setTextOn("C:O4 - - -");
			tgl.setTextOff(" - - - - -");
			tgl.setText("- - - - -");
			tgl.setSingleLine();
			tgl.setTextColor(Color.LTGRAY);
			tgl.setBackgroundColor(Color.BLACK);
		
			if (iB == 3) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 7) {
				tgl.setBackgroundColor(0xff002200);
			}
			if (iB == 11) {
				tgl.setBackgroundColor(0xff222222);
			}
			if (iB == 15) {
				tgl.setBackgroundColor(0xff222222);
			}
			rows6.addView(tgl);
		}
		
		
	}

	/**
	 * Lists dirPath into item and path. When not at the root, the root and parent come first in
	 * both lists, so a list position indexes both. Hidden or unreadable entries are skipped,
	 * directories get a trailing slash, and a null listFiles result leaves only those two leading
	 * entries. Each call installs a new adapter and click listener.
	 */
	private void getDir(String dirPath) {
		myPath.setText("Location: " + dirPath);

		item = new ArrayList<String>();
		path = new ArrayList<String>();

		File f = new File(dirPath);
		File[] files = f.listFiles();

		if (!dirPath.equals(root)) {
			item.add(root);
			path.add(root);

			item.add("../");
			path.add(f.getParent());

		}

	

		for (int i = 0; files != null && i < files.length; i++) {
			File file = files[i];

			if (!file.isHidden() && file.canRead()) {
				path.add(file.getPath());
				if (file.isDirectory()) {
					item.add(file.getName() + "/");
				} else {
					item.add(file.getName());
				}

			}
		}

		ArrayAdapter<String> fileList = new ArrayAdapter<String>(this,R.layout.row, item);
		myListView = (ListView) findViewById(android.R.id.list);
		myListView.setAdapter(fileList);
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

				// position indexes path because getDir added entries to item and path together.
				File file = new File(path.get(position));

				if (file.isDirectory()) {
					// Opening a readable directory calls getDir again, which rebuilds both lists
					// and the adapter.
					if (file.canRead())
						getDir(path.get(position));
				} else {
				
					
					// For track n, the file path goes to "filename" (or "filenameN" for n above
					// 1), then 64 goes to "trakNP", then a bang goes to "trakNb". Pd gets them in
					// that order, so the bang comes last.
					if (focusedtrack == 1)// tracker channel to load
					{
						PdBase.sendSymbol("filename", file.getAbsolutePath());
						PdBase.sendFloat("trak1P", 64);
						PdBase.sendBang("trak1b");
						}
					if (focusedtrack == 2)// tracker channel to load
					{
						PdBase.sendSymbol("filename2", file.getAbsolutePath());
						PdBase.sendFloat("trak2P", 64);
						PdBase.sendBang("trak2b");
					
					}
					if (focusedtrack == 3)// tracker channel to load
					{
						PdBase.sendSymbol("filename3", file.getAbsolutePath());													
						PdBase.sendFloat("trak3P", 64);
						PdBase.sendBang("trak3b");
					}
					if (focusedtrack == 4)// tracker channel to load
					{
						PdBase.sendSymbol("filename4", file.getAbsolutePath());													
						PdBase.sendFloat("trak4P", 64);
						PdBase.sendBang("trak4b");
					}
					if (focusedtrack == 5)// tracker channel to load
					{
						PdBase.sendSymbol("filename5", file.getAbsolutePath());													
						PdBase.sendFloat("trak5P", 64);
						PdBase.sendBang("trak5b");
					}
					if (focusedtrack == 6)// tracker channel to load
					{
						PdBase.sendSymbol("filename6", file.getAbsolutePath());													
						PdBase.sendFloat("trak6P", 64);
						PdBase.sendBang("trak6b");
						
					}
					// Shows the track number the file was sent to, then hides the browser.
					toast(""+focusedtrack);
					loadlyt.setVisibility(View.GONE);
				}
			}

		});

	}

	private void initPd() {

		// The receiver is set and "android" subscribed before the patch opens, so floats from the
		// patch reach receiveFloat.
		Resources res = getResources();
		File patchFile = null;
		try {
			PdBase.setReceiver(receiver);
			PdBase.subscribe("android");
			InputStream in = res.openRawResource(R.raw.tracker);//
			// Pd opens patches from a file, so the raw resource is first copied into the cache
			// directory as test.pd.
			patchFile = IoUtils.extractResource(in, "test.pd", getCacheDir());
			PdBase.openPatch(patchFile);
			startAudio();
			// zero out float outs
			for (int p = 0; p < 96; p++) {
				PdBase.sendFloat("pp" + p, 0f);
			}
			PdBase.sendFloat("vol", vol);// volume
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			// Logs the failure and closes the activity.
			finish();
		} finally {
			// The extracted copy is deleted in every outcome, and only after openPatch has been
			// given it.
			if (patchFile != null)
				patchFile.delete();
		}
	}

	private void startAudio() {

		String name = getResources().getString(R.string.app_name);
		try {
			// Passes -1 for sample rate, input channels, output channels and ticks, so PdService
			// picks its own values. startAudio then runs it with a notification that uses the app
			// name and reopens this activity.
			pdService.initAudio(-1, -1, -1, -1);
			pdService.startAudio(new Intent(this, JalroLia.class),
					R.drawable.icon, name, "Return to " + name + ".");
		} catch (IOException e) {
			toast(e.toString());
		}
	}

	private void cleanup() {

		try {
			// unbindService throws IllegalArgumentException when not bound; pdService is cleared
			// only on that path.
			unbindService(pdConnection);
		} catch (IllegalArgumentException e) {
			pdService = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.pd_test_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the about item is handled, but true is returned for every item.
		switch (item.getItemId()) {
		case R.id.about_item:
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(R.string.about_title);
			ad.setMessage(R.string.about_msg);
			ad.setNeutralButton(android.R.string.ok, null);
			ad.setCancelable(true);
			ad.show();
			break;
		default:
			break;
		}
		return true;
	}

	public void OnSeekBarChanged(View v) { }

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.playButton:
			// start the sequencer and resend the pattern
			PdBase.sendBang("startseq");
	
			
			SendPattern();

			break;

		case R.id.btnMinus:
			// Raises the value sent to Pd, up to 999, so the shown tempo drops: 250 becomes 251,
			// which shows as 60000/251, about 239.
			if (bpm < 999)
				bpm++;
			PdBase.sendFloat("bpm", bpm);
			displaybpm = (float) ((1000.0 / bpm) * 60.0);
			testbpm = String.format("%.00f", displaybpm);
			toast("bpm " + testbpm);
			break;

		case R.id.btnPlus:
			// Lowers the value sent to Pd, down to 1, so the shown tempo rises; at 1 it shows
			// 60000.
			if (bpm > 1)
				bpm--;
			PdBase.sendFloat("bpm", bpm);
			displaybpm = (float) ((1000.0 / bpm) * 60.0);
			testbpm = String.format("%.00f", displaybpm);
			toast("bpm " + testbpm);
			break;
		case R.id.btnMinusP:
			// Lowers the last toggled step's note, stopping at 0, and resends it even when it did
			// not change.
			if (buttonnotes[focusedButton] > 0)
				buttonnotes[focusedButton]--;
			PdBase.sendFloat("pp" + focusedButton, buttonnotes[focusedButton]);
			toast("note " + buttonnotes[focusedButton]);
			break;
		case R.id.btnPlusP:
			// Raises the note, stopping at 127.
			if (buttonnotes[focusedButton] < 127)
				buttonnotes[focusedButton]++;
			toast("note " + buttonnotes[focusedButton]);
			PdBase.sendFloat("pp" + focusedButton, buttonnotes[focusedButton]);

			break;
		case R.id.btnMinusV:
			// The limit is checked before each 0.1 step, and the new value is shown to one
			// decimal.
			if (vol > 0)
				vol -= 0.1;
			PdBase.sendFloat("vol", vol);
			testbpm = String.format("%.01f", vol);
			toast("volume " + testbpm);
			break;
		case R.id.btnPlusV:
			if (vol < 1)
				vol += 0.1;
			PdBase.sendFloat("vol", vol);
			testbpm = String.format("%.01f", vol);
			toast("volume " + testbpm);
			break;
		// audio settings
		case R.id.prefs:
			// Opens the audio settings screen; on return, onSharedPreferenceChanged restarts
			// audio.
			startActivity(new Intent(this, PdPreferences.class));
			break;
		case R.id.btnexit:
			// Stops audio, unbinds, then ends the whole process rather than finishing the
			// activity.
			if (pdService != null)
				pdService.stopAudio();
			cleanup();
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		case R.id.btnload1:
			// The track is only recorded here; the file list's click handler acts on it.
			focusedtrack =1;
			loadlyt.setVisibility(View.VISIBLE);
			break;
		case R.id.btnload2:
			focusedtrack =2;			
			loadlyt.setVisibility(View.VISIBLE);
			break;	
		case R.id.btnload3:
			focusedtrack =3;			
			loadlyt.setVisibility(View.VISIBLE);
			break;	
		case R.id.btnload4:
			focusedtrack =4;			
			loadlyt.setVisibility(View.VISIBLE);
			break;	
		case R.id.btnload5:
			focusedtrack =5;			
			loadlyt.setVisibility(View.VISIBLE);
			break;	
		case R.id.btnload6:
			focusedtrack =6;			
			loadlyt.setVisibility(View.VISIBLE);
			break;	
		}
	}

	// helper method to loop through the note array and send float values
	// to Pd pp(id)
	private void SendPattern() {

		// Sends the stored note of every step index, 0 to 95, whatever the toggle's checked state.
		for (int patt = 0; patt < 96; patt++) {
			PdBase.sendFloat("pp" + patt, buttonnotes[patt]);

		}
	}

		@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Does nothing with the event and reports it handled.
		return true;
	}

	// parses a text message and sends it to Pd; a leading ';' names the
	// receiver and the message selector
	private void evaluateMessage(String s) {

		// Without a leading ';', everything goes to "test": no tokens sends a bang, one token
		// sends a symbol or float, and more tokens send a list. For example, ";synth note 60 0.5"
		// calls sendMessage("synth", "note", [60.0, 0.5]), while "3" sends the float 3.0 to
		// "test".
		String dest = "test", symbol = null;
		boolean isAny = s.length() > 0 && s.charAt(0) == ';';
		Scanner sc = new Scanner(isAny ? s.substring(1) : s);
		if (isAny) {
			if (sc.hasNext())
				dest = sc.next();
			else {
				toast("Message not sent (empty recipient)");
				return;
			}
			if (sc.hasNext())
				symbol = sc.next();
			else {
				toast("Message not sent (empty symbol)");
				return;
			}
		}
		List<Object> list = new ArrayList<Object>();
		while (sc.hasNext()) {
			// Integers are checked first and stored as floats, because Pd numbers are floats; "60"
			// becomes 60.0 and "0.5" falls through to hasNextFloat.
			if (sc.hasNextInt()) {
				list.add((float) sc.nextInt());
			} else if (sc.hasNextFloat()) {
				list.add(sc.nextFloat());
			} else {
				list.add(sc.next());
			}
		}
		if (isAny) {
			PdBase.sendMessage(dest, symbol, list.toArray());
		} else {
			switch (list.size()) {
			case 0:
				PdBase.sendBang(dest);
				break;
			case 1:
				Object x = list.get(0);
				if (x instanceof String) {
					PdBase.sendSymbol(dest, (String) x);
				} else {
					PdBase.sendFloat(dest, (Float) x);
				}
				break;
			default:
				PdBase.sendList(dest, list.toArray());
				break;
			}
		}
	}

	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
		// Changes the window type once the window is attached; onKeyDown below checks for
		// KEYCODE_HOME.
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}

	// home key stops audio and ends the process
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Home does what the exit button does: it stops audio, unbinds and ends the process.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			if (pdService != null)
				pdService.stopAudio();
			cleanup();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// Returns false for every key, so default handling (Back included) still runs.
		return false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {


	}


	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) { 
		
	}

	// toggle button ischecked to change text note and send pd message
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Only the 96 step toggles have this listener, so the id is a step index from 0 to 95. It
		// becomes focusedButton, so the note buttons then edit this step.
		focusedButton = buttonView.getId();
	
		tb = ((ToggleButton) buttonView);
		if (isChecked) {// true is on
			track1Btn[buttonView.getId()] = true;
			// Checking resets the step's note to 64, even if it was edited before, and sends it.
			buttonnotes[focusedButton] = 64;// add to note array used for
											// resending the pattern
			PdBase.sendFloat("pp" + focusedButton, buttonnotes[focusedButton]);
		}
		if (!isChecked) {// false is off

			// Unchecking sends 0 but leaves buttonnotes as it was, so a later SendPattern sends
			// the stored note for this step.
			track1Btn[buttonView.getId()] = false;
			PdBase.sendFloat("pp" + focusedButton, 0);

		}
	}

	private final ServiceConnection pdConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// initPd runs each time the service connects; onServiceDisconnected leaves pdService
			// as it is.
			pdService = ((PdService.PdBinder) service).getService();
			initPd();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

}

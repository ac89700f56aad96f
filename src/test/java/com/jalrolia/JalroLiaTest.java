/*
 * Checks each job of JalroLia against a real pd process, driving it through Launch's start, tap
 * and run just as the launcher does. Probe patches make pd print what arrives at chosen receive
 * names, and PdBase logs those printed lines, so logged("PdBase") shows what reached pd, while
 * played reads the env~ level of the bus out. A probe opened before start also catches the values
 * sent while starting; one opened after it sees only later sends. The @After end destroys the
 * service and with it pd, so each test gets a new pd process at its first PdBase call.
 */
package com.jalrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.puredata.core.PdBase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Each job of JalroLia as Launch starts it, against tracker.pd in a real pd. */
@RunWith(RobolectricTestRunner.class)
public class JalroLiaTest {

	/**
	 * Holds the probe patches, wav files and sample folders; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void end() {
		// Ending the service releases pd, so the next test starts from a new pd process.
		Launch.end();
	}

	/** Opens a patch that prints what pd sends to each name, and the level of the bus "out". */
	private void probe(String... names) throws IOException {
		// Objects 0 to 2 are r~ out, env~ and print level, and name i takes objects 3+2i and 4+2i,
		// so probe("a", "b") connects 3 to 4 and 5 to 6; pd then prints each value as "name:
		// value", which PdBase logs under its tag.
		StringBuilder patch = new StringBuilder("#N canvas 0 0 450 300 12;\n#X obj 0 0 r~ out;\n#X obj 0 0 env~;\n"
				+ "#X obj 0 0 print level;\n#X connect 0 0 1 0;\n#X connect 1 0 2 0;\n");
		for (int i = 0; i < names.length; i++)
			patch.append("#X obj 0 0 r " + names[i] + ";\n#X obj 0 0 print " + names[i] + ";\n#X connect "
					+ (3 + 2 * i) + " 0 " + (4 + 2 * i) + " 0;\n");
		File file = tmp.newFile();
		Files.write(file.toPath(), patch.toString().getBytes());
		PdBase.openPatch(file);
	}

	private static List<String> logged(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static boolean played() {
		// env~ gives the level in dB, with 100 for full scale and 0 for silence, so a value above
		// 1 means the bus out carried sound; substring(7) skips "level: ".
		return logged("PdBase").stream().anyMatch(l -> l.startsWith("level: ") && Float.parseFloat(l.substring(7)) > 1);
	}

	private static void tap(String... what) throws Exception {
		for (String w : what)
			Launch.tap(w);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	private static int color(int id) {
		// Works only while the view's background is a ColorDrawable.
		return ((ColorDrawable) Launch.top.findViewById(id).getBackground()).getColor();
	}

	/** A 0.2 s, 440 Hz, 16-bit mono WAV. */
	private static void wav(File file) throws IOException {
		// 8820 samples are 0.2 s at 44100 Hz; the RIFF size counts the 36 header bytes after it
		// plus 2 bytes a sample.
		int n = 8820;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(36 + 2 * n));
			out.writeBytes("WAVEfmt ");
			// DataOutputStream writes big-endian, so every number is byte-reversed into the
			// little-endian order of WAV.
			for (int v : new int[] { 16, 0, 1, 1, 44100, 0, 88200, 0, 2, 16 })
				out.writeShort(Short.reverseBytes((short) v));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(2 * n));
			// An amplitude of 12000 out of 32767 keeps the tone clear of clipping.
			for (int i = 0; i < n; i++)
				out.writeShort(Short.reverseBytes((short) (12000 * Math.sin(2 * Math.PI * 440 * i / 44100))));
		}
	}

	@Test
	public void startShowsTheGridAndStartsThePatch() throws Exception {
		// Probed before start, so the values JalroLia sends while starting are caught.
		probe("pp0", "pp95", "vol", "pd-dsp-started");
		JalroLia activity = Launch.start(null);
		// Ids 0 to 95 are the step toggles; 1000 to 1015 hold the step row, whose last cell reads
		// 15.
		for (int id = 0; id < 96; id++)
			assertNotNull(activity.findViewById(id));
		assertEquals("15", ((android.widget.TextView) activity.findViewById(1015)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.loadlyt).getVisibility());
		List<String> pd = logged("PdBase");
		assertTrue(pd.toString(), pd.containsAll(List.of("pp0: 0", "pp95: 0", "vol: 0.8", "pd-dsp-started: bang")));
		Notification shown = shadowOf(Launch.service.get()).getLastForegroundNotification();
		assertEquals(JalroLia.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void stepTogglesSendTheirNote() throws Exception {
		Launch.start(null);
		// Probed after start, so any pp33 line comes from the taps alone.
		probe("pp33");
		tap("33");
		assertTrue(logged("PdBase").contains("pp33: 64"));
		tap("33");
		assertTrue(logged("PdBase").contains("pp33: 0"));
	}

	@Test
	public void playStepsThePatchAndLightsTheStep() throws Exception {
		Launch.start(null);
		probe("startseq", "pp16");
		tap("16", "playButton");
		List<String> pd = logged("PdBase");
		assertTrue(pd.contains("startseq: bang"));
		// One "pp16: 64" line comes from the tap, so a count of 2 needs a second one after play.
		assertEquals(2, pd.stream().filter("pp16: 64"::equals).count());
		int lit = 0;
		// Exactly one cell of the row 1000 to 1015 may be blue after play.
		for (int id = 1000; id < 1016; id++)
			lit += color(id) == Color.BLUE ? 1 : 0;
		assertEquals(1, lit);
	}

	@Test
	public void theStepRowClearsThePreviousStepAndWraps() throws Exception {
		Launch.start(null);
		// Sent to android as pd's sequencer would, ending on step 0 so that the row has to wrap
		// from 15.
		for (int step : new int[] { 14, 15, 0 })
			PdBase.sendFloat("android", step);
		// The sleep lets pd's reader thread hand the steps on while the main looper stays idle.
		Thread.sleep(500);
		assertEquals("pd's steps reach the views on the UI thread only", Color.BLACK, color(1000));
		Launch.run();
		// After run only step 0 is lit: 14 and 15 were each cleared as the next step came.
		assertEquals(Color.BLUE, color(1000));
		assertEquals(Color.BLACK, color(1014));
		assertEquals(Color.BLACK, color(1015));
	}

	@Test
	public void tempoNoteAndVolumeAreSentAndShown() throws Exception {
		Launch.start(null);
		probe("bpm", "pp5", "vol");
		tap("btnMinus");
		// The tempo starts at 240, so one minus shows 239; pd is sent 249 for it and 251 for 241,
		// ten above the shown value.
		assertEquals("JalroLia: bpm 239", toast());
		tap("btnPlus", "btnPlus");
		assertEquals("JalroLia: bpm 241", toast());
		// Tapping toggle 5 turns it on at 64, so btnPlusP raises that note to 65.
		tap("5", "btnPlusP");
		assertEquals("JalroLia: note 65", toast());
		tap("btnMinusV");
		// Volume starts at 0.8, so one minus gives 0.7.
		assertEquals("JalroLia: volume 0.7", toast());
		assertTrue(logged("PdBase").containsAll(List.of("bpm: 251", "bpm: 249", "pp5: 65", "vol: 0.7")));
	}

	@Test
	public void tempoNoteAndVolumeStayInTheirBounds() throws Exception {
		JalroLia activity = Launch.start(null);
		// performClick skips Launch.run's half second per press; 760 presses from 240 go far below
		// 60, which shows the floor holds.
		for (int i = 0; i < 760; i++)
			activity.findViewById(R.id.btnMinus).performClick();
		assertEquals("JalroLia: bpm 60", toast());
		activity.findViewById(5).performClick();
		// From 64, 70 presses would pass 127 and the 130 below would pass 0, so both ends of the
		// note range are checked.
		for (int i = 0; i < 70; i++)
			activity.findViewById(R.id.btnPlusP).performClick();
		assertEquals("JalroLia: note 127", toast());
		for (int i = 0; i < 130; i++)
			activity.findViewById(R.id.btnMinusP).performClick();
		assertEquals("JalroLia: note 0", toast());
		// Five steps of 0.1 from 0.8 would pass 1.0.
		for (int i = 0; i < 5; i++)
			activity.findViewById(R.id.btnPlusV).performClick();
		assertEquals("JalroLia: volume 1.0", toast());
	}

	@Test
	public void aWavFileLoadsIntoItsTrackAndPlaysOnItsSteps() throws Exception {
		File samples = tmp.newFolder("samples");
		wav(new File(samples, "tone.wav"));
		// start copies the folder into storage as samples.
		JalroLia activity = Launch.start(samples);
		// Probed after start, so these lines come from the load alone.
		probe("filename2", "trak2P", "trak2b");
		tap("btnload2");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadlyt).getVisibility());
		// The file list starts at the storage root, where samples/ is the copied folder.
		tap("samples/", "tone.wav");
		// The toast names the track the load was for.
		assertEquals("JalroLia: 2", toast());
		assertEquals(View.GONE, activity.findViewById(R.id.loadlyt).getVisibility());
		List<String> pd = logged("PdBase");
		assertTrue(pd.toString(), pd.containsAll(List.of("filename2: symbol " + new File(Environment
				.getExternalStorageDirectory(), "samples/tone.wav").getAbsolutePath(), "trak2P: 64", "trak2b: bang")));
		// Pd printed no line from soundfiler while loading the file.
		assertFalse(pd.toString(), pd.stream().anyMatch(l -> l.contains("soundfiler")));
		assertTrue(played());
		// Clearing the log makes played() look only at levels after play.
		ShadowLog.clear();
		tap("16", "playButton");
		assertTrue(played());
	}

	@Test
	public void eachLoadButtonLoadsItsTrack() throws Exception {
		File samples = tmp.newFolder("samples");
		wav(new File(samples, "tone.wav"));
		Launch.start(samples);
		probe("filename", "filename2", "filename3", "filename4", "filename5", "filename6");
		for (int track = 1; track <= 6; track++) {
			tap("btnload" + track, "samples/", "tone.wav");
			assertEquals("JalroLia: " + track, toast());
			// Track 1's receiver is filename with no number.
			String name = "filename" + (track == 1 ? "" : track);
			assertTrue(logged("PdBase").stream().anyMatch(l -> l.startsWith(name + ": symbol ")));
		}
	}

	@Test
	public void theBrowserGoesUpAndBackToRoot() throws Exception {
		File samples = tmp.newFolder("samples");
		new File(samples, "drums").mkdir();
		Launch.start(samples);
		String root = Environment.getExternalStorageDirectory().getPath();
		ListView list = Launch.top.findViewById(android.R.id.list);
		// At the root only the copied folder is listed.
		assertEquals("samples/", list.getItemAtPosition(0));
		assertEquals(1, list.getCount());
		tap("btnload1", "samples/", "drums/");
		// Inside a folder, row 0 is the root path and row 1 is ../.
		assertEquals(root, list.getItemAtPosition(0));
		assertEquals("../", list.getItemAtPosition(1));
		tap("../");
		// ../ goes up to samples, where drums/ follows the root path and ../.
		assertEquals("drums/", list.getItemAtPosition(2));
		// Tapping the root path row returns to the root list.
		tap(root);
		assertEquals("samples/", list.getItemAtPosition(0));
	}

	@Test
	public void pdMessagesToAndroidAreShown() throws Exception {
		Launch.start(null);
		PdBase.sendSymbol("android", "hello");
		Launch.run();
		// A message pd sends to android comes back as a toast naming its kind and arguments;
		// numbers arrive as floats, so 1 shows as 1.0.
		assertEquals("JalroLia: Pure Data says, \"symbol: hello\"", toast());
		PdBase.sendList("android", 1, "two");
		Launch.run();
		assertEquals("JalroLia: Pure Data says, \"list: [1.0, two]\"", toast());
		PdBase.sendMessage("android", "note", 3);
		Launch.run();
		assertEquals("JalroLia: Pure Data says, \"message: [3.0]\"", toast());
	}

	@Test
	public void aChangedAudioSettingRestartsAudioWithIt() throws Exception {
		Launch.start(null);
		tap("prefs");
		PreferenceActivity prefs = (PreferenceActivity) Launch.top;
		assertEquals(4, prefs.getPreferenceScreen().getPreferenceCount());
		((ListPreference) prefs.findPreference("srate")).setValue("22050");
		List<String> audio = logged("PdService");
		// The last PdService line must show the new rate with the other settings unchanged.
		assertEquals("audio: 22050 Hz, 1 in, 2 out, 50.0 ms", audio.get(audio.size() - 1));
	}

	@Test
	public void unsetAudioSettingsTakeTheirDefaults() throws Exception {
		// Only outchannels is stored before start; the rest take their defaults from the settings
		// file, and 1 out must be used instead of 2.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("outchannels", "1").commit();
		Launch.start(null);
		assertEquals(List.of("audio: 44100 Hz, 1 in, 1 out, 50.0 ms"), logged("PdService"));
	}

	@Test
	public void aboutShowsTheDialogFromTheMenu() throws Exception {
		Launch.start(null);
		tap("about_item");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("About JalroLia", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void exitAndHomeStopAudioUnbindAndEndTheProcess() throws Exception {
		// Round 0 leaves through btnexit and round 1 through the home key; the application's
		// unbound connections add up across rounds, hence home + 1.
		for (int home = 0; home < 2; home++) {
			JalroLia activity = Launch.start(null);
			probe("pd-dsp-stopped");
			if (home == 0)
				tap("btnexit");
			else
				activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
			Launch.run();
			// The probe was opened after start, so this line means the exit stopped audio.
			assertTrue(logged("PdBase").contains("pd-dsp-stopped: bang"));
			assertTrue(shadowOf(Launch.service.get()).isForegroundStopped());
			assertEquals(home + 1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
			// Each round ends pd and clears the killed pids and the log, so round 1 starts as
			// round 0 did.
			Launch.end();
			ShadowProcess.clearKilledProcesses();
			ShadowLog.clear();
		}
	}
}

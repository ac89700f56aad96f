/*
 * The start: runs JalroLia under Robolectric and does the Android system's part, no more.
 *   mvn test -Dtest=Launch -Dlaunch="[FOLDER] TAP..."
 * copies FOLDER into the emulated external storage, binds PdService, starts JalroLia, then taps
 * each TAP in order (an R.id name: that view, or the options-menu item where no view has it; a
 * number: the step toggle with that id; a name in the file list: that row), runs the looper and
 * pd about half a second after each, prints the latest toast, and saves target/screen.png.
 */
package com.jalrolia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.puredata.android.service.PdService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes the decor view draw real pixels into the bitmap, so target/screen.png
 * shows the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	static ServiceController<PdService> service;
	/** The activity on top: JalroLia, or one that it started. */
	static Activity top;

	@Test
	public void launch() throws Exception {
		// An unset property gives one empty word, which is no folder and is skipped; with
		// -Dlaunch="samples 33 playButton" and a folder samples, first is 1 and only 33 and
		// playButton are tapped.
		String[] args = System.getProperty("launch", "").trim().split("\\s+");
		int first = args.length > 0 && new File(args[0]).isDirectory() ? 1 : 0;
		start(first == 1 ? new File(args[0]) : null);
		try {
			for (int i = first; i < args.length; i++) {
				if (args[i].isEmpty())
					continue;
				tap(args[i]);
				CharSequence toast = ShadowToast.getTextOfLatestToast();
				System.out.println("tap " + args[i] + (toast == null ? "" : ": " + toast));
			}
			// Drawn from top, so the picture is of whatever activity the last tap opened.
			View screen = top.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
		} finally {
			end();
		}
	}

	/** JalroLia as the system starts it, with folder (if any) copied into external storage. */
	static JalroLia start(File folder) throws IOException, InterruptedException {
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		if (folder != null) {
			Path from = folder.toPath().toAbsolutePath();
			// The folder keeps its name in storage, so a folder samples becomes samples under the
			// storage root.
			Path to = storage.toPath().resolve(from.getFileName().toString());
			try (Stream<Path> files = Files.walk(from)) {
				for (Path f : (Iterable<Path>) files::iterator) {
					// Files.walk gives a directory before its contents, so copying the folder
					// itself first makes the directories its files then go into; whatever already
					// exists is left as it is.
					Path copy = to.resolve(from.relativize(f).toString());
					if (!Files.exists(copy))
						Files.copy(f, copy);
				}
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(PdService.class).create();
		// Without this, JalroLia's bindService would find no PdService; the binder is the created
		// service's own.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PdService.class),
				service.get().onBind(new Intent(app, PdService.class)));
		// setup runs create, start, resume and visible; run then lets the service connection and
		// pd's first replies arrive.
		top = Robolectric.buildActivity(JalroLia.class).setup().get();
		run();
		return (JalroLia) top;
	}

	/** Taps a view by R.id name or step id, else the options-menu item, else a row of the file list. */
	static void tap(String what) throws Exception {
		View view = null;
		int id = -1;
		// All-digit words are step ids; any other word is first looked up as an R.id field by
		// reflection.
		if (what.matches("\\d+")) {
			view = top.findViewById(Integer.parseInt(what));
		} else {
			try {
				id = R.id.class.getField(what).getInt(null);
				view = top.findViewById(id);
			} catch (NoSuchFieldException e) {
				// Reached only for a word that is no R.id name; every row equal to it is clicked,
				// with no view passed.
				ListView list = top.findViewById(android.R.id.list);
				for (int row = 0; row < list.getCount(); row++)
					if (what.equals(list.getItemAtPosition(row)))
						list.performItemClick(null, row, row);
			}
		}
		// An R.id with no view in the layout is taken for the options-menu item of that id.
		if (view != null)
			view.performClick();
		else if (id != -1)
			top.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		run();
		// Robolectric records a started activity but does not launch it, so it is built here and
		// becomes top.
		Intent started = shadowOf(top).getNextStartedActivity();
		if (started != null && started.getComponent() != null) {
			Class<? extends Activity> next = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
			top = Robolectric.buildActivity(next, started).setup().get();
			run();
		}
	}

	/** Lets the main looper and pd run for about half a second. */
	static void run() throws InterruptedException {
		// Fifty rounds of an idle and a 10 ms sleep give about half a second; the sleeps let pd's
		// output thread deliver, and each idle runs what was posted to the main looper meanwhile.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Ends the service, and with it the pd process. */
	static void end() {
		// service is null before any start and after an earlier end, so a second end does nothing.
		if (service != null)
			service.destroy();
		service = null;
	}
}

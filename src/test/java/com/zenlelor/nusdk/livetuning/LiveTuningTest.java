/*
 * Exercises UniteFiles storage mapping and the live-tuning update flow end to end. The shared
 * UniteServer serves a content folder built in a temporary folder, NuCore is initialised against
 * it, and LiveTuningUpdateManager is driven through getAndExecuteCommands while the test plays the
 * user on the BusyStateActivity it starts. Updates records each listener callback as a string and
 * starts the busy state from onUpdateFound; its worker field lets awaitEnd join the update thread.
 * Results are checked through the files written under the chosen store, the SQLite database.db in
 * the files dir, the busy screen's texts and the parameters the server received.
 */
package com.zenlelor.nusdk.livetuning;

import static com.Nornetia.Android.Game.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.Game;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.file.UniteFiles;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.unite.UniteServer;

/** Live tuning keeps its state for the process, as on a device, so these run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LiveTuningTest
{
	/** Started before NuCore loads, so that its redirector setting points here. */
	static final UniteServer SERVER = Game.SERVER;

	/**
	 * A new temporary folder per test gives each test its own content folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What the SDK told the game; like a game, it brings up the busy screen when an update is found. */
	static class Updates implements LiveTuningUpdateListener
	{
		/**
		 * Appended from the update thread and read by the test, hence the copy-on-write list.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		/**
		 * Volatile so a test can swap the action run when an update is found, for example changing
		 * a served file or stopping the server, and the update thread sees the new one.
		 */
		volatile Runnable onFound = () -> { };
		/**
		 * Set from onSuccess or onFailed; awaitEnd polls it and joins that thread.
		 */
		volatile Thread worker;

		public void onUpdateFound()
		{
			events.add("found");
			// onFound runs before the busy state starts, so whatever it changes lands between the
			// update check and the download.
			onFound.run();
			LiveTuningUpdateManager.startBusyState();
		}

		public void onStart() { }

		public void onProgressChange(long progress) { }

		public void onStateChange(BusyStateActivity.eNLTStates state) { }

		public void onSuccess()
		{
			worker = Thread.currentThread();
			events.add("success");
		}

		public void onFailed(boolean mandatory)
		{
			worker = Thread.currentThread();
			events.add("failed " + mandatory);
		}
	}

	Activity game;
	File content;
	final Updates updates = new Updates();

	/**
	 * Creates the parent folders, then writes; the IOException is rethrown unchecked so write can
	 * be called inside a Runnable such as onFound.
	 */
	static File write(File file, String text)
	{
		try
		{
			return Files.writeString(Files.createDirectories(file.getParentFile().toPath()).resolve(file.getName()), text).toFile();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	static String read(File file) throws IOException
	{
		return Files.readString(file.toPath());
	}

	/**
	 * Gives the CRC32 as an unsigned value in a long, the form compared with
	 * UniteFiles.CRC_calc32_File, used in cached file names and sent in the held-files JSON.
	 */
	static long crc(byte[] bytes)
	{
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return crc.getValue();
	}

	/**
	 * Resources are looked up by name in the activity's package; getIdentifier returns 0 when no
	 * resource has that name.
	 */
	int id(String name, String type)
	{
		return game.getResources().getIdentifier(name, type, game.getPackageName());
	}

	View view(Activity activity, String name)
	{
		return activity.findViewById(id(name, "id"));
	}

	String text(Activity activity, String name)
	{
		return ((TextView) view(activity, name)).getText().toString();
	}

	boolean shown(Activity activity, String name)
	{
		return view(activity, name).getVisibility() == View.VISIBLE;
	}

	/** The game starts with a session from the stand-in, a device with room on both stores, and live tuning set up. */
	void startGame() throws Exception
	{
		// Content: a.txt of 2048 bytes, old.txt, tuning.sql, and the folder levels.1 holding b.txt
		// and maps/m1.txt, which the first install records as pack levels version 1.
		content = tmp.newFolder("content");
		write(new File(content, "a.txt"), "a".repeat(2048));
		write(new File(content, "old.txt"), "old");
		write(new File(content, "tuning.sql"), "CREATE TABLE IF NOT EXISTS tuning(name TEXT PRIMARY KEY, value INTEGER)");
		write(new File(content, "levels.1/b.txt"), "b".repeat(1024));
		write(new File(content, "levels.1/maps/m1.txt"), "m".repeat(1024));
		SERVER.setLiveTuning(content);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric's StatFs uses 4096-byte blocks, so 1000 available blocks show as 4,000 KB on
		// the phone and 2000 as 8,000 KB on the SD card.
		ShadowStatFs.registerStats(game.getFilesDir(), 1000, 1000, 1000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 2000, 2000);
		int sessions = SERVER.sessions().size();
		NuCore.init(new NuCore.ConfigInfo(ClawActivity.class, 0, "1.0", Game.INIT_KEY, Config.eMarket.Google), game, null);
		// Waits for a new session and a completed init; the null listener means init failures
		// would only show as a timeout here.
		await(() -> SERVER.sessions().size() > sessions && NuCore.isInitSuccessfull());

		// livetuning is the folder name under the chosen store, as the paths asserted later show.
		LiveTuningUpdateManager.init(game, "livetuning");
		LiveTuningUpdateManager.setListener(updates);
		// Each layout and view id is looked up by name, so the busy screen's views can be found
		// again through view and text.
		LiveTuningUpdateManager.setBusyStateProps(1, "", "", true, new BusyStateActivity.BusyStateConfigInfo(id("busy_state", "layout"),
				id("busyTitle", "id"), id("busyInfo", "id"), id("busyAction", "id"), id("busyProgressText", "id"), id("busyIcon", "id"),
				id("busyProgress", "id"), id("busyInstall", "id"), id("busyInternal", "id"), id("busyExternal", "id"), id("busyConfirm", "id")));
	}

	/** The busy screen the SDK started, brought up as Android would. */
	BusyStateActivity busyScreen()
	{
		// Robolectric does not launch started activities, so the intent is taken and the activity
		// built from it; peeking first lets the wait leave the intent in place.
		await(() -> shadowOf(game).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(BusyStateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/** Waits for the screen to ask for a confirmation, and gives its text. */
	String awaitConfirm(BusyStateActivity screen)
	{
		// The confirm button appears only once an outcome is on screen, so its visibility marks
		// the end message.
		await(() -> shown(screen, "busyConfirm"));
		return text(screen, "busyInfo");
	}

	/** The user confirms and the update's thread ends. */
	void confirm(BusyStateActivity screen) throws InterruptedException
	{
		view(screen, "busyConfirm").performClick();
		awaitEnd();
		assertTrue(screen.isFinishing());
	}

	/** The update's thread has told the game how it ended, and ends. */
	void awaitEnd() throws InterruptedException
	{
		// worker is cleared after the join so the next awaitEnd waits for a new callback instead
		// of returning at once.
		await(() -> updates.worker != null);
		updates.worker.join(20000);
		updates.worker = null;
	}

	List<String> rows(String sql)
	{
		List<String> rows = new ArrayList<String>();
		// Opens the SDK's database read-only and collects the first column of each row as a
		// string.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(game.getFilesDir(), "database.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY); Cursor cursor = db.rawQuery(sql, null))
		{
			while (cursor.moveToNext())
			{
				rows.add(cursor.getString(0));
			}
		}
		return rows;
	}

	@Test
	public void filesMapStorageDownloadToTheCacheGiveCrcsAndCleanCachesBeforeLiveTuningInit() throws Exception
	{
		// Runs first by name, before any test calls LiveTuningUpdateManager.init, which the
		// public-storage checks below depend on.
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Private files and caches keep only the last path segment: dir/f.txt becomes f.txt in the
		// files dir.
		assertEquals(new File(game.getFilesDir(), "f.txt"), UniteFiles.createFile(game, "dir/f.txt", UniteFiles.FILES_PRIVATE));
		assertEquals(new File(game.getCacheDir(), "c.txt"), UniteFiles.createFile(game, "c.txt", UniteFiles.CACHE_PRIVATE));

		byte[] bytes = "x".repeat(2048).getBytes(StandardCharsets.UTF_8);
		// The served folder is the temporary root holding the new a.txt.
		SERVER.setLiveTuning(write(tmp.newFile("a.txt"), "x".repeat(2048)).getParentFile());
		assertTrue(UniteFiles.downloadToCache(game, SERVER.url() + "api/LiveTuning?file=a.txt", "level-a", UniteFiles.CACHE_PRIVATE));
		try (FileInputStream in = UniteFiles.getDownloadedFileFromCache(game, "level-a", UniteFiles.CACHE_PRIVATE))
		{
			assertArrayEquals(bytes, in.readAllBytes());
		}
		// The cached download is named by the CRC32 of its key, written in decimal.
		File cached = new File(game.getCacheDir(), Long.toString(crc("level-a".getBytes())));
		assertEquals(crc(bytes), UniteFiles.CRC_calc32_File(cached));

		// Past 10 KB the oldest files go until the cache is back under the limit.
		File[] internal = { write(new File(game.getCacheDir(), "old"), "o".repeat(6144)),
				write(new File(game.getCacheDir(), "mid"), "m".repeat(6144)), write(new File(game.getCacheDir(), "new"), "n".repeat(3072)) };
		File[] external = { write(new File(game.getExternalCacheDir(), "old"), "o".repeat(6144)),
				write(new File(game.getExternalCacheDir(), "new"), "n".repeat(6144)) };
		// Times run old < mid < new; with i at 2, Math.min makes external[1] newest again. The
		// download cached above keeps the current time, so it is newest of all.
		for (int i = 0; i < 3; i++)
		{
			internal[i].setLastModified(1000000 * (i + 1));
			external[Math.min(i, 1)].setLastModified(1000000 * (i + 1));
		}
		// Internal: 6 + 6 + 3 KB plus the 2 KB download is 17 KB; dropping old leaves 11, still
		// over 10, so mid goes too, leaving 5. External: 6 + 6 = 12, so only old goes, leaving 6.
		assertTrue(UniteFiles.cleanInternalCache(game));
		assertTrue(UniteFiles.cleanExternalCache(game));
		assertFalse(internal[0].exists() || internal[1].exists() || external[0].exists());
		assertTrue(internal[2].exists() && cached.exists() && external[1].exists());
		// A second clean with nothing to remove returns false.
		assertFalse(UniteFiles.cleanInternalCache(game));

		// Public storage is there only while live tuning is on the SD card, so not before its init.
		assertNull(UniteFiles.createFile(game, "x/y", UniteFiles.FILES_PUBLIC));
		assertFalse(UniteFiles.downloadToCache(game, SERVER.url() + "api/LiveTuning?file=a.txt", "level-b", UniteFiles.CACHE_PUBLIC));
		// A device without external storage has no external cache; an old one's may not exist yet.
		assertFalse(UniteFiles.cleanExternalCache(new ContextWrapper(game)
		{
			public File getExternalCacheDir() { return null; }
		}));
		assertFalse(UniteFiles.cleanExternalCache(new ContextWrapper(game)
		{
			public File getExternalCacheDir() { return new File(tmp.getRoot(), "no-cache"); }
		}));
	}

	@Test
	public void liveTuningInstallsAnUpdateThenHasNothingToDoThenTakesWhatChanged() throws Exception
	{
		startGame();
		int requests = SERVER.received("Live Tuning").size();
		// The trigger string is sent to the server with the check, as asserted below.
		LiveTuningUpdateManager.getAndExecuteCommands("start");
		BusyStateActivity screen = busyScreen();
		assertEquals("Game update", text(screen, "busyTitle"));

		// A first update asks where to go when both stores have room.
		await(() -> shown(screen, "busyExternal"));
		// a.txt's 2048 bytes and the pack's two 1024-byte files make 4 KB; both stores have room,
		// so the user is asked where to install.
		assertEquals("Free space: phone 4,000 KB, SD card 8,000 KB. The update needs 4 KB. Where should it be installed?",
				text(screen, "busyInfo"));
		// The back-reference requires the done and total figures to match, so the download has
		// finished.
		assertTrue(text(screen, "busyProgressText").matches("(\\d+) / \\1 KB"));
		// Pressing back while the choice is on screen does not dismiss it.
		screen.onBackPressed();
		assertTrue(shown(screen, "busyExternal"));
		view(screen, "busyExternal").performClick();
		assertEquals("Update complete.\nThe game is up to date.", awaitConfirm(screen));
		confirm(screen);
		assertEquals(Arrays.asList("found", "success"), updates.events);

		File live = new File(game.getExternalFilesDir(null), "livetuning");
		assertEquals("a".repeat(2048), read(new File(live, "a.txt")));
		assertEquals("b".repeat(1024), read(new File(live, "b.txt")));
		assertEquals("m".repeat(1024), read(new File(live, "maps/m1.txt")));
		// The files table lists loose files and the pack's top-level entries but not tuning.sql,
		// whose statement ran against the database instead, creating the tuning table.
		assertEquals(Arrays.asList("a.txt", "b.txt", "maps", "old.txt"), rows("SELECT path FROM files ORDER BY path"));
		assertEquals(Arrays.asList("1"), rows("SELECT ver FROM packs WHERE pack_name='levels'"));
		assertEquals(Arrays.asList("tuning"), rows("SELECT name FROM sqlite_master WHERE name='tuning'"));
		// The first check after the count sends an empty JSON list, as nothing was held yet.
		UniteServer.Request check = SERVER.received("Live Tuning").get(requests);
		assertEquals("[]", check.params.get("json"));
		assertEquals("start", check.params.get("trigger"));

		// Once there, files map to the chosen live-tuning store.
		assertEquals(new File(live, "x/y"), UniteFiles.createFile(game, "x/y", UniteFiles.LIVE_TUNING));
		// The temp store stays under the phone's files dir even though the SD card was chosen;
		// FILES_PUBLIC uses the first path segment as the external files type, and CACHE_PUBLIC
		// keeps only the name.
		assertEquals(new File(game.getFilesDir(), "livetuning/temp/x/y"), UniteFiles.createFile(game, "x/y", UniteFiles.LIVE_TUNING_TEMP));
		assertEquals(new File(game.getExternalFilesDir("x"), "y"), UniteFiles.createFile(game, "x/y", UniteFiles.FILES_PUBLIC));
		assertEquals(new File(game.getExternalCacheDir(), "y"), UniteFiles.createFile(game, "x/y", UniteFiles.CACHE_PUBLIC));

		// The next check reports what it holds and gets nothing to do.
		LiveTuningUpdateManager.resumeAfterNLT();
		LiveTuningUpdateManager.getAndExecuteCommands("level");
		// No busy screen here: the check finds nothing new and reports success without a found.
		awaitEnd();
		assertEquals(Arrays.asList("found", "success", "success"), updates.events);
		String held = SERVER.received("Live Tuning").get(SERVER.received("Live Tuning").size() - 1).params.get("json");
		// The held-files JSON sends each file with its CRC32 in decimal.
		assertTrue(held, held.contains("{\"file\":\"a.txt\",\"crc\":\"" + crc("a".repeat(2048).getBytes()) + "\"}"));

		// A changed folder is a new update.
		write(new File(content, "a.txt"), "A".repeat(2048));
		new File(content, "old.txt").delete();
		write(new File(content, "tuning.sql"), "INSERT OR REPLACE INTO tuning VALUES('speed', 3)");
		new File(content, "levels.1").renameTo(new File(content, "levels.2"));
		write(new File(content, "levels.2/b.txt"), "B".repeat(1024));
		LiveTuningUpdateManager.resumeAfterNLT();
		LiveTuningUpdateManager.getAndExecuteCommands("level");
		BusyStateActivity next = busyScreen();
		assertEquals("Update complete.\nThe game is up to date.", awaitConfirm(next));
		confirm(next);
		assertEquals(Arrays.asList("found", "success", "success", "found", "success"), updates.events);
		assertEquals("A".repeat(2048), read(new File(live, "a.txt")));
		assertEquals("B".repeat(1024), read(new File(live, "b.txt")));
		// The deleted file leaves both the disk and the files table, the renamed pack folder
		// raises the recorded version to 2, and the new SQL inserts speed.
		assertFalse(new File(live, "old.txt").exists());
		assertEquals(Arrays.asList("a.txt", "b.txt", "maps"), rows("SELECT path FROM files ORDER BY path"));
		assertEquals(Arrays.asList("2"), rows("SELECT ver FROM packs WHERE pack_name='levels'"));
		assertEquals(Arrays.asList("3"), rows("SELECT value FROM tuning WHERE name='speed'"));
	}

	@Test
	public void liveTuningFailsOnACrcMismatchOrAStoppedServerAndInstallsOnceBack() throws Exception
	{
		startGame();
		// A loose file, then a pack's file, changes between the check and its download: nothing is installed.
		for (String changed : new String[] { "a.txt", "levels.1/b.txt" })
		{
			// Each round changes one served file after the check, so its download no longer
			// matches the CRC announced; each fails with onFailed(true) and the files table stays
			// empty.
			updates.onFound = () -> write(new File(content, changed), "changed");
			LiveTuningUpdateManager.getAndExecuteCommands("start");
			BusyStateActivity screen = busyScreen();
			assertEquals("The update failed.\nPack download failed.", awaitConfirm(screen));
			confirm(screen);
		}
		assertEquals(Arrays.asList("found", "failed true", "found", "failed true"), updates.events);
		assertEquals(Arrays.asList(), rows("SELECT path FROM files"));

		// Stopping the server as the update is found makes its download fail.
		updates.onFound = SERVER::stop;
		LiveTuningUpdateManager.getAndExecuteCommands("start");
		BusyStateActivity stopped = busyScreen();
		// The failed download and the connection's error each set the message; either may show.
		assertTrue(awaitConfirm(stopped).matches("The update failed.\n(Pack download failed|Download file error. Please retry)."));
		confirm(stopped);
		// Restarted only after the user confirms, so the failure is complete first.
		SERVER.restart();
		assertEquals(Arrays.asList("found", "failed true", "found", "failed true", "found", "failed true"), updates.events);

		// The next check sees the changed files as they now are, so they install; m1.txt was never
		// changed and keeps its content.
		updates.onFound = () -> { };
		LiveTuningUpdateManager.getAndExecuteCommands("start");
		BusyStateActivity back = busyScreen();
		await(() -> shown(back, "busyInternal"));
		view(back, "busyInternal").performClick();
		awaitConfirm(back);
		confirm(back);
		File live = new File(game.getFilesDir(), "livetuning");
		assertEquals("changed", read(new File(live, "a.txt")));
		assertEquals("changed", read(new File(live, "b.txt")));
		assertEquals("m".repeat(1024), read(new File(live, "maps/m1.txt")));
	}

	@Test
	public void liveTuningStopsWithoutRoomAndInstallsOnceThereIsRoom() throws Exception
	{
		startGame();
		LiveTuningUpdateManager.getAndExecuteCommands("start");
		BusyStateActivity screen = busyScreen();
		await(() -> shown(screen, "busyInternal"));
		view(screen, "busyInternal").performClick();
		awaitConfirm(screen);
		confirm(screen);

		// A later update finds no room: the user is told, and nothing is installed.
		write(new File(content, "a.txt"), "A".repeat(2048));
		// Only a.txt changed, so the update needs its 2048 bytes, 2 KB; no blocks are free
		// anywhere, and the message names the phone, the store chosen above.
		ShadowStatFs.registerStats(game.getFilesDir(), 1000, 0, 0);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 0, 0);
		LiveTuningUpdateManager.resumeAfterNLT();
		LiveTuningUpdateManager.getAndExecuteCommands("level");
		BusyStateActivity full = busyScreen();
		assertEquals("The update was stopped.\nIt needs 2 KB of free space on the phone.", awaitConfirm(full));
		confirm(full);
		// The stopped update ends in onFailed(false) and leaves the installed file untouched.
		assertEquals("a".repeat(2048), read(new File(game.getFilesDir(), "livetuning/a.txt")));

		// Once there is room, the next check installs it.
		ShadowStatFs.registerStats(game.getFilesDir(), 1000, 1000, 1000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 2000, 2000);
		LiveTuningUpdateManager.resumeAfterNLT();
		LiveTuningUpdateManager.getAndExecuteCommands("level");
		BusyStateActivity room = busyScreen();
		assertEquals("Update complete.\nThe game is up to date.", awaitConfirm(room));
		confirm(room);
		assertEquals(Arrays.asList("found", "success", "found", "failed false", "found", "success"), updates.events);
		assertEquals("A".repeat(2048), read(new File(game.getFilesDir(), "livetuning/a.txt")));
	}

	@Test
	public void liveTuningUnzipsAnArchiveWithoutFolderEntriesAndFailsOnACorruptOne() throws Exception
	{
		startGame();
		// An archive need not hold an entry for each folder of its files.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(content, "extra.zip").toPath())))
		{
			// The archive holds only a file entry, with no entries for extra or extra/deep, and it
			// is unpacked under the store by its entry path.
			zip.putNextEntry(new ZipEntry("extra/deep/e.txt"));
			zip.write("e".repeat(1024).getBytes(StandardCharsets.UTF_8));
		}
		LiveTuningUpdateManager.getAndExecuteCommands("start");
		BusyStateActivity screen = busyScreen();
		await(() -> shown(screen, "busyInternal"));
		view(screen, "busyInternal").performClick();
		assertEquals("Update complete.\nThe game is up to date.", awaitConfirm(screen));
		confirm(screen);
		assertEquals("e".repeat(1024), read(new File(game.getFilesDir(), "livetuning/extra/deep/e.txt")));

		// An archive that can't be read fails the update and is not recorded as installed.
		write(new File(content, "a.txt"), "A".repeat(2048));
		// A file named .zip that is not an archive fails the update with onFailed(false) and never
		// enters the files table.
		write(new File(content, "bad.zip"), "not an archive");
		LiveTuningUpdateManager.resumeAfterNLT();
		LiveTuningUpdateManager.getAndExecuteCommands("level");
		BusyStateActivity next = busyScreen();
		assertEquals("The update failed.\nPack download failed.", awaitConfirm(next));
		confirm(next);
		assertEquals(Arrays.asList("found", "success", "found", "failed false"), updates.events);
		assertEquals(Arrays.asList(), rows("SELECT path FROM files WHERE path='bad.zip'"));
	}

	@Test
	public void noSessionEndsInTheNoConnectivityMessage() throws Exception
	{
		startGame();
		// Destroying NuCore drops the session, so live tuning has none to use.
		NuCore.onDestroy(game);
		LiveTuningUpdateManager.setGlobalTimeout(1000);
		// Starting the busy state first means the screen shows its waiting texts before the check
		// fails.
		LiveTuningUpdateManager.startBusyState();
		LiveTuningUpdateManager.getAndExecuteCommands("start");
		BusyStateActivity screen = busyScreen();
		assertEquals("Downloading the update...", text(screen, "busyInfo"));
		assertEquals("Please wait...", text(screen, "busyProgressText"));
		assertEquals("The update failed.\nNo connectivity!\nPlease check your settings.", awaitConfirm(screen));
		confirm(screen);
		// No found precedes the failure: the check never got an answer.
		assertEquals(Arrays.asList("failed true"), updates.events);
	}
}

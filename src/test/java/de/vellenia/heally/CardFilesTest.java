/*
 * Each test starts MasterStandIn on a fresh card folder whose RAWDATA and LOGMSG folders hold
 * files of fixed sizes. It then connects Heally through Host, opens SelectMMCFileActivity with the
 * read-data button and waits for the file list. From there it drives the list, the context and
 * options menus and their dialogs. Files read from the master are compared byte for byte with the
 * card copies, in the external RawData folder by default. The master is stopped after each test.
 */
package de.vellenia.heally;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.vellenia.heally.activities.SelectMMCFileActivity;
import de.vellenia.heally.activities.SelectMMCPrefs;
import de.vellenia.heally.service.MasterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standin.MasterStandIn;

/** The master's card files: list, read one, read all or newer, delete, logs zip, preferences. */
@RunWith(RobolectricTestRunner.class)
public class CardFilesTest {
	/**
	 * A new folder per test, so card files deleted or written in one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MasterStandIn master;
	private File raw, logs, study;
	private SelectMMCFileActivity files;
	private ListView list;

	/** A context menu that keeps its items, for onCreateContextMenu. */
	static class TestContextMenu extends RoboMenu implements ContextMenu {
		TestContextMenu(SelectMMCFileActivity activity) {
			super(activity);
		}

		public ContextMenu setHeaderTitle(int titleRes) {
			return this;
		}

		public ContextMenu setHeaderTitle(CharSequence title) {
			return this;
		}

		public ContextMenu setHeaderIcon(int iconRes) {
			return this;
		}

		public ContextMenu setHeaderIcon(Drawable icon) {
			return this;
		}

		public ContextMenu setHeaderView(View view) {
			return this;
		}

		public void clearHeader() {
		}
	}

	private static void write(File f, int size) throws IOException {
		byte[] data = new byte[size];
		// Seeding the generator with the size makes each file's content repeatable, and files of
		// different sizes differ.
		new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
	}

	@Before
	public void openCard() throws IOException {
		raw = tmp.newFolder("RAWDATA");
		logs = tmp.newFolder("LOGMSG");
		write(new File(raw, "AB.TXT"), 10);
		write(new File(raw, "DATA0001.BIN"), 150000);
		write(new File(raw, "DATA0002.BIN"), 3000);
		write(new File(logs, "LOG1.TXT"), 700);
		write(new File(logs, "LOG2.TXT"), 40);
		// Storage is reported as mounted so that reads go to the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		study = new File(Environment.getExternalStorageDirectory(), "RawData");
		master = new MasterStandIn(0, tmp.getRoot(), 0).start();
		MasterService service = Host.bindMasterService();
		Heally heally = Host.connect(master, service);
		// The read-data button starts SelectMMCFileActivity, and openStarted builds it from that
		// very intent.
		heally.findViewById(R.id.ReadDataButton).performClick();
		files = Host.openStarted(heally, SelectMMCFileActivity.class).get();
		list = files.getListView();
		// The adapter is set only once the master's file listing has arrived.
		assertTrue(Host.waitFor(() -> list.getAdapter() != null, 10000));
	}

	@After
	public void stopMaster() throws IOException {
		master.stop();
	}

	private String entry(int position) {
		return list.getAdapter().getItem(position).toString();
	}

	/**
	 * A finished read shows a dialog whose message begins with "Size: ".
	 */
	private boolean readDone() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith("Size: ");
	}

	private void assertSameFile(File expected, File actual) throws IOException {
		assertArrayEquals(expected.getName(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	/**
	 * RoboMenuItem carries no menu info, so this item supplies the AdapterContextMenuInfo that a
	 * long press on the given row would.
	 */
	private MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
			}
		};
	}

	@Test
	public void listsNamesDescendingAndReadsOneFile() throws IOException {
		// Only the three RAWDATA files are listed, sorted by name in descending order.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("DATA0002.BIN - 3000 B", entry(0));
		// 150000 B / 1024 = 146.48, shown as 146 KB; 3000 B and 10 B stay in bytes.
		assertEquals("DATA0001.BIN - 146 KB", entry(1));
		assertEquals("AB.TXT - 10 B", entry(2));

		shadowOf(list).performItemClick(1);
		assertTrue(Host.waitFor(this::readDone, 20000));
		assertSameFile(new File(raw, "DATA0001.BIN"), new File(study, "DATA0001.BIN"));
		ContextMenu menu = new TestContextMenu(files);
		files.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 1));
		// Once a file has been read, the first context entry offers to read it again.
		assertEquals(files.getString(R.string.mmc_reread_file), menu.getItem(0).getTitle().toString());

		files.onContextItemSelected(contextItem(R.id.mmcReadFile, 2)); // the short name opens too
		// The file-length check tells this read apart from the earlier one, whose "Size: " dialog
		// may still be showing.
		assertTrue(Host.waitFor(() -> new File(study, "AB.TXT").length() == 10 && readDone(), 20000));
		assertSameFile(new File(raw, "AB.TXT"), new File(study, "AB.TXT"));
	}

	@Test
	public void readsAllThenOnlyNewer() throws IOException {
		shadowOf(files).clickMenuItem(R.id.mmc_read_all);
		assertTrue(Host.waitFor(() -> new File(study, "AB.TXT").length() == 10 && readDone(), 30000));
		for (File f : raw.listFiles())
			assertSameFile(f, new File(study, f.getName()));
		// Dismissed, so the next latest dialog is the one the following menu item opens.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		shadowOf(files).clickMenuItem(R.id.mmc_read_newer);
		// Every copy matches the card, so read-newer reads nothing and says so.
		assertEquals(files.getString(R.string.no_new_files_found),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// AB.TXT is now missing, DATA0002.BIN has a different size, and DATA0001.BIN keeps its
		// content with an old timestamp.
		new File(study, "AB.TXT").delete();
		write(new File(study, "DATA0002.BIN"), 5);
		File kept = new File(study, "DATA0001.BIN");
		kept.setLastModified(1000000000000L);
		shadowOf(files).clickMenuItem(R.id.mmc_read_newer);
		assertTrue(Host.waitFor(() -> new File(study, "AB.TXT").length() == 10 && readDone(), 30000));
		assertSameFile(new File(raw, "DATA0002.BIN"), new File(study, "DATA0002.BIN"));
		// The unchanged timestamp shows that DATA0001.BIN was not read again.
		assertEquals(1000000000000L, kept.lastModified());
	}

	@Test
	public void deleteAsksWithEachEntrysName() {
		files.onContextItemSelected(contextItem(R.id.deleteFileFromMaster, 0));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog names the file in the row that was pressed.
		assertEquals("DATA0002.BIN", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> !new File(raw, "DATA0002.BIN").exists(), 5000));
		// After the delete the rows shift, so position 1 now holds AB.TXT, which the next step
		// checks.
		assertEquals(2, list.getAdapter().getCount());

		files.onContextItemSelected(contextItem(R.id.deleteFileFromMaster, 1));
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("AB.TXT", shadowOf(ask).getMessage().toString());
		// Cancelling leaves the card file in place.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(new File(raw, "AB.TXT").exists());
	}

	@Test
	public void logsZipHoldsEveryLogFileThenBackToRawdata() throws IOException {
		RoboMenu menu = new RoboMenu(files);
		// The options menu is built directly so the log item's enabled state can be checked.
		files.onCreateOptionsMenu(menu);
		assertTrue("the master's CPU code is 0x3E", menu.findItem(R.id.getMasterLogsZip).isEnabled());
		shadowOf(files).clickMenuItem(R.id.getMasterLogsZip);
		// The progress dialog is taken before waiting; once it closes, the zip has been written.
		final Dialog progress = ShadowAlertDialog.getLatestDialog();
		assertTrue(Host.waitFor(() -> !progress.isShowing(), 20000));
		// The zip name starts with LOGS_ followed by the master's name, HL5STAND.
		File zip = study.listFiles((d, n) -> n.startsWith("LOGS_HL5STAND_") && n.endsWith(".zip"))[0];
		try (ZipFile z = new ZipFile(zip)) {
			// Two entries, one for each LOGMSG file.
			assertEquals(2, z.size());
			for (File f : logs.listFiles()) {
				ZipEntry e = z.getEntry(f.getName());
				assertNotNull(f.getName(), e);
				assertArrayEquals(Files.readAllBytes(f.toPath()), z.getInputStream(e).readAllBytes());
			}
		}
		shadowOf(list).performItemClick(2); // a RAWDATA file opens again
		assertTrue(Host.waitFor(() -> new File(study, "AB.TXT").length() == 10 && readDone(), 20000));
	}

	@Test
	public void preferencesChooseTheStudyFolder() throws IOException {
		SelectMMCPrefs prefs = Robolectric.buildActivity(SelectMMCPrefs.class).setup().get();
		assertNotNull(prefs.findPreference(SelectMMCPrefs.mmc_study_dir));
		assertNotNull(prefs.findPreference(SelectMMCPrefs.mmc_use_publicdir));
		// A study folder of Study2 with the public directory switched off moves reads under
		// getExternalFilesDir.
		PreferenceManager.getDefaultSharedPreferences(files).edit()
				.putString(SelectMMCPrefs.mmc_study_dir, "Study2").putBoolean(SelectMMCPrefs.mmc_use_publicdir, false).commit();
		shadowOf(list).performItemClick(0);
		File dest = new File(new File(files.getExternalFilesDir(null), "Study2"), "DATA0002.BIN");
		assertTrue(Host.waitFor(() -> dest.length() == 3000 && readDone(), 20000));
		// The default RawData folder gets nothing.
		assertFalse(new File(study, "DATA0002.BIN").exists());
	}
}

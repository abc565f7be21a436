/*
 * Tests the DictDownload screen and FindDictionary under Robolectric. A French dictionary package
 * is installed from a prebuilt apk into the shadow package manager, languages are offered through
 * ro.bidi system properties, and downloads go to an HttpServer on the loopback address. Each list
 * row is read back as its label plus greyed, ticked and flag markers, so one assertion checks the
 * whole list. open() resets KeyboardLanguages first, because load() reads the properties only once
 * a process.
 */
package cit.mobidiv.input.multilang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DictDownloadTest {

	/**
	 * Relative to the working directory, and used both for the French package's resources and for
	 * the bytes of a download.
	 */
	private static final File FRENCH_APK = new File("target/Frenchdictionary.apk");

	private DictDownload screen;
	private ListView list;

	/** Installs the French dictionary package built from src/test/dictionary. */
	static void installFrenchDictionary() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = MobidivIME.getDictPackageName("French");
		// The PackageInfo makes the package count as installed, and the Resources built on the
		// apk's assets answer getResourcesForApplication for it.
		shadowOf(context.getPackageManager()).installPackage(info);
		AssetManager assets = new AssetManager();
		assets.addAssetPath(FRENCH_APK.getAbsolutePath());
		Resources res = context.getResources();
		ShadowPackageManager.resources.put(info.packageName,
				new Resources(assets, res.getDisplayMetrics(), res.getConfiguration()));
	}

	/** Opens the screen with English, Arabic, French, German and Persian offered. */
	private void open() throws Exception {
		KeyboardLanguagesTest.reset();
		for (String name : new String[] { "Arabic", "French", "German", "Persian" }) {
			ShadowSystemProperties.override("ro.bidi." + name, "Available");
		}
		screen = Robolectric.buildActivity(DictDownload.class).setup().get();
		list = screen.getListView();
		// Runs the main looper's pending work so the list's rows exist before they are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A row reads like "Français ticked": label, then " greyed" when disabled, " ticked"
			// when checked and " flag" when the icon has a background.
			rows.add(((TextView) row.findViewById(R.id.langText)).getText()
					+ (row.isEnabled() ? "" : " greyed")
					+ (((CheckBox) row.findViewById(R.id.langCheck)).isChecked() ? " ticked" : "")
					+ (((ImageView) row.findViewById(R.id.langIcon)).getBackground() != null ? " flag" : ""));
		}
		return rows;
	}

	private void tap(int position) {
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	@Test
	public void listsOfferedLanguagesThatHaveADictionary() throws Exception {
		installFrenchDictionary();
		open();

		// Persian is offered but, without any dictionary, gets no row.
		assertEquals(Arrays.asList("English greyed ticked flag", "العربية greyed ticked flag", "Français ticked",
				"Deutsch"), rows());
	}

	@Test
	public void tappingAnInstalledDictionaryRemovesIt() throws Exception {
		installFrenchDictionary();
		open();

		// Row 2 is French, which is installed, so the tap asks the system to uninstall its
		// package.
		tap(2);
		Intent delete = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:cit.mobidiv.input.multilang.Frenchdictionary", delete.getDataString());
	}

	@Test
	public void downloadWithoutNetworkShowsTheError() throws Exception {
		open();
		ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no Wi-Fi and no mobile network info, tapping German at row 3 shows the error and
		// starts nothing.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

		tap(3);
		assertEquals("No internet connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/** Taps German with the dictionary server on this machine serving only /German.apk. */
	private void download(String path, byte[] apk) throws Exception {
		// Port 0 lets the system pick a free port, which getAddress() reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/German.apk");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
			if (found) exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		try {
			open();
			// The screen's own download address is checked, then replaced by the local server plus
			// path; the screen requests German.apk under it, so "/" is found and any other path
			// gets a 404.
			assertTrue(screen.downloadUrl.startsWith("https://"));
			screen.downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + path;
			tap(3);
			// Polls up to 500 times 10 ms, about 5 s, while the dialog shows or checkEnabled is
			// false, idling the main looper so the screen's posted results run.
			for (int i = 0; i < 500 && (screen.dialog.isShowing() || !screen.checkEnabled); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			// Stopped with no delay, even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void downloadSavesTheApkAndStartsTheInstaller() throws Exception {
		// The French apk's bytes are the body of the download, and the saved file must match them
		// byte for byte.
		byte[] apk = Files.readAllBytes(FRENCH_APK.toPath());
		download("/", apk);

		File saved = new File(screen.getFilesDir(), "German.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		Intent installer = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(saved), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void failedDownloadStartsNoInstallerAndRefreshesTheList() throws Exception {
		// The 404 starts no installer and leaves German's row as it was.
		download("/missing/", new byte[0]);

		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("Deutsch", rows().get(3));
	}

	@Test
	public void findsInstalledDictionaryPackages() throws Exception {
		installFrenchDictionary();
		Context context = RuntimeEnvironment.getApplication();
		FindDictionary dictionaries = new FindDictionary(context);
		String french = MobidivIME.getDictPackageName("French");
		String german = MobidivIME.getDictPackageName("German");

		assertTrue(dictionaries.isDictInstalled(french));
		assertFalse(dictionaries.isDictInstalled(german));
		PackageManager manager = context.getPackageManager();
		// getResId gives the dictionary's id inside the package, and that raw resource read as a
		// string is its path; for a package not installed it gives 0.
		assertEquals("res/raw/french.txt", manager.getResourcesForApplication(french).getString(dictionaries.getResId(french)));
		assertEquals(0, dictionaries.getResId(german));
	}
}

package com.norritix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.jalrorio.providers.NodeFactory;
import com.norritix.views.music.ContextMenuItem;
import com.norritix.views.pictures.ThumbnailView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the hub's tests share: a device with a mounted card, memory to spare and the device's media
 * store (the host's), and a bounded wait for the hub's background work.
 */
final class HubTestSupport {

	private HubTestSupport() {
	}

	static void device() throws Exception {
		// a new device: the app's database helper of an earlier test held that test's files
		ReflectionHelpers.setStaticField(Class.forName("com.jalrorio.providers.HubDBHelper"), "signetone", null);
		// and a new process: the hub keeps the lists of its node in static fields
		for (String list : new String[] { "musicList", "videoList", "photoList", "documentsList", "photoAlbums",
				"listOfAlbums", "listOfArtists", "listOfGenres" }) {
			ReflectionHelpers.setStaticField(NorriTixActivity.class, list, null);
		}
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(com.jalrorio.providers.NodeFactory.class, "mNodes")).clear();
		// the device pool the hub declares itself to: a closed port on this machine unless a test starts one
		NorriTixActivity.DEVICE_POOL_SERVER = "http://127.0.0.1:9/";
		start.Host.mediaStore();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 512L * 1024 * 1024;
		info.totalMem = 1024L * 1024 * 1024;
		shadowOf(am).setMemoryInfo(info);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent waitForStart(Activity a) throws Exception {
		final ShadowActivity sa = shadowOf(a);
		waitFor(() -> sa.peekNextStartedActivity() != null);
		return sa.getNextStartedActivity();
	}

	static File picture(File dir, String name, int color) throws Exception {
		File f = new File(dir, name);
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream os = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		return f;
	}

	static void insertImage(File f, String album, long taken) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
		v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		v.put(MediaStore.MediaColumns.SIZE, f.length());
		v.put(MediaStore.MediaColumns.TITLE, f.getName().replace(".jpg", ""));
		v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, album);
		v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	/** Points the hub's vault at the vault stand-in: its API, share and streaming services. */
	static void useVault(jalrorio.VaultServer server) {
		com.jalrorio.providers.VaultNetworkHelper net = com.jalrorio.providers.VaultNetworkHelper.GetInstance();
		net.m_sURL = server.getApiUrl();
		net.m_sExtURL = server.getExtUrl();
		net.m_sLoginURL = server.getLoginUrl();
		net.m_sShareURL = server.getShareUrl();
		net.m_sStreamingURL = server.getStreamingUrl();
		((java.util.Collection<?>) ReflectionHelpers.getField(net, "m_aRepositories")).clear();
	}

	/** The hub's launcher as a new user starts it: the launcher activity named Splash, which opens the setup wizard. */
	static SetupWizardActivity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		boolean listed = false;
		for (ResolveInfo r : context.getPackageManager().queryIntentActivities(main, 0)) {
			listed |= r.activityInfo.name.equals(Splash.class.getName());
		}
		assertTrue("Splash is no launcher", listed);
		splash = Robolectric.buildActivity(Splash.class, main.setClassName(context, Splash.class.getName())).setup().get();
		toWizard = waitForStart(splash);
		return Robolectric.buildActivity(SetupWizardActivity.class, toWizard).setup().get();
	}

	private static Splash splash;
	private static Intent toWizard;

	/** The wizard's vault sign-in: Backup on its first screen, then user name and password and Log in, until it answers. */
	static void logIn(SetupWizardActivity wizard, String user, String password) throws Exception {
		if (wizard.findViewById(R.id.button_setup_backup) != null) {
			wizard.findViewById(R.id.button_setup_backup).performClick();
		}
		((EditText) wizard.findViewById(R.id.username)).setText(user);
		((EditText) wizard.findViewById(R.id.password)).setText(password);
		Dialog before = ShadowDialog.getLatestDialog();
		wizard.findViewById(R.id.button_login).performClick();
		waitFor(() -> wizard.findViewById(R.id.button_login) == null || ShadowDialog.getLatestDialog() != before
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	/** The wizard left for the hub (through its screens to "continue"): Splash opens the hub on the wizard's result. */
	static NorriTixActivity toHub(SetupWizardActivity wizard) throws Exception {
		for (int id : new int[] { R.id.button_continue_to_choice_screen, R.id.button_continue_to_done_screen, R.id.button_continue_to_app }) {
			if (wizard.findViewById(id) != null) {
				wizard.findViewById(id).performClick();
			}
		}
		assertTrue(wizard.isFinishing());
		shadowOf(splash).receiveResult(toWizard, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
		return Robolectric.buildActivity(NorriTixActivity.class, waitForStart(splash)).setup().get();
	}

	/** A new user signed in to the vault from the hub's launcher: the hub it opens on. */
	static NorriTixActivity signIn(String user, String password) throws Exception {
		SetupWizardActivity wizard = launch();
		logIn(wizard, user, password);
		return toHub(wizard);
	}

	/** The gallery's pictures, the first long-pressed → Transfer to → Vault → No album. */
	static void transferFirstPictureToVault(NorriTixActivity hub) throws Exception {
		pressNode(hub, NodeFactory.NodeType.Gallery);
		hub.setActiveContentType(com.jalrorio.providers.ContentItem.ContentType.Photo);
		waitFor(() -> hub.getCurrentNode() instanceof com.jalrorio.providers.GalleryNode && hub.getPicturesThumbnailView().getAdapterLength() == 2);
		ThumbnailView grid = (ThumbnailView) hub.findViewById(R.id.ThumbnailView01);
		grid.layout(0, 0, 480, 640);
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 40, 40, 0));

		hub.getPicturesThumbnailView().menuItemCommandHandler(new RoboMenuItem(R.id.menu_transfer_to));
		AlertDialog nodes = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(nodes);
		ListAdapter items = nodes.getListView().getAdapter();
		int toVault = -1;
		for (int i = 0; i < items.getCount(); i++) {
			if (((ContextMenuItem) items.getItem(i)).getType() == NodeFactory.NodeType.Vault) {
				toVault = i;
			}
		}
		assertTrue(toVault >= 0);
		shadowOf(nodes).clickOnItem(toVault);

		// the vault keeps albums: it asks which one, and "No album" is picked
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != nodes);
		AlertDialog albums = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(albums != nodes);
		ListAdapter choices = albums.getListView().getAdapter();
		int noAlbum = -1;
		for (int i = 0; i < choices.getCount(); i++) {
			if (((ContextMenuItem) choices.getItem(i)).getResource() == R.drawable.icon_menu_no_playlist) {
				noAlbum = i;
			}
		}
		assertTrue(noAlbum >= 0);
		shadowOf(albums).clickOnItem(noAlbum);
	}

	/** A press on the node's button in the hub's left bar. */
	static void pressNode(NorriTixActivity hub, NodeFactory.NodeType type) {
		String hash = NodeFactory.CreateHash(type, "0");
		for (android.widget.Button b : (java.util.List<android.widget.Button>) ReflectionHelpers.getField(hub, "leftBarBtns")) {
			if (hash.equals(b.getTag())) {
				b.performClick();
			}
		}
	}
}

/*
 * Robolectric tests that drive creating a challenge, picking its picture, offline taps and
 * challenges deleted on the server through the real activities. They reuse helpers from
 * ChallengeJobsTest to open the hub, fill the form, pick a picture source, and seed or post server
 * records. Each test launches HomeScreen through AndroidHost and logs in. It then reaches each
 * screen by capturing the intent the previous tap started and starting that intent explicitly.
 * ShadowToast keeps only the latest text, so each toast assertion must follow its own tap
 * directly. The deletion test switches the logged-in user through a system property, which the
 * @After method clears.
 */
package com.telralin.challenge;

import static com.telralin.challenge.ChallengeJobsTest.fill;
import static com.telralin.challenge.ChallengeJobsTest.firstRow;
import static com.telralin.challenge.ChallengeJobsTest.openHub;
import static com.telralin.challenge.ChallengeJobsTest.pickSource;
import static com.telralin.challenge.ChallengeJobsTest.put;
import static com.telralin.challenge.ChallengeJobsTest.seed;
import static com.telralin.challenge.ChallengeJobsTest.tapNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;

import com.telralin.R;
import com.telralin.home.HomeScreen;
import com.telralin.play.PlayScreen;
import com.telralin.sqlite.DataBaseHelper;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;

/** The rules jobs 14 to 18 rest on: the create checks, the picture sources, offline, and challenges deleted on the server. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeRulesTest {

	/**
	 * Without clearing, the user set by the deletion test would stay in effect for later tests in
	 * the same JVM.
	 */
	@After
	public void defaultUser() {
		System.clearProperty("standin.facebook.user");
	}

	@Test
	public void createRefusesMissingOptionsTimeOutOfRangeMissingPictureAndNoFriend() {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.logIn(home);
		// The create screen is built from the intent its hub button fires, so the form starts
		// empty.
		CreateChallengeActivity create = AndroidHost.start(CreateChallengeActivity.class, tapNext(openHub(home).get(), R.id.btn_create_challenge));
		// Clearing the second option after fill makes the options check the first to fail. The
		// next fill restores the options, so the empty time is refused next.
		fill(create, "Sunset", "");
		((EditText) create.findViewById(R.id.et_option2)).setText("");
		assertRefused(create, "Please fill in all options.");
		fill(create, "Sunset", "");
		assertRefused(create, "Please enter a time.");
		// 4 and 31 sit just outside the accepted 5 to 30 band.
		fill(create, "Sunset", "4");
		assertRefused(create, "Time must be 5 to 30 seconds.");
		fill(create, "Sunset", "31");
		assertRefused(create, "Time must be 5 to 30 seconds.");
		// 99999999999 is past the int range, yet the expected outcome is the same range message,
		// not a crash.
		fill(create, "Sunset", "99999999999");
		assertRefused(create, "Time must be 5 to 30 seconds.");
		// 30 is the upper bound and passes, so the missing picture is the only check left.
		fill(create, "Sunset", "30");
		assertRefused(create, "Please choose a picture.");

		AndroidHost.tap(create.findViewById(R.id.img_choose_picture));
		// The gallery intent is answered with a file URI to a photo under stubs, which satisfies
		// the picture check.
		IntentForResult gallery = pickSource(create, R.id.layout_get_library_image);
		shadowOf(create).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/data/photos/photo-2.png").getAbsoluteFile())));
		AndroidHost.tap(create.findViewById(R.id.btn_challenge));
		// Create starts the friend chooser for a result, and starting it from that very intent
		// hands it the challenge data.
		ChooseChallengeFriendsActivity friends = AndroidHost.start(ChooseChallengeFriendsActivity.class, shadowOf(create).getNextStartedActivityForResult().intent);
		// With no friend ticked, sending is refused on the chooser itself.
		AndroidHost.tap(friends.findViewById(R.id.btn_challenge));
		assertEquals("Please choose at least one friend.", ShadowToast.getTextOfLatestToast());

		// A 1200-character title (six letters times 200) passes every local check and so reaches
		// the server.
		fill(create, "Sunset".repeat(200), "30");
		AndroidHost.tap(create.findViewById(R.id.btn_challenge));
		ChooseChallengeFriendsActivity again = AndroidHost.start(ChooseChallengeFriendsActivity.class, shadowOf(create).getNextStartedActivityForResult().intent);
		ListView list = (ListView) again.findViewById(R.id.list_choose_friends);
		// The friend list fills asynchronously, so a row is ticked only once the adapter has one.
		AndroidHost.waitFor(() -> list.getAdapter().getCount() > 0, "the friends listed");
		list.getAdapter().getView(0, null, list).findViewById(R.id.cb_invitable_friend).performClick();
		AndroidHost.tap(again.findViewById(R.id.btn_challenge));
		// The progress dialog closing means the server has answered.
		AndroidHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), "the sending spinner closed");
		// The server's error text is shown as a toast, and the chooser stays open. The creator's
		// empty created list then shows that nothing was saved.
		assertEquals("file_name is too long.", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		assertTrue(put("getmycreatedchallenges.json", "{\"user\":\"100001\"}").contains("No record found."));
	}

	/**
	 * Clearing earlier intents first means a null next-started activity proves that this tap
	 * started nothing; the toast alone would not show that.
	 */
	private static void assertRefused(Activity create, String toast) {
		shadowOf(create).clearNextStartedActivities();
		AndroidHost.tap(create.findViewById(R.id.btn_challenge));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(create).getNextStartedActivity());
	}

	@Test
	public void cameraPictureIsUsedAndADeviceWithoutCameraSaysSo() {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.logIn(home);
		ChallengeActivity hub = openHub(home).get();
		CreateChallengeActivity create = AndroidHost.start(CreateChallengeActivity.class, tapNext(hub, R.id.btn_create_challenge));
		AndroidHost.tap(create.findViewById(R.id.img_choose_picture));
		// The Robolectric package manager reports no camera here, so the camera source toasts and
		// finishes the create screen.
		AndroidHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.layout_get_camera_image));
		assertEquals("This device has no camera.", ShadowToast.getTextOfLatestToast());
		assertTrue(create.isFinishing());

		// With the camera feature on and the provider below registered under the media authority,
		// the camera path can file its photo.
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		CreateChallengeActivity again = AndroidHost.start(CreateChallengeActivity.class, tapNext(hub, R.id.btn_create_challenge));
		AndroidHost.tap(again.findViewById(R.id.img_choose_picture));
		IntentForResult camera = pickSource(again, R.id.layout_get_camera_image);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// A bitmap under the data extra is the thumbnail form of an IMAGE_CAPTURE result.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(again).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The picture must be marked set, written as a non-empty JPEG in the private imageDir
		// folder, and inserted exactly once into the media store.
		assertTrue(again.takePictureHelper.isImageSet());
		assertTrue(new File(again.getDir("imageDir", Context.MODE_PRIVATE), "TempImageToChallenge.jpg").length() > 0);
		assertEquals(1, ((MediaStoreStandIn) ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)).stored);
	}

	@Test
	public void offlineTheChallengeScreensSayNoInternetAndShowWhatIsStored() {
		HomeScreen home = AndroidHost.launch();
		// The challenge is seeded from 100002 to 100001, so the received list has one row.
		String id = seed("100002", "100001", "Cat");
		AndroidHost.logIn(home);
		ChallengeActivity hub = openHub(home).get();
		// Opening the received list while online lets the device store it. The hub is then closed
		// and reopened, so the offline taps run on a fresh hub.
		AndroidHost.tap(hub.findViewById(R.id.btn_received_challenges));
		firstRow(hub, R.id.lv_received_challenges);
		hub.finish();
		hub = openHub(home).get();
		CreateChallengeActivity create = AndroidHost.start(CreateChallengeActivity.class, tapNext(hub, R.id.btn_create_challenge));
		AndroidHost.tap(create.findViewById(R.id.img_choose_picture));
		IntentForResult gallery = pickSource(create, R.id.layout_get_library_image);
		shadowOf(create).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/data/photos/photo-2.png").getAbsoluteFile())));
		fill(create, "Sunset", "12");

		AndroidHost.network(false);
		// With home's started intents cleared, the first check sees only what its own tap starts.
		shadowOf(home).clearNextStartedActivities();
		assertNoInternet(home, home.findViewById(R.id.btn_challenge));
		assertNoInternet(hub, hub.findViewById(R.id.btn_create_challenge));
		assertNoInternet(create, create.findViewById(R.id.btn_challenge));
		assertNoInternet(hub, hub.findViewById(R.id.btn_received_challenges));
		// Even offline, the stored challenge still fills the first received row.
		assertEquals("Ben Carter", ChallengeJobsTest.text(firstRow(hub, R.id.lv_received_challenges), R.id.tv_sender_name));
		// A play screen opened with only a challengeId extra toasts and closes itself when
		// offline.
		PlayScreen push = AndroidHost.start(PlayScreen.class, new Intent(home, PlayScreen.class).putExtra("challengeId", id));
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
		assertTrue(push.isFinishing());
	}

	/** The tap shows the no-internet toast and starts nothing. */
	private static void assertNoInternet(Activity activity, View view) {
		AndroidHost.tap(view);
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
		// Resetting after each read means the next check's toast must come from its own tap.
		ShadowToast.reset();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void challengeDeletedOnTheServerIsDroppedFromTheFriendsDevice() {
		// The session belongs to 100002, the receiver of both seeded challenges.
		System.setProperty("standin.facebook.user", "100002");
		HomeScreen home = AndroidHost.launch();
		String played = seed("100001", "100002", "Owl");
		String unplayed = seed("100001", "100002", "Cat");
		// A score with status 1 makes the Owl challenge the played one; Cat gets no score.
		put("saveuserchallengescore.json", "{\"userid\":\"100002\",\"challengeid\":\"" + played + "\",\"score\":\"1500\",\"isHelpUsed\":\"0\",\"time\":4,\"status\":\"1\"}");
		AndroidHost.logIn(home);
		ChallengeActivity hub = openHub(home).get();
		AndroidHost.tap(hub.findViewById(R.id.btn_received_challenges));
		// Loading the received list puts both challenges on the device before the server deletes
		// them.
		firstRow(hub, R.id.lv_received_challenges);
		put("deletechallenge.json", "{\"id\":\"" + played + "\",\"createdby\":\"100001\"}");
		put("deletechallenge.json", "{\"id\":\"" + unplayed + "\",\"createdby\":\"100001\"}");
		DataBaseHelper db = DataBaseHelper.getInstance(home);

		RecyclerView rows = (RecyclerView) hub.findViewById(R.id.lv_received_challenges);
		// Row 1 holds the played challenge. Its details screen finds it deleted and shows a
		// dialog; after OK the screen finishes and the challenge leaves the local database.
		ChallengeDetailActivity details = AndroidHost.start(ChallengeDetailActivity.class, tapNext(hub, rows.getChildAt(1)));
		AndroidHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.okBtn) != null, "the deleted-challenge dialog");
		AndroidHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.okBtn));
		assertTrue(details.isFinishing());
		assertNull(db.getChallenge(played));

		// Row 0, the unplayed one, opens play directly. It is dropped from the device only after
		// an option is answered, which the last wait watches for.
		PlayScreen play = AndroidHost.start(PlayScreen.class, tapNext(hub, rows.getChildAt(0)));
		GridLayout blocks = (GridLayout) play.findViewById(R.id.gridView_blocks);
		AndroidHost.waitFor(() -> blocks.getChildCount() > 0, "the picture covered by blocks");
		AndroidHost.tap(play.findViewById(R.id.option1));
		AndroidHost.waitFor(() -> db.getChallenge(unplayed) == null, "the challenge dropped");
	}

	/** The device's media store, where the camera code files the taken photo: its rows are files in the cache folder. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Counts inserts. Each count is also the id appended to the returned URI, so the first
		 * insert returns an id of 1.
		 */
		int stored;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, ++stored);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The cache file is named after the URI's last segment, so the URI returned for insert
			// 1 maps to cache file "1". It is opened with the access parseMode derives from the
			// mode string.
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Every update reports one row changed; queries, deletes and types answer null or 0.
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}

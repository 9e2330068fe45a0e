/*
 * Robolectric tests that run the challenge screens end to end against the game server. They seed
 * challenges over HTTP as if sent from another device, log in through AndroidHost, and check each
 * outcome on screen, in DataBaseHelper and again at the server. Navigation follows one pattern:
 * tapNext taps a view and takes the intent it started, and AndroidHost.start builds the target
 * activity from that intent. Results go back by hand through returnResult. The user is switched
 * through the standin.facebook.user property, which the @After method clears.
 */
package com.telralin.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.home.HomeScreen;
import com.telralin.home.SettingScreen;
import com.telralin.play.PlayScreen;
import com.telralin.sqlite.DataBaseHelper;
import com.telralin.webservices.HttpRequest;
import com.telralin.webservices.Urls;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;

/** Jobs 14 to 18: the challenge lists, creating, playing, details and deleting, run as the player runs them. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeJobsTest {

	@After
	public void defaultUser() {
		// Clearing both properties after every test puts the next test back on the default user
		// and the default Graph paging.
		System.clearProperty("standin.facebook.user");
		System.clearProperty("standin.graph.limit");
	}

	@Test
	public void facebookAlbumChallengeIsUploadedSentStoredAndListedForItsCreator() throws Exception {
		HomeScreen home = AndroidHost.launch();
		// The two seeds are listed newest first, so the created list reads Tabby and then Kayak.
		seed("100001", "100002", "Kayak");
		seed("100001", "100002", "Tabby");
		AndroidHost.logIn(home);
		ActivityController<ChallengeActivity> hub = openHub(home);
		assertEquals("[Tabby, Kayak]", answers(hub.get()));
		CreateChallengeActivity create = AndroidHost.start(CreateChallengeActivity.class, tapNext(hub.get(), R.id.btn_create_challenge));
		// The hub is paused and stopped while the create flow runs, so its later restart has to
		// refresh the list.
		hub.pause().stop();

		// This is set after login, so only the album browsing runs with a limit of 1, and the
		// photo grid reaching 2 items means a second page was fetched.
		System.setProperty("standin.graph.limit", "1");
		AndroidHost.tap(create.findViewById(R.id.img_choose_picture));
		IntentForResult albumsFor = pickSource(create, R.id.layout_get_facebook_image);
		FacebookAlbumActivity albums = AndroidHost.start(FacebookAlbumActivity.class, albumsFor.intent);
		IntentForResult photosFor = pickItem(albums, R.id.gv_facebook_album);
		FacebookAlbumPicturesActivity photos = AndroidHost.start(FacebookAlbumPicturesActivity.class, photosFor.intent);
		AbsListView grid = (AbsListView) photos.findViewById(R.id.gv_facebook_album_pictures);
		AndroidHost.waitFor(() -> grid.getAdapter().getCount() == 2, "both pages of the album's photos");
		pickItem(photos, R.id.gv_facebook_album_pictures);
		// Each finished picker hands its result back, innermost first: the photos to the albums,
		// then the albums to the create screen.
		returnResult(albums, photosFor, photos);
		returnResult(create, albumsFor, albums);
		AndroidHost.waitFor(() -> create.takePictureHelper.isImageSet(), "the album photo shown");
		fill(create, "Sunset", "12");
		// Block size 7 and time 12 must reappear as blocksize 7 and ctime 12 in the server record
		// below.
		send(create, 7, "Cara Diaz");
		assertEquals("Challenge sent.", ShadowToast.getTextOfLatestToast());

		// The file path of the locally stored challenge is what the server record and the upload
		// are compared against.
		Challenge stored = DataBaseHelper.getInstance(home).getCreatedChallengesbyUser("100001").get(0);
		// Reading as the recipient 100003 shows that the challenge reached the friend, not only
		// the creator's list.
		String received = put("getmychallenges.json", "{\"user\":\"100003\",\"offset\":\"0\"}");
		assertTrue(received, received.contains("\"filepath\":\"" + stored.getFilePath() + "\",")
				&& received.contains("\"ctime\":\"12\",\"blocksize\":\"7\"") && received.contains("\"option_correct\":\"Sunset\""));
		assertTrue(stored.getFilePath(), stored.getFilePath().startsWith("https://telralin-challenges.s3.amazonaws.com/"));
		// The upload is fetched back from its URL; bytes 1 to 3 of a PNG file read "PNG", so the
		// stored body is the picture.
		byte[] uploaded = new URL(stored.getFilePath()).openStream().readAllBytes();
		assertEquals("PNG", new String(uploaded, 1, 3, "US-ASCII"));

		// After a restart the new challenge must be on top, and a second stop and restart must not
		// add it twice.
		hub.restart().resume();
		assertEquals("[Sunset, Tabby, Kayak]", answers(hub.get()));
		hub.pause().stop().restart().resume();
		assertEquals("[Sunset, Tabby, Kayak]", answers(hub.get()));
	}

	/** The answers of the created list's rows, top to bottom. */
	private static String answers(Activity hub) {
		// Going through firstRow waits until a row is laid out, and that row's parent is the same
		// RecyclerView. Only laid-out children are read, so rows that are not laid out are left
		// out.
		RecyclerView rows = (RecyclerView) firstRow(hub, R.id.lv_created_challenges).getParent();
		String[] answers = new String[rows.getChildCount()];
		for (int i = 0; i < answers.length; i++) {
			answers[i] = text(rows.getChildAt(i), R.id.tv_challenge);
		}
		return Arrays.toString(answers);
	}

	@Test
	public void friendPlaysReceivedChallengeFromItsS3PictureAndItsResultReachesTheCreator() throws Exception {
		HomeScreen home = AndroidHost.launch();
		AndroidHost.logIn(home);
		ActivityController<ChallengeActivity> hub = openHub(home);
		CreateChallengeActivity create = AndroidHost.start(CreateChallengeActivity.class, tapNext(hub.get(), R.id.btn_create_challenge));
		AndroidHost.tap(create.findViewById(R.id.img_choose_picture));
		IntentForResult gallery = pickSource(create, R.id.layout_get_library_image);
		// The gallery result is a file URI of a local PNG, so this picture is sent from the
		// device, not from a URL.
		shadowOf(create).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/data/photos/photo-1.png").getAbsoluteFile())));
		fill(create, "Sunset", "12");
		// It is sent to two friends, so the details screen later lists one who played and one who
		// did not.
		send(create, 7, "Ben Carter", "Cara Diaz");
		hub.get().finish();

		// From here on the test runs as the recipient 100002.
		home = switchTo(home, "100002");
		hub = openHub(home);
		AndroidHost.tap(hub.get().findViewById(R.id.btn_received_challenges));
		View row = firstRow(hub.get(), R.id.lv_received_challenges);
		assertEquals("Ayla Brook Play now", text(row, R.id.tv_sender_name) + " " + text(row, R.id.img_flag_played));
		assertEquals(1, DataBaseHelper.getInstance(home).getReceivedChallengesbyUser("100002").size());
		// The hub is stopped after the play screen starts, so its restart refreshes the received
		// row.
		PlayScreen play = AndroidHost.start(PlayScreen.class, tapNext(hub.get(), row));
		hub.pause().stop();
		GridLayout blocks = (GridLayout) play.findViewById(R.id.gridView_blocks);
		AndroidHost.waitFor(() -> blocks.getChildCount() > 0, "the S3 picture covered by blocks");
		// Block size 7 gives 7 x 7 = 49 blocks, and the timer starts at the 12 s entered at
		// creation.
		assertEquals("49 12", blocks.getChildCount() + " " + text(play, R.id.tv_timer));
		// The correct option is found by its text, because its position is not fixed here.
		for (int option : new int[] { R.id.option1, R.id.option2, R.id.option3, R.id.option4 }) {
			if (text(play, option).equals("Sunset")) {
				AndroidHost.tap(play.findViewById(option));
			}
		}
		Dialog won = ShadowDialog.getLatestDialog();
		// The score in the win dialog is the value the server record must hold.
		String score = text(won.findViewById(R.id.tv_score), R.id.tv_score);
		// The wait ends only when the server's record for challenge 1 holds that score, so the
		// result was sent and not just shown.
		AndroidHost.waitFor(() -> put("getchallengeusers.json", "{\"challenge_id\":\"1\"}").contains("\"score\":\"" + score + "\""), "the result sent");
		AndroidHost.tap(won.findViewById(R.id.img_quit));
		assertTrue(play.isFinishing());
		hub.restart().resume();
		row = firstRow(hub.get(), R.id.lv_received_challenges);
		assertEquals("Won", text(row, R.id.img_flag_played));
		AndroidHost.start(ChallengeDetailActivity.class, tapNext(hub.get(), row));
		hub.get().finish();

		home = switchTo(home, "100001");
		// As the creator, a played-user push for challenge 1 posts a notification whose content
		// intent is sent straight away.
		AndroidHost.push(home, "id", "2", "challengeid", "1", "message", "m", "played_user_fbid", "100002", "played_user_name", "Ben Carter");
		((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0].getNotification().contentIntent.send();
		// The detail screen opened from the notification is only started and closed; the list is
		// checked through the hub below.
		AndroidHost.start(ChallengeDetailActivity.class, shadowOf(home.getApplication()).getNextStartedActivity()).finish();
		hub = openHub(home);
		ChallengeDetailActivity details = AndroidHost.start(ChallengeDetailActivity.class,
				tapNext(hub.get(), firstRow(hub.get(), R.id.lv_created_challenges)));
		ListView users = (ListView) details.findViewById(R.id.list_challenge_details_user);
		// There is one row for each recipient of the challenge.
		AndroidHost.waitFor(() -> users.getAdapter().getCount() == 2, "the recipients listed");
		View ben = users.getAdapter().getView(0, null, users);
		assertEquals("Sunset", text(details, R.id.tv_correct_answer));
		// The guess time is matched as a pattern, because its seconds depend on how long the play
		// took.
		assertTrue(text(ben, R.id.tv_guesstime), text(ben, R.id.tv_name).equals("Ben Carter") && text(ben, R.id.tv_score).equals(score)
				&& text(ben, R.id.tv_guesstime).matches("Completed in \\d+ secs"));
		// Passing the first row as convertView reuses it, so the second row must overwrite every
		// field, including the guess time, which ends up empty.
		View cara = users.getAdapter().getView(1, ben, users);
		assertEquals("Cara Diaz Not played ", text(cara, R.id.tv_name) + " " + text(cara, R.id.tv_score) + " " + text(cara, R.id.tv_guesstime));
	}

	@Test
	public void receivedChallengesComePageByPageAndAreStored() {
		// It is set before launch, so the app logs in as 100002, who receives the twelve seeds.
		System.setProperty("standin.facebook.user", "100002");
		HomeScreen home = AndroidHost.launch();
		// Twelve challenges are more than the first page of 10 holds, so a second page must be
		// fetched.
		for (int i = 1; i <= 12; i++) {
			seed("100001", "100002", "Answer " + i);
		}
		AndroidHost.logIn(home);
		ChallengeActivity hub = openHub(home).get();
		AndroidHost.tap(hub.findViewById(R.id.btn_received_challenges));
		RecyclerView rows = (RecyclerView) hub.findViewById(R.id.lv_received_challenges);
		AndroidHost.waitFor(() -> rows.getAdapter().getItemCount() == 10, "the first page");
		// Scrolling to the tenth row, the last of the first page, has to bring in the second page.
		rows.scrollToPosition(9);
		AndroidHost.waitFor(() -> rows.getAdapter().getItemCount() == 12, "the second page");
		StringBuilder shown = new StringBuilder();
		// challengesList holds every loaded challenge, not only the laid-out rows, so its order
		// covers both pages, newest first from 12 down to 1.
		for (Challenge challenge : ((ReceivedChallengesFragment) hub.getSupportFragmentManager().findFragmentById(R.id.fragment_container_challenges)).challengesList) {
			shown.append(challenge.getCorrectAnswer().replace("Answer ", "")).append(' ');
		}
		assertEquals("12 11 10 9 8 7 6 5 4 3 2 1 ", shown.toString());
		assertEquals(12, DataBaseHelper.getInstance(home).getReceivedChallengesbyUser("100002").size());
	}

	@Test
	public void pushedChallengeIsFetchedAndPlayedThenOpensItsDetails() {
		System.setProperty("standin.facebook.user", "100002");
		HomeScreen home = AndroidHost.launch();
		// seed returns the server's challenge id, which the intent and the server checks use.
		String id = seed("100001", "100002", "Owl");
		AndroidHost.logIn(home);
		// The intent carries only the challengeId, so PlayScreen has to fetch the challenge
		// itself.
		Intent push = new Intent(home, PlayScreen.class).putExtra("challengeId", id);
		PlayScreen play = AndroidHost.start(PlayScreen.class, push);
		GridLayout blocks = (GridLayout) play.findViewById(R.id.gridView_blocks);
		AndroidHost.waitFor(() -> blocks.getChildCount() > 0, "the picture covered by blocks");
		// The seeded block size 5 gives 5 x 5 = 25 blocks, and the timer starts at the seeded 20
		// s.
		assertEquals("25 20", blocks.getChildCount() + " " + text(play, R.id.tv_timer));
		// This always taps a wrong answer: option2 if option1 holds the answer, otherwise option1.
		AndroidHost.tap(play.findViewById(text(play, R.id.option1).equals("Owl") ? R.id.option2 : R.id.option1));
		AndroidHost.waitFor(() -> put("getchallengeusers.json", "{\"challenge_id\":\"" + id + "\"}").contains("\"score\":\"0\""), "the loss sent");
		// a loss is sent as one second past the challenge's 20 s
		assertTrue(put("getchallengeusers.json", "{\"challenge_id\":\"" + id + "\"}").contains("\"guesstime\":\"21\""));
		assertEquals("0 Owl", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_score), R.id.tv_score) + " "
				+ text(ShadowDialog.getLatestDialog().findViewById(R.id.lbl_correct_answer), R.id.lbl_correct_answer));
		// A loss is stored as lost and costs one life, 5 down to 4.
		assertEquals("lost 4", DataBaseHelper.getInstance(home).getChallenge(id).getStatus() + " " + DataBaseHelper.getInstance(home).getUser().getLives());
		play.finish();

		// Clearing the started activities first makes AndroidHost.next return the intent from the
		// replay. Opening a challenge that was already played must lead on to
		// ChallengeDetailActivity.
		shadowOf(play).clearNextStartedActivities();
		play = AndroidHost.start(PlayScreen.class, push);
		AndroidHost.start(ChallengeDetailActivity.class, AndroidHost.next(play));
	}

	@Test
	public void longPressDeletesCreatedAndReceivedChallengesOnServerListAndDatabase() {
		HomeScreen home = AndroidHost.launch();
		// One challenge is created by 100001 and one is received by it, so each list has a row to
		// delete.
		seed("100001", "100002", "Owl");
		seed("100002", "100001", "Cat");
		AndroidHost.logIn(home);
		ChallengeActivity hub = openHub(home).get();
		deleteFirstRow(hub, R.id.lv_created_challenges);
		AndroidHost.tap(hub.findViewById(R.id.btn_received_challenges));
		deleteFirstRow(hub, R.id.lv_received_challenges);
		assertTrue(DataBaseHelper.getInstance(home).getCreatedChallengesbyUser("100001").isEmpty());
		assertTrue(DataBaseHelper.getInstance(home).getReceivedChallengesbyUser("100001").isEmpty());
		// Both of 100001's server lists are empty while the challenge 100002 created remains, so
		// deleting a received challenge removed only 100001's copy.
		assertTrue(put("getmycreatedchallenges.json", "{\"user\":\"100001\"}").contains("No record found.")
				&& put("getmychallenges.json", "{\"user\":\"100001\",\"offset\":\"0\"}").contains("No record found.")
				&& put("getmycreatedchallenges.json", "{\"user\":\"100002\"}").contains("\"option_correct\":\"Cat\""));
	}

	static void deleteFirstRow(Activity hub, int list) {
		RecyclerView rows = (RecyclerView) hub.findViewById(list);
		// The long press opens a confirm dialog, and idling lets it show before its yes button is
		// tapped.
		firstRow(hub, list).performLongClick();
		AndroidHost.idle();
		AndroidHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
		// The wait is for an empty adapter, so this helper expects a list that holds a single row.
		AndroidHost.waitFor(() -> rows.getAdapter().getItemCount() == 0, "the row removed");
		assertEquals("Challenge deleted.", ShadowToast.getTextOfLatestToast());
	}

	/** A challenge another device sent, with a Graph photo as its picture, 20 s and 5 x 5 blocks; returns its id. */
	static String seed(String from, String to, String answer) {
		// The challenge is posted straight to the server, so the app sees it only when it next
		// fetches.
		String sent = put("createchallenge.json", "{\"challenge\":{\"createdby\":\"" + from + "\",\"filepath\":\"https://graph.facebook.com/300011/picture\","
				+ "\"time\":\"20\",\"blocksize\":\"5\"},\"friends\":[\"" + to + "\"],"
				+ "\"options\":{\"option_correct\":\"" + answer + "\",\"option_1\":\"Moon\",\"option_2\":\"Lamp\",\"option_3\":\"Star\"}}");
		// Only the digits of challengeid are kept, so an answer holding "challengeid":"7" gives
		// "7"; an answer without it comes back unchanged.
		return sent.replaceAll(".*\"challengeid\":\"(\\d+)\".*", "$1");
	}

	/** Logs in as AndroidHost does, and waits until the device is registered for pushes too (its toast would land later). */
	static ActivityController<ChallengeActivity> openHub(HomeScreen home) {
		// setup creates, starts and resumes the hub, and the idle lets its first loads run before
		// the caller looks.
		ActivityController<ChallengeActivity> hub = Robolectric.buildActivity(ChallengeActivity.class, tapNext(home, R.id.btn_challenge)).setup();
		AndroidHost.idle();
		return hub;
	}

	/** Logs out in the settings, starts the app again from the launcher and logs in as the given user. */
	static HomeScreen switchTo(HomeScreen home, String fbid) {
		SettingScreen settings = AndroidHost.start(SettingScreen.class, tapNext(home, R.id.btn_settings));
		AndroidHost.tap(settings.findViewById(R.id.btn_fblogout));
		AndroidHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.yes));
		// Both screens are finished and home's started activities are cleared, so later intents
		// come from the new launch.
		settings.finish();
		home.finish();
		shadowOf(home).clearNextStartedActivities();
		// It is set before AndroidHost.open, so the fresh launch logs in as fbid.
		System.setProperty("standin.facebook.user", fbid);
		home = AndroidHost.open();
		AndroidHost.logIn(home);
		return home;
	}

	static Intent tapNext(Activity from, int button) {
		return tapNext(from, from.findViewById(button));
	}

	static Intent tapNext(Activity from, View view) {
		AndroidHost.tap(view);
		return AndroidHost.next(from);
	}

	/** Taps a source in the choose-picture dialog; returns the activity it started for result. */
	static IntentForResult pickSource(Activity create, int source) {
		AndroidHost.tap(ShadowDialog.getLatestDialog().findViewById(source));
		return shadowOf(create).getNextStartedActivityForResult();
	}

	/** Waits for the grid's first item and taps it; returns what it started for result, if anything. */
	static IntentForResult pickItem(Activity activity, int grid) {
		AbsListView view = (AbsListView) activity.findViewById(grid);
		AndroidHost.waitFor(() -> view.getAdapter().getCount() > 0, "the grid filled");
		// Clicking the first item fires the grid's item listener as a tap would, and idling lets
		// any start for result be recorded.
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
		AndroidHost.idle();
		// This is null when the click started nothing, as on the photo grid, where a pick finishes
		// the activity instead.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The host hands a finished activity's result back to the one that started it. */
	static void returnResult(Activity caller, IntentForResult started, Activity finished) {
		// The helper fails if the activity has not finished; otherwise its result code and intent
		// go to the caller for the request it started.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		AndroidHost.idle();
	}

	/**
	 * The three wrong options are fixed, and only the correct answer and the time in seconds vary.
	 */
	static void fill(Activity create, String answer, String time) {
		((EditText) create.findViewById(R.id.et_correct_option)).setText(answer);
		((EditText) create.findViewById(R.id.et_option1)).setText("Moon");
		((EditText) create.findViewById(R.id.et_option2)).setText("Lamp");
		((EditText) create.findViewById(R.id.et_option3)).setText("Star");
		((EditText) create.findViewById(R.id.et_time)).setText(time);
	}

	/** Chooses the block size, ticks the named friends and sends; returns once the create screen closed. */
	static void send(CreateChallengeActivity create, int blockSize, String... friends) {
		AndroidHost.tap(create.findViewById(R.id.btn_block));
		Dialog sizes = ShadowDialog.getLatestDialog();
		// The radios cover sizes 4 to 8, so index blockSize - 4 picks the match: 7 gives index 3.
		// A size outside 4 to 8 throws ArrayIndexOutOfBoundsException.
		int[] radios = { R.id.radio_block_size_4, R.id.radio_block_size_5, R.id.radio_block_size_6, R.id.radio_block_size_7, R.id.radio_block_size_8 };
		AndroidHost.tap(sizes.findViewById(radios[blockSize - 4]));
		AndroidHost.tap(sizes.findViewById(R.id.btn_Cancel));
		AndroidHost.tap(create.findViewById(R.id.btn_challenge));
		IntentForResult friendsFor = shadowOf(create).getNextStartedActivityForResult();
		ChooseChallengeFriendsActivity choose = AndroidHost.start(ChooseChallengeFriendsActivity.class, friendsFor.intent);
		ListView list = (ListView) choose.findViewById(R.id.list_choose_friends);
		for (String friend : friends) {
			// Each named friend is awaited in turn and ticked once found; the check returns true
			// only after the click, so a friend who is never listed fails the wait.
			AndroidHost.waitFor(() -> {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					View row = list.getAdapter().getView(i, null, list);
					if (text(row, R.id.tv_invitable_friend).equals(friend)) {
						row.findViewById(R.id.cb_invitable_friend).performClick();
						return true;
					}
				}
				return false;
			}, friend + " listed");
		}
		AndroidHost.tap(choose.findViewById(R.id.btn_challenge));
		// The chooser is awaited until it finishes, because its result can only be returned after
		// that.
		AndroidHost.waitFor(choose::isFinishing, "the challenge sent");
		returnResult(create, friendsFor, choose);
		// The create screen must close on the chooser's result, so the caller never finishes it.
		assertTrue(create.isFinishing());
	}

	static View firstRow(Activity activity, int list) {
		RecyclerView rows = (RecyclerView) activity.findViewById(list);
		// This waits for a laid-out child and not an adapter item, because the row view itself is
		// returned.
		AndroidHost.waitFor(() -> rows.getChildCount() > 0, "the rows listed");
		return rows.getChildAt(0);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		// Searching the window's decor view lets any id in the activity's layout be given.
		return text(activity.getWindow().getDecorView(), id);
	}

	static String put(String name, String json) {
		// A failed call returns null, so a contains chained on the answer throws
		// NullPointerException.
		return new HttpRequest().putJsonData(Urls.base_url + name, json);
	}
}

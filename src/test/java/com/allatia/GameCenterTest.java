package com.allatia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class GameCenterTest extends AppTestBase {
	private GoogleApiClient client() {
		return component(GoogleGameCenter.class).client;
	}

	private String gameCenter(String body) {
		return call("GameCenter", body);
	}

	/** The action of the next Play Games screen started. */
	private String screen() {
		return shadowOf(activity).getNextStartedActivityForResult().intent.getAction();
	}

	@Test
	public void connectsOnCreateUnlessTheUserDeclined() throws Exception {
		launch();
		assertTrue(client().isConnected());
		client().failConnection(new ConnectionResult(ConnectionResult.CANCELED, null));
		// A CANCELED failure stores dont_show_login_again; the test waits because the write is
		// seen only later.
		assertTrue(waitFor(() -> activity.getSharedPreferences("google_game_center", 0).getBoolean("dont_show_login_again", false)));

		relaunch();
		// The stored flag keeps the new activity from connecting on create.
		assertFalse(client().isConnected());
		// NO because there is no connection yet, but the request starts one.
		assertEquals("NO", gameCenter("ShowDashboard"));
		idle(); // a screen asked for connects
		assertTrue(client().isConnected());
	}

	@Test
	public void logInAndAuthentication() {
		// Committed before launch, so the activity already sees the flag on create.
		RuntimeEnvironment.getApplication().getSharedPreferences("google_game_center", 0).edit()
				.putBoolean("dont_show_login_again", true).commit(); // no connection on create
		launch();
		Recorder recorder = addRecorder();
		assertEquals("NO", gameCenter("IsAuthenticated"));
		// LogIn answers "0" and connects once the looper runs.
		assertEquals("0", gameCenter("LogIn"));
		idle(); // connected
		assertEquals("YES", gameCenter("IsAuthenticated"));
		client().disconnect();
		assertEquals("NO", gameCenter("IsAuthenticated"));
		// While disconnected, Authenticate answers YES and starts a connection.
		assertEquals("YES", gameCenter("Authenticate"));
		idle();
		assertEquals("YES", gameCenter("IsAuthenticated"));

		for (String op : new String[] { "IsAvailable", "USER_ACTIVATES", "USER_DECLINES" }) assertEquals("YES", gameCenter(op));
		// Statistics commands answer "0", and SetStatisticsInt is left unprocessed, so the
		// recorder gets the whole body.
		assertEquals("0", gameCenter("GetStatisticsInt,KILLS"));
		assertEquals("0", gameCenter("SetStatisticsInt,KILLS,3"));
		assertTrue(recorder.seen.contains("GameCenter(SetStatisticsInt,KILLS,3)"));
	}

	@Test
	public void screensOpenAndWaitForTheConnection() {
		launch();
		assertEquals("YES", gameCenter("ShowDashboard"));
		// The dashboard opens the Play Games settings screen.
		assertEquals("com.google.android.gms.games.SHOW_SETTINGS", screen());
		gameCenter("ShowAchievements");
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", screen());
		assertEquals("YES", gameCenter("ShowLeaderboards"));
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", screen());
		assertEquals("YES", gameCenter("ShowLeaderboards,HIGHSCORE"));
		Intent one = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The leaderboard argument is mapped to its Play Games id.
		assertEquals("play_leaderboard_highscore", one.getStringExtra("leaderboardId"));

		client().disconnect();
		// While disconnected the call answers NO and opens nothing, but it is kept for later.
		assertEquals("NO", gameCenter("ShowLeaderboards,DISTANCE"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		idle(); // connected: the call is replayed once
		assertEquals("play_leaderboard_distance", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		controller.pause().stop(); // disconnects
		controller.restart();
		assertEquals("NO", gameCenter("ShowAchievements"));
		idle(); // connected again: the call is replayed
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", screen());
	}

	@Test
	public void scoresAndAchievementsUseThePlayGamesIds() {
		launch();
		assertEquals("YES", gameCenter("SubmitScore,HIGHSCORE,1200"));
		assertEquals("YES", gameCenter("UnlockAchievement,FIRST_WIN"));
		assertEquals("YES", gameCenter("UnlockAchievement,SECRET"));
		// The score is stored under the mapped id; SECRET has no mapping and is unlocked as given.
		assertEquals(Long.valueOf(1200), client().scores.get("play_leaderboard_highscore"));
		assertEquals("[play_achievement_first_win, SECRET]", client().unlocked.toString());

		client().disconnect();
		assertEquals("NO", gameCenter("SubmitScore,DISTANCE,5"));
		assertEquals("NO", gameCenter("UnlockAchievement,TEN_WINS"));
		// Nothing was submitted while disconnected, so only the first score remains.
		assertEquals(1, client().scores.size());
	}

	@Test
	public void activityResultsConnectOrSignOut() {
		launch();
		client().disconnect();
		// A result of -1 (RESULT_OK) for request code 9000 makes the client connect.
		activity.startActivityForResult(new Intent("resolve"), 9000);
		shadowOf(activity).receiveResult(new Intent("resolve"), -1, null);
		idle();
		assertTrue(client().isConnected());

		activity.startActivityForResult(new Intent("settings"), 15);
		// Result code 10001 leaves the client disconnected.
		shadowOf(activity).receiveResult(new Intent("settings"), 10001, null);
		assertFalse(client().isConnected());
	}

	@Test
	public void failedConnectionsShowADialogOrTheResolution() {
		launch();
		// SERVICE_MISSING shows an AlertDialog titled "Google Play services".
		client().failConnection(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog);
		assertEquals("Google Play services", shadowOf(dialog).getTitle());

		// NETWORK_ERROR shows a dialog titled "Google Play Games".
		client().failConnection(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Google Play Games", shadowOf(dialog).getTitle());
		assertTrue(dialog.isShowing());

		PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("sign-in"), 0);
		// A failure that carries a resolution starts the resolution's intent instead of a dialog,
		// so the latest dialog stays the same.
		client().failConnection(new ConnectionResult(ConnectionResult.RESOLUTION_REQUIRED, resolution));
		assertEquals("sign-in", screen());
		client().failConnection(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
		assertEquals("sign-in", screen());
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}
}

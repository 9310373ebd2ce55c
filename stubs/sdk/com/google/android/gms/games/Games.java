package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Stand-in for Play Games: the API by name, the settings screen, achievements and leaderboards.
 */
public class Games {
	public static final String API = "Games.API";
	public static final AchievementsApi Achievements = new AchievementsApi();
	public static final Leaderboards Leaderboards = new Leaderboards();

	public static Intent getSettingsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_SETTINGS");
	}

	public static class AchievementsApi {
		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}

		/**
		 * Records the id in the client even when it is not connected, with no network call.
		 */
		public void unlock(GoogleApiClient client, String achievementId) {
			client.unlocked.add(achievementId);
			System.out.println("play-games: unlock " + achievementId);
		}
	}
}

package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Stand-in for Play Games leaderboards: the screens as intents, and score submission, kept in the
 * client.
 */
public class Leaderboards {
	public static final String ACTION_SHOW_ALL = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String ACTION_SHOW_ONE = "com.google.android.gms.games.SHOW_LEADERBOARD";

	public interface SubmitScoreResult extends Result {
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_ALL);
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent(ACTION_SHOW_ONE).putExtra("leaderboardId", leaderboardId);
	}

	/**
	 * Overwrites the stored score even when it is lower, and the result carries no status, while
	 * Play Games keeps only the player's best.
	 */
	public PendingResult submitScoreImmediate(GoogleApiClient client, final String leaderboardId, final long score, String tag) {
		client.scores.put(leaderboardId, score);
		System.out.println("play-games: submitScore " + leaderboardId + " " + score + " " + tag);
		return new PendingResult(new SubmitScoreResult() {
			@Override
			public String toString() {
				return "SubmitScoreResult{" + leaderboardId + "=" + score + "}";
			}
		});
	}
}

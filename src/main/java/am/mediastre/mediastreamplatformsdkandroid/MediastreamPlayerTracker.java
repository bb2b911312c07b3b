/*
 * Reports playback to a tracking server. startTrackPing schedules a timer that fires at once and
 * then every 30 seconds. Each tick sends a regular track request, adds a start request on the
 * first tick, and then resets the player's waiting count. Each request URL joins the environment's
 * track host, the session, media type and id with a query string of config ids and current player
 * statistics, and an AsyncTask fetches it. The firstStart flag is shared by the ticks and the
 * query builder. setCanPlayDate must be called before the first tick for the start delay to be
 * reported.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MediastreamPlayerTracker {

	private String TRACK_HOST = "";
	private static String TRACK_HOST_PROD = "https://track.videohost.example/";
	private static String TRACK_HOST_DEV = "https://qa.track.videohost.example/";
	private MediastreamPlayerConfig config;
	private MediastreamPlayer player;
	/**
	 * Ping period in seconds, also sent as jE.
	 */
	private static Integer PING_INTERVAL_SECONDS = 30;
	/**
	 * True until the first start request is built; it decides whether Du is added and whether a
	 * tick also sends the start request.
	 */
	private boolean firstStart;
	private Timer pingTimer;
	private Date canPlayDate;
	private String uniqueId;

	public MediastreamPlayerTracker(MediastreamPlayer player, MediastreamPlayerConfig playerConfig)
	{
		config = playerConfig;
		firstStart = true;

		this.player = player;
		if(config.environment == MediastreamPlayerConfig.Environment.DEV) {
			TRACK_HOST = TRACK_HOST_DEV;
		} else {
			TRACK_HOST = TRACK_HOST_PROD;
		}

		// Read once here and reused in every query string.
		this.uniqueId = player.getUniqueID();
	}

	public void setCanPlayDate(Date canPlayDate)
	{
		this.canPlayDate = canPlayDate;
	}

	public void startTrackPing()
	{
		if(config.debug) {
			Log.v("MediastreamPlatformSDK:", "Tracker: start");
		}
		pingTimer = new Timer();
		// The zero initial delay runs the first tick right away; the period is 30 × 1000 = 30000
		// ms, and ticks run on the timer's own thread.
		pingTimer.schedule(new PingTask(), 0, PING_INTERVAL_SECONDS * 1000);
	}

	public void stopTrackPing()
	{
		if(config.debug) {
			Log.v("MediastreamPlatformSDK:", "Tracker: stop");
		}
		if(pingTimer != null) {
			pingTimer.cancel();
			pingTimer.purge();
			// Clearing the reference makes repeated stops no-ops; a cancelled Timer cannot be
			// rescheduled, so startTrackPing creates a new one.
			pingTimer = null;
		}
	}

	/**
	 * The parameter shadows the field: it only selects the s/ path prefix, while the field is what
	 * gets cleared below.
	 */
	final private void track(boolean firstStart)
	{
		if(config.src != null) {
			// Custom sources are not tracked
			return;
		}
		String queryString = getUrlQueryString();
		String type = "media";
		if(config.type == MediastreamPlayerConfig.VideoTypes.LIVE) {
			type = "live";
		}

		String trackUrl = TRACK_HOST;
		if(firstStart) {
			trackUrl += "s/";
		}

		// For a first-start LIVE request with session abc and id v1, this gives the host followed
		// by s/track/abc/live/v1 and the query string.
		trackUrl += "track/" + player.getSessionID() + "/" + type + "/" + config.id + queryString;
		if(firstStart) {
			if(config.debug) {
				Log.v("MediastreamPlatformSDK:", "Tracker.track: Setting firstStart to false");
			}
			this.firstStart = false;
		}
		if(config.debug) {
			Log.v("MediastreamPlatformSDK:", "Tracker.track: Tracking on: " + trackUrl);
		}

		new SendTrackDataTask().execute(trackUrl);
	}

	private String getUrlQueryString()
	{
		String queryString = "";
		ArrayList<String> queryStringArray = new ArrayList<String>();
		if(config.accountID != null) {
			queryStringArray.add("LE=".concat(config.accountID));
		}
		if(config.customerID != null) {
			queryStringArray.add("YB=".concat(config.customerID));
		}
		if(player != null) {
			queryStringArray.add("Wo=".concat(player.getSessionID()));

			Integer height = player.getHeight();
			Integer bitrate = (player.getBitrate());
			Long bandwidth = (player.getBandwidth());
			// Player times are in milliseconds and are sent as whole seconds, so 125400 becomes
			// 125; zero or negative values are left out.
			Long duration = (player.getDuration()/1000);
			Long currentTime = (player.getCurrentPosition()/1000);
			String hostname = player.getHostname();

			if(height > 0) {
				queryStringArray.add("VH=".concat(height.toString()));
			}
			if(bitrate > 0) {
				queryStringArray.add("cP=".concat(bitrate.toString()));
			}
			if(bandwidth > 0) {
				queryStringArray.add("bw=".concat(bandwidth.toString()));
			}
			if(duration > 0) {
				queryStringArray.add("mD=".concat(duration.toString()));
			}
			if(currentTime > 0) {
				queryStringArray.add("CT=".concat(currentTime.toString()));
			}

			if(player != null) {
				queryStringArray.add("pt=" + player);
			}
			if(hostname != null) {
				queryStringArray.add("es=" + hostname);
			}

		}
		// A null uniqueId makes concat throw NullPointerException.
		queryStringArray.add("iG=".concat(uniqueId));
		queryStringArray.add("jE=".concat(PING_INTERVAL_SECONDS.toString()));
		// Counts waits since the previous tick, because PingTask clears the count after each tick.
		queryStringArray.add("Vv=" + player.getWaitingCount());
		// Time elapsed since the player could play
		if(firstStart) {
			if(canPlayDate != null) {
				// Milliseconds from canPlayDate to now, for example 1500 when playback became
				// possible 1.5 s earlier.
				queryStringArray.add("Du=" + ((new Date().getTime()) - canPlayDate.getTime()));
			}
		}

		queryStringArray.add("_=" + new Date().getTime());
		queryString  = TextUtils.join("&", queryStringArray);
		// Several entries are added unconditionally, so the list is never empty and the ? prefix
		// is always present.
		if(queryStringArray.size() > 0) {
			queryString = "?" + queryString;
		}
		return queryString;
	}

	private class PingTask extends TimerTask {
		public void run() {
			// The regular request is built first while firstStart is still true, so both requests
			// of the first tick carry Du.
			track(false);
			if(firstStart) {
				track(true);
			}
			player.clearWaitingCount();
		}
	}


	private class SendTrackDataTask extends AsyncTask<String , Void ,String> {
		protected String doInBackground(String... params) {
			String trackUrl = params[0];
			HttpURLConnection urlConnection = null;
			InputStream inStream = null;
			try
			{
				URL url = new URL(trackUrl);
				urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setUseCaches(false);
				urlConnection.setRequestProperty("User-Agent","android-sdk-client");
				// getResponseCode sends the request; only a 200 is logged and other codes pass
				// without notice.
				if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
					System.out.println("Tracking OK");
				}

			}

			catch(Exception e)
			{
				System.out.println("Error on tracking: " + e);
				// Failures are only printed; the task result is null on every path.
				return null;
			}
			finally
			{
				if (inStream != null)
				{
					try
					{
						inStream.close();
					} catch (IOException e) {}
				}
				if (urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}
			return null;
		}
	}
}

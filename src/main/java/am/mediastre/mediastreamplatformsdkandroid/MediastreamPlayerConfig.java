/*
 * Mutable player settings that the caller fills in through public fields, which start with
 * defaults such as the production environment, VOD type and HLS format. The enums turn into the
 * string tokens the SDK uses through toString. Ad targeting pairs go into a list that is created
 * on first use. Together with the access, customer and profile fields, these pairs are rendered
 * into the query strings for ad and media requests.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import java.util.ArrayList;

public class MediastreamPlayerConfig {
	private class AdCustomAtributte {
		public String key;
		public String value;

		public AdCustomAtributte(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public static class DrmData {
		public String drmUrl;
		public String[] drmHeaders;

		public DrmData(String drmUrl, String[] drmHeaders)
		{
			this.drmUrl = drmUrl;
			this.drmHeaders = drmHeaders;
		}
	}

	public boolean castAvailable = false;
	public boolean hideFullscreen = true;

	public String customerID;
	public String accessToken;
	public String accountID;
	public boolean debug = false;
	public Boolean autoplay;
	public boolean dvr = false;
	public DrmData drmData;
	public Environment environment = Environment.PRODUCTION;
	public VideoFormat videoFormat = VideoFormat.DEFAULT;
	public String id;
	public String maxProfile;
	public String referer;
	public boolean showControls = true;
	public boolean showDismissButton = false;
	public String src;
	public VideoTypes type = VideoTypes.VOD;
	/**
	 * Only read when type is LIVE and dvr is true; a value of 0 or less leaves dvrOffset out.
	 */
	public int windowDvr = 0;
	public Boolean mute = false;
	public Float volume;
	public boolean subtitles = false;
	public ArrayList<AdCustomAtributte> adCustomAtributtes;
	public String adURL;
	public boolean initPlayerOnFullScreenMode = false;
	public boolean showLiveBanner = false;
	public Integer baseColor;
	public String customPlayerId;
	public String orientationOnUnmount;
	public String analyticsCustom;
	public Orientation defaultOrientation;
        public boolean loop;



	/**
	 * toString yields the base host address for each environment.
	 */
	public enum Environment {
		DEV {
			@Override
			public String toString() {
				return "http://develop.videohost.example";
			}
		},
		PRODUCTION {
			@Override
			public String toString() {
				return "https://videohost.example";
			}
		};
	}

	public enum VideoTypes {
		LIVE {
			@Override
			public String toString() {
				return "live-stream";
			}
		},
		VOD {
			@Override
			public String toString() {
				return "video";
			}
		};
	}

	public enum VideoFormat {
                DASH {
                        @Override
                        public String toString() {
                                return "mpd";
                        }
                },
		MP4 {
			@Override
			public String toString() {
				return "mp4";
			}
		},
		DEFAULT {
			@Override
			public String toString() {
				return "hls";
			}
		};
	}

	public enum Orientation {
		PORTRAIT {
			@Override
			public String toString() {
				return "portrait";
			}
		},
		LANDSCAPE {
			@Override
			public String toString() {
				return "landscape";
			}
		}


	}

	public void addAdCustomAttribute(String key, String value)
	{
		// The list exists only after the first pair is added, so getAdQueryString checks it for
		// null.
		if(adCustomAtributtes == null) {
			adCustomAtributtes = new ArrayList<>();
		}
		adCustomAtributtes.add(new AdCustomAtributte(key, value));
	}

	public String getAdQueryString()
	{
		String queryString = "?mobile=true";
		if(adCustomAtributtes != null) {
			for(AdCustomAtributte adCustomAtributte : adCustomAtributtes) {
				// Pairs are appended in insertion order, as given; key a with value 1 gives
				// ?mobile=true&a=1. A null value makes concat throw NullPointerException.
				queryString += "&".concat(adCustomAtributte.key);
				queryString += "=".concat(adCustomAtributte.value);
			}
		}
		return queryString;
	}

	public String getMediaQueryString()
	{
		// With accessToken t and customerID c1, and no profile or DVR, the result is
		// ?sdk=true&dnt=true&access_token=t&c=c1.
		String queryString = "?sdk=true&dnt=true";
		if(accessToken != null) {
			queryString += "&access_token=".concat(accessToken);
		}
		if(customerID != null) {
			queryString += "&c=".concat(customerID);
		}
		if(maxProfile!= null) {
			queryString += "&max_profile=".concat(maxProfile);
		}
		// The offset is sent only for live streams with dvr on and a positive window; windowDvr
		// 600 adds &dvrOffset=600, and VOD ignores it.
		if(type == VideoTypes.LIVE && dvr && windowDvr > 0) {
			queryString += "&dvrOffset=" + windowDvr;
		}

		return queryString;
	}




}

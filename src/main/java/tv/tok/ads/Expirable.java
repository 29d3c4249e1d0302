/*
 * Holds the data of a downloaded ad: a shared expiry time plus the URLs and display settings of a
 * banner or video ad, all filled in by AdsManager through package-private setters.
 */
package tv.tok.ads;

import android.os.SystemClock;

public class Expirable {
	/**
	 * An expiresAt of 0, the default, means the ad never expires; otherwise it expires once
	 * elapsedRealtime reaches it, so device sleep counts toward expiry and wall-clock changes do
	 * not.
	 */
	public boolean isExpired() {
		return expiresAt != 0 && SystemClock.elapsedRealtime() >= expiresAt;
	}

	void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	private long expiresAt;

	public static class BannerAd extends Expirable {
		public String getImageUrl() {
			return imageUrl;
		}

		void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public String getDestinationUrl() {
			return destinationUrl;
		}

		void setDestinationUrl(String destinationUrl) {
			this.destinationUrl = destinationUrl;
		}

		/**
		 * Display time in seconds; AdsManager builds banners only with a value of at least 1.
		 */
		public int getVisualizeFor() {
			return visualizeFor;
		}

		void setVisualizeFor(int visualizeFor) {
			this.visualizeFor = visualizeFor;
		}

		public String getSoundUrl() {
			return soundUrl;
		}

		void setSoundUrl(String soundUrl) {
			this.soundUrl = soundUrl;
		}

		private String imageUrl;
		private String destinationUrl;
		private String soundUrl;
		private int visualizeFor;
	}

	public static class VideoAd extends Expirable  {
		public String getVideoUrl() {
			return videoUrl;
		}
		void setVideoUrl(String videoUrl) {
			this.videoUrl = videoUrl;
		}

		public String getDestinationUrl() {
			return destinationUrl;
		}
		void setDestinationUrl(String destinationUrl) {
			this.destinationUrl = destinationUrl;
		}

		public String getSoundUrl() {
			return soundUrl;
		}
		void setSoundUrl(String soundUrl) {
			this.soundUrl = soundUrl;
		}

		private String videoUrl;
		private String destinationUrl;
		private String soundUrl;
	}
}

/*
 * Describes one ad fetch: the id it was requested for, the URL built from that id and the ad
 * parsed from the response.
 */
package tv.tok.ads;

import android.os.SystemClock;

public class AdRequest {
	void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * An expiresAt of 0 means the request never expires; otherwise it is compared with
	 * elapsedRealtime, the monotonic milliseconds since boot.
	 */
	public boolean isExpired() {
		return expiresAt != 0 && SystemClock.elapsedRealtime() >= expiresAt;
	}

	public Expirable getAd() {
		return ad;
	}

	void setAd(Expirable ad) {
		this.ad = ad;
	}

	/**
	 * Equality and hash use only id, so AdsManager's lists and maps treat two requests for the
	 * same id as one, whatever their URL or ad.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (AdRequest.class != obj.getClass()) {
			return false;
		}
		AdRequest other = (AdRequest) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	private String id;
	private String url;
	private Expirable ad;
	private long expiresAt;
}

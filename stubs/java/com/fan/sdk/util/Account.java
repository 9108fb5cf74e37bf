package com.fan.sdk.util;

/**
 * Stand-in for the FanSDK sign-in service (not rebuilt here): the signed-in account.
 */
public class Account {
	private final int src;
	private final String puid;
	private final String srcUid;

	public Account(int src, String puid, String srcUid) {
		this.src = src;
		this.puid = puid;
		this.srcUid = srcUid;
	}

	public int getSrc() {
		return src;
	}

	public String getPUID() {
		return puid;
	}

	public String getSrcUID() {
		return srcUid;
	}

	@Override
	public String toString() {
		return "Account[src=" + src + ", puid=" + puid + ", srcUid=" + srcUid + "]";
	}
}

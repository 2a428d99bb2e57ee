/*
 * Returns two fixed license key strings, one for voice and one for video.
 */
package com.velvalin.ntvoipsdk.factory;

public class VoipFactory {

	public static String voipKey() {
		return "YOUR_VOIP_LICENSE_KEY";
	}

	public static String voipVideoKey() {
		return "YOUR_VOIP_VIDEO_LICENSE_KEY";
	}
}

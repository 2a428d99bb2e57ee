/*
 * One snapshot of per-call send and receive statistics, all held as ints and stamped with the time
 * it was built. The constructor copies the values in a fixed argument order, and getMap flattens
 * the snapshot into a name-to-value map. Three getters expose receive-side values directly.
 */
package org.velvaLin.smartphone.voip.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NtVoipAnalytic {
	private int mCallId;
	private int mSendBytes;
	private int mSendPackets;
	private int mSendPacketsLost;
	private int mSendFractionLost;
	private int mSendRttMS;
	private int mSendCodecName;
	private int mSendJitterMS;
	private int mSendAudioLevel;
	private int mSendTotalInputEnergy;
	
	private int mRecvBytes;
	private int mRecvPackets;
	private int mRecvPacketsLost;
	private int mRecvFractionLost;
	private int mRecvCodecName;
	private int mRecvJitterMS;
	private int mRecvAudioLevel;
	private int mRecvTotalOutputEnergy;
	
	/**
	 * Set once, in the constructor, to the moment the snapshot was made.
	 */
	private Date mCurrentTimeStamp;

	/**
	 * All arguments are plain ints taken by position, so swapping two of them still compiles. The
	 * s-prefixed arguments fill the send fields and the r-prefixed ones fill the receive fields.
	 */
	public NtVoipAnalytic(int callId, 
			int sBytes, 
			int sPackets, 
			int sPacketsLost, 
			int sFractionLost, 
			int sRttMS, 
			int sCodecName, 
			int sJitterMS, 
			int sAudioLevel, 
			int sTotalInputEnergy,
			int rBytes, 
			int rPackets, 
			int rPacketsLost, 
			int rFractionLost, 
			int rCodecName, 
			int rJitterMS, 
			int rAudioLevel, 
			int rTotalOutputEnergy) {
		
		mCallId = callId;
		mSendBytes = sBytes;
		mSendPackets = sPackets;
		mSendPacketsLost = sPacketsLost;
		mSendFractionLost = sFractionLost;
		mSendRttMS = sRttMS;
		mSendCodecName = sCodecName;
		mSendJitterMS = sJitterMS;
		mSendAudioLevel = sAudioLevel;
		mSendTotalInputEnergy = sTotalInputEnergy;
		
		mRecvBytes = rBytes;
		mRecvPackets = rPackets;
		mRecvPacketsLost = rPacketsLost;
		mRecvFractionLost = rFractionLost;
		mRecvCodecName = rCodecName;
		mRecvJitterMS = rJitterMS;
		mRecvAudioLevel = rAudioLevel;
		mRecvTotalOutputEnergy = rTotalOutputEnergy;
			
		mCurrentTimeStamp = new Date();
	}
	
	/**
	 * Builds a new map on every call, so changes to the returned map never reach this object. Each
	 * key is a field name written as a literal string, so renaming a field leaves its key
	 * unchanged. The map holds nineteen entries: the call id, nine send values, eight receive
	 * values and the timestamp.
	 */
	public Map<String, Integer> getMap() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		
		map.put("mCallId", mCallId);
		map.put("mSendBytes", mSendBytes);
		map.put("mSendPackets", mSendPackets);
		map.put("mSendPacketsLost", mSendPacketsLost);
		map.put("mSendFractionLost", mSendFractionLost);
		map.put("mSendRttMS", mSendRttMS);
		map.put("mSendCodecName", mSendCodecName);
		map.put("mSendJitterMS", mSendJitterMS);
		map.put("mSendAudioLevel", mSendAudioLevel);
		map.put("mSendTotalInputEnergy", mSendTotalInputEnergy);
		
		map.put("mRecvBytes", mRecvBytes);
		map.put("mRecvPackets", mRecvPackets);
		map.put("mRecvPacketsLost", mRecvPacketsLost);
		map.put("mRecvFractionLost", mRecvFractionLost);
		map.put("mRecvCodecName", mRecvCodecName);
		map.put("mRecvJitterMS", mRecvJitterMS);
		map.put("mRecvAudioLevel", mRecvAudioLevel);
		map.put("mRecvTotalOutputEnergy", mRecvTotalOutputEnergy);
		
		// Epoch seconds, as epoch milliseconds do not fit in an int.
		map.put("mCurrentTimeStamp", (int)(mCurrentTimeStamp.getTime() / 1000));
		
		return map;
	}

	public int getBytesReceived() {
		return mRecvBytes;
	}
	
	public int getPacketsReceived() {
		return mRecvPackets;
	}

	public int getRecvFractionLost() {
		return mRecvFractionLost;
	}
	
}

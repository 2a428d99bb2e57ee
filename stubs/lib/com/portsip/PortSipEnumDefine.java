package com.portsip;

/**
 * Stand-in for the PortSIP VoIP SDK's enum holder (a commercial engine no registry serves): only
 * the audio devices the app and VoipSDK use.
 */
public class PortSipEnumDefine {

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }
}

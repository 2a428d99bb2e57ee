package com.velvalin.ntvoipsdk.app;

/**
 * Holds values shared across the SDK; fields are compile-time constants.
 */
public class NtConstants {

    // SIP status code (486 Busy Here) sent when rejecting an incoming call
    public static final int NT_CALL_REJECT_CODE = 486;

}

/*
 * Possible outcomes of a device registration: success or one of three failure kinds.
 */
package com.lanvovel.server;

public enum ecsDeviceRegisterResultCode {
    Success,
    NoDeviceID,
    InvalidCCCID,
    OtherError
};

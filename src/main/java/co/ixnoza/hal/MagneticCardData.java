/*
 * Holds the fields read from one magnetic card swipe as plain strings, written and read through
 * paired accessors, with isValid deciding whether enough of them arrived to use the swipe.
 */
package co.ixnoza.hal;

import android.text.TextUtils;

/**
 * Every field starts null and changes only through its setter, which stores the value exactly as
 * given with no checks.
 */
public class MagneticCardData {
    private String deviceSerial;
    private String sessionId;
    private String ksn;
    private String magnePrint;
    private String magnePrintStatus;
    private String encryptedTrack1;
    private String encryptedTrack2;
    private String encryptedTrack3;
    private String encryptedStatus;
    private String maskedTrack1;
    private String maskedTrack2;
    private String maskedTrack3;

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getMagnePrint() {
        return magnePrint;
    }

    public void setMagnePrint(String magnePrint) {
        this.magnePrint = magnePrint;
    }

    public String getMagnePrintStatus() {
        return magnePrintStatus;
    }

    public void setMagnePrintStatus(String magnePrintStatus) {
        this.magnePrintStatus = magnePrintStatus;
    }

    public String getMaskedTrack1() {
        return maskedTrack1;
    }

    public void setMaskedTrack1(String maskedTrack1) {
        this.maskedTrack1 = maskedTrack1;
    }

    public String getMaskedTrack2() {
        return maskedTrack2;
    }

    public void setMaskedTrack2(String maskedTrack2) {
        this.maskedTrack2 = maskedTrack2;
    }

    public String getMaskedTrack3() {
        return maskedTrack3;
    }

    public void setMaskedTrack3(String maskedTrack3) {
        this.maskedTrack3 = maskedTrack3;
    }

    public String getEncryptedStatus() {
        return encryptedStatus;
    }

    public void setEncryptedStatus(String encryptedStatus) {
        this.encryptedStatus = encryptedStatus;
    }

    public String getEncryptedTrack1() {
        return encryptedTrack1;
    }

    public void setEncryptedTrack1(String encryptedTrack1) {
        this.encryptedTrack1 = encryptedTrack1;
    }

    public String getEncryptedTrack2() {
        return encryptedTrack2;
    }

    public void setEncryptedTrack2(String encryptedTrack2) {
        this.encryptedTrack2 = encryptedTrack2;
    }

    public String getEncryptedTrack3() {
        return encryptedTrack3;
    }

    public void setEncryptedTrack3(String encryptedTrack3) {
        this.encryptedTrack3 = encryptedTrack3;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * A swipe counts as valid only when encrypted track 2, the magne print and masked track 1 are
     * all non-empty. TextUtils.isEmpty treats null and "" alike, so an unset field fails the
     * check. Track 3, the ksn, the session and serial fields and both status fields are never
     * consulted, so a swipe missing them can still pass.
     */
    public boolean isValid(){
        return!TextUtils.isEmpty(getEncryptedTrack2()) && !TextUtils.isEmpty(getMagnePrint())
                && !TextUtils.isEmpty(getMaskedTrack1());
    }
}

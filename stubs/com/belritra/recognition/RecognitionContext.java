// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
//
// Licence: the engine checks the app key it is created with. This replacement holds nothing to
// verify a key with, so it refuses every key: create still returns a context, and each frame
// given to it throws the refusal, which the scanner shows through its error path ("Error <code>:
// <message>"). Tests of decoding begin behind that check, at a scanner's own decoding step
// (BarcodeScanner.process).
package com.belritra.recognition;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecognitionContext extends NativeObject {

    private static String platformName = "native";

    private final List<BarcodeScanner> scanners = new ArrayList<BarcodeScanner>();
    private final RecognitionException licenseError;
    private final String licenseName;
    private String deviceName = null;
    private int cameraFacingDirection = 0;
    private int deviceOrientation = 0;
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;

    /**
     * A context whose licence check has already given its answer.
     */
    private RecognitionContext(String licenseName, RecognitionException licenseError) {
        super(0);
        this.handle = Native.register(this);
        this.licenseName = licenseName;
        this.licenseError = licenseError;
        Native.setLicenseName(licenseName);
    }

    public static void setPlatformName(String name) {
        platformName = name;
    }

    public static String getPlatformName() {
        return platformName;
    }

    /**
     * Checks the key; a key that cannot be verified leaves the context refusing every frame.
     */
    public static RecognitionContext create(Context context, String appKey, File storageDir) {
        return new RecognitionContext("", verifyKey(appKey));
    }

    /**
     * No verification data for the engine's keys is available here, so no key passes.
     */
    private static RecognitionException verifyKey(String appKey) {
        if (appKey == null || appKey.trim().isEmpty()) {
            return new RecognitionException(RecognitionException.ERROR_LICENSE_KEY_MISSING,
                    "No license key is set.");
        }
        return new RecognitionException(RecognitionException.ERROR_LICENSE_KEY_INVALID,
                "The license key could not be verified.");
    }

    @Override
    protected void release(long handle) {
        Native.unregister(handle);
    }

    synchronized void addScanner(BarcodeScanner scanner) {
        this.scanners.add(scanner);
    }

    String getLicenseName() {
        return this.licenseName;
    }

    /**
     * Every scanner starts a fresh session: codes already seen are new again.
     */
    public synchronized void startNewSession() {
        for (BarcodeScanner scanner : this.scanners) {
            scanner.getSession().restart();
        }
    }

    public synchronized void endSession() {
        startNewSession();
    }

    /**
     * Decodes one frame for every scanner of this context.
     */
    public synchronized void processFrame(ImageDescription description, byte[] data) throws RecognitionException {
        if (this.licenseError != null) {
            throw this.licenseError;
        }
        for (BarcodeScanner scanner : this.scanners) {
            scanner.process(description, data);
        }
    }

    public void setGeoLocation(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public float getLatitude() {
        return this.latitude;
    }

    public float getLongitude() {
        return this.longitude;
    }

    void setDeviceName(String name) {
        this.deviceName = name;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    void setCameraFacingDirection(int direction) {
        this.cameraFacingDirection = direction;
    }

    public int getCameraFacingDirection() {
        return this.cameraFacingDirection;
    }

    void setDeviceOrientation(int orientation) {
        this.deviceOrientation = orientation;
    }

    public int getDeviceOrientation() {
        return this.deviceOrientation;
    }
}

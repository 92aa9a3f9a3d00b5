package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;

import app.camera.size.LowResSizeSelector;
import app.camera.size.SizeSelector;

import java.util.List;

/**
 * Base for per-device camera settings. Subclasses set focus, exposure and fps in
 * applyFocusSettings, and createForDevice picks the subclass from a model string.
 */
@SuppressWarnings("deprecation")
public abstract class CameraParameterTuner {

    /**
     * Process-wide flags that usesTextureView reads on every call, so changing them affects
     * every tuner, including ones already built.
     */
    public static boolean forceSurfaceView    = false;
    public static boolean forceTextureView = false;

    private boolean largeScreen           = false;
    private boolean flashDisabled         = false;
    private boolean autoFocusOnly         = false;
    private boolean macroFocusDisabled    = false;
    private float   minExposure           = 0;
    protected boolean focusAreasAllowed              = true;
    /**
     * Worked out per instance during field initialisation, before any constructor body runs, and
     * never changed afterwards.
     */
    private boolean textureViewAllowed   = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !this.isCyanogenMod());
    /**
     * Camera ids are looked up once at construction; -1 means no camera with that facing was
     * found.
     */
    private int     frontCameraId         = CameraParameterTuner.findFrontCamera();
    private int     backCameraId          = CameraParameterTuner.findBackCamera();


    /**
     * Use the default camera tuner parameters. The tuner will detect if the device has a large screen or not.
     *
     * @param context the context
     */
    CameraParameterTuner( final Context context ) {

        this( context, false, false, false, 0 );
    }


    /**
     * Use the default camera tuner parameters. The tuner will detect if the device has a large screen or not.
     *
     * @param context              the context
     * @param autoFocusOnly        whether the continuous picture focus mode is filtered out
     */
    CameraParameterTuner( final Context context, final boolean autoFocusOnly ) {

        // Flash stays enabled, macroFocusDisabled is false and the exposure floor is 0. The flag is passed
        // on as autoFocusOnly.
        this( context, false, autoFocusOnly, false, 0 );
    }


    /**
     * Use custom parameters for the device.
     *
     * @param context                 the context
     * @param flashDisabled           Whether flash shall be disabled.
     * @param autoFocusOnly           Whether the continuous picture focus mode is filtered out.
     * @param macroFocusDisabled      Whether the macro focus mode is filtered out.
     * @param minExposureCompensation Lower bound for the exposure compensation.
     */
    CameraParameterTuner( final Context context,
                          final boolean flashDisabled,
                          final boolean autoFocusOnly,
                          final boolean macroFocusDisabled,
                          final float minExposureCompensation ) {

        // Focus and metering areas default to allowed.
        this( context, flashDisabled, autoFocusOnly, macroFocusDisabled, minExposureCompensation, true );
    }


    /**
     * Use custom parameters for the device.
     *
     * @param context                    the context
     * @param flashDisabled              Whether flash shall be disabled.
     * @param autoFocusOnly              Whether the continuous picture focus mode is filtered out.
     * @param macroFocusDisabled         Whether the macro focus mode is filtered out.
     * @param minExposureCompensation    Lower bound for the exposure compensation.
     * @param focusAreasAllowed          Whether focus and metering areas may be set.
     */
    CameraParameterTuner( final Context context,
                          final boolean flashDisabled,
                          final boolean autoFocusOnly,
                          final boolean macroFocusDisabled,
                          final float minExposureCompensation,
                          final boolean focusAreasAllowed ) {

        // hasLargeScreen reads the display metrics from the context's resources, so any context
        // works there.
        this.largeScreen   = CameraParameterTuner.hasLargeScreen( context );
        this.flashDisabled = flashDisabled;
        this.autoFocusOnly = autoFocusOnly;
        this.macroFocusDisabled = macroFocusDisabled;
        this.minExposure   = minExposureCompensation;
        this.focusAreasAllowed    = focusAreasAllowed;
    }


    /**
     * All device checks need a non-null model string. Prefix checks are case-sensitive, while most
     * exact checks ignore case.
     */
    public static boolean isSamsungJ5( final String device ) {
        return device.startsWith("SM-J50")
                || device.startsWith("SM-J51");
    }


    public static boolean isGalaxyNote5( final String device ) {

        return device.startsWith( "SM-N920" );
    }


    public static boolean isGalaxyS3Variant( final String device ) {

        return
            (device.equalsIgnoreCase( "SGH-T999" ))

                || (device.equalsIgnoreCase( "SCH-I535" ))
                || (device.equalsIgnoreCase( "SPH-L710T" ))
                || (device.equalsIgnoreCase( "SGH-I748" ))

                || (device.equalsIgnoreCase( "Gravity" ))

                || (device.equalsIgnoreCase( "SCH-L710" ))
                || (device.equalsIgnoreCase( "SPH-L710" ))
                || (device.equalsIgnoreCase( "SC-06D" ))
                || (device.equalsIgnoreCase( "GravityQuad" ))

                || (device.equalsIgnoreCase( "SHV-E210S" ))
                || (device.equalsIgnoreCase( "SCH-R530M" ))
                || (device.equalsIgnoreCase( "GT-I9300T" ))
                || (device.equalsIgnoreCase( "SHV-E210K" ))
                || (device.equalsIgnoreCase( "GT-I9300" ))
                || (device.equalsIgnoreCase( "SCH-S968C" ))
                || (device.equalsIgnoreCase( "GT-I9305" ))
                || (device.equalsIgnoreCase( "SGH-T999N" ))
                || (device.equalsIgnoreCase( "SHV-E210L" ))
                || (device.equalsIgnoreCase( "SCH-I939" ))
                || (device.equalsIgnoreCase( "SGH-T999V" ))
                || (device.equalsIgnoreCase( "SCH-R530C" ))
                || (device.equalsIgnoreCase( "SC-03E" ))

                || (device.equalsIgnoreCase( "SCH-S960L" ))
                || (device.equalsIgnoreCase( "SGH-T999L" ))

                || (device.equalsIgnoreCase( "SCH-R530U" ))
                || (device.equalsIgnoreCase( "SGH-I747M" ))
                || (device.equalsIgnoreCase( "GT-I9308" ))

                || (device.equalsIgnoreCase( "GT-I9305T" ))
                || (device.equalsIgnoreCase( "SCH-I939D" ))
                || (device.equalsIgnoreCase( "SCH-R530X" ))
                || (device.equalsIgnoreCase( "SAMSUNG-SGH-I747" ))
                || (device.equalsIgnoreCase( "SHW-M440S" ))

                || (device.equalsIgnoreCase( "SCH-I535PP" ))

                || (device.equalsIgnoreCase( "GT-I9305N" ))
            ;
    }


    public static boolean isGalaxyS4Variant( final String device ) {

        return (device.equalsIgnoreCase( "GT-I9500" ))
            || (device.equalsIgnoreCase( "GT-I9502" ))
            || (device.equalsIgnoreCase( "GT-I9505" ))
            || (device.equalsIgnoreCase( "SC-04E" ))
            || (device.equalsIgnoreCase( "SCH-I545" ))
            || (device.equalsIgnoreCase( "SCH-I959" ))

            || (device.equalsIgnoreCase( "SCH-R970" ))
            || (device.equalsIgnoreCase( "SGH-I337" ))

            || (device.equalsIgnoreCase( "SGH-M919" ))
            || (device.equalsIgnoreCase( "SHV-E300K" ))
            || (device.equalsIgnoreCase( "SHV-E300S" ))
            || (device.equalsIgnoreCase( "SPH-L720" ));
    }


    public static boolean isGalaxyS5( final String device ) {

        return device.startsWith( "SM-G900" ) || device.startsWith( "GT-I9600" );
    }


    public static boolean isGalaxyS5Variant( final String device ) {

        return isGalaxyS5( device )
            || device.equalsIgnoreCase( "SAMSUNG-SM-G870A" )
            || device.startsWith( "SM-G870" )
            || device.startsWith( "SM-G800" ) || device.equalsIgnoreCase( "SAMSUNG-SM-G800A" )
        ;
    }


    public static boolean isGalaxyS6( final String device ) {

        return device.startsWith( "SM-G925" ) || device.startsWith( "SM-G920" )
            || device.equalsIgnoreCase( "SCV31" )
            || device.equalsIgnoreCase( "SAMSUNG-SM-G925A" )
            || device.equalsIgnoreCase( "404SC" )
            || device.equalsIgnoreCase( "SAMSUNG-SM-G920AZ" ) || device.equalsIgnoreCase( "SAMSUNG-SM-G920A" )
            || device.equalsIgnoreCase( "SAMSUNG-SM-G890A" )
        ;
    }


    public static boolean isGalaxyS7( final String device ) {

        return device.startsWith( "SM-G930" ) || device.startsWith( "SM-G935" )
            || device.equals( "SAMSUNG-SM-G891" )
            || device.startsWith( "SAMSUNG-SM-G935" )
        ;
    }


    /**
     * Unlike isNexus5, this match is case-sensitive.
     */
    public static boolean isNexus4( final String device ) {

        return device.equals( "Nexus 4" );
    }


    public static boolean isNexus5( final String device ) {

        return device.equalsIgnoreCase( "Nexus 5" );
    }


    private boolean isCyanogenMod() {

        return System.getProperty( "os.version" ).contains( "cyanogenmod" ) || Build.HOST.contains( "cyanogenmod" );
    }


    /**
     * Creates the size selector.
     *
     * @return the size selector
     */
    public SizeSelector createSizeSelector() {

        return new LowResSizeSelector();
    }


    /**
     * Apply focus settings.
     *
     * @param cameraParameter      the camera parameters
     * @param exposureCompensation the exposure compensation
     */
    public abstract void applyFocusSettings( Camera.Parameters cameraParameter, float exposureCompensation );


    public float getMinExposure() {

        return this.minExposure;
    }


    final boolean usesTextureView() {

        // A TextureView is used when it is allowed and forceSurfaceView is not set. On API 14
        // and above, forceTextureView turns it on even when forceSurfaceView is set.
        return (this.textureViewAllowed && !CameraParameterTuner.forceSurfaceView) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && CameraParameterTuner.forceTextureView);
    }


    public static boolean isGalaxyG350( final String device ) {

        return device.startsWith( "SM-G350" );
    }


    public static boolean isNexus6P( final String device ) {

        return device.equalsIgnoreCase( "Nexus 6P" );
    }


    public boolean hasCamera( final int facing ) {

        return (facing == Camera.CameraInfo.CAMERA_FACING_BACK ? this.backCameraId >= 0 : this.supportsFrontCamera());
    }


    /**
     * Create device specific camera tuner
     *
     * @param context context
     * @param device  device
     *
     * @return the camera profile
     */
    public static CameraParameterTuner createForDevice( final Context context, final String device ) {

        // The checks run in order and the first match decides the tuner. Moving a branch changes
        // which tuner overlapping model strings get.
        if( device.startsWith( "SM-T320" ) ) {
            return new NoEnhancementTuner( context );
        }
        else if( device.startsWith( "SM-G388" ) ) {
            return new OffsetTuner( context, -2 );
        }
        else if( device.startsWith( "i9000" ) ) {
            return new OffsetTuner( context, -1 );
        }
        else if( CameraParameterTuner.isGalaxyS5Variant( device ) ) {
            return new PhaseAfCameraProfile( context );
        }
        else if( CameraParameterTuner.isGalaxyG350( device ) ) {
            return new FallbackCameraProfile( context );
        }
        else if( CameraParameterTuner.isGoogleGlass( device ) ) {
            return new GlassTuner( context );
        }
        else if( CameraParameterTuner.isNexus5( device ) ||
            CameraParameterTuner.isNexus6P( device ) ) {
            return new FpsRangeTuner( context );
        }
        else if( CameraParameterTuner.isGalaxyS7( device ) ) {
            return new PhaseAfCameraProfile( context );
        }
        else if( device.equals( "Moto G (4)" ) ||
            device.equals( "MotoG3" ) ) {
            return new StringSharpnessTuner( context );
        }
        else {

            // Default branch: flash is off for the listed models, the exposure floor is -1 for the
            // listed variant families, and focus areas are off for J5, Nexus 4 and Note 5.
            final boolean flashDisabled           = device.equals( "GT-P1000" ) || device.equals( "HTC One X" ) || (device.startsWith( "SM-G355" ));
            final float   minimumExposureCompensation = (CameraParameterTuner.isGalaxyS3Variant( device )
                || CameraParameterTuner.isGalaxyS4Variant( device ) ||
                CameraParameterTuner.isGalaxyS5Variant( device ) ||
                (CameraParameterTuner.isGalaxyS6( device ))) ? -1 : 0;
            // Both are true, so FocusModeSelector drops continuous-picture and macro focus for
            // every device that reaches this branch.
            final boolean autoFocusOnly               = true;
            final boolean macroFocusDisabled          = true;
            final boolean focusAreasAllowed                  = (!CameraParameterTuner.isSamsungJ5( device ) && !CameraParameterTuner.isNexus4( device ) && !CameraParameterTuner.isGalaxyNote5( device ));

            return new ParameterTuner( context, flashDisabled, autoFocusOnly, macroFocusDisabled, minimumExposureCompensation, focusAreasAllowed );
        }
    }


    public static boolean isGoogleGlass( final String device ) {

        return device.startsWith( "Glass" );
    }


    public static boolean isLegacyGalaxy( final String device ) {

        // The endsWith checks also match model strings that carry a prefix before the code.
        return device.startsWith( "GT-N7000" )
            || device.startsWith( "GT-N7005" )
            || device.startsWith( "SHV-E160" )
            || device.endsWith( "SGH-I717" )
            || device.equals( "SC-05D" )
            || device.endsWith( "SGH-T879" )
            || device.equals( "GT-I9220" )
            || device.equals( "GT-I9228" )
            || device.equals( "SCH-I889" );
    }


    /**
     * Finds the first back facing camera.
     *
     * @return the camera id, or -1 if none
     */
    private static int findBackCamera() {

        // Below API 9 there is no per-camera info, so no id is reported.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) {
            return -1;
        }

        final int numberOfCameras = Camera.getNumberOfCameras();

        for( int i = 0; i < numberOfCameras; i++ ) {
            // A camera whose info cannot be read is logged and skipped, and the search moves on to
            // the next id.
            try {

                final Camera.CameraInfo info = new Camera.CameraInfo();

                Camera.getCameraInfo( i, info );

                if( info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                    return i;
                }
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }

        return -1;
    }


    /**
     * Finds the first front facing camera.
     *
     * @return the camera id, or -1 if none
     */
    private static int findFrontCamera() {

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) {
            return -1;
        }

        final int numberOfCameras = Camera.getNumberOfCameras();

        for( int i = 0; i < numberOfCameras; i++ ) {
            try {

                final Camera.CameraInfo info = new Camera.CameraInfo();

                Camera.getCameraInfo( i, info );

                if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                    return i;
                }
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }

        return -1;
    }


    public int getBackCameraId() {

        return this.backCameraId;
    }


    public int getFrontCameraId() {

        return this.frontCameraId;
    }


    public boolean isAutoFocusOnly() {

        return this.autoFocusOnly;
    }


    public boolean isLargeScreen() {

        return this.largeScreen;
    }


    public boolean areFocusAreasAllowed() {

        return this.focusAreasAllowed;
    }


    public boolean isMacroFocusDisabled() {

        return this.macroFocusDisabled;
    }


    public boolean supportsFrontCamera() {

        return this.frontCameraId >= 0;
    }


    /**
     * Returns true for a large screen with medium, tv, high or xhigh density.
     *
     * @param context the context
     *
     * @return the boolean
     */
    private static boolean hasLargeScreen( Context context ) {

        // Only large or xlarge layouts with medium, tv, high or xhigh density count. Other
        // densities, such as low, return false even on a large screen.
        if( (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ) {
            // on a large screen device ...

            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            final int dpi = metrics.densityDpi;

            if( dpi == DisplayMetrics.DENSITY_MEDIUM
                || dpi == DisplayMetrics.DENSITY_TV
                || dpi == DisplayMetrics.DENSITY_HIGH
                || dpi == DisplayMetrics.DENSITY_XHIGH ) {
                return true;
            }
        }

        return false;
    }


    /**
     * Sets the exposure compensation, clamped to the range supported by the camera.
     *
     * @param exposureCompensation the exposure compensation
     */
    protected static void setExposureCompensation( final Camera.Parameters cameraParameter, final float exposureCompensation ) {

        final int minValue     = cameraParameter.getMinExposureCompensation();
        // The value is converted to steps, rounded, then clamped to the camera's range. Example:
        // -1 with step 0.5 gives -2, raised to the minimum if the minimum is higher.
        final int setThisValue =
            Math.min( cameraParameter.getMaxExposureCompensation(), Math.max( minValue, Math.round( exposureCompensation / cameraParameter.getExposureCompensationStep() ) ) );

        cameraParameter.setExposureCompensation( setThisValue );
    }


    /**
     * Sets the highest supported preview fps range whose upper limit does not exceed maxFps.
     *
     * @param maxFps the upper limit for the range
     * @param onlyHighestFps whether both limits are set to the upper limit
     */
    protected static void applyFpsRange( final Camera.Parameters cameraParameter, final int maxFps, final boolean onlyHighestFps ) {

        final List<int[]> supportedPreviewFpsRanges = cameraParameter.getSupportedPreviewFpsRange();

        // Ranges are in fps times 1000. An empty list leaves the current range unchanged.
        if( supportedPreviewFpsRanges.size() == 0 ) {
            return;
        }

        int[] fpsRange = null;

        for( final int[] minMaxFps : supportedPreviewFpsRanges ) {

            // The highest maximum not above maxFps wins, and ties go to the higher
            // minimum. Example: with a limit of 30000 and ranges [15000,30000], [30000,30000] and
            // [7000,60000], the pick is [30000,30000]. If nothing qualifies, nothing is set.
            if( minMaxFps[1] <= maxFps ) {

                if( fpsRange == null ) {
                    fpsRange = minMaxFps;

                    continue;
                }

                if( minMaxFps[1] > fpsRange[1] ) {

                    fpsRange = minMaxFps;
                } //use max

                else if( minMaxFps[1] == fpsRange[1] && minMaxFps[0] > fpsRange[0] ) {

                    fpsRange = minMaxFps;
                } //use max
            }
        }

        if( fpsRange != null ) {

            // When set, this pins both ends to the chosen maximum, giving a fixed frame rate.
            if( onlyHighestFps ) {
                cameraParameter.setPreviewFpsRange( fpsRange[1], fpsRange[1] );
            }
            else {
                cameraParameter.setPreviewFpsRange( fpsRange[0], fpsRange[1] );
            }
        }
    }


    /**
     * Gets flash mode.
     *
     * @param cameraParameter the cameraParameter
     *
     * @return the flash mode
     */
    public String getFlashMode( final Camera.Parameters cameraParameter ) {

        // The disabled flag wins over anything the camera supports.
        if( this.flashDisabled ) {
            return Camera.Parameters.FLASH_MODE_OFF;
        }

        final List<String> modes = cameraParameter.getSupportedFlashModes();

        // Without torch or "on" support, or with no flash list at all, the result is off. Torch is
        // preferred over "on" when both are supported.
        if( modes == null || (!modes.contains( Camera.Parameters.FLASH_MODE_TORCH ) && !modes.contains( "on" )) ) {
            return Camera.Parameters.FLASH_MODE_OFF;
        }

        return modes.contains( Camera.Parameters.FLASH_MODE_TORCH ) ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON;
    }


    public boolean hasFrontCamera() {

        return this.frontCameraId >= 0;
    }


    /**
     * Camera1 delivers preview frames only once a preview surface is attached, so the preview is
     * started only with one.
     */
    public boolean requiresSurface() {

        return true;
    }


}

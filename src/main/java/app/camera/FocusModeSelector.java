/*
 * Narrows a camera's supported focus modes according to a tuner's flags, and turns a mode list
 * into a bitmask built from flag values supplied by Native. filterFocusModes works on a copy, so
 * the caller's list stays as it was. Its output is a list that toFocusFlags can take.
 */
package app.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

import com.belritra.recognition.Native;

import java.util.ArrayList;
import java.util.List;

public class FocusModeSelector {
    private static void removeContinuousVideo( final List<String> list ) {

        // List.remove(Object) drops only the first match, so a mode listed twice would still
        // appear once afterwards.
        list.remove( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO );
    }


    private static void removeMacro( final List<String> list ) {

        list.remove( Camera.Parameters.FOCUS_MODE_MACRO );
    }


    /**
     * Removes the continuous picture focus mode on API level 14 and above.
     *
     * @param list the list
     */
    @TargetApi( Build.VERSION_CODES.ICE_CREAM_SANDWICH )
    private static void removeContinuousPicture( final List<String> list ) {

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {

            list.remove( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
        }
    }


    public static List<String> filterFocusModes(
        final List<String> supportedFocusModes, final CameraParameterTuner tuner ) {

        // The removals below act on this copy and leave the camera-supplied list unchanged.
        final List<String> result = new ArrayList<String>( supportedFocusModes );

        FocusModeSelector.removeContinuousVideo( result );

        if( tuner.isAutoFocusOnly() ) {

            FocusModeSelector.removeContinuousPicture( result );
        }

        if( tuner.isMacroFocusDisabled() ) {

            FocusModeSelector.removeMacro( result );
        }

        return result;
    }


    /**
     * To focus flags int.
     *
     * @param focusModes the focus modes
     *
     * @return the int
     */
    public static int toFocusFlags(
        final List<String> focusModes ) {

        // Each mode that is present ORs in one flag: continuous picture or video (API 14 and
        // above) sets the AUTO flag, auto sets the MANUAL flag, and fixed sets the FIXED flag. An
        // empty list gives 0.
        int result = 0;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (focusModes
            .contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) ||
            focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO )) ) {
            result |= Native.SC_CAMERA_FOCUS_MODE_AUTO_get();
        }

        if( focusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO ) ) {
            result |= Native.SC_CAMERA_FOCUS_MODE_MANUAL_get();
        }

        if( focusModes.contains( Camera.Parameters.FOCUS_MODE_FIXED ) ) {
            result |= Native.SC_CAMERA_FOCUS_MODE_FIXED_get();
        }

        return result;
    }
}

/*
 * Snaps orientation-sensor readings to 0, 90, 180 or 270 degrees and locks a KaraokeActivity to
 * the matching screen orientation, but only while the system auto-rotate setting is on. Readings
 * more than 4 degrees from those angles are ignored. A request is made only when the snapped angle
 * differs from the last one applied. Until the posted Runnable runs, oldOrientation keeps its
 * previous value, so several readings can queue the same request.
 */
package huu.phong.karaokeonline.listener;

import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

import huu.phong.karaokeonline.activities.KaraokeActivity;

public class OrientationListener extends OrientationEventListener {

    /**
     * -1 matches none of the four angles, so the first snapped reading always leads to a request
     * when auto-rotate is on.
     */
    private int oldOrientation = -1;
    /**
     * Tolerance in degrees. The strict less-than means only 86 to 94 snap to 90.
     */
    private static final int THRESHOLD = 5;
    private KaraokeActivity mContext;

    public OrientationListener(KaraokeActivity context) {
        super(context);
        mContext = context;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;  //Unknown if device is face up or down
        }

        int newOrientation;
        //Work out the new orientation, based on the deviation from straight up.
        if(Math.abs(orientation) < THRESHOLD) {
            // Readings run 0 to 359, so only 0 to 4 snap to 0 here. Readings of 355 to 359 match
            // no branch and are ignored.
            newOrientation = 0;
        } else if(Math.abs(orientation - 90) < THRESHOLD) {
            newOrientation = 90;    //Rotated right
        } else if(Math.abs(orientation - 180) < THRESHOLD) {
            newOrientation = 180;
        } else if(Math.abs(orientation - 270) < THRESHOLD) {
            newOrientation = 270;   //Rotated left
        } else {
            return;  //Between positions - ignore
        }

        if(newOrientation != oldOrientation) {
            // The auto-rotate setting is read on every changed angle, with 0 (off) as the default
            // when it is unset. With auto-rotate off, nothing is requested and oldOrientation
            // stays unchanged.
            if (android.provider.Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0) {
                System.out.println("set new orientation " + newOrientation + ", old " + oldOrientation);
                final int code = newOrientation;
                // The orientation change is requested on the UI thread, and oldOrientation is
                // recorded only after the request is made.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (code) {
                            case 0:
                                mContext.setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            case 90:
                                // A sensor reading of 90 maps to reverse landscape, and 270 maps
                                // to plain landscape.
                                mContext.setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                break;
                            case 180:
                                mContext.setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                break;
                            case 270:
                                mContext.setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                            default:
                                break;
                        }
                        oldOrientation = code;
                    }
                });
            }
        }
    }
}

// Stand-in for the Qt (C++) side of the app: Robolectric shadows that answer the native methods
// of ViewSkipper, FiveButtonManager and MediaButtonManager, as Qt's library does on a device.
// Each call is recorded, in order, so that a run can show what reached the Qt side.
package org.qtproject.qt5.android.bindings;

import android.util.Log;

import com.Sellerix.LRM.FiveButtonManager;
import com.Sellerix.LRM.MediaButtonManager;
import com.Sellerix.LRM.ViewSkipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadow method only logs its call under the tag QtSide and appends it, with its arguments
 * written out, to CALLS; no Qt code runs, so whatever the Qt program would do with a call does not
 * happen here.
 */
public class QtSide {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    static void record(String call) {
        Log.i("QtSide", call);
        CALLS.add(call);
    }

    @Implements(ViewSkipper.class)
    public static class ViewSkipperAnswers {
        @Implementation protected static void skipBackToServersView() { record("skipBackToServersView()"); }
        @Implementation protected static void reloadCurrentView() { record("reloadCurrentView()"); }
        @Implementation protected static void retryCameraDetection() { record("retryCameraDetection()"); }
        @Implementation protected static void setTargetEvent(String server) { record("setTargetEvent(" + server + ")"); }
        @Implementation protected static void setCloudEvent(String server) { record("setCloudEvent(" + server + ")"); }
        @Implementation protected static void setTargetArchive(String serverAndArchive) { record("setTargetArchive(" + serverAndArchive + ")"); }
        @Implementation protected static void setPanicFlag(boolean panicFlag) { record("setPanicFlag(" + panicFlag + ")"); }
        @Implementation protected static void forwardCloudToken(String token) { record("forwardCloudToken(" + token + ")"); }
        @Implementation protected static void setSkipTarget(int view, int arg) { record("setSkipTarget(" + view + ", " + arg + ")"); }
    }

    @Implements(FiveButtonManager.class)
    public static class FiveButtonAnswers {
        @Implementation protected static void buttonPressed(int button) { record("buttonPressed(" + button + ")"); }
        @Implementation protected static void buttonReleased(int button) { record("buttonReleased(" + button + ")"); }
    }

    @Implements(MediaButtonManager.class)
    public static class MediaButtonAnswers {
        @Implementation protected static void mediaKeyPressed(int keyCode) { record("mediaKeyPressed(" + keyCode + ")"); }
        @Implementation protected static void mediaKeyReleased(int keyCode) { record("mediaKeyReleased(" + keyCode + ")"); }
    }
}

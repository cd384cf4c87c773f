/*
 * Declares static native methods with no Java bodies; calling one before its native implementation
 * is bound throws UnsatisfiedLinkError.
 */
package com.Sellerix.LRM;

public class ViewSkipper {

    static public native void skipBackToServersView();
    static public native void reloadCurrentView();
    static public native void retryCameraDetection();
    static public native void setTargetEvent(String server);
    static public native void setCloudEvent(String server);
    static public native void setTargetArchive(String serverAndArchive);
    static public native void setPanicFlag(boolean panicFlag);
    static public native void forwardCloudToken(String token);
    static public native void setSkipTarget(int view, int arg);
}

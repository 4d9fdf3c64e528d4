/*
 * Reports how many seconds have passed since the last user input event, using a JNA binding to a
 * native function of the ApplicationServices framework.
 */
package com.fenmefen.filenx;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class MacOSX {

    public static interface ApplicationServices extends Library {

        public ApplicationServices INSTANCE = (ApplicationServices) Native.loadLibrary("ApplicationServices", ApplicationServices.class);

        public double CGEventSourceSecondsSinceLastEventType(int state, int type);

    }

    public static double getUserIdle() {

        return ApplicationServices.INSTANCE.CGEventSourceSecondsSinceLastEventType(0, ~0); // kCGAnyInputEventType
    }
}

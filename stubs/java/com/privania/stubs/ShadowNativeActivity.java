/*
 * Stand-in for the NativeActivity host: a Robolectric shadow of android.app.NativeActivity whose
 * onCreate does the Java part of the real one (a content view standing for the native surface,
 * then Activity.onCreate) and loads no native code, since the real one needs Android's dex class
 * loader. The subclass's own onCreate runs unchanged around it.
 */
package com.privania.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        View surface = new View(realActivity);
        surface.setFocusable(true);
        realActivity.setContentView(surface);
        surface.requestFocus();
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}

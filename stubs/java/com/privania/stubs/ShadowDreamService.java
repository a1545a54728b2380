/*
 * Stand-in for the part of Android's dream host that gives a DreamService its window: the system
 * hands a dream a window before it calls onAttachedToWindow, but Robolectric gives it none. This
 * shadow of android.service.dreams.DreamService gives the dream a window of its own, with the dream
 * as its callback, and does nothing more.
 */
package com.privania.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.service.dreams.DreamService;
import android.view.Window;

import com.android.internal.policy.PhoneWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

@Implements(DreamService.class)
public class ShadowDreamService extends ShadowService {
    @RealObject private DreamService realDream;

    @Implementation
    protected Window getWindow() {
        DreamServiceReflector dream = reflector(DreamServiceReflector.class, realDream);
        if (dream.getWindow() == null) {
            Window window = new PhoneWindow(realDream);
            window.setCallback(realDream);
            dream.setWindow(window);
        }
        return dream.getWindow();
    }

    @ForType(DreamService.class)
    interface DreamServiceReflector {
        @Accessor("mWindow")
        Window getWindow();

        @Accessor("mWindow")
        void setWindow(Window window);
    }
}

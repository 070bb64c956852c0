// Stand-in for the MoPub mediation SDK: the view helper the Belvovik banner adapter uses.
package com.mopub.common.util;

import android.view.View;
import android.view.ViewGroup;

public final class Views {
    private Views() {
    }

    /** Removes the view from its parent, if it has one. */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}

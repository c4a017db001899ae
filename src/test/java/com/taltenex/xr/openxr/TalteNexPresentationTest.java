/*
 * Shows a TalteNexPresentation on an added external display and checks the layout it is given. The
 * presentation moves that layout into its own R.id.container view, whose context belongs to that
 * display, and dismiss leaves the layout with no parent.
 */
package com.taltenex.xr.openxr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.taltenex.xr.openxr_loader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class TalteNexPresentationTest {
    @Test
    public void thePresentationHoldsTheLayoutUntilDismissed() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The Robolectric qualifier string makes a 3840 by 1080 dp mdpi display, and addDisplay
        // returns the new display's id.
        int id = ShadowDisplayManager.addDisplay("w3840dp-h1080dp-mdpi", Display.TYPE_EXTERNAL);
        Display display = activity.getSystemService(DisplayManager.class).getDisplay(id);
        FrameLayout layout = new FrameLayout(activity);
        // The layout gets a parent first. Android's addView refuses a child that already has a
        // parent, so showing the presentation has to detach it.
        new FrameLayout(activity).addView(layout);

        TalteNexPresentation presentation = new TalteNexPresentation(activity, display, layout);
        presentation.show();
        View container = (View) layout.getParent();
        assertEquals(R.id.container, container.getId());
        // The container's context is tied to the added display's id rather than the activity's
        // display.
        assertEquals(id, container.getContext().getDisplay().getDisplayId());

        presentation.dismiss();
        // After dismiss the layout has no parent at all; it is not put back into its first
        // FrameLayout.
        assertNull(layout.getParent());
    }
}

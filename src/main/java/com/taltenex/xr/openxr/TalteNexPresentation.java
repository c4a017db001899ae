/*
 * Shows a shared FrameLayout on a secondary display as a Presentation dialog. The layout is moved
 * into this dialog's own container on creation and taken back out on dismissal. Both steps detach
 * the layout from whatever parent it has, so the same view can move between this dialog and
 * another window.
 */
package com.taltenex.xr.openxr;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.taltenex.xr.openxr_loader.R;

public class TalteNexPresentation extends Presentation
{
    private final FrameLayout frameLayout;

    public TalteNexPresentation(Context outerContext,
                              Display display,
                              FrameLayout frameLayout) {
        super(outerContext, display);
        this.frameLayout = frameLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation_unity_player);

        FrameLayout container = findViewById(R.id.container);
        // A view can have only one parent, so it is removed from any previous container first;
        // addView would otherwise throw.
        tryRemoveParent();
        Log.d("TalteNexXR", "create TalteNexPresentation!");
        container.addView(frameLayout);

        Log.d("TalteNexXR", "add frameLayout to view!");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Log.d("TalteNexXR", "dismiss TalteNexPresentation!");

        // Detaching after dismissal lets a new presentation adopt the same layout.
        tryRemoveParent();
    }

    private void tryRemoveParent()
    {
        if(frameLayout == null)
            return;

        ViewParent viewParent = frameLayout.getParent();
        if(viewParent == null)
            return;

        if(viewParent instanceof ViewGroup)
        {
            ViewGroup parent = (ViewGroup)viewParent;
            parent.removeView(frameLayout);
        }
    }
}

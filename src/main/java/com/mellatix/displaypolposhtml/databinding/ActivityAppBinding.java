/*
 * Gives typed access to the views of the activity_app layout. Both inflate overloads inflate the
 * layout without attaching it, add the root to the parent only when asked, and pass the root to
 * bind. bind looks up each required child by ID in field order. It either returns a binding
 * holding the root and all eight views or throws, naming the first ID it could not find. An
 * instance holds only the views it was built with, so it lives as long as that view tree.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;

/**
 * Binds activity_app: the kiosk status, a message and six buttons, all required.
 */
public final class ActivityAppBinding implements ViewBinding {
    /**
     * Kept private and reached through getRoot, the ViewBinding accessor, which narrows the return
     * type to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnAction1;

    @NonNull
    public final Button btnAction2;

    @NonNull
    public final Button btnAction3;

    @NonNull
    public final Button btnBackToMain;

    @NonNull
    public final Button btnExitKiosk;

    @NonNull
    public final Button btnShowToast;

    @NonNull
    public final TextView tvKioskStatus;

    @NonNull
    public final TextView tvMessage;

    /**
     * Private so that instances come only from bind, after every view has been found non-null.
     */
    private ActivityAppBinding(@NonNull LinearLayout rootView,
            @NonNull Button btnAction1,
            @NonNull Button btnAction2,
            @NonNull Button btnAction3,
            @NonNull Button btnBackToMain,
            @NonNull Button btnExitKiosk,
            @NonNull Button btnShowToast,
            @NonNull TextView tvKioskStatus,
            @NonNull TextView tvMessage) {
        this.rootView = rootView;
        this.btnAction1 = btnAction1;
        this.btnAction2 = btnAction2;
        this.btnAction3 = btnAction3;
        this.btnBackToMain = btnBackToMain;
        this.btnExitKiosk = btnExitKiosk;
        this.btnShowToast = btnShowToast;
        this.tvKioskStatus = tvKioskStatus;
        this.tvMessage = tvMessage;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAppBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from one and is left unattached.
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout params; attaching is done after inflation, so bind gets
     * the inflated root. A true attachToParent with a null parent throws.
     */
    @NonNull
    public static ActivityAppBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_app, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityAppBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so its last value is still in scope after a break
        // and can name the failed lookup.
        int id;
        // id holds the first ID whose lookup returned null.
        missingId:
        {
            // Lookups run in field order and stop at the first null: if both btnAction1 and
            // tvMessage are absent, only btnAction1 is reported.
            id = R.id.btnAction1;
            Button btnAction1 = ViewBindings.findChildViewById(rootView, id);
            if (btnAction1 == null) {
                break missingId;
            }

            id = R.id.btnAction2;
            Button btnAction2 = ViewBindings.findChildViewById(rootView, id);
            if (btnAction2 == null) {
                break missingId;
            }

            id = R.id.btnAction3;
            Button btnAction3 = ViewBindings.findChildViewById(rootView, id);
            if (btnAction3 == null) {
                break missingId;
            }

            id = R.id.btnBackToMain;
            Button btnBackToMain = ViewBindings.findChildViewById(rootView, id);
            if (btnBackToMain == null) {
                break missingId;
            }

            id = R.id.btnExitKiosk;
            Button btnExitKiosk = ViewBindings.findChildViewById(rootView, id);
            if (btnExitKiosk == null) {
                break missingId;
            }

            id = R.id.btnShowToast;
            Button btnShowToast = ViewBindings.findChildViewById(rootView, id);
            if (btnShowToast == null) {
                break missingId;
            }

            id = R.id.tvKioskStatus;
            TextView tvKioskStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvKioskStatus == null) {
                break missingId;
            }

            id = R.id.tvMessage;
            TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
            if (tvMessage == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws ClassCastException.
            return new ActivityAppBinding((LinearLayout) rootView, btnAction1, btnAction2, btnAction3, btnBackToMain, btnExitKiosk, btnShowToast, tvKioskStatus, tvMessage);
        }
        // getResourceName gives the full name in the form package:id/entry, so the message names
        // the view, e.g. id/btnExitKiosk, instead of a bare integer; it throws
        // Resources.NotFoundException for an ID those resources do not hold.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing required view surfaces as a NullPointerException, which keeps the @NonNull
        // contract of the fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

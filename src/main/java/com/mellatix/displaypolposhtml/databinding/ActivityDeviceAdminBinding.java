/*
 * Wraps the activity_device_admin layout so callers read its four buttons and two text views from
 * final fields. inflate always inflates the layout detached, attaches it to the parent only on
 * request, then calls bind. bind searches the root for each ID in turn and builds the binding only
 * when all six views are present. Otherwise it throws with the resource name of the first absent
 * one.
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
 * Binds activity_device_admin: the admin status, the capabilities text and the four buttons.
 * All six views are required.
 */
public final class ActivityDeviceAdminBinding implements ViewBinding {
    /**
     * Exposed through getRoot, narrowed to LinearLayout; the cast in bind enforces that type.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnCheckStatus;

    @NonNull
    public final Button btnDisableAdmin;

    @NonNull
    public final Button btnEnableAdmin;

    @NonNull
    public final Button btnGoToKiosk;

    @NonNull
    public final TextView tvCapabilities;

    @NonNull
    public final TextView tvStatus;

    /**
     * Reached only from bind, so every argument has already passed its null check.
     */
    private ActivityDeviceAdminBinding(@NonNull LinearLayout rootView,
            @NonNull Button btnCheckStatus,
            @NonNull Button btnDisableAdmin,
            @NonNull Button btnEnableAdmin,
            @NonNull Button btnGoToKiosk,
            @NonNull TextView tvCapabilities,
            @NonNull TextView tvStatus) {
        this.rootView = rootView;
        this.btnCheckStatus = btnCheckStatus;
        this.btnDisableAdmin = btnDisableAdmin;
        this.btnEnableAdmin = btnEnableAdmin;
        this.btnGoToKiosk = btnGoToKiosk;
        this.tvCapabilities = tvCapabilities;
        this.tvStatus = tvStatus;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDeviceAdminBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as passing a null parent and false: the root is inflated detached, with no parent
        // layout params.
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout params; attaching is done after inflation, so bind gets
     * the inflated root. A true attachToParent with a null parent throws.
     */
    @NonNull
    public static ActivityDeviceAdminBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_device_admin, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityDeviceAdminBinding bind(@NonNull View rootView) {
        // Assigned before each lookup, so when a break leaves the block it holds exactly the ID
        // that failed.
        int id;
        // id holds the first ID whose lookup returned null.
        missingId:
        {
            // Order matters only for the error: if btnCheckStatus and tvStatus are both absent,
            // the message names btnCheckStatus.
            id = R.id.btnCheckStatus;
            Button btnCheckStatus = ViewBindings.findChildViewById(rootView, id);
            if (btnCheckStatus == null) {
                break missingId;
            }

            id = R.id.btnDisableAdmin;
            Button btnDisableAdmin = ViewBindings.findChildViewById(rootView, id);
            if (btnDisableAdmin == null) {
                break missingId;
            }

            id = R.id.btnEnableAdmin;
            Button btnEnableAdmin = ViewBindings.findChildViewById(rootView, id);
            if (btnEnableAdmin == null) {
                break missingId;
            }

            id = R.id.btnGoToKiosk;
            Button btnGoToKiosk = ViewBindings.findChildViewById(rootView, id);
            if (btnGoToKiosk == null) {
                break missingId;
            }

            id = R.id.tvCapabilities;
            TextView tvCapabilities = ViewBindings.findChildViewById(rootView, id);
            if (tvCapabilities == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws ClassCastException.
            return new ActivityDeviceAdminBinding((LinearLayout) rootView, btnCheckStatus, btnDisableAdmin, btnEnableAdmin, btnGoToKiosk, tvCapabilities, tvStatus);
        }
        // The integer ID is turned into its resource name for the message; an ID unknown to these
        // resources makes getResourceName throw NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown rather than returning null, so callers never see a binding with a missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Gives typed access to the server settings dialog layout, whose root is a CardView. It exposes
 * twelve children: three CardViews used as buttons, one CheckBox, six EditText fields, a plain
 * status View and a status TextView. Both inflate overloads inflate
 * R.layout.dialog_server_settings and end in bind. bind checks the twelve ids in declaration order
 * and constructs the binding only if all of them are present. A missing view stops the search at
 * once and is reported by its resource name in a NullPointerException. Reading, validating or
 * saving the field values is left to whatever code holds the binding.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;

public final class DialogServerSettingsBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    @NonNull
    public final CardView btnCancel;

    @NonNull
    public final CardView btnConnect;

    @NonNull
    public final CardView btnDisconnect;

    @NonNull
    public final CheckBox cbAutoConnect;

    @NonNull
    public final EditText etAdsInterval;

    @NonNull
    public final EditText etApiKey;

    @NonNull
    public final EditText etMerchantName;

    @NonNull
    public final EditText etPosName;

    @NonNull
    public final EditText etServerUrl;

    @NonNull
    public final EditText etSlidingInterval;

    @NonNull
    public final View statusIndicator;

    @NonNull
    public final TextView tvConnectionStatus;

    /**
     * Private, so every instance comes from bind with all twelve references already checked as
     * non-null.
     */
    private DialogServerSettingsBinding(@NonNull CardView rootView, @NonNull CardView btnCancel,
            @NonNull CardView btnConnect, @NonNull CardView btnDisconnect,
            @NonNull CheckBox cbAutoConnect, @NonNull EditText etAdsInterval,
            @NonNull EditText etApiKey, @NonNull EditText etMerchantName,
            @NonNull EditText etPosName, @NonNull EditText etServerUrl,
            @NonNull EditText etSlidingInterval, @NonNull View statusIndicator,
            @NonNull TextView tvConnectionStatus) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnConnect = btnConnect;
        this.btnDisconnect = btnDisconnect;
        this.cbAutoConnect = cbAutoConnect;
        this.etAdsInterval = etAdsInterval;
        this.etApiKey = etApiKey;
        this.etMerchantName = etMerchantName;
        this.etPosName = etPosName;
        this.etServerUrl = etServerUrl;
        this.etSlidingInterval = etSlidingInterval;
        this.statusIndicator = statusIndicator;
        this.tvConnectionStatus = tvConnectionStatus;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogServerSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogServerSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so that the returned root is the CardView itself. Attachment, if
        // requested, happens on the next line.
        View root = inflater.inflate(R.layout.dialog_server_settings, parent, false);
        // A true attachToParent with a null parent fails here, before bind runs.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static DialogServerSettingsBinding bind(@NonNull View rootView) {
        // Records each id just before its lookup, so the error path can report which one failed.
        int id;
        // Each null result breaks out of this labeled block. Only a complete set of twelve views
        // reaches the constructor call.
        missingId:
        {
            id = R.id.btnCancel;
            CardView btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnConnect;
            CardView btnConnect = ViewBindings.findChildViewById(rootView, id);
            if (btnConnect == null) {
                break missingId;
            }

            id = R.id.btnDisconnect;
            CardView btnDisconnect = ViewBindings.findChildViewById(rootView, id);
            if (btnDisconnect == null) {
                break missingId;
            }

            id = R.id.cbAutoConnect;
            CheckBox cbAutoConnect = ViewBindings.findChildViewById(rootView, id);
            if (cbAutoConnect == null) {
                break missingId;
            }

            id = R.id.etAdsInterval;
            EditText etAdsInterval = ViewBindings.findChildViewById(rootView, id);
            if (etAdsInterval == null) {
                break missingId;
            }

            id = R.id.etApiKey;
            EditText etApiKey = ViewBindings.findChildViewById(rootView, id);
            if (etApiKey == null) {
                break missingId;
            }

            id = R.id.etMerchantName;
            EditText etMerchantName = ViewBindings.findChildViewById(rootView, id);
            if (etMerchantName == null) {
                break missingId;
            }

            id = R.id.etPosName;
            EditText etPosName = ViewBindings.findChildViewById(rootView, id);
            if (etPosName == null) {
                break missingId;
            }

            id = R.id.etServerUrl;
            EditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
            if (etServerUrl == null) {
                break missingId;
            }

            id = R.id.etSlidingInterval;
            EditText etSlidingInterval = ViewBindings.findChildViewById(rootView, id);
            if (etSlidingInterval == null) {
                break missingId;
            }

            // Found as a generic View, so this lookup succeeds whatever concrete view type the
            // layout uses for this id.
            id = R.id.statusIndicator;
            View statusIndicator = ViewBindings.findChildViewById(rootView, id);
            if (statusIndicator == null) {
                break missingId;
            }

            id = R.id.tvConnectionStatus;
            TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvConnectionStatus == null) {
                break missingId;
            }

            // The cast to CardView fails with ClassCastException if the view given to bind is not
            // the dialog's CardView root.
            return new DialogServerSettingsBinding((CardView) rootView, btnCancel, btnConnect,
                    btnDisconnect, cbAutoConnect, etAdsInterval, etApiKey, etMerchantName, etPosName,
                    etServerUrl, etSlidingInterval, statusIndicator, tvConnectionStatus);
        }
        // Example: if etApiKey is missing, id still equals R.id.etApiKey from the failed lookup,
        // and that id's full resource name is appended to the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

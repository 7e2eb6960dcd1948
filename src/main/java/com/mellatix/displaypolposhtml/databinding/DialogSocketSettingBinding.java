/*
 * Gives the socket settings dialog typed handles on its three clickable cards, the auto-connect
 * checkbox and the two text fields. inflate produces a detached root, attaches it only when asked
 * and always passes it to bind. bind resolves the six children one ID at a time and throws on the
 * first absent one, naming it. SocketSettingDialog uses the no-parent inflate and sets the root as
 * its content view.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;

/**
 * Binds dialog_socket_setting. As in dialog_server_settings, the root and the three buttons are
 * CardViews; all six views are required.
 */
public final class DialogSocketSettingBinding implements ViewBinding {
    /**
     * Returned by getRoot as a CardView; the cast in bind rejects any other root type.
     */
    @NonNull
    private final CardView rootView;

    @NonNull
    public final CardView btnCancel;

    @NonNull
    public final CardView btnConnect;

    @NonNull
    public final CardView btnDisconnect;

    @NonNull
    public final CheckBox checkAutoConnect;

    @NonNull
    public final EditText etServerIp;

    @NonNull
    public final EditText etServerPort;

    /**
     * Only bind calls this, once every child is known to be non-null.
     */
    private DialogSocketSettingBinding(@NonNull CardView rootView,
            @NonNull CardView btnCancel,
            @NonNull CardView btnConnect,
            @NonNull CardView btnDisconnect,
            @NonNull CheckBox checkAutoConnect,
            @NonNull EditText etServerIp,
            @NonNull EditText etServerPort) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnConnect = btnConnect;
        this.btnDisconnect = btnDisconnect;
        this.checkAutoConnect = checkAutoConnect;
        this.etServerIp = etServerIp;
        this.etServerPort = etServerPort;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSocketSettingBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means the root is inflated without parent layout params and stays
        // detached.
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout params; attaching is done after inflation, so bind gets
     * the inflated root. A true attachToParent with a null parent throws.
     */
    @NonNull
    public static DialogSocketSettingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_socket_setting, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static DialogSocketSettingBinding bind(@NonNull View rootView) {
        // Lives outside the labelled block so that, after a break, it still names the lookup that
        // returned null.
        int id;
        // id holds the first ID whose lookup returned null.
        missingId:
        {
            // The first missing ID in this order is the one reported; the lookups after it are
            // never attempted.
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

            id = R.id.checkAutoConnect;
            CheckBox checkAutoConnect = ViewBindings.findChildViewById(rootView, id);
            if (checkAutoConnect == null) {
                break missingId;
            }

            id = R.id.etServerIp;
            EditText etServerIp = ViewBindings.findChildViewById(rootView, id);
            if (etServerIp == null) {
                break missingId;
            }

            id = R.id.etServerPort;
            EditText etServerPort = ViewBindings.findChildViewById(rootView, id);
            if (etServerPort == null) {
                break missingId;
            }

            // The root must be a CardView, or this cast throws ClassCastException.
            return new DialogSocketSettingBinding((CardView) rootView, btnCancel, btnConnect, btnDisconnect, checkAutoConnect, etServerIp, etServerPort);
        }
        // getResourceName maps the int ID to a name such as package:id/etServerPort for the
        // message, and throws NotFoundException if these resources lack the ID.
        String missingId = rootView.getResources().getResourceName(id);
        // Unchecked, so a layout that lost a required view fails at bind rather than later at
        // first use.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Holds typed references to the nine child views of the main activity layout, whose root is a
 * FrameLayout. Callers either use inflate, which inflates R.layout.activity_main and passes the
 * new root to bind, or call bind on a view they have already inflated. bind looks up each required
 * child by id in a fixed order. It builds the binding only when every lookup succeeds; otherwise
 * it throws, naming the first id that was not found. The fields are final and set once in the
 * private constructor, so a binding keeps pointing at the same views for its whole life.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout btnExitLockScreen;

    @NonNull
    public final LinearLayout btnLockScreen;

    @NonNull
    public final LinearLayout btnServerSetting;

    @NonNull
    public final LinearLayout btnSocketSetting;

    @NonNull
    public final RecyclerView folderRecyclerView;

    @NonNull
    public final ImageView imgDown;

    @NonNull
    public final ImageView imgUp;

    @NonNull
    public final CardView menuContainer;

    @NonNull
    public final WebView webView;

    /**
     * The constructor is private, so the only way to get an instance is through bind, after all
     * nine views have been found.
     */
    private ActivityMainBinding(@NonNull FrameLayout rootView,
            @NonNull LinearLayout btnExitLockScreen,
            @NonNull LinearLayout btnLockScreen,
            @NonNull LinearLayout btnServerSetting,
            @NonNull LinearLayout btnSocketSetting,
            @NonNull RecyclerView folderRecyclerView,
            @NonNull ImageView imgDown,
            @NonNull ImageView imgUp,
            @NonNull CardView menuContainer,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.btnExitLockScreen = btnExitLockScreen;
        this.btnLockScreen = btnLockScreen;
        this.btnServerSetting = btnServerSetting;
        this.btnSocketSetting = btnSocketSetting;
        this.folderRecyclerView = folderRecyclerView;
        this.imgDown = imgDown;
        this.imgUp = imgUp;
        this.menuContainer = menuContainer;
        this.webView = webView;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so the layout params on the XML root are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attach set to false and attaches by hand below. That way root is
        // the inflated view itself rather than parent, and bind needs the layout root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, because it is dereferenced here.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id always holds the last id tried, so after a break it names exactly the view that was
        // missing.
        int id;
        // Any failed lookup breaks out of this labeled block to the error path below. The return
        // inside is reached only when all nine lookups succeed.
        missingId:
        {
            id = R.id.btnExitLockScreen;
            LinearLayout btnExitLockScreen = ViewBindings.findChildViewById(rootView, id);
            if (btnExitLockScreen == null) {
                break missingId;
            }

            id = R.id.btnLockScreen;
            LinearLayout btnLockScreen = ViewBindings.findChildViewById(rootView, id);
            if (btnLockScreen == null) {
                break missingId;
            }

            id = R.id.btnServerSetting;
            LinearLayout btnServerSetting = ViewBindings.findChildViewById(rootView, id);
            if (btnServerSetting == null) {
                break missingId;
            }

            id = R.id.btnSocketSetting;
            LinearLayout btnSocketSetting = ViewBindings.findChildViewById(rootView, id);
            if (btnSocketSetting == null) {
                break missingId;
            }

            id = R.id.folderRecyclerView;
            RecyclerView folderRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (folderRecyclerView == null) {
                break missingId;
            }

            // Layout ids with underscores map to camel-case fields, so img_down is stored as
            // imgDown and img_up as imgUp.
            id = R.id.img_down;
            ImageView imgDown = ViewBindings.findChildViewById(rootView, id);
            if (imgDown == null) {
                break missingId;
            }

            id = R.id.img_up;
            ImageView imgUp = ViewBindings.findChildViewById(rootView, id);
            if (imgUp == null) {
                break missingId;
            }

            id = R.id.menuContainer;
            CardView menuContainer = ViewBindings.findChildViewById(rootView, id);
            if (menuContainer == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // The cast assumes the layout root is a FrameLayout. A root of another type throws
            // ClassCastException here, even though every child was found.
            return new ActivityMainBinding((FrameLayout) rootView, btnExitLockScreen,
                    btnLockScreen, btnServerSetting, btnSocketSetting, folderRecyclerView, imgDown,
                    imgUp, menuContainer, webView);
        }
        // Example: if menuContainer is absent, id equals R.id.menuContainer at the break, and
        // getResourceName gives its full name in package:type/entry form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means a caller never receives a binding with some
        // fields unset.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

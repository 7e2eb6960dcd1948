/*
 * Binds the item_video layout, a FrameLayout whose single required child is a TextureView. inflate
 * inflates R.layout.item_video unattached, adds it to parent only when asked, and returns bind on
 * the new root. bind throws a NullPointerException naming textureView if that child is absent.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;

public final class ItemVideoBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextureView textureView;

    /**
     * Private, so a binding exists only after bind has found the TextureView.
     */
    private ItemVideoBinding(@NonNull FrameLayout rootView, @NonNull TextureView textureView) {
        this.rootView = rootView;
        this.textureView = textureView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_video, parent, false);
        // parent is dereferenced when attachToParent is true, so it must not be null in that case.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ItemVideoBinding bind(@NonNull View rootView) {
        int id;
        // With only one lookup, a break here can only mean textureView was not found.
        missingId:
        {
            id = R.id.textureView;
            TextureView textureView = ViewBindings.findChildViewById(rootView, id);
            if (textureView == null) {
                break missingId;
            }

            // The cast requires the layout root to be a FrameLayout. Another root type throws
            // ClassCastException even though textureView was found.
            return new ItemVideoBinding((FrameLayout) rootView, textureView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

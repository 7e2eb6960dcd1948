/*
 * Gives typed access to the image_item layout: a RelativeLayout holding an image RecyclerView with
 * a left and a right ImageView. inflate inflates R.layout.image_item without attaching it,
 * optionally adds it to parent, and then calls bind. bind looks up the three children in order and
 * throws a NullPointerException naming the first id that is missing.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;

public final class ImageItemBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final RecyclerView imageRecyclerView;

    /**
     * Taken from id img_left. The field name drops the underscore; imgRight maps from img_right
     * the same way.
     */
    @NonNull
    public final ImageView imgLeft;

    @NonNull
    public final ImageView imgRight;

    private ImageItemBinding(@NonNull RelativeLayout rootView,
            @NonNull RecyclerView imageRecyclerView, @NonNull ImageView imgLeft,
            @NonNull ImageView imgRight) {
        this.rootView = rootView;
        this.imageRecyclerView = imageRecyclerView;
        this.imgLeft = imgLeft;
        this.imgRight = imgRight;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ImageItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImageItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflated unattached, so root is the item view itself and can be handed straight
        // to bind.
        View root = inflater.inflate(R.layout.image_item, parent, false);
        // parent must be non-null whenever attachToParent is true.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ImageItemBinding bind(@NonNull View rootView) {
        int id;
        // A missing child breaks to the error path, which reports the id that was in id at that
        // moment.
        missingId:
        {
            id = R.id.imageRecyclerView;
            RecyclerView imageRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (imageRecyclerView == null) {
                break missingId;
            }

            id = R.id.img_left;
            ImageView imgLeft = ViewBindings.findChildViewById(rootView, id);
            if (imgLeft == null) {
                break missingId;
            }

            id = R.id.img_right;
            ImageView imgRight = ViewBindings.findChildViewById(rootView, id);
            if (imgRight == null) {
                break missingId;
            }

            // Built only after all three lookups have returned non-null views.
            return new ImageItemBinding((RelativeLayout) rootView, imageRecyclerView, imgLeft,
                    imgRight);
        }
        // Example: if img_right is missing, the exception message ends with that id's full
        // resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

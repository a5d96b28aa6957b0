/*
 * Gives typed access to the activity_rationale layout: a ScrollView root holding a close button
 * and a text view. inflate builds the tree and passes its root to bind, which throws if either
 * child is missing. So an instance always has both fields set.
 */
package uk.dravifen.glucose.healthbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.dravifen.glucose.healthbridge.R;

public final class ActivityRationaleBinding implements ViewBinding {
    private final ScrollView rootView;

    public final Button btnClose;

    public final TextView tvRationale;

    /**
     * Private, so instances come only from bind, after both views have been found.
     */
    private ActivityRationaleBinding(ScrollView rootView, Button btnClose, TextView tvRationale) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.tvRationale = tvRationale;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityRationaleBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityRationaleBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToParent is applied by hand after inflating. The View passed to bind is therefore
        // always the layout root, never the parent.
        View root = inflater.inflate(R.layout.activity_rationale, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityRationaleBinding bind(View rootView) {
        // Leaves the block at the first missing view, whose id is then reported.
        int id;
        missingId: {
            // btnClose is checked first, so if both views are missing the error names btnClose.
            id = R.id.btnClose;
            Button btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.tvRationale;
            TextView tvRationale = ViewBindings.findChildViewById(rootView, id);
            if (tvRationale == null) {
                break missingId;
            }

            // Throws a ClassCastException if the layout root is not a ScrollView.
            return new ActivityRationaleBinding((ScrollView) rootView, btnClose, tvRationale);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Gives typed access to the dialog_settings layout: a LinearLayout root holding two text inputs.
 * inflate builds the tree and passes its root to bind. bind throws, naming the id, if either input
 * is missing, so both fields are non-null on any instance.
 */
package uk.dravifen.glucose.healthbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.dravifen.glucose.healthbridge.R;

public final class DialogSettingsBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final EditText etClientId;

    public final EditText etSecret;

    /**
     * Private, so bind is the only caller and has checked both inputs for null.
     */
    private DialogSettingsBinding(LinearLayout rootView, EditText etClientId, EditText etSecret) {
        this.rootView = rootView;
        this.etClientId = etClientId;
        this.etSecret = etSecret;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogSettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching and adds the root to parent only when attachToParent is true.
        // This keeps the layout root, not the parent, as the value passed to bind.
        View root = inflater.inflate(R.layout.dialog_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogSettingsBinding bind(View rootView) {
        // Leaves the block at the first missing view, whose id is then reported.
        int id;
        missingId: {
            // etClientId is looked up first, so with both inputs absent the error names
            // etClientId.
            id = R.id.etClientId;
            EditText etClientId = ViewBindings.findChildViewById(rootView, id);
            if (etClientId == null) {
                break missingId;
            }

            id = R.id.etSecret;
            EditText etSecret = ViewBindings.findChildViewById(rootView, id);
            if (etSecret == null) {
                break missingId;
            }

            // The cast requires the layout root to be a LinearLayout, or a ClassCastException is
            // thrown.
            return new DialogSettingsBinding((LinearLayout) rootView, etClientId, etSecret);
        }
        // Turns the failed id into its full resource name, such as
        // uk.dravifen.glucose.healthbridge:id/etSecret, so the NullPointerException names the
        // missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Gives typed access to the views of the activity_health_sync layout, whose root is a ScrollView.
 * Callers get an instance from inflate, which inflates the layout and hands its root to bind, or
 * from bind directly on a tree that is already inflated. bind looks up each required child by id
 * in a fixed order and throws on the first one that is absent. So once an instance exists, every
 * public field refers to a non-null view.
 */
package uk.dravifen.glucose.healthbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.dravifen.glucose.healthbridge.R;

public final class ActivityHealthSyncBinding implements ViewBinding {
    /**
     * The layout root. getRoot returns it with its concrete ScrollView type rather than as a plain
     * View.
     */
    private final ScrollView rootView;

    public final Button btnBack;

    public final Button btnGrant;

    public final Button btnSettings;

    public final Button btnSyncNow;

    public final ProgressBar progressBar;

    public final Switch switchLive;

    public final TextView tvAvailability;

    public final TextView tvBackfill;

    public final TextView tvLastSync;

    public final TextView tvLiveState;

    public final TextView tvPermissions;

    public final TextView tvReport;

    public final TextView tvToken;

    /**
     * Private, so bind is the only way to build an instance, and bind has already checked every
     * argument for null.
     */
    private ActivityHealthSyncBinding(ScrollView rootView, Button btnBack, Button btnGrant,
            Button btnSettings, Button btnSyncNow, ProgressBar progressBar, Switch switchLive,
            TextView tvAvailability, TextView tvBackfill, TextView tvLastSync, TextView tvLiveState,
            TextView tvPermissions, TextView tvReport, TextView tvToken) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnGrant = btnGrant;
        this.btnSettings = btnSettings;
        this.btnSyncNow = btnSyncNow;
        this.progressBar = progressBar;
        this.switchLive = switchLive;
        this.tvAvailability = tvAvailability;
        this.tvBackfill = tvBackfill;
        this.tvLastSync = tvLastSync;
        this.tvLiveState = tvLiveState;
        this.tvPermissions = tvPermissions;
        this.tvReport = tvReport;
        this.tvToken = tvToken;
    }

    /**
     * Narrows the interface's View return type to ScrollView, so callers can use it as a
     * ScrollView without casting.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and does not attach, so the caller must add getRoot to a window or
     * container itself.
     */
    public static ActivityHealthSyncBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityHealthSyncBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToRoot set to false, so the returned View is the layout root
        // and not the parent. Attaching is done by hand below, so bind receives the layout root in
        // both cases.
        View root = inflater.inflate(R.layout.activity_health_sync, parent, false);
        // If attachToParent is true but parent is null, addView throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks the thirteen required children in the order of the fields. A layout that lacks
     * several of them reports only the first: if both tvBackfill and tvToken were absent, the
     * message names tvBackfill.
     */
    public static ActivityHealthSyncBinding bind(View rootView) {
        // Leaves the block at the first missing view, whose id is then reported.
        int id;
        missingId: {
            // id is set before each lookup, so when the block is left it still holds the id that
            // failed.
            id = R.id.btnBack;
            Button btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnGrant;
            Button btnGrant = ViewBindings.findChildViewById(rootView, id);
            if (btnGrant == null) {
                break missingId;
            }

            id = R.id.btnSettings;
            Button btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) {
                break missingId;
            }

            id = R.id.btnSyncNow;
            Button btnSyncNow = ViewBindings.findChildViewById(rootView, id);
            if (btnSyncNow == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.switchLive;
            Switch switchLive = ViewBindings.findChildViewById(rootView, id);
            if (switchLive == null) {
                break missingId;
            }

            id = R.id.tvAvailability;
            TextView tvAvailability = ViewBindings.findChildViewById(rootView, id);
            if (tvAvailability == null) {
                break missingId;
            }

            id = R.id.tvBackfill;
            TextView tvBackfill = ViewBindings.findChildViewById(rootView, id);
            if (tvBackfill == null) {
                break missingId;
            }

            id = R.id.tvLastSync;
            TextView tvLastSync = ViewBindings.findChildViewById(rootView, id);
            if (tvLastSync == null) {
                break missingId;
            }

            id = R.id.tvLiveState;
            TextView tvLiveState = ViewBindings.findChildViewById(rootView, id);
            if (tvLiveState == null) {
                break missingId;
            }

            id = R.id.tvPermissions;
            TextView tvPermissions = ViewBindings.findChildViewById(rootView, id);
            if (tvPermissions == null) {
                break missingId;
            }

            id = R.id.tvReport;
            TextView tvReport = ViewBindings.findChildViewById(rootView, id);
            if (tvReport == null) {
                break missingId;
            }

            id = R.id.tvToken;
            TextView tvToken = ViewBindings.findChildViewById(rootView, id);
            if (tvToken == null) {
                break missingId;
            }

            // The cast requires the layout root to be a ScrollView. Any other root type throws a
            // ClassCastException here, after all children have been found.
            return new ActivityHealthSyncBinding((ScrollView) rootView, btnBack, btnGrant,
                    btnSettings, btnSyncNow, progressBar, switchLive, tvAvailability, tvBackfill,
                    tvLastSync, tvLiveState, tvPermissions, tvReport, tvToken);
        }
        // getResourceName returns the full package:type/entry name. A missing tvToken therefore
        // gives a message ending in uk.dravifen.glucose.healthbridge:id/tvToken.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

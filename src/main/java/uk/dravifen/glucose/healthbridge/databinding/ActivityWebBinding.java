/*
 * Gives typed access to the activity_web layout. A FrameLayout root holds the web view, a progress
 * bar, an error panel and two buttons. inflate builds the tree and passes its root to bind. bind
 * resolves the five children in a fixed order and throws, naming the first one missing, so an
 * instance has all of them. A FrameLayout stacks its children, so these views occupy the same area
 * of the screen.
 */
package uk.dravifen.glucose.healthbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.dravifen.glucose.healthbridge.R;

public final class ActivityWebBinding implements ViewBinding {
    /**
     * Kept as a FrameLayout, the type getRoot returns.
     */
    private final FrameLayout rootView;

    public final Button btnHealthSync;

    public final Button btnRetry;

    /**
     * Typed as a LinearLayout, so the view with this id in the layout must be one; the generic
     * lookup in bind adopts this type.
     */
    public final LinearLayout errorPanel;

    public final ProgressBar progress;

    public final WebView webView;

    private ActivityWebBinding(FrameLayout rootView, Button btnHealthSync, Button btnRetry,
            LinearLayout errorPanel, ProgressBar progress, WebView webView) {
        this.rootView = rootView;
        this.btnHealthSync = btnHealthSync;
        this.btnRetry = btnRetry;
        this.errorPanel = errorPanel;
        this.progress = progress;
        this.webView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityWebBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityWebBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching and then adds the root to parent only when asked, so the View
        // passed to bind is the layout root. A true flag with a null parent fails at addView.
        View root = inflater.inflate(R.layout.activity_web, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityWebBinding bind(View rootView) {
        // Leaves the block at the first missing view, whose id is then reported.
        int id;
        // The lookup order decides which id the error names: with both btnRetry and webView
        // absent, the message reports btnRetry.
        missingId: {
            id = R.id.btnHealthSync;
            Button btnHealthSync = ViewBindings.findChildViewById(rootView, id);
            if (btnHealthSync == null) {
                break missingId;
            }

            id = R.id.btnRetry;
            Button btnRetry = ViewBindings.findChildViewById(rootView, id);
            if (btnRetry == null) {
                break missingId;
            }

            id = R.id.errorPanel;
            LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
            if (errorPanel == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // The cast requires a FrameLayout root. Otherwise a ClassCastException is thrown after
            // all five children were found.
            return new ActivityWebBinding((FrameLayout) rootView, btnHealthSync, btnRetry,
                    errorPanel, progress, webView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Shows and hides a loading panel that holds a description text and a progress bar, both found by
 * id inside the given container. showLoading sets the text, switches the bar on and then makes the
 * panel visible, and hideLoading undoes these steps in reverse order.
 */
package name.dxdy.inlinemoddingtools2.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import name.dxdy.inlinemoddingtools2.R;

public class LoadingIndicator {
    public static void showLoading(ViewGroup indicatorContainer) {
        showLoading(indicatorContainer, "Loading");
    }

    public static void showLoading(ViewGroup indicatorContainer, String text) {
        ((TextView) indicatorContainer.findViewById(R.id.pl_description)).
                setText(text);
        ProgressBar progressBar = (ProgressBar) indicatorContainer.findViewById(R.id.pl_bar);
        progressBar.setEnabled(true);
        progressBar.setActivated(true);

        indicatorContainer.setVisibility(View.VISIBLE);
    }

    public static void hideLoading(ViewGroup indicatorContainer) {
        indicatorContainer.setVisibility(View.GONE);

        ProgressBar progressBar = (ProgressBar) indicatorContainer.findViewById(R.id.pl_bar);
        progressBar.setActivated(false);
        progressBar.setEnabled(false);
    }
}

package name.dxdy.inlinemoddingtools2.models.removalreasons;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One removal reason: a check box with its title, followed by its text.
 */
public class RemovalReason {
    public final String title;
    public final String text;

    public RemovalReason(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public void populateView(LinearLayout container) {
        CheckBox box = new CheckBox(container.getContext());
        box.setText(title.isEmpty() ? "Reason" : title);
        container.addView(box);
        TextView description = new TextView(container.getContext());
        description.setText(text);
        container.addView(description);
    }

    /**
     * The reason's text when its box in the given container is checked, else null.
     */
    public String generateOutput(ViewGroup container) {
        return ((CheckBox) container.getChildAt(0)).isChecked() ? text : null;
    }
}

// Stand-in for the androidx toolbar decor (not served by Maven Central), over the framework ActionBar.
package unnamed;

import android.app.ActionBar;

public class ToolbarDecor {
    private final ActionBar bar;
    public int displayOptions;

    public ToolbarDecor(ActionBar bar) {
        this.bar = bar;
        displayOptions = bar.getDisplayOptions();
    }

    public final void setDisplayOptions(int options) {
        displayOptions = options;
        bar.setDisplayOptions(options);
    }
}

// Stand-in for the androidx activity base (not served by Maven Central), over the framework Activity:
// result launchers, the fragment host and the action bar.
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
    private final List<OutcomeCallback> callbacks = new ArrayList<>();
    public final FragmentController fragmentController = new FragmentController(this);

    /** Each launcher starts for a result under its own request code, which leads back to its callback. */
    public final ResultLauncher registerForResult(OutcomeCallback callback, StartForResult contract) {
        // The contract is ignored here. In androidx the contract builds the launch intent and
        // parses the result.
        callbacks.add(callback);
        return new ResultLauncher(this, callbacks.size() - 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >= 0 && requestCode < callbacks.size()) {
            callbacks.get(requestCode).onOutcome(new ActivityOutcome(resultCode, data));
        }
    }

    /** null when the theme has no action bar. */
    public final CompatActionBar obtainActionBar() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new CompatActionBar(new ToolbarDecor(bar));
    }
}

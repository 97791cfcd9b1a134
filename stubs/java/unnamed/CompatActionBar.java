// Stand-in for the androidx action bar wrapper (not served by Maven Central).
package unnamed;

public class CompatActionBar {
    public final ToolbarDecor toolbar;
    public boolean homeAsUpSet;

    public CompatActionBar(ToolbarDecor toolbar) {
        this.toolbar = toolbar;
    }
}

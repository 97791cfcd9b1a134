// Stand-in for the androidx fragment host (not served by Maven Central): holds the fragment manager.
package unnamed;

public class FragmentHost {
    public final FragmentRegistry fragmentManager;

    public FragmentHost(FragmentRegistry fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}

// Stand-in for the androidx activity-result callback (not served by Maven Central).
package unnamed;

public interface OutcomeCallback {
    void onOutcome(ActivityOutcome outcome);
}

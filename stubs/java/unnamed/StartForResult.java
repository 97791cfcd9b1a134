// Stand-in for the androidx "start activity for result" contract (not served by Maven Central).
package unnamed;

/**
 * Empty, unlike the androidx contract.
 */
public class StartForResult {
}

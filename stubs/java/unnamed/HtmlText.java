// Stand-in for the androidx HTML helper (not served by Maven Central), over android.text.Html.
package unnamed;

import android.text.Html;
import android.text.Spanned;

public final class HtmlText {
    public static Spanned parse(String html, int flags) {
        // Always the two-argument call, unlike HtmlCompat's pre-24 fallback.
        return Html.fromHtml(html, flags);
    }
}

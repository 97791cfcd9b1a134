// Stand-in for the androidx document helper (not served by Maven Central): keeps access to a tree.
package unnamed;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

public final class UriPermissions {
    public static void takePersistable(ContentResolver resolver, Uri uri) {
        resolver.takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
}

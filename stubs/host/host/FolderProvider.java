// Stand-in for the host's storage provider behind ACTION_OPEN_DOCUMENT_TREE, which Robolectric lacks:
// the documents of one local folder (create, open, query), registered as the host would.
package host;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderProvider extends DocumentsProvider {
    public static final String AUTHORITY = "host.folder";
    private static File folder;

    /** Registers the provider over dir and returns the tree URI that a folder picker hands back. */
    public static Uri register(File dir) {
        folder = dir;
        dir.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    /** Document ids are paths below the folder; "root" is the folder itself. */
    private static File file(String documentId) {
        return "root".equals(documentId) ? folder : new File(folder, documentId);
    }

    private static String childId(String parentId, String name) {
        return "root".equals(parentId) ? name : parentId + "/" + name;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID});
        cursor.addRow(new Object[] {"folder", "root"});
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        // Only id, name, MIME type and size are returned, whatever projection is asked for, and
        // every file is typed application/octet-stream. The platform's storage provider also
        // returns a flags column, which says whether a document can be written or deleted.
        MatrixCursor cursor = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE});
        File file = file(documentId);
        cursor.addRow(new Object[] {documentId, file.getName(),
                file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream", file.length()});
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        // Each row holds the document id alone. The platform's provider fills the full document
        // columns.
        MatrixCursor cursor = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID});
        for (String name : file(parentId).list()) {
            cursor.addRow(new Object[] {childId(parentId, name)});
        }
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        return file(documentId).getParentFile().equals(file(parentId));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        String documentId = childId(parentId, displayName);
        try {
            file(documentId).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return documentId;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}

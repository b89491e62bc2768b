/*
 * Maps ids straight to file names in one flat cache folder; unlike a system provider, it lists no
 * roots or children and fills only the display name, ignoring the projection.
 */
package host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's documents provider, the back end of the folder picker, for tests: one
 * tree over a temporary folder. "root" is the folder; every other document id is a file name in it.
 */
public final class FolderDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "host.documents";
    public static final String ROOT = "root";
    public File folder;

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getCacheDir(), "tree");
        return folder.mkdirs() || folder.isDirectory();
    }

    private File file(String documentId) {
        return ROOT.equals(documentId) ? folder : new File(folder, documentId);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DISPLAY_NAME});
        cursor.addRow(new Object[]{file(documentId).getName()});
        return cursor;
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        try {
            if (!new File(file(parentId), displayName).createNewFile()) throw new FileNotFoundException(displayName + " exists");
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return displayName;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void deleteDocument(String documentId) {
        file(documentId).delete();
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        return ROOT.equals(parentId) && !ROOT.equals(documentId);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException("not used by the app");
    }
}

/*
 * Stand-in for the device's MediaStore content provider (authority "media"), as far as
 * Utils.getImageContentUri and DatabaseService.purgeOldPlaces use it: an in-memory table of rows
 * with "_id", "_data" and any other inserted columns, shared by every content://media/... path.
 * Tests register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 * Selections understood: null (all rows), and terms joined by AND of the forms
 *   col = ?   col = 'text'   col = 12   col IN (1,2,3)
 * A uri ending in a numeric id (…/media/7) also selects that row, and openFile opens that row's
 * "_data" file read-only, as the device's provider does for ContentResolver.openInputStream.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rows are held in one insertion-ordered map keyed by _id, and ids come from a counter that starts
 * at 1. Every column name seen so far is remembered, so a null projection lists them all. query,
 * update and delete all go through select.
 */
public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private static final Pattern TERM = Pattern.compile(
            "(?i)\\s*(\\w+)\\s*(?:=\\s*(\\?|'(?:[^']|'')*'|[-\\w.]+)|IN\\s*\\(([^)]*)\\))\\s*(?:AND\\b|$)");

    private final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
    private final Set<String> columns = new LinkedHashSet<>(Arrays.asList("_id", "_data"));
    private long nextId = 1;

    @Override public boolean onCreate() { return true; }

    /**
     * sortOrder is ignored, so rows always come back in insertion order, whereas the device's
     * MediaStore sorts by it.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] cols = projection != null ? projection : columns.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(cols);
        for (Map<String, Object> row : select(uri, selection, selectionArgs)) {
            Object[] values = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) values[i] = row.get(cols[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (id(uri) != null) throw new IllegalArgumentException("Insert into an item uri: " + uri);
        long id = nextId++;
        Map<String, Object> row = new LinkedHashMap<>();
        if (values != null) for (String key : values.keySet()) row.put(key, values.get(key));
        row.put("_id", id);
        columns.addAll(row.keySet());
        rows.put(id, row);
        Uri item = ContentUris.withAppendedId(uri, id);
        notifyChange(item);
        return item;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Map<String, Object>> hit = select(uri, selection, selectionArgs);
        for (Map<String, Object> row : hit)
            for (String key : values.keySet()) if (!key.equals("_id")) row.put(key, values.get(key));
        columns.addAll(values.keySet());
        if (!hit.isEmpty()) notifyChange(uri);
        return hit.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Map<String, Object>> hit = select(uri, selection, selectionArgs);
        for (Map<String, Object> row : hit) rows.remove((Long) row.get("_id"));
        if (!hit.isEmpty()) notifyChange(uri);
        return hit.size();
    }

    /**
     * mode is ignored, so even "w" opens the file read-only, whereas the device provider opens it
     * for writing when asked.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Long id = id(uri);
        Object data = id != null && rows.containsKey(id) ? rows.get(id).get("_data") : null;
        if (data == null) throw new FileNotFoundException("No file at " + uri);
        return ParcelFileDescriptor.open(new File(data.toString()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The type depends only on whether the uri ends in an id, so video and audio paths also get
     * image types, unlike the device provider.
     */
    @Override
    public String getType(Uri uri) {
        return id(uri) != null ? "vnd.android.cursor.item/image" : "vnd.android.cursor.dir/image";
    }

    /** The rows matching the uri's id (if any) and the selection. */
    private List<Map<String, Object>> select(Uri uri, String selection, String[] args) {
        Predicate<Map<String, Object>> test = row -> true;
        Long id = id(uri);
        if (id != null) test = row -> id.equals(row.get("_id"));
        if (selection != null && !selection.trim().isEmpty()) {
            Matcher m = TERM.matcher(selection);
            int at = 0, arg = 0;
            while (at < selection.length()) {
                m.region(at, selection.length());
                if (!m.lookingAt()) throw new IllegalArgumentException("Unsupported selection: " + selection);
                String col = m.group(1);
                Set<String> wanted = new HashSet<>();
                if (m.group(2) == null) {
                    for (String v : m.group(3).split(",")) if (!v.trim().isEmpty()) wanted.add(literal(v.trim()));
                } else if (m.group(2).equals("?")) {
                    if (args == null || arg >= args.length) throw new IllegalArgumentException("Missing argument in: " + selection);
                    wanted.add(args[arg++]);
                } else {
                    wanted.add(literal(m.group(2)));
                }
                test = test.and(row -> row.get(col) != null && wanted.contains(String.valueOf(row.get(col))));
                at = m.end();
            }
        }
        List<Map<String, Object>> hit = new ArrayList<>();
        for (Map<String, Object> row : rows.values()) if (test.test(row)) hit.add(row);
        return hit;
    }

    private static String literal(String v) {
        return v.startsWith("'") && v.endsWith("'") && v.length() >= 2 ? v.substring(1, v.length() - 1).replace("''", "'") : v;
    }

    private static Long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
    }
}

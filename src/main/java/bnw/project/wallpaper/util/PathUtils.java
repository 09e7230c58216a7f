package bnw.project.wallpaper.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The place of a picked picture: a file path for file, media and media-document Uris, the address itself for
 * remote ones, null when it can't be told.
 */
public class PathUtils {

	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) return uri.getPath();
		if ("http".equals(scheme) || "https".equals(scheme)) return uri.toString();
		if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
			// a picked document such as "image:42" is that row of the media store
			uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(DocumentsContract.getDocumentId(uri).split(":")[1]));
		}

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}
}

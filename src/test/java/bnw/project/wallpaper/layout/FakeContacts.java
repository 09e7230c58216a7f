/*
 * Answers every query with fixed rows and ignores the projection, selection and sort order. The
 * KIM contact Uri gives one row of id, name and has-phone flag. Any other Uri gives one
 * phone-number row for each entry of numbers. Writes do nothing and getType is null.
 */
package bnw.project.wallpaper.layout;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/** The phone book: one contact, "Kim", with the numbers in NUMBERS. */
public class FakeContacts extends ContentProvider {
	/**
	 * Static and mutable, so a test can swap the numbers before a query; the change lasts for the
	 * rest of the JVM's tests unless it is reset.
	 */
	static String[] numbers = { "010-1234-5678" };
	static final Uri KIM = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.equals(KIM)) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			c.addRow(new Object[] { "1", "Kim", "1" });
			return c;
		}
		// Any Uri other than KIM gets every number, whatever the selection; an empty array gives
		// an empty cursor.
		MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
		for (String n : numbers) c.addRow(new Object[] { n });
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which a phone has
 * and the test host, Robolectric, has not. Not part of the app: it is on the test class path only.
 * It keeps contacts and their data rows in an in-memory SQLite database and answers the queries
 * that AddressBookInterface makes (Contacts, Data, Phone and Email content URIs, with their
 * projection, selection, arguments and sort order). Rows come only from inserts: a contact
 * (display_name) into Contacts.CONTENT_URI, its data rows (contact_id, mimetype, dataN) into
 * Data.CONTENT_URI.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProviderStub extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int DATA = 2;
	private static final int PHONES = 3;
	private static final int EMAILS = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
						+ " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		String mimeType = match == PHONES ? Phone.CONTENT_ITEM_TYPE : match == EMAILS ? Email.CONTENT_ITEM_TYPE : null;
		if (mimeType != null) {
			selection = "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")");
			String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
			args[0] = mimeType;
			if (selectionArgs != null) {
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			}
			selectionArgs = args;
		}
		return helper.getReadableDatabase().query(table(match, uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insertOrThrow(table(MATCHER.match(uri), uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	private static String table(int match, Uri uri) {
		if (match == CONTACTS) {
			return "contacts";
		}
		if (match == DATA || match == PHONES || match == EMAILS) {
			return "data";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public String getType(Uri uri) {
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

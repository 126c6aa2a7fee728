/*
 * Seeds a stub contacts provider with two contacts, opens the address book dialog through the
 * page's bridge, and checks what picking a row or cancelling the dialog sends back to the page.
 * The setup installs the provider before launching the app, so every resolver call on the contacts
 * authority reaches the stub. The dialog's list is pulled out of its content frame so each test
 * can click rows directly. Picking a row is expected to load a javascript: URL that calls
 * AdlerCallback.AssignAddressBook with the request id and a Base64 JSON contact, and to close the
 * dialog.
 */
package com.obdelix.SAT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.obdelix.framework.addressBook.Contact;

import contacts.ContactsProviderStub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The address book dialog and the contact it sends back to the page. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
	MainActivity main;
	WebView web;
	ListView list;

	@Before
	public void showAddressList() {
		// Registered first, so the inserts below and any query the app makes on
		// ContactsContract.AUTHORITY both go to the stub.
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		main = FlowTest.launch().get();
		ContentResolver resolver = main.getContentResolver();
		// The street holds backslashes and quotes on purpose: the pick test expects them back
		// unchanged after the JSON and Base64 round trip.
		addContact(resolver, "Bob Stone", "Bob", "Stone", "555-0101", "bob@mail.example", "1 \\\"Main\\\" St");
		// The lower-case display name is expected to be listed before "Bob Stone", which a
		// case-sensitive sort would not do, because 'B' sorts before 'a'.
		addContact(resolver, "anna Lee", "Anna", "Lee", "555-0202", "anna@mail.example", "2 High St");
		web = FlowTest.page(main);
		FlowTest.bridge(web).showAddressList("d1");
		FlowTest.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Address book", shadowOf(dialog).getTitle());
		// Takes the list as the first child of the dialog's content frame. If the dialog wraps the
		// list in another view, this cast fails.
		list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void addContact(ContentResolver resolver, String displayName, String given, String family,
			String phone, String email, String street) {
		ContentValues values = new ContentValues();
		values.put(Contacts.DISPLAY_NAME, displayName);
		// The row id parsed from the returned URI ties the data rows below to this contact.
		long id = ContentUris.parseId(resolver.insert(Contacts.CONTENT_URI, values));
		addData(resolver, id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family);
		// Types are stored as numeric strings; the pick test expects the app to turn them into the
		// labels "Mobile", "Work" and "Home".
		addData(resolver, id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone, Phone.TYPE, "" + Phone.TYPE_MOBILE);
		addData(resolver, id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email, Email.TYPE, "" + Email.TYPE_WORK);
		addData(resolver, id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, street, StructuredPostal.TYPE,
				"" + StructuredPostal.TYPE_HOME);
	}

	/**
	 * columns holds alternating column name and value pairs. An odd count throws
	 * ArrayIndexOutOfBoundsException at columns[i + 1].
	 */
	private static void addData(ContentResolver resolver, long contactId, String mimeType, String... columns) {
		ContentValues values = new ContentValues();
		values.put(Data.CONTACT_ID, contactId);
		values.put(Data.MIMETYPE, mimeType);
		for (int i = 0; i < columns.length; i += 2) {
			values.put(columns[i], columns[i + 1]);
		}
		resolver.insert(Data.CONTENT_URI, values);
	}

	@Test
	public void pickingAContactSendsItsDetailsToThePage() throws Exception {
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("anna Lee", ((Contact) list.getAdapter().getItem(0)).getDisplayName());
		assertEquals("Bob Stone", ((Contact) list.getAdapter().getItem(1)).getDisplayName());
		// Position 1 is Bob Stone, as the order checks above show.
		list.performItemClick(null, 1, 1);
		Matcher call = Pattern.compile("javascript:AdlerCallback.AssignAddressBook\\('d1','(.*)'\\)")
				.matcher(shadowOf(web).getLastLoadedUrl());
		assertTrue(call.matches());
		// NO_WRAP decoding matches a payload without line breaks, and the decoded JSON wraps the
		// fields in a "contact" object.
		JSONObject contact = new JSONObject(new String(Base64.decode(call.group(1), Base64.NO_WRAP)))
				.getJSONObject("contact");
		assertEquals("Bob Stone", contact.getString("displayName"));
		assertEquals("Bob", contact.getString("givenName"));
		assertEquals("Stone", contact.getString("familyName"));
		assertEquals("{\"type\":\"Mobile\",\"number\":\"555-0101\"}", contact.getJSONArray("phoneNumbers").get(0).toString());
		assertEquals("{\"type\":\"Work\",\"address\":\"bob@mail.example\"}", contact.getJSONArray("emails").get(0).toString());
		JSONObject address = contact.getJSONArray("addresses").getJSONObject(0);
		// Only type and street were inserted for the address, and exactly two keys come back, so
		// postal fields with no value are left out.
		assertEquals(2, address.length());
		assertEquals("Home", address.getString("type"));
		assertEquals("1 \\\"Main\\\" St", address.getString("street"));
		// Picking a contact also closes the dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void closingTheDialogSendsNothing() {
		// Cancelling must send no callback, so the last loaded URL has to stay as it was before
		// the cancel.
		String before = shadowOf(web).getLastLoadedUrl();
		ShadowDialog.getLatestDialog().cancel();
		FlowTest.idle();
		assertEquals(before, shadowOf(web).getLastLoadedUrl());
	}
}

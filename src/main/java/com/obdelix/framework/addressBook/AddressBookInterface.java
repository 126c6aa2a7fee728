/*
 * Reads the platform contacts provider through ContentResolver queries. getContactDisplayNames
 * lists every contact with its id and display name, sorted case-insensitively. fillContactDetails
 * then runs four more queries keyed on that id: it sets the given, middle and family names and
 * appends phone numbers, postal addresses and emails. Each reader closes its cursor in a finally
 * block and looks columns up by name, skipping any that are absent. It turns the numeric type and
 * custom label into a type string with the provider's getTypeLabel. All calls block the caller
 * until the queries finish.
 */
package com.obdelix.framework.addressBook;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class AddressBookInterface {
	/**
	 * _ID is read as a string and becomes the contact id that the detail queries use as their
	 * selection argument.
	 */
	private static final String[] DISPLAY_NAME_PROJECTION = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
	};
	/**
	 * Applied to the generic Data table, which fillNames narrows to structured-name rows by
	 * mimetype.
	 */
	private static final String[] NAMES_PROJECTION = new String[] {
		ContactsContract.Data.CONTACT_ID,
		StructuredName.GIVEN_NAME,
		StructuredName.MIDDLE_NAME,
		StructuredName.FAMILY_NAME };
	private static final String[] POSTAL_ADDRESS_PROJECTION = new String[] {
		ContactsContract.Data.CONTACT_ID,
		StructuredPostal.FORMATTED_ADDRESS,
		StructuredPostal.LABEL,
		StructuredPostal.TYPE,
		StructuredPostal.POBOX,
		StructuredPostal.STREET,
		StructuredPostal.NEIGHBORHOOD,
		StructuredPostal.POSTCODE,
		StructuredPostal.CITY,
		StructuredPostal.COUNTRY,
		StructuredPostal.REGION
	};
	private static final String[] PHONE_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
		ContactsContract.CommonDataKinds.Phone.LABEL,
		ContactsContract.CommonDataKinds.Phone.TYPE,
		ContactsContract.CommonDataKinds.Phone.NUMBER,
	};
	private static final String[] EMAIL_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Email.CONTACT_ID,
		ContactsContract.CommonDataKinds.Email.LABEL,
		ContactsContract.CommonDataKinds.Email.TYPE,
		ContactsContract.CommonDataKinds.Email.ADDRESS,
	};

	public static Contact[] getContactDisplayNames (Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor;

		// LOWER makes the sort ignore case: "alice" comes before "Bob", whereas a plain sort puts
		// "Bob" first because 'B' (66) is lower than 'a' (97).
		cursor = cr.query(Contacts.CONTENT_URI, DISPLAY_NAME_PROJECTION, null, null, "LOWER("+Contacts.DISPLAY_NAME+") ASC");
		try {
			// The array is sized to the row count, so each row fills one slot in order; with no
			// contacts an empty array is returned, not null.
			Contact[] contacts = new Contact [cursor.getCount()];
			Contact contact;
			int index = 0, idx;

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					contact = new Contact ();

					// getColumnIndex gives -1 for a missing column, and the field is then left
					// null.
					idx = cursor.getColumnIndex(Contacts._ID);
					if (idx >= 0)
						contact.setContactId(cursor.getString(idx));	
					idx = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
					if (idx >= 0)
						contact.setDisplayName(cursor.getString(idx));
					contacts[index++] = contact;
				}
			}

			return contacts;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Expects a contact id set by getContactDisplayNames; a null id only logs a warning when WARN
	 * is loggable for this tag, and the queries still run. The lists are appended with addAll, so
	 * filling the same contact twice duplicates its phones, addresses and emails.
	 */
	public static void fillContactDetails (Contact contact, Context context) {
		if (contact.getContactId() == null && Log.isLoggable(AddressBookInterface.class.getName(), Log.WARN))
			Log.w (AddressBookInterface.class.getName(), "fillContactDetails - contact with no id!");

		fillNames (contact, context);
		contact.getPhoneNumbers().addAll(getPhones(contact.getContactId(), context));
		contact.getPostalAddresses().addAll(getPostalAddresses(contact.getContactId(), context));
		contact.getEmailAddresses().addAll(getEmailAddresses(contact.getContactId(), context));
	}

	private static void fillNames (Contact contact, Context context) {
		// The Data table holds rows of every kind for a contact, so the mimetype condition keeps
		// only the structured-name rows.
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereParameters = new String[] {
			contact.getContactId(),
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
		ContentResolver cr = context.getContentResolver();
		Cursor cursor;

		cursor = cr.query(ContactsContract.Data.CONTENT_URI, NAMES_PROJECTION, where, whereParameters, null);
		try {
			int idx;

			if (cursor.getCount() > 0) {
				// Each row overwrites the name fields, so if a contact has several name rows the
				// last one read wins.
				while (cursor.moveToNext()) {
					idx = cursor.getColumnIndex(StructuredName.GIVEN_NAME);
					if (idx >= 0)
						contact.setGivenName(cursor.getString(idx));
					idx = cursor.getColumnIndex(StructuredName.MIDDLE_NAME);
					if (idx >= 0)
						contact.setMiddleName(cursor.getString(idx));
					idx = cursor.getColumnIndex(StructuredName.FAMILY_NAME);
					if (idx >= 0)
						contact.setFamilyName(cursor.getString(idx));
				}
			}
		} finally {
			cursor.close();
		}		
	}

	private static List<PhoneNumber> getPhones (String contactId, Context context) {
		List<PhoneNumber> phones = new LinkedList<PhoneNumber>();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor;

		// The phone URI already returns only phone rows, so the contact id is the only filter;
		// ordering by TYPE groups the numbers by their numeric type code.
		cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {contactId}, ContactsContract.CommonDataKinds.Phone.TYPE);
		try {
			PhoneNumber phone;
			int idx;

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					phone = new PhoneNumber ();
					String label = null;
					idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
					if (idx >= 0)
						label = cursor.getString(idx);
					idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);														
					if (idx >= 0) {
						// getTypeLabel returns the stored label for the custom type and otherwise
						// the localized name of the standard type.
						CharSequence charSequence = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), 
								cursor.getInt(idx), label);
						phone.setType(charSequence.toString());
					}

					idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					if (idx >= 0)
						phone.setNumber(cursor.getString(idx));

					// A phone is added even when its columns were missing, leaving null fields.
					phones.add(phone);
				}
			}
		} finally {
			cursor.close();
		}
		return phones;
	}

	private static List<Email> getEmailAddresses (String contactId, Context context) {
		List<Email> emails = new LinkedList<Email>();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor;

		// Same pattern as getPhones, over the email rows, grouped by type code.
		cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {contactId}, ContactsContract.CommonDataKinds.Email.TYPE);
		try {
			Email email;
			int idx;

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					email = new Email ();
					String label = null;
					idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);
					if (idx >= 0)
						label = cursor.getString(idx);
					idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);														
					if (idx >= 0) {
						// Uses the custom label when the type is custom, otherwise the localized
						// standard name.
						CharSequence charSequence = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), 
								cursor.getInt(idx), label);
						email.setType(charSequence.toString());
					}

					idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
					if (idx >= 0)
						email.setAddress(cursor.getString(idx));

					// Added even if the address column is absent.
					emails.add(email);
				}
			}
		} finally {
			cursor.close();
		}
		return emails;
	}

	/**
	 * Queries the generic Data table, so the mimetype condition is what restricts the rows to
	 * postal addresses.
	 */
	private static List<PostalAddress> getPostalAddresses (String contactId, Context context) {
		String where = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereParameters = new String[] {
			contactId,
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
		List<PostalAddress> addresses = new LinkedList<PostalAddress>();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor;

		// Rows come back grouped by numeric type code.
		cursor = cr.query(ContactsContract.Data.CONTENT_URI, POSTAL_ADDRESS_PROJECTION, where, whereParameters, StructuredPostal.TYPE);
		try {
			PostalAddress address;
			int idx;

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					address = new PostalAddress ();
					String label = null;
					idx = cursor.getColumnIndex(StructuredPostal.LABEL);
					if (idx >= 0)
						label = cursor.getString(idx);
					idx = cursor.getColumnIndex(StructuredPostal.TYPE);														
					if (idx >= 0) {
						CharSequence charSequence = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(
								context.getResources(), cursor.getInt(idx), label);
						address.setType(charSequence.toString());
					}

					// The provider's formatted address is stored alongside the separate parts;
					// neither is built from the other.
					idx = cursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS);
					if (idx >= 0)
						address.setFormattedAddress(cursor.getString(idx));

					idx = cursor.getColumnIndex(StructuredPostal.POBOX);
					if (idx >= 0)
						address.setPobox(cursor.getString(idx));

					idx = cursor.getColumnIndex(StructuredPostal.STREET);
					if (idx >= 0)
						address.setStreet(cursor.getString(idx));

					idx = cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD);
					if (idx >= 0)
						address.setNeighborhood(cursor.getString(idx));

					idx = cursor.getColumnIndex(StructuredPostal.REGION);
					if (idx >= 0)
						address.setRegion(cursor.getString(idx));

					idx = cursor.getColumnIndex(StructuredPostal.POSTCODE);
					if (idx >= 0)
						address.setPostCode(cursor.getString(idx));

					idx = cursor.getColumnIndex(StructuredPostal.CITY);
					if (idx >= 0)
						address.setCity(cursor.getString(idx));

					idx = cursor.getColumnIndex(StructuredPostal.REGION);
					if (idx >= 0)
						address.setRegion(cursor.getString(idx));

					idx = cursor.getColumnIndex(StructuredPostal.COUNTRY);
					if (idx >= 0)
						address.setCountry(cursor.getString(idx));

					// Each row becomes one address, in the query's type order.
					addresses.add(address);
				}
			}
		} finally {
			cursor.close();
		}
		return addresses;
	}
}

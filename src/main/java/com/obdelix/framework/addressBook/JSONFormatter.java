/*
 * Writes a Contact as JSON text by hand. The name fields come first, then arrays of postal
 * addresses, phone numbers and emails, each element an object of string fields. A comma flag
 * passed between calls records whether a member has been written, so separators appear only
 * between members. With skipNulls, null fields and empty lists are left out; without it they
 * appear as null and []. An optional pass then re-indents the finished text in place.
 */
package com.obdelix.framework.addressBook;

import java.util.Iterator;

public class JSONFormatter {
	public String format (Contact contact) {
		// Compact output with null fields and empty lists omitted.
		return format (contact, new StringBuilder(), false, true);
	}

	public String format (Contact contact, boolean readable, boolean skipNulls) {
		return format (contact, new StringBuilder(), readable, skipNulls);
	}

	/**
	 * Appends to the caller's builder and returns its whole content. The readable pass walks the
	 * entire builder, so any text already in it is re-indented too. A null contact returns null
	 * and leaves the builder untouched.
	 */
	public String format (Contact contact, StringBuilder builder, boolean readable, boolean skipNulls) {
		if (contact == null)
			return null;

		builder.append("{");
		boolean comma = false;
		// The "|| comma" keeps the flag true once set, because append returns false for a skipped
		// field. For example: displayName written gives true, then a null givenName is skipped and
		// false || true stays true.
		comma = append (builder, "displayName", contact.getDisplayName(), comma, skipNulls) || comma;
		comma = append (builder, "givenName", contact.getGivenName(), comma, skipNulls) || comma;
		comma = append (builder, "middleName", contact.getMiddleName(), comma, skipNulls) || comma;
		comma = append (builder, "familyName", contact.getFamilyName(), comma, skipNulls) || comma;
		// Without skipNulls an empty list still writes "addresses": [].
		if (contact.getPostalAddresses().size() > 0 || !skipNulls) {
			if (comma)
				builder.append(",");
			builder.append("\"addresses\": [");
			for (Iterator<PostalAddress> itr = contact.getPostalAddresses().iterator(); itr.hasNext();) {
				format (builder, itr.next(), 2, skipNulls);
				if (itr.hasNext())
					builder.append(",");
			}
			builder.append ("]");
			// Set after a section so the next one is preceded by a comma.
			comma = true;
		}
		if (contact.getPhoneNumbers().size() > 0 || !skipNulls) {
			if (comma)
				builder.append(",");
			builder.append("\"phoneNumbers\": [");
			for (Iterator<PhoneNumber> itr = contact.getPhoneNumbers().iterator(); itr.hasNext();) {
				format (builder, itr.next(), 3, skipNulls);
				if (itr.hasNext())
					builder.append(",");
			}
			builder.append ("]");
			comma = true;
		}
		if (contact.getEmailAddresses().size() > 0 || !skipNulls) {
			if (comma)
				builder.append(",");
			builder.append("\"emails\": [");
			for (Iterator<Email> itr = contact.getEmailAddresses().iterator(); itr.hasNext();) {
				format (builder, itr.next(), 3, skipNulls);
				if (itr.hasNext())
					builder.append(",");
			}
			builder.append ("]");
		}
		builder.append("}");

		if (readable)
			format (builder);

		return builder.toString();
	}

	private void format (StringBuilder builder, PhoneNumber phone, int level, boolean skipNulls) {
		// A null element is written as {}.
		boolean comma = false;
		builder.append ("{");
		if (phone != null) {
			comma = append (builder, "type", phone.getType(), comma, skipNulls) || comma;
			comma = append (builder, "number", phone.getNumber(), comma, skipNulls) || comma;
		}
		builder.append ("}");
	}

	private void format (StringBuilder builder, Email email, int level, boolean skipNulls) {
		boolean comma = false;
		builder.append ("{");
		if (email != null) {
			comma = append (builder, "type", email.getType(), comma, skipNulls) || comma;
			comma = append (builder, "address", email.getAddress(), comma, skipNulls) || comma;
		}
		builder.append ("}");
	}

	private void format (StringBuilder builder, PostalAddress adr, int level, boolean skipNulls) {
		boolean comma = false;

		builder.append ("{");
		if (adr != null) {
			comma = append (builder, "type", adr.getType(), comma, skipNulls) || comma;
			comma = append (builder, "formattedAddress", adr.getFormattedAddress(), comma, skipNulls) || comma;
			comma = append (builder, "pobox", adr.getPobox(), comma, skipNulls) || comma;
			comma = append (builder, "street", adr.getStreet(), comma, skipNulls) || comma;
			comma = append (builder, "neighborhood", adr.getNeighborhood(), comma, skipNulls) || comma;
			comma = append (builder, "postCode", adr.getPostCode(), comma, skipNulls) || comma;
			comma = append (builder, "city", adr.getCity(), comma, skipNulls) || comma;
			comma = append (builder, "region", adr.getRegion(), comma, skipNulls) || comma;
			comma = append (builder, "country", adr.getCountry(), comma, skipNulls) || comma;
		}
		builder.append ("}");
	}

	/**
	 * Returns whether a pair was written. With comma true, label "city" and value "Oslo" it
	 * appends ,"city": "Oslo". A null value with skipNulls false gives "city": null.
	 */
	private boolean append (StringBuilder builder, String label, String value, boolean comma, boolean skipNulls) {
		if (value == null && skipNulls)
			return false;

		if (comma)
			builder.append(',');
		builder.append('\"').append(label).append("\": ");
		if (value != null) {
			builder.append ('\"');
			// Only backslash, newline and double quote are escaped; every other character is
			// copied unchanged.
			append (builder, value).append ('\"');
		} else
			builder.append ("null");

		return true;
	}

	private StringBuilder append (StringBuilder builder, String value) {
		char c;

		for (int i = 0; i < value.length(); i++) {
			c = value.charAt(i);
			// Every backslash is doubled, so a\b becomes a\\b and a\" becomes a\\\".
			if (c == '\\')
				builder.append("\\\\");
			else if (c == '\n')
				builder.append("\\n");
			else if (c == '"')
				builder.append("\\\"");
			else
				builder.append(c);
		}

		return builder;
	}

	/**
	 * Re-indents in place: outside strings it puts a newline after each opening bracket and each
	 * comma, and another before each closing bracket, each followed by one tab per nesting level.
	 * For example {"a": "b"} becomes {, newline, tab, "a": "b", newline, }, and an empty {}
	 * becomes {, newline, tab, newline, }.
	 */
	private void format (StringBuilder builder) {
		char c;
		boolean inString = false;
		int level = 0;

		for (int i = 0; i < builder.length(); i++) {
			c = builder.charAt(i);
			// Skips the character after a backslash, so an escaped quote written by append never
			// toggles inString.
			if (c == '\\')
				i++;
			else {
				if (c == '"') {
					if (!inString) {
						inString = true;
					} else {
						inString = false;
					}
				}
				if (!inString) {
					if (c == '{' || c == '[') {
						// Pre-increment inserts after the bracket and moves i onto each inserted
						// character, so inserted text is never scanned again.
						builder.insert(++i, '\n');
						level++;
						for (int j = 0; j < level; j++)
							builder.insert(++i, '\t');
					} else if (c == ',') {
						builder.insert(++i, '\n');
						for (int j = 0; j < level; j++)
							builder.insert(++i, '\t');
					}
					if (c == '}' || c == ']') {
						// The level drops first and the newline and tabs go before the bracket,
						// with post-increment leaving i on the bracket, so the bracket lines up
						// with the line that opened it.
						level--;
						builder.insert(i++, '\n');
						for (int j = 0; j < level; j++)
							builder.insert(i++, '\t');
					}
				}
			}
		}
	}
}

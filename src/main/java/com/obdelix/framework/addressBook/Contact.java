package com.obdelix.framework.addressBook;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Serializable holder for one contact. The string fields stay null when the provider had no value
 * or only the id and display name were loaded.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;
	private String mContactId, mGivenName, mMiddleName, mFamilyName;
	private String mDisplayName;
	/**
	 * The detail lists start empty and are never reassigned, so their getters never return null.
	 */
	private List<PhoneNumber> mPhones = new LinkedList<PhoneNumber>();
	private List<PostalAddress> mPostalAddresses = new LinkedList<PostalAddress>();
	private List<Email> mEmailAddresses = new LinkedList<Email>();

	/**
	 * @return the contactId
	 */
	public String getContactId() {
		return mContactId;
	}

	/**
	 * @param contactId the contactId to set
	 */
	public void setContactId(String contactId) {
		mContactId = contactId;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	/**
	 * @return the givenName
	 */
	public String getGivenName() {
		return mGivenName;
	}

	/**
	 * @param givenName the givenName to set
	 */
	public void setGivenName(String givenName) {
		mGivenName = givenName;
	}

	/**
	 * @return the middleName
	 */
	public String getMiddleName() {
		return mMiddleName;
	}

	/**
	 * @param middleName the middleName to set
	 */
	public void setMiddleName(String middleName) {
		mMiddleName = middleName;
	}

	/**
	 * @return the familyName
	 */
	public String getFamilyName() {
		return mFamilyName;
	}

	/**
	 * @param familyName the familyName to set
	 */
	public void setFamilyName(String familyName) {
		mFamilyName = familyName;
	}

	/**
	 * Returns the live list, not a copy; fillContactDetails adds to it directly.
	 */
	public List<PhoneNumber> getPhoneNumbers () {
		return mPhones;
	}

	public List<PostalAddress> getPostalAddresses () {
		return mPostalAddresses;
	}

	public List<Email> getEmailAddresses () {
		return mEmailAddresses;
	}
}

package com.obdelix.framework.addressBook;

import java.io.Serializable;

/**
 * Serializable holder for one phone number of a contact. Either field may be null when the
 * provider row has no value for it.
 */
public class PhoneNumber implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the type as display text from Phone.getTypeLabel, or the custom label.
	 */
	private String mType;
	private String mNumber;

	/**
	 * @return the type
	 */
	public String getType() {
		return mType;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		mType = type;
	}

	/**
	 * @return the number
	 */
	public String getNumber() {
		return mNumber;
	}

	/**
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		mNumber = number;
	}
}

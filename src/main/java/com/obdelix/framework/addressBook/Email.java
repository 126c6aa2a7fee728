package com.obdelix.framework.addressBook;

import java.io.Serializable;

/**
 * Serializable holder for one email address of a contact. Either field may be null when the
 * provider row has no value for it.
 */
public class Email implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the type as display text from Email.getTypeLabel, or the custom label.
	 */
	private String mType;
	private String mAddress;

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
	 * @return the address
	 */
	public String getAddress() {
		return mAddress;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		mAddress = address;
	}
}

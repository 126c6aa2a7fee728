package com.obdelix.framework.addressBook;

import java.io.Serializable;

/**
 * Serializable holder for one postal address of a contact. Every field may be null when the
 * provider row has no value for it.
 */
public class PostalAddress implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the type as display text from StructuredPostal.getTypeLabel, or the custom label, not
	 * the numeric type code.
	 */
	private String mType;
	private String mPobox;
	/**
	 * The provider's full address as one string, kept alongside the separate parts.
	 */
	private String mFormattedAddress;
	private String mStreet;
	private String mRegion;
	private String mPostCode;
	private String mCity;
	private String mNeighborhood;
	private String mCountry;

	/**
	 * @return the formattedAddress
	 */
	public String getFormattedAddress() {
		return mFormattedAddress;
	}

	/**
	 * @param formattedAddress the formattedAddress to set
	 */
	public void setFormattedAddress(String formattedAddress) {
		mFormattedAddress = formattedAddress;
	}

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
	 * @return the pobox
	 */
	public String getPobox() {
		return mPobox;
	}

	/**
	 * @param pobox the pobox to set
	 */
	public void setPobox(String pobox) {
		mPobox = pobox;
	}

	/**
	 * @return the street
	 */
	public String getStreet() {
		return mStreet;
	}

	/**
	 * @param street the street to set
	 */
	public void setStreet(String street) {
		mStreet = street;
	}

	/**
	 * @return the region
	 */
	public String getRegion() {
		return mRegion;
	}

	/**
	 * @param region the region to set
	 */
	public void setRegion(String region) {
		mRegion = region;
	}

	/**
	 * @return the postCode
	 */
	public String getPostCode() {
		return mPostCode;
	}

	/**
	 * @param postCode the postCode to set
	 */
	public void setPostCode(String postCode) {
		mPostCode = postCode;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return mCity;
	}

	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		mCity = city;
	}

	/**
	 * @return the neighborhood
	 */
	public String getNeighborhood() {
		return mNeighborhood;
	}

	/**
	 * @param neighborhood the neighborhood to set
	 */
	public void setNeighborhood(String neighborhood) {
		mNeighborhood = neighborhood;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return mCountry;
	}

	/**
	 * @param country the country to set
	 */
	public void setCountry(String country) {
		mCountry = country;
	}
}

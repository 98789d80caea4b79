/*
 * Holds the parts of a geocoded address as plain mutable fields, each filled by its own setter
 * with no checks or conversion. A setter called twice keeps only its last value.
 */
package de.brilaro.android.core.geo;

/**
 * An address as Geocoder.getFromLocationName2 parses it from a geocoding answer.
 */
public class Address
{
	private String mCity;
	private String mPostalCode;
	private String mStreet;
	private String mStreetNumber;
	private String mCountryISO;
	private String mCountry;
	/**
	 * Latitude and longitude are primitives, so an address whose coordinates were never set holds
	 * 0.0 rather than null.
	 */
	private double mLatitude;
	private double mLongitude;

	public void setCity(String city)
	{
		mCity = city;
	}

	public void setPostalCode(String postalCode)
	{
		mPostalCode = postalCode;
	}

	public void setStreet(String street)
	{
		mStreet = street;
	}

	public void setStreetNumber(String streetNumber)
	{
		mStreetNumber = streetNumber;
	}

	public void setCountryISO(String countryISO)
	{
		mCountryISO = countryISO;
	}

	public void setCountry(String country)
	{
		mCountry = country;
	}

	public void setLatitude(double latitude)
	{
		mLatitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		mLongitude = longitude;
	}
}

/*
 * Looks up addresses through the Google Geocoding web API, by place name or by coordinates,
 * reading the JSON reply over a blocking stream on the calling thread. Both convert methods check
 * the reply's status and throw OverQueryLimitException on OVER_QUERY_LIMIT. Each result then
 * becomes one address object, with fields filled from address_components by matching component
 * types and the position taken from geometry.location. convert fills android.location.Address,
 * while convert2 fills this package's Address.
 */
package de.brilaro.android.core.geo;

import de.brilaro.android.core.utils.UtilsString;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geocoder
{
	/**
	 * Type strings of the Geocoding API, matched by hasType against each component's types array.
	 */
	private static final String TYPE_COUNTRY = "country";
	private static final String TYPE_STATE = "administrative_area_level_1";
	private static final String TYPE_CITY = "locality";
	private static final String TYPE_CITY2 = "administrative_area_level_3";
	private static final String TYPE_ZIP = "postal_code";
	private static final String TYPE_ROUTE = "route";
	private static final String TYPE_STREET_NUMBER = "street_number";
	
	/**
	 * When true, getFromLocationName logs the request URL and the raw reply.
	 */
	private boolean DEBUG = false;

	public Geocoder()
	{
	}

	/**
	 * Thrown when the reply's status is OVER_QUERY_LIMIT, so callers can tell a quota refusal from
	 * other failures.
	 */
	public static class OverQueryLimitException extends Exception{
		public OverQueryLimitException(){
			super("Over Query Limit");
		}
	}
	
	public List<android.location.Address> getFromLocationName(String locationName, int maxResult) throws IOException, JSONException, OverQueryLimitException{
		// The name is form-encoded in UTF-8, so "Main St 5" goes into the query as "Main+St+5".
		String addressURI = URLEncoder.encode(locationName, "UTF-8");
		URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + addressURI + "&sensor=true");
		String content = UtilsString.loadTextFromFile(url.openStream());
		if(DEBUG){
			Log.d(this.getClass(), "url: " + url);
			Log.d(this.getClass(), "my loc is: " + content);
		}
		return convert(content);
	}
	
	public List<Address> getFromLocationName2(String locationName, Locale locale) throws IOException, JSONException, OverQueryLimitException{
		String addressURI = URLEncoder.encode(locationName, "UTF-8");
		URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + addressURI + "&sensor=true");
		String content = UtilsString.loadTextFromFile(url.openStream());
		return convert2(content);
	}

	private List<android.location.Address> convert(String content) throws JSONException, OverQueryLimitException{
		JSONObject root = new JSONObject(content);
		List<android.location.Address> addresses = new ArrayList<android.location.Address>();
		
		// Status and results are both read before the status check, so a reply lacking results
		// throws JSONException even when over the limit.
		String status = root.getString("status").toString();
		JSONArray results = root.getJSONArray("results");

		if (status.equals("OVER_QUERY_LIMIT"))
			throw new OverQueryLimitException();
		
		for(int j=0; j < results.length(); j++){
			// Each result yields exactly one Address in the default locale, in reply order; an
			// empty results array gives an empty list.
			android.location.Address address = new android.location.Address(Locale.getDefault());
			JSONObject result = results.getJSONObject(j);
			JSONArray array = result.getJSONArray("address_components");

			for (int i = 0; i < array.length(); i++)
			{
				JSONObject component = array.getJSONObject(i);
				// The if-else order decides a component carrying several known types: one typed
				// both locality and postal_code sets only the locality. A later component of the
				// same type overwrites an earlier one.
				if (hasType(component, "types", TYPE_CITY))
				{
					address.setLocality(component.getString("long_name"));
				}else if (hasType(component, "types", TYPE_COUNTRY))
				{
					address.setCountryName(component.getString("long_name"));
					address.setCountryCode(component.getString("short_name"));
				}
				else if (hasType(component, "types", TYPE_ZIP))
				{
					address.setPostalCode(component.getString("long_name"));
				}
				else if (hasType(component, "types", TYPE_ROUTE))
				{
					// Street and house number take the short form; city, postal code and country
					// name take the long form.
					address.setThoroughfare(component.getString("short_name"));
				}
				else if (hasType(component, "types", TYPE_STREET_NUMBER))
				{
					address.setSubThoroughfare(component.getString("short_name"));
				}
			}
			// geometry.location must exist; if it is missing, JSONException is thrown and the
			// whole list is lost.
			JSONObject geometry = result.getJSONObject("geometry");
			JSONObject location = geometry.getJSONObject("location");
			double lat = location.getDouble("lat");
			double lon = location.getDouble("lng");
			address.setLatitude(lat);
			address.setLongitude(lon);
			addresses.add(address);
		}
		return addresses;
	}
	
	/**
	 * Same parsing as convert into this package's Address type; the locale argument of
	 * getFromLocationName2 is not used.
	 */
	private List<Address> convert2(String content) throws JSONException, OverQueryLimitException
	{
		JSONObject root = new JSONObject(content);
		List<Address> addresses = new ArrayList<Address>();
		
		String status = root.getString("status").toString();
		JSONArray results = root.getJSONArray("results");

		if (status.equals("OVER_QUERY_LIMIT"))
			throw new OverQueryLimitException();
		
		for(int j=0; j < results.length(); j++){
			Address address = new Address();
			JSONObject result = results.getJSONObject(j);
			JSONArray array = result.getJSONArray("address_components");

			for (int i = 0; i < array.length(); i++)
			{
				JSONObject component = array.getJSONObject(i);
				// Same matching as convert, but with country last in the chain; country sets both
				// the ISO code and the name.
				if (hasType(component, "types", TYPE_CITY))
				{
					address.setCity(component.getString("long_name"));
				}
				else if (hasType(component, "types", TYPE_ZIP))
				{
					address.setPostalCode(component.getString("long_name"));
				}
				else if (hasType(component, "types", TYPE_ROUTE))
				{
					address.setStreet(component.getString("short_name"));
				}
				else if (hasType(component, "types", TYPE_STREET_NUMBER))
				{
					address.setStreetNumber(component.getString("short_name"));
				}
				else if (hasType(component, "types", TYPE_COUNTRY))
				{
					address.setCountryISO(component.getString("short_name"));
					address.setCountry(component.getString("long_name"));
				}
				
			}
			JSONObject geometry = result.getJSONObject("geometry");
			JSONObject location = geometry.getJSONObject("location");
			double lat = location.getDouble("lat");
			double lon = location.getDouble("lng");
			address.setLatitude(lat);
			address.setLongitude(lon);
			addresses.add(address);
		}
		return addresses;
	}

	private boolean hasType(JSONObject component, String tag, String type) throws JSONException
	{
		// Exact, case-sensitive match; a missing types array throws JSONException rather than
		// returning false.
		JSONArray types = component.getJSONArray(tag);
		for (int i = 0; i < types.length(); i++)
		{
			if (types.getString(i).equals(type))
			{
				return true;
			}
		}
		return false;
	}

	public List<android.location.Address> getFromLocation(double lat, double lon) throws IOException, JSONException, 
		OverQueryLimitException
	{
		// Coordinates are joined as "lat,lon" and encoded: 48.1 and 11.5 give "48.1%2C11.5", and
		// the reply is parsed by convert.
		String l = lat + ",";
		l = l + lon;
		l = URLEncoder.encode(l, "UTF-8");
		URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng="+l+"&sensor=true");
		return convert(UtilsString.loadTextFromFile(url.openStream()));
	}
}

/*
 * Extracts country, prefecture, city and sublocality names from geocoding results. Country and
 * prefecture come from the first address component, across all results in order, that carries the
 * matching type. City and sublocality first pick one result's components through
 * getBestAddressComponents. They then count positions upward from the country entry, which is
 * found by scanning the reversed component list.
 */
package jp.minodex.core.json.google.response;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jp.minodex.core.json.google.component.AddressComponent;
import jp.minodex.core.json.google.component.Geocode;

public class GeocodeResponse {
	private String status;
	private List<Geocode> results = new ArrayList<Geocode>();

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setResults(List<Geocode> results) {
		this.results = results;
	}
	public List<Geocode> getResults() {
		return results;
	}
	public String getCountry() {
		// Results are searched in order and the first component tagged "country" wins, even when
		// later results disagree.
		for (Geocode geocode : getResults()) {
			for (AddressComponent component : geocode.getAddress_components()) {
				for (String type : component.getTypes()) {
					if (type.equals("country")) {
						return component.getLong_name();
					}
				}
			}
		}
		return null;
	}
	public String getPrefecture() {
		for (Geocode geocode : getResults()) {
			for (AddressComponent component : geocode.getAddress_components()) {
				for (String type : component.getTypes()) {
					if (type.equals("administrative_area_level_1")) {
						return component.getLong_name();
					}
				}
			}
		}
		return null;
	}
	public String getCity() {
		Collection<AddressComponent> components = this.getBestAddressComponents();
		if (components == null)
			return null;
		int countryIndex = this.getCountryIndexInAddressComponent(components);
		// The reversed list starts at the country end, so index countryIndex + 2 is two levels
		// below the country: for [ward, city, prefecture, country] the reversed list is [country,
		// prefecture, city, ward], countryIndex is 0 and the city sits at index 2, which needs at
		// least 3 entries.
		if (components.size() < countryIndex + 3)
			return null;
		// The cast requires the components collection to be a List; Lists.reverse gives a reversed
		// view rather than a copy.
		List<AddressComponent> reversedComponents = Lists.reverse((List<AddressComponent>)components);
		String ret = reversedComponents.get(countryIndex + 2).getLong_name();
		// a district (郡) is followed by the town belonging to it
		if (reversedComponents.get(countryIndex + 2).getLong_name() .endsWith("郡") && components.size() >= countryIndex + 4)
			ret = String.format("%s %s",
					reversedComponents.get(countryIndex + 2).getLong_name(),
					reversedComponents.get(countryIndex + 3).getLong_name());
		return ret;
	}
	public String getSublocality() {
		Collection<AddressComponent> components = this.getBestAddressComponents();
		if (components == null)
			return null;
		int countryIndex = this.getCountryIndexInAddressComponent(components);
		if (components.size() < countryIndex + 4)
			return null;
		List<AddressComponent> reversedComponents = Lists.reverse((List<AddressComponent>)components);
		String ret = reversedComponents.get(countryIndex + 2).getLong_name();
		// After a district the town sits at +3, so the sublocality is read from +4; without a
		// district it is read from +3. A district with exactly countryIndex + 4 entries leaves the
		// district name itself as the result.
		if (reversedComponents.get(countryIndex + 2).getLong_name() .endsWith("郡") && components.size() >= countryIndex + 5)
			ret = reversedComponents.get(countryIndex + 4).getLong_name();
		else if (!reversedComponents.get(countryIndex + 2).getLong_name() .endsWith("郡"))
			ret = reversedComponents.get(countryIndex + 3).getLong_name();
		return ret;
	}
	private Collection<AddressComponent> getBestAddressComponents() {
		String country = getCountry();
		int maxLength = 0;
		int bestIndex = 0;
		int resultsIndex = 0;
		for (Geocode geocode : getResults()) {
			String formattedAddress = geocode.getFormatted_address();
			// Chooses the longest formatted address that begins with the country name; if none
			// qualifies, bestIndex stays 0 and the first result is used, and with no results null
			// is returned.
			if (country != null && formattedAddress.startsWith(country) && formattedAddress.length() > maxLength) {
				maxLength = formattedAddress.length();
				bestIndex = resultsIndex;
			}
			resultsIndex++;
		}
		if (bestIndex < getResults().size()) {
			return getResults().get(bestIndex).getAddress_components();
		} else {
			return null;
		}
	}
	private int getCountryIndexInAddressComponent(Collection<AddressComponent> addressComponents) {
		int ret = 0;
		// Counting starts from the end of the list, so the result is the country's distance from
		// the last component; when no component is tagged "country" it returns 0, as if the
		// country were last.
		for (AddressComponent component : Lists.reverse((List<AddressComponent>)addressComponents)) {
			for (String type : component.getTypes()) {
				if (type.equals("country")) {
					return ret;
				}
			}
			ret++;
		}
		return 0;
	}
}

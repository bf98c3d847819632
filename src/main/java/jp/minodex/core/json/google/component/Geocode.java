/*
 * Holds one geocoding result: a formatted address string and its list of AddressComponent parts,
 * each with a long name and types.
 */
package jp.minodex.core.json.google.component;

import java.util.List;

public class Geocode {
    private List<AddressComponent> address_components;
    private String formatted_address;

    public List<AddressComponent> getAddress_components() {
        return address_components;
    }

    public String getFormatted_address() {
        return formatted_address;
    }
}

/*
 * Holds one address component of a geocoding result: its long name and its list of type tags.
 */
package jp.minodex.core.json.google.component;

import java.util.List;

public class AddressComponent {
    private String long_name;
    private List<String> types;

    public String getLong_name() {
        return long_name;
    }

    public List<String> getTypes() {
        return types;
    }
}

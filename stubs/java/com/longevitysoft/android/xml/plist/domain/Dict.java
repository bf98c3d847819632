// Stand-in for longevitysoft's plist domain Dict (the library is not served by any registry): a
// plist <dict>, read by key.
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict extends PListObject {

    private final Map<String, PListObject> entries = new LinkedHashMap<>();

    public void put(String key, PListObject value) {
        entries.put(key, value);
    }

    /** The scalar value under key, or null when the key is absent. */
    public Value getConfiguration(String key) {
        return (Value) entries.get(key);
    }

    /** The array under key, or null when the key is absent. */
    public Array getConfigurationArray(String key) {
        return (Array) entries.get(key);
    }
}

// Part of the stand-in for longevitysoft's plist domain (the library is not served by any
// registry): a plist scalar (<string>, <integer>, <real>, <true/>, <date>...) as its text.
package com.longevitysoft.android.xml.plist.domain;

public class Value extends PListObject {

    private final String value;

    public Value(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

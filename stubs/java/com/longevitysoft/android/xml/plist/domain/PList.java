// Stand-in for longevitysoft's plist domain PList (the library is not served by any registry): a
// parsed plist document.
package com.longevitysoft.android.xml.plist.domain;

public class PList {

    private final PListObject rootElement;

    public PList(PListObject rootElement) {
        this.rootElement = rootElement;
    }

    public PListObject getRootElement() {
        return rootElement;
    }
}

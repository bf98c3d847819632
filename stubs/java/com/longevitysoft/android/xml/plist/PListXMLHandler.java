// Stand-in for longevitysoft's com.longevitysoft.android.xml.plist.PListXMLHandler (the library is
// not served by any registry): keeps the plist that PListXMLParser parsed.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

public class PListXMLHandler {

    private PList plist;

    public PList getPlist() {
        return plist;
    }

    void setPlist(PList plist) {
        this.plist = plist;
    }
}

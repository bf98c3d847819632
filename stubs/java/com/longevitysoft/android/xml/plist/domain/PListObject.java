// Stand-in for longevitysoft's plist domain PListObject (the library is not served by any
// registry): the common type of plist elements (Array, Dict, Value).
package com.longevitysoft.android.xml.plist.domain;

public abstract class PListObject {
}

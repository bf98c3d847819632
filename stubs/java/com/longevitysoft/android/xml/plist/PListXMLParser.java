// Stand-in for longevitysoft's com.longevitysoft.android.xml.plist.PListXMLParser (the library is
// not served by any registry): hands the parsing on to dd-plist and gives the result to its
// handler as PList / Array / Dict / Value objects.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.Value;

import java.io.InputStream;
import java.util.Map;

/**
 * Parses the stream with dd-plist and rebuilds it recursively as Array, Dict and Value, where
 * every scalar becomes a Value of its text; parse throws unless a handler was set.
 */
public class PListXMLParser {

    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    public void parse(InputStream inputStream) throws Exception {
        if (handler == null) {
            throw new IllegalStateException("No handler set");
        }
        handler.setPlist(new PList(convert(PropertyListParser.parse(inputStream))));
    }

    private static PListObject convert(NSObject object) {
        if (object instanceof NSArray) {
            Array array = new Array();
            for (NSObject element : ((NSArray) object).getArray()) {
                array.add(convert(element));
            }
            return array;
        }
        if (object instanceof NSDictionary) {
            Dict dict = new Dict();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                dict.put(entry.getKey(), convert(entry.getValue()));
            }
            return dict;
        }
        return new Value(object instanceof NSString ? ((NSString) object).getContent() : String.valueOf(object));
    }
}

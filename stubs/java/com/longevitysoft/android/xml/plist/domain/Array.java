// Stand-in for longevitysoft's plist domain Array (the library is not served by any registry): a
// plist <array>.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Array extends PListObject implements Iterable<PListObject> {

    private final List<PListObject> elements = new ArrayList<>();

    public void add(PListObject element) {
        elements.add(element);
    }

    public PListObject get(int index) {
        return elements.get(index);
    }

    @Override
    public Iterator<PListObject> iterator() {
        return elements.iterator();
    }
}

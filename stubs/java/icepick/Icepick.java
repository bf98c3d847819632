// Stand-in for Icepick's icepick.Icepick (the library is not served by any registry). Icepick
// saves and restores a target's @State fields; the project declares none, so there is nothing to
// save or restore.
package icepick;

import android.os.Bundle;

public final class Icepick {

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
    }
}

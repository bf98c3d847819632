// Stand-in for RxPermissions' com.tbruyelle.rxpermissions3.Permission (the library is not served
// by any registry): the combined result of a permission request.
package com.tbruyelle.rxpermissions3;

public class Permission {

    /** True when every requested permission is granted. */
    public final boolean granted;

    Permission(boolean granted) {
        this.granted = granted;
    }
}

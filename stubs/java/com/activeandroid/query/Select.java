// Stand-in for ActiveAndroid's com.activeandroid.query.Select (the library is not served by any
// registry): the start of a query, new Select().from(Model.class)...
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table);
    }
}

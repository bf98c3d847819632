// Stand-in for ActiveAndroid's com.activeandroid.Model (the library is not served by any
// registry): a row of the table named by the subclass's @Table, with its @Column fields.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

    /** Row id (the table's "Id" column); null until the model is first saved. */
    Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts the model, or updates its row once it has an id. */
    public final void save() {
        TableInfo table = TableInfo.of(getClass());
        SQLiteDatabase db = table.open();
        ContentValues values = table.toValues(this);
        if (id == null) {
            id = db.insertOrThrow(table.quotedName, null, values);
        } else {
            db.update(table.quotedName, values, TableInfo.ID + " = ?", new String[] {id.toString()});
        }
    }
}

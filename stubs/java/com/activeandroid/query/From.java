// Stand-in for ActiveAndroid's query builder behind Select.from(...) (the library is not served by
// any registry): where(clause, args) / limit(n) / execute(). The arguments are bound as
// parameters of their own type; a Model is bound as its id.
package com.activeandroid.query;

import android.database.sqlite.SQLiteCursor;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

public final class From<T extends Model> {

    private final TableInfo table;
    private String where;
    private Object[] args = new Object[0];
    private Integer limit;

    From(Class<T> type) {
        this.table = TableInfo.of(type);
    }

    public From<T> where(String clause, Object... args) {
        this.where = clause;
        this.args = (args == null) ? new Object[] {null} : args;
        return this;
    }

    public From<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public List<T> execute() {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table.quotedName);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit.intValue());
        }
        return table.load(table.open().rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; i < args.length; i++) {
                TableInfo.bind(query, i + 1, args[i]);
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql.toString(), null, null));
    }
}

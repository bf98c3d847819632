// Part of the stand-in for ActiveAndroid (the library is not served by any registry): reads a
// Model class's @Table/@Column annotations by reflection, creates its table when first used and
// maps fields to and from rows. A column whose type is a Model is stored as that model's id.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {

    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<>();

    public final String quotedName;
    private final Class<? extends Model> type;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();
    private final String createSql;

    public static TableInfo of(Class<? extends Model> type) {
        TableInfo table = TABLES.get(type);
        if (table == null) {
            table = new TableInfo(type);
            TABLES.put(type, table);
        }
        return table;
    }

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        quotedName = quote(table != null ? table.name() : type.getSimpleName());
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quotedName)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Class<?> c = type; c != Model.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                String name = column.name().isEmpty() ? field.getName() : column.name();
                field.setAccessible(true);
                fields.add(field);
                columns.add(name);
                sql.append(", ").append(quote(name)).append(' ').append(sqlType(field.getType()));
            }
        }
        createSql = sql.append(')').toString();
    }

    /** The database, with this table created if it does not exist yet. */
    public SQLiteDatabase open() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // The CREATE TABLE IF NOT EXISTS runs on every open in this stub, so a table appears when
        // its model is first used; ActiveAndroid instead creates the tables of its scanned models
        // when the database itself is created.
        db.execSQL(createSql);
        return db;
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < fields.size(); i++) {
            String name = columns.get(i);
            Object value = get(fields.get(i), model);
            if (value instanceof Model) {
                value = ((Model) value).getId();
            }
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof String) {
                values.put(name, (String) value);
            } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                values.put(name, ((Number) value).longValue());
            } else if (value instanceof Double || value instanceof Float) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value);
            } else {
                values.put(name, (byte[]) value);
            }
        }
        return values;
    }

    /** The models of the cursor's rows. */
    public <T extends Model> List<T> load(Cursor cursor) {
        List<T> models = new ArrayList<>();
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                T model = (T) constructor.newInstance();
                model.id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
                for (int i = 0; i < fields.size(); i++) {
                    int index = cursor.getColumnIndex(columns.get(i));
                    if (index >= 0) {
                        read(cursor, index, fields.get(i), model);
                    }
                }
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return models;
    }

    /** Binds a query argument at the 1-based index; a Model is bound as its id. */
    public static void bind(SQLiteProgram program, int index, Object value) {
        if (value instanceof Model) {
            value = ((Model) value).getId();
        }
        if (value == null) {
            program.bindNull(index);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            program.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            program.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            program.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof byte[]) {
            program.bindBlob(index, (byte[]) value);
        } else {
            program.bindString(index, value.toString());
        }
    }

    private void read(Cursor cursor, int index, Field field, Model model) throws ReflectiveOperationException {
        Class<?> t = field.getType();
        if (cursor.isNull(index)) {
            if (!t.isPrimitive()) {
                field.set(model, null);
            }
            return;
        }
        Object value;
        if (t == String.class) {
            value = cursor.getString(index);
        } else if (t == Long.class || t == long.class) {
            value = cursor.getLong(index);
        } else if (t == Integer.class || t == int.class) {
            value = cursor.getInt(index);
        } else if (t == Short.class || t == short.class) {
            value = cursor.getShort(index);
        } else if (t == Byte.class || t == byte.class) {
            value = (byte) cursor.getInt(index);
        } else if (t == Double.class || t == double.class) {
            value = cursor.getDouble(index);
        } else if (t == Float.class || t == float.class) {
            value = cursor.getFloat(index);
        } else if (t == Boolean.class || t == boolean.class) {
            value = cursor.getInt(index) != 0;
        } else if (t == byte[].class) {
            value = cursor.getBlob(index);
        } else {
            // A referenced model is loaded by a fresh query each time, so two rows that point at
            // one id get two separate objects; ActiveAndroid first looks the entity up in its
            // cache and reuses that instance.
            @SuppressWarnings("unchecked")
            TableInfo referenced = of((Class<? extends Model>) t);
            List<Model> rows = referenced.load(referenced.open().rawQuery(
                    "SELECT * FROM " + referenced.quotedName + " WHERE " + ID + " = ?",
                    new String[] {Long.toString(cursor.getLong(index))}));
            value = rows.isEmpty() ? null : rows.get(0);
        }
        field.set(model, value);
    }

    private static Object get(Field field, Model model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == Long.class || t == long.class || t == Integer.class || t == int.class || t == Short.class
                || t == short.class || t == Byte.class || t == byte.class || t == Boolean.class
                || t == boolean.class || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == Double.class || t == double.class || t == Float.class || t == float.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        // Any other field type throws here, as soon as the table is first described; ActiveAndroid
        // also stores enums by name, and dates and calendars through its type serializers.
        throw new IllegalArgumentException("Unsupported column type " + t.getName());
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }
}

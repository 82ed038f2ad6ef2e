/*
 * Maps annotated Entity subclasses onto tables in one shared SQLite file through reflection. init
 * stores a static helper, and every public call goes through database(), which opens the writable
 * database and runs CREATE TABLE IF NOT EXISTS the first time a table is used, so init must come
 * first or an IllegalStateException follows. columns() caches each class's annotated fields, and
 * toValues and fromCursor use that same list, so fields and columns match in both directions. The
 * _id column lives in Entity.id: save sets it and delete clears it.
 */
package com.iflytek.db.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.iflytek.db.annotation.Column;
import com.iflytek.db.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 把带{@link Table}、{@link Column}注解的实体存进SQLite。表在第一次使用时按注解建立；
 * 条件里的值都以"?"参数传入。使用前先调用{@link #init(Context)}。
 */
public abstract class BaseDao<T extends Entity> {

    private static final String DB_NAME = "iflytek_lib.db";
    /**
     * Schema version handed to SQLiteOpenHelper; onUpgrade does nothing, so raising it alters no
     * existing table.
     */
    private static final int DB_VERSION = 1;
    private static final String ID = "_id";

    /**
     * One helper shared by every DAO instance, replaced by init when a different application
     * context arrives, and guarded by the class lock in init and database().
     */
    private static DbHelper helper;

    /**
     * Annotated instance fields per entity class, filled lazily by columns() under the class lock
     * and never evicted.
     */
    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<Class<?>, List<Field>>();

    /**
     * Only opens the file; createdTables records which tables already ran CREATE TABLE through
     * this helper, so a helper replaced by init runs them again, which IF NOT EXISTS makes
     * harmless.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        final Context appContext;
        final Set<String> createdTables = new HashSet<String>();

        DbHelper(Context appContext) {
            super(appContext, DB_NAME, null, DB_VERSION);
            this.appContext = appContext;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // 表在第一次使用时建立
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * 打开应用的库数据库。同一个Application只打开一次。
     */
    public static synchronized void init(Context context) {
        // Uses the application context so the static helper does not keep an Activity alive,
        // falling back to the given context when there is none.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // The same application context keeps the existing helper; a different one closes the old
        // helper first so its connection is released before the new one opens.
        if (helper == null || helper.appContext != appContext) {
            if (helper != null) {
                helper.close();
            }
            helper = new DbHelper(appContext);
        }
    }

    private static synchronized SQLiteDatabase database(Class<?> cls) {
        if (helper == null) {
            throw new IllegalStateException("BaseDao.init(Context) has not been called");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tableName(cls);
        if (!helper.createdTables.contains(table)) {
            db.execSQL(createTableSql(cls));
            helper.createdTables.add(table);
        }
        return db;
    }

    /**
     * Double quotes let table and column names that are SQL keywords still parse.
     */
    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static String tableName(Class<?> cls) {
        Table table = cls.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(cls.getName() + " has no @Table");
        }
        return table.name();
    }

    /**
     * Walks from the class up to, but not including, Object, so a superclass's annotated fields
     * follow the subclass's own. setAccessible lets private fields be read and set, and the list
     * is built once per class and reused.
     */
    private static synchronized List<Field> columns(Class<?> cls) {
        List<Field> fields = COLUMNS.get(cls);
        if (fields == null) {
            fields = new ArrayList<Field>();
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getAnnotation(Column.class) != null
                            && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            COLUMNS.put(cls, fields);
        }
        return fields;
    }

    private static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    /**
     * Column type for CREATE TABLE: String is TEXT, byte[] is BLOB, primitive float and double are
     * REAL, and every other type falls to INTEGER.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == byte[].class) {
            return "BLOB";
        } else if (type == float.class || type == double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private static String createTableSql(Class<?> cls) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(tableName(cls)))
                .append(" (").append(quote(ID)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(cls)) {
            sql.append(", ").append(quote(columnName(field))).append(' ')
                    .append(sqlType(field.getType()));
        }
        return sql.append(')').toString();
    }

    /**
     * Puts each annotated field into ContentValues under its column name; _id is never included,
     * so an insert gets a new id and an update leaves it unchanged.
     */
    private static ContentValues toValues(Entity entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(entity.getClass())) {
                String name = columnName(field);
                Class<?> type = field.getType();
                Object value = field.get(entity);
                // A null reference or boxed field is stored as SQL NULL; Field.get boxes
                // primitives, so they never reach this branch.
                if (value == null) {
                    values.putNull(name);
                } else if (type == String.class) {
                    values.put(name, (String) value);
                } else if (type == byte[].class) {
                    values.put(name, (byte[]) value);
                } else if (type == int.class || type == Integer.class) {
                    values.put(name, (Integer) value);
                } else if (type == long.class || type == Long.class) {
                    values.put(name, (Long) value);
                } else if (type == boolean.class || type == Boolean.class) {
                    // Booleans are stored as 1 or 0, matching the != 0 test in fromCursor.
                    values.put(name, ((Boolean) value) ? 1 : 0);
                } else if (type == float.class || type == Float.class) {
                    values.put(name, (Float) value);
                } else if (type == double.class || type == Double.class) {
                    values.put(name, (Double) value);
                } else {
                    // One unsupported field type stops the whole write with
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("unsupported column type " + type);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * newInstance needs an accessible no-argument constructor, and a failure becomes
     * IllegalStateException. _id must be present in the cursor; each annotated field is then
     * filled from its column.
     */
    private static <E extends Entity> E fromCursor(Class<E> cls, Cursor cursor) {
        try {
            E entity = cls.newInstance();
            entity.id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
            for (Field field : columns(cls)) {
                // A column missing from the result is skipped, leaving the field at its
                // constructed value; field types with no branch below are left untouched too.
                int index = cursor.getColumnIndex(columnName(field));
                if (index < 0) {
                    continue;
                }
                Class<?> type = field.getType();
                boolean isNull = cursor.isNull(index);
                if (type == String.class) {
                    field.set(entity, isNull ? null : cursor.getString(index));
                } else if (type == byte[].class) {
                    field.set(entity, isNull ? null : cursor.getBlob(index));
                } else if (type == int.class || type == Integer.class) {
                    // SQL NULL becomes null only for boxed fields; a primitive field gets whatever
                    // the cursor's getter returns for a NULL column.
                    field.set(entity, isNull && type == Integer.class ? null : cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(entity, isNull && type == Long.class ? null : cursor.getLong(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(entity, isNull && type == Boolean.class ? null : cursor.getInt(index) != 0);
                } else if (type == float.class || type == Float.class) {
                    field.set(entity, isNull && type == Float.class ? null : cursor.getFloat(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(entity, isNull && type == Double.class ? null : cursor.getDouble(index));
                }
            }
            return entity;
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 保存实体：已保存过的（_id不为0）更新该行，否则插入并记下新的_id
     *
     * @return 是否写入成功
     */
    public boolean save(T entity) {
        SQLiteDatabase db = database(entity.getClass());
        String table = tableName(entity.getClass());
        ContentValues values = toValues(entity);
        // An update runs only when the id is above 0. If it matches no row, for example id 7 whose
        // row was deleted elsewhere, control falls through to insert and the entity gets a fresh
        // id such as 12.
        if (entity.id > 0
                && db.update(table, values, quote(ID) + " = ?",
                new String[]{String.valueOf(entity.id)}) > 0) {
            return true;
        }
        // SQLiteDatabase.insert returns -1 on failure, and the entity's id is then left as it was.
        long rowId = db.insert(table, null, values);
        if (rowId == -1) {
            return false;
        }
        entity.id = rowId;
        return true;
    }

    /**
     * 在实体所在的表中删除满足条件的行
     *
     * @param where 带"?"的条件
     * @param args  条件中的值
     * @return 删除的行数
     */
    public int delete(T entity, String where, String... args) {
        // Runs the caller's condition on the entity's table; any positive count resets entity.id
        // to 0, so a later save inserts again.
        int rows = database(entity.getClass()).delete(tableName(entity.getClass()), where, args);
        if (rows > 0) {
            entity.id = 0;
        }
        return rows;
    }

    /**
     * 删除表中满足条件的行
     *
     * @return 删除的行数
     */
    public int deleteWhere(Class<T> cls, String where, String... args) {
        // A null where deletes every row of the table, as SQLiteDatabase.delete does.
        return database(cls).delete(tableName(cls), where, args);
    }

    /**
     * 查询满足条件的实体
     */
    public List<T> query(Class<T> cls, QueryCondition condition) {
        List<T> result = new ArrayList<T>();
        // Reads every row of the table ordered by _id, which is insertion order under
        // AUTOINCREMENT, building one entity per row; the finally block closes the cursor even
        // when a conversion throws.
        Cursor cursor = database(cls).query(tableName(cls), null, null, null, null, null,
                quote(ID));
        try {
            while (cursor.moveToNext()) {
                result.add(fromCursor(cls, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * 统计行数
     *
     * @param whereAndArgs 第一个元素是带"?"的条件，其余是条件中的值；null或空数组时统计所有行
     */
    public int count(Class<T> cls, String... whereAndArgs) {
        // Example: ("state = ? AND type = ?", "3", "1") gives where "state = ? AND type = ?" and
        // args {"3", "1"}; a single element gives an empty args array.
        String where = null;
        String[] args = null;
        if (whereAndArgs != null && whereAndArgs.length > 0) {
            where = whereAndArgs[0];
            args = new String[whereAndArgs.length - 1];
            System.arraycopy(whereAndArgs, 1, args, 0, args.length);
        }
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(quote(tableName(cls)));
        if (where != null) {
            // The where text goes into the SQL unchanged, so values belong in args behind "?".
            sql.append(" WHERE ").append(where);
        }
        Cursor cursor = database(cls).rawQuery(sql.toString(), args);
        try {
            // COUNT(*) always yields one row; the 0 fallback only covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}

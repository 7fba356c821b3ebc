/*
 * Implements IDBOperate on the application's shared writable database. Each table is named after a
 * VO's simple class name, and each non-null instance field becomes a string column value.
 */
package hd.muap.itf.pub.impl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import hd.muap.android.db.DataBaseHelper;
import hd.muap.itf.pub.IDBOperate;
import hd.muap.ui.pub.MainApplication;

import java.io.Serializable;
import java.lang.reflect.Field;

public class DBOperateImpl implements IDBOperate {

	/**
	 * Package-visible so that MBusiActionImpl uses the same database.
	 */
	static SQLiteDatabase getDB() {
		return ((MainApplication) MainApplication.getInstance()).getDataBaseHelper().getWritableDatabase();
	}

	/**
	 * where为服务端写法，isnull转为SQLite的ifnull
	 */
	public void delete(String className, String where) throws Exception {
		// "hd.vo.muap.pub.MUserVO" gives table "MUserVO"; a name without a dot is used whole. A
		// null where deletes every row, and isnull( is rewritten to ifnull( in the clause.
		getDB().delete(className.substring(className.lastIndexOf('.') + 1),
				where == null ? null : where.replace("isnull(", "ifnull("), null);
	}

	public void insertVO(Serializable vo) throws Exception {
		insertVO(new Serializable[] { vo });
	}

	public void insertVO(Serializable[] vos) throws Exception {
		SQLiteDatabase db = getDB();
		for (Serializable vo : vos) {
			ContentValues values = new ContentValues();
			for (Field f : DataBaseHelper.getFields(vo.getClass())) {
				Object value = f.get(vo);
				// Null fields are left out, so their columns stay NULL; other values are stored as
				// toString() text.
				if (value != null)
					values.put(f.getName(), value.toString());
			}
			// No transaction wraps the loop, so rows inserted before a failing VO stay in the
			// table.
			db.insertOrThrow(vo.getClass().getSimpleName(), null, values);
		}
	}
}

/*
 * Opens one SQLite file per account and, on first creation, makes an untyped table for each class
 * in VOCLASSES plus the log table mbusilog. The columns of a VO table are dr followed by the names
 * that getFields returns for that class. DBOperateImpl uses the same getFields to build rows, so
 * inserted keys match the columns. The version is fixed at 1, and onUpgrade changes nothing.
 */
package hd.muap.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.vo.field.IVOField;
import hd.vo.muap.pub.MOrgVO;
import hd.vo.muap.pub.MUserVO;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * 帐套本地数据库：VO表（表名为VO类名，字段为VO属性加dr）和联机业务日志表
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	public static final String LOGTABLE = "mbusilog";

	private static final Class<?>[] VOCLASSES = { MUserVO.class, MOrgVO.class };

	public DataBaseHelper(Context context) {
		// Account code A01 gives "muap_A01.db"; with no account, string concatenation gives
		// "muap_null.db".
		super(context, "muap_" + (ClientEnvironment.getInstance().getAccount() == null ? null
				: ClientEnvironment.getInstance().getAccount().getAccountcode()) + ".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> c : VOCLASSES) {
			// Columns are declared without types, which SQLite allows, and values are stored as
			// they are inserted.
			StringBuilder sql = new StringBuilder("create table " + c.getSimpleName() + " (" + IVOField.DR);
			for (Field f : getFields(c)) {
				// dr is already the first column, so a field of the same name is skipped to avoid
				// a duplicate column.
				if (!f.getName().equals(IVOField.DR))
					sql.append(",").append(f.getName());
			}
			db.execSQL(sql.append(")").toString());
		}
		// These columns are the ones MBusiActionImpl.saveLog writes and processAction reads.
		db.execSQL("create table " + LOGTABLE
				+ " (userid,billtype,action,datatype,jsondata,resdatatype,resdata)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 清除本地缓存数据
	 */
	public void clear() {
		// Rows are deleted, but the tables stay in place for later inserts.
		SQLiteDatabase db = getWritableDatabase();
		for (Class<?> c : VOCLASSES)
			db.delete(c.getSimpleName(), null, null);
		db.delete(LOGTABLE, null, null);
	}

	/**
	 * VO的实例属性（含父类）
	 */
	public static ArrayList<Field> getFields(Class<?> c) {
		ArrayList<Field> list = new ArrayList<Field>();
		// Walks from the class up to Object, so subclass fields come before inherited ones and
		// Object's own fields are never included.
		for (; c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Static fields are left out because they are not per-instance data, and
				// setAccessible lets private fields be read by DBOperateImpl.
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}
}

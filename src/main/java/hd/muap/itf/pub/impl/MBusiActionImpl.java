/*
 * Serves requests from the local log table. saveLog keeps one row per user, bill type, action and
 * request JSON, storing the response JSON and its class name. processAction answers from the best
 * matching row and rebuilds the object with Jackson through read. USER/LOGIN requests take a
 * separate path that checks the password against logged logins and the local MUserVO table.
 */
package hd.muap.itf.pub.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hd.muap.android.db.DataBaseHelper;
import hd.muap.itf.pub.IMBusiAction;
import hd.vo.connector.pub.JsonParamVO;
import hd.vo.muap.pub.MUserVO;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 联机应答按 用户+单据类型+动作+请求数据 记入日志表；离线时取同一请求的应答，
 * 没有则取同单据类型+动作最近的应答（同用户优先）
 */
public class MBusiActionImpl implements IMBusiAction {

	private static final String LOG = DataBaseHelper.LOGTABLE;

	public Object processAction(JsonParamVO reqVO) throws Exception {
		SQLiteDatabase db = DBOperateImpl.getDB();
		// A null request body becomes "", which matches how saveLog stores a null jsondata.
		String data = nvl(reqVO.getData());
		if ("USER".equals(reqVO.getBilltype()) && "LOGIN".equals(reqVO.getAction()))
			return login(db, data);
		// Rows are ranked by exact request match first, then same user, then newest rowid. A row
		// from another user with the same request beats one from this user with a different
		// request.
		Cursor c = db.rawQuery("select resdatatype,resdata from " + LOG
				+ " where billtype=? and action=? order by jsondata=? desc,userid=? desc,rowid desc limit 1",
				new String[] { reqVO.getBilltype(), reqVO.getAction(), data, nvl(reqVO.getUserid()) });
		try {
			// Column 1 is the response JSON and column 0 its class name; with no row for this bill
			// type and action the result is null.
			return c.moveToFirst() ? read(c.getString(1), c.getString(0)) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 离线登录：用户须联机登录过，密码与记录的登录请求或本地用户表相同
	 */
	private Object login(SQLiteDatabase db, String data) throws Exception {
		// The login request body is read as an MUserVO, and String.valueOf turns a null code or
		// password into the text "null".
		MUserVO userVO = (MUserVO) read(data, MUserVO.class.getName());
		String code = String.valueOf(userVO.getUsercode());
		String pwd = String.valueOf(userVO.getPassword());
		Cursor c = db.query(MUserVO.class.getSimpleName(), new String[] { "password" }, "usercode=?",
				new String[] { code }, null, null, null);
		// The password first counts as correct if it equals the one stored in the local MUserVO
		// table.
		boolean ok = c.moveToFirst() && pwd.equals(c.getString(0));
		c.close();
		Object res = null;
		c = db.rawQuery("select jsondata,resdatatype,resdata from " + LOG
				+ " where billtype='USER' and action='LOGIN' order by rowid desc", null);
		try {
			while (c.moveToNext()) {
				MUserVO logVO = (MUserVO) read(c.getString(0), MUserVO.class.getName());
				if (code.equals(logVO.getUsercode())) {
					// Rows come newest first, so the response kept is the latest logged login for
					// this user code.
					if (res == null)
						res = read(c.getString(2), c.getString(1));
					// A match with any earlier logged login password for the code also counts as
					// correct.
					ok = ok || pwd.equals(logVO.getPassword());
				}
			}
		} finally {
			c.close();
		}
		// Without a logged login for the code the user is reported missing, even if the local user
		// table has the code.
		if (res == null)
			throw new Exception("用户不存在");
		if (!ok)
			throw new Exception("密码错误");
		return res;
	}

	public void saveLog(String userid, String billtype, String action, String datatype,
			String jsondata, String resdataType, String resdata) throws Exception {
		SQLiteDatabase db = DBOperateImpl.getDB();
		// Null user id and request body are stored as "", so the delete below and later lookups
		// compare the same text.
		String[] key = { nvl(userid), billtype, action, nvl(jsondata) };
		// Deleting the old row first keeps one row per key, and the new insert gets the highest
		// rowid, so it ranks as newest.
		db.delete(LOG, "userid=? and billtype=? and action=? and jsondata=?", key);
		ContentValues values = new ContentValues();
		values.put("userid", key[0]);
		values.put("billtype", billtype);
		values.put("action", action);
		values.put("datatype", datatype);
		values.put("jsondata", key[3]);
		values.put("resdatatype", resdataType);
		values.put("resdata", resdata);
		db.insertOrThrow(LOG, null, values);
	}

	private static Object read(String json, String type) throws Exception {
		ObjectMapper objMap = new ObjectMapper();
		// Properties unknown to the target class are ignored, while a class name that cannot be
		// loaded throws.
		objMap.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		return objMap.readValue(json, Class.forName(type));
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}

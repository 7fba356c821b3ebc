/*
 * Caches reference documents in one shared instance in two forms. refMap maps doctype, then pk, to
 * an MDefDocVO. listMap maps a key built by getKey (doctype, current pk_org and each caller
 * condition) to a result array. On a miss, query adds doctype and pk_org conditions, posts
 * BDOC/QUERY on a worker thread and blocks until it ends, then fills both maps through
 * initRefData. The maps are plain HashMaps, and entries are never removed except when getMapList
 * is called with iscache false.
 */
package hd.muap.pub.data;

import android.content.Context;

import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.RetDefDocVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 参照档案缓存：档案按 档案类型->主键 缓存，列表按 档案类型+组织+条件 缓存，
 * 取数 post(ConditionAggVO[doctype,pk_org,条件...],"BDOC","QUERY") -> RetDefDocVO
 */
public class RefCacheData {

	private static RefCacheData instance;

	private HashMap<String, HashMap<String, MDefDocVO>> refMap = new HashMap<String, HashMap<String, MDefDocVO>>();

	private HashMap<String, MDefDocVO[]> listMap = new HashMap<String, MDefDocVO[]>();

	/**
	 * The Context argument is not stored or used, and the first call creates the instance.
	 */
	public static RefCacheData getInstance(Context context) {
		if (instance == null)
			instance = new RefCacheData();
		return instance;
	}

	public boolean hasCache(String doctype, String pk) {
		// True only when the doctype map exists and holds the pk.
		return refMap.containsKey(doctype) && refMap.get(doctype).containsKey(pk);
	}

	public void setRefVO(String doctype, MDefDocVO docVO) {
		if (!refMap.containsKey(doctype))
			refMap.put(doctype, new HashMap<String, MDefDocVO>());
		// A later VO with the same pk replaces the earlier one.
		refMap.get(doctype).put(docVO.getPk(), docVO);
	}

	public MDefDocVO getRefVO(String doctype, String pk, ConditionAggVO conAggVO) {
		// On a miss the whole list is queried with the caller's conditions.
		if (!hasCache(doctype, pk))
			query(conAggVO, doctype);
		// The check is repeated because the query may not return this pk; the result is then null,
		// and each later call queries again.
		return hasCache(doctype, pk) ? refMap.get(doctype).get(pk) : null;
	}

	public String getDocName(String doctype, String pk, ConditionAggVO conAggVO) {
		MDefDocVO docVO = getRefVO(doctype, pk, conAggVO);
		return docVO == null ? null : docVO.getName();
	}

	/**
	 * 按名称或显示值取主键
	 */
	public String getDocPKByName(String doctype, ConditionAggVO conAggVO, String name) {
		// name is matched against the "name" and "showvalue" keys built by transObjectToMap, and
		// the first match wins. A null name throws.
		for (HashMap<String, String> map : getMapList(doctype, conAggVO, true)) {
			if (name.equals(map.get("name")) || name.equals(map.get("showvalue")))
				return map.get("pk");
		}
		return null;
	}

	/**
	 * 档案列表，每行为MDefDocVO的属性(pk,code,name,showvalue,def...)；iscache为N时查询的列表不留在缓存
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<HashMap<String, String>> getMapList(String doctype, ConditionAggVO conAggVO, boolean iscache) {
		// An empty array from an earlier successful query is cached too, so it does not trigger a
		// new query.
		MDefDocVO[] docVOs = listMap.get(getKey(conAggVO, doctype));
		if (docVOs == null) {
			docVOs = query(conAggVO, doctype);
			// query has already stored the list through initRefData, so it is taken out again
			// here, but its VOs stay in refMap.
			if (!iscache)
				listMap.remove(getKey(conAggVO, doctype));
		}
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// Each row is a map of the VO's non-null getter values, keyed by getter name with its
		// first letter lowered.
		for (MDefDocVO docVO : docVOs)
			list.add((HashMap) BillTools.transObjectToMap(docVO));
		return list;
	}

	/**
	 * 按条件取多个档案：doctype与pk条件值都以@分隔，一一对应
	 */
	public void initRefData(ConditionAggVO conAggVO) {
		String[] doctypes = null;
		String[] pks = null;
		// Both a doctype condition and a pk condition must be present, because pks is read for
		// every returned VO below.
		for (ConditionVO conVO : conAggVO.getConditionVOs()) {
			if ("doctype".equals(conVO.getField()))
				doctypes = conVO.getValue().split("@");
			else if ("pk".equals(conVO.getField()))
				pks = conVO.getValue().split("@");
		}
		MDefDocVO[] docVOs = post(conAggVO);
		if (docVOs == null)
			return;
		for (MDefDocVO docVO : docVOs) {
			// Values are paired by position, so doctype "A@B" with pk "p1@p2" caches p1 under A
			// and p2 under B.
			for (int i = 0; i < pks.length; i++) {
				if (pks[i].equals(docVO.getPk()))
					setRefVO(doctypes[i], docVO);
			}
		}
	}

	public void initRefData(ConditionAggVO conAggVO, String doctype, MDefDocVO[] docVOs) {
		// The key uses the caller's conditions without the added doctype and pk_org, the same key
		// getMapList builds.
		listMap.put(getKey(conAggVO, doctype), docVOs);
		for (MDefDocVO docVO : docVOs)
			setRefVO(doctype, docVO);
	}

	private MDefDocVO[] query(ConditionAggVO conAggVO, String doctype) {
		ArrayList<ConditionVO> list = new ArrayList<ConditionVO>();
		list.add(getConditionVO("doctype", doctype));
		list.add(getConditionVO("pk_org", ClientEnvironment.getInstance().getPk_org()));
		// Caller conditions follow the doctype and pk_org conditions; a null holder or array adds
		// none.
		if (conAggVO != null && conAggVO.getConditionVOs() != null)
			list.addAll(Arrays.asList(conAggVO.getConditionVOs()));
		ConditionAggVO aggVO = new ConditionAggVO();
		aggVO.setConditionVOs(list.toArray(new ConditionVO[0]));
		MDefDocVO[] docVOs = post(aggVO);
		// A failed post is not cached, so the next lookup tries again; an empty success returns
		// its empty array and is cached.
		if (docVOs == null)
			return new MDefDocVO[0];
		initRefData(conAggVO, doctype, docVOs);
		return docVOs;
	}

	/**
	 * 在子线程中查询（调用方多在界面线程），失败返回null
	 */
	private MDefDocVO[] post(final ConditionAggVO aggVO) {
		// The worker thread writes its result into this array so it can be read after join.
		final Object[] res = new Object[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					res[0] = HttpClientUtil.post(aggVO, "BDOC", "QUERY");
				} catch (Exception e) {
					res[0] = e;
				}
			}
		};
		thread.start();
		try {
			// join blocks the calling thread until the request ends, so callers get results
			// synchronously.
			thread.join();
		} catch (InterruptedException e) {
			res[0] = e;
		}
		// Failures, including an interrupt while waiting, go to dealException and give null, which
		// callers treat differently from an empty array.
		if (res[0] instanceof Exception) {
			PubTools.dealException((Exception) res[0]);
			return null;
		}
		RetDefDocVO retVO = (RetDefDocVO) res[0];
		return retVO == null || retVO.getDefdocvos() == null ? new MDefDocVO[0] : retVO.getDefdocvos();
	}

	private static ConditionVO getConditionVO(String field, String value) {
		ConditionVO conVO = new ConditionVO();
		conVO.setField(field);
		conVO.setOperate("=");
		conVO.setValue(value);
		return conVO;
	}

	private static String getKey(ConditionAggVO conAggVO, String doctype) {
		// Doctype D, pk_org O and one condition f = v give "D@O@f=v"; the order of conditions
		// changes the key.
		StringBuilder key = new StringBuilder(doctype + "@" + ClientEnvironment.getInstance().getPk_org());
		if (conAggVO != null && conAggVO.getConditionVOs() != null) {
			for (ConditionVO conVO : conAggVO.getConditionVOs())
				key.append("@").append(conVO.getField()).append(conVO.getOperate()).append(conVO.getValue());
		}
		return key.toString();
	}
}

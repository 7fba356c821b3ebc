/*
 * Process-wide cache of service objects created by reflection, one per interface name, made on
 * first lookup.
 */
package hd.muap.pub.tools;

import java.util.HashMap;

/**
 * @desc     本地服务定位：按接口名取实现，实现类为同包impl下去掉接口名前I加Impl的类，首次取用时创建
 */
public class MOSLocator {

	private static MOSLocator instance = new MOSLocator();

	private HashMap<String, Object> serviceMap = new HashMap<String, Object>();

	public static MOSLocator getInstance() {
		return instance;
	}

	public synchronized Object lookuplocal(String name) {
		Object o = serviceMap.get(name);
		if (o == null) {
			int p = name.lastIndexOf('.');
			try {
				// Example: x.y.IOrderService becomes x.y.impl.OrderServiceImpl, since the
				// character after the last dot is dropped; failures are not cached.
				o = Class.forName(name.substring(0, p) + ".impl." + name.substring(p + 2) + "Impl").newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			serviceMap.put(name, o);
		}
		return o;
	}
}

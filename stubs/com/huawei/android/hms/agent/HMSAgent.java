// Stand-in for Huawei's HMSAgent (push service): no push service here, init does nothing.
package com.huawei.android.hms.agent;

import android.app.Application;

public class HMSAgent {

	public static void init(Application app) {
	}
}

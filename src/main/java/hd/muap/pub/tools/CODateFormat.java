/*
 * SimpleDateFormat subclass whose factory builds a new yyyy-MM-dd formatter on every call, so no
 * instance is shared.
 */
package hd.muap.pub.tools;

import java.text.SimpleDateFormat;

/**
 * @desc     系统日期格式
 */
public class CODateFormat extends SimpleDateFormat {

	public CODateFormat(String pattern) {
		super(pattern);
	}

	public static CODateFormat getDateFormat() {
		return new CODateFormat("yyyy-MM-dd");
	}
}

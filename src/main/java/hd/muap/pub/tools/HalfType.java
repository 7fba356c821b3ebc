package hd.muap.pub.tools;

/**
 * @desc     圆角位置
 */
public enum HalfType {
	ALL
}

package hd.muap.itf.pub;

public interface ITimer {
	/**
	 * Returns whether the timer keeps running for this formula action; callers must handle exceptions.
	 */
	boolean timer(String action) throws Exception;
	
}

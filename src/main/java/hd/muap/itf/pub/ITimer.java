package hd.muap.itf.pub;

public interface ITimer {
	/**
	 * Returns a boolean result for one product id, and callers must handle exceptions.
	 */
	boolean timer(String productId) throws Exception;
	
}

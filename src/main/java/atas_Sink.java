/**
 * Implemented by the host: the module reports to it through this callback.
 */
public interface atas_Sink
{
	/**
	 * The type of arg depends on the code; it may be null, a Boolean, an Integer or a byte[].
	 */
	void OnASCallback(int code, Object arg);
}

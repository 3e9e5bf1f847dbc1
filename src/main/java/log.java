/**
 * The module's trace: every line goes to standard error.
 */
class log
{
	static void trace(String msg)
	{
		System.err.println(msg);
	}
	static void traceInfo(String module, String msg)
	{
		trace("[" + module + "] " + msg);
	}
	static void traceException(Exception e)
	{
		// The stack trace goes to standard error without a module prefix.
		e.printStackTrace(System.err);
	}
}

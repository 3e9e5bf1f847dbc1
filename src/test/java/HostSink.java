import java.util.Vector;

/**
 * The host's sink: records each callback and its argument.
 */
class HostSink implements atas_Sink
{
	/**
	 * Each entry is {Integer code, arg}.
	 */
	Vector m_calls = new Vector();

	public synchronized void OnASCallback(int code, Object arg)
	{
		m_calls.addElement(new Object[] {new Integer(code), arg});
		// Wakes any Await blocked in wait.
		notifyAll();
	}

	/**
	 * Waits up to five seconds for a callback with that code and returns its argument holder.
	 */
	synchronized Object[] Await(int code) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			for (int i = 0; i < m_calls.size(); i++)
			{
				Object[] call = (Object[])m_calls.elementAt(i);
				if (((Integer)call[0]).intValue() == code)
				{
					// Removed so each callback answers only one Await.
					m_calls.removeElementAt(i);
					return call;
				}
			}
			// wait releases the monitor so OnASCallback can add entries; the 100 ms cap lets the
			// deadline be rechecked.
			wait(100);
		}
		return null;
	}
}

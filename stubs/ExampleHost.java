/**
 * Example host, standing in for the meeting client: two nodes of one stand-in conference, a
 * JAppShare viewer enrolled on one and a CAppShare presenter on the other. It prints every
 * callback; when one component reports 3 the meeting ends for the other too, and the host exits
 * once both have. Run it with -Datas.home=stubs, so that CAppShare finds the native stand-in.
 */
class ExampleHost implements atas_Sink
{
	static atas[] s_components = new atas[2];
	static boolean[] s_closed = new boolean[2];
	int m_index;

	ExampleHost(int index)
	{
		m_index = index;
	}

	public void OnASCallback(int code, Object arg)
	{
		System.out.println((m_index == 0 ? "viewer" : "presenter") + ": callback " + code + " " + arg);
		if (code != 3 || s_closed[m_index])
			return;
		s_closed[m_index] = true;
		if (s_closed[1 - m_index])
			System.exit(0);
		s_components[1 - m_index].ATDeleteInstance();
	}

	public static void main(String[] args)
	{
		JAppShare viewer = new JAppShare();
		s_components[0] = viewer;
		viewer.ApEnableRemoteControl(true);
		viewer.ApSessionEnroll(new ExampleHost(0), new GCC_Node_Controller_SAP(1), 1, 1, 7, 0, "viewer", false, true, 0, 0, null, null);
		CAppShare presenter = new CAppShare();
		s_components[1] = presenter;
		presenter.ApSessionEnroll(new ExampleHost(1), new GCC_Node_Controller_SAP(2), 2, 1, 7, 0, "presenter", true, false, 0, 0, null, "presenter");
	}
}

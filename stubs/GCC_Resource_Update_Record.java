/**
 * Stand-in for the host's conference stack: a session resource named in an enroll request.
 */
class GCC_Resource_Update_Record
{
	int action;
	Resource rsc = new Resource();

	static class Resource
	{
		ResourceKey rsc_key = new ResourceKey();
		MCS_User_Data parameter;
	}
	static class ResourceKey
	{
		String rsc_id;
		int rsc_type;
	}
}

/**
 * Stand-in for the host's conference stack: user data of a resource.
 */
class MCS_User_Data
{
	byte[] data;
	int length;
}

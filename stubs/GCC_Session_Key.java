/**
 * Stand-in for the host's conference stack: a session's key.
 */
class GCC_Session_Key
{
	int application_protocol_type;
	int session_id;
}

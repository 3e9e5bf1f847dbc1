/**
 * Stand-in for the host's conference stack: the callbacks an APE reports to.
 */
interface ARM_APE_Sink
{
	int on_detach_indication(GCC_Session_Key session_key, int reason);
	int on_session_enroll_confirm(GCC_Session_Key session_key, short enroll_result);
	int on_data_indication(GCC_Session_Key session_key, int sender_id, int stream_id, boolean stream_flag, short priority, byte[] user_data, int offset, int count);
	int on_applicaiton_roster_report_indication(GCC_Session_Key session_key, short total_entities, short entity_count, short add_count, short remove_count, GCC_APE_Record[] ape_records);
}

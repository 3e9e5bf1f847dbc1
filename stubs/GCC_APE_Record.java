/**
 * Stand-in for the host's conference stack: one member of a roster report.
 */
class GCC_APE_Record
{
	byte[] ape_info;
}

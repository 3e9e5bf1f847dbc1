/**
 * Stand-in for the host's conference stack: called on the node's idle timer.
 */
abstract class TpIdleListener
{
	abstract void OnTpIdle();
}

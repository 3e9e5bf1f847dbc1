/**
 * Stand-in for the host's conference stack: marks a user of the ARM constants.
 */
interface ARMMacro
{
}

/**
 * Stand-in for the host: marks a component the host loads.
 */
interface DiabloComponent
{
}

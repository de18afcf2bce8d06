/*
 * Four constants, All, Most, Medium and Partial, for a clean type.
 */
package ant.utils.blockade;

public enum CleanType
{

	All, Most,Medium, Partial
}

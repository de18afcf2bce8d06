/*
 * Two constants, Default and VGraph, for choosing how passability is judged.
 */
package ant.utils.blockade;

public enum PassableJudgeType {
	
	Default,
	VGraph
	
	;

}

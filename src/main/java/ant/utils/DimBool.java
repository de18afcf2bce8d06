package ant.utils;

/**
 * Three-valued flag: UNKNOWN beside TRUE and FALSE.
 */
public enum DimBool {
	TRUE,FALSE,UNKNOWN
}

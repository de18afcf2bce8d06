/*
 * Priority bands that SpotType assigns to each kind of spot.
 */
package ant.component.pf.spot;

public enum SpotLevel {
	High,
	Mid,
	Low;
}

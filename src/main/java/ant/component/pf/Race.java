/*
 * Role given to each pf agent: partition-bound Worker or Sprite.
 */
package ant.component.pf;

public enum Race {
	Worker, Sprite
}

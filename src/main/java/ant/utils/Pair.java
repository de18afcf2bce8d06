/*
 * Groups two values of possibly different types that never change after construction. hashCode
 * mixes both hashes with 31 and counts null as 0, so equal pairs hash alike.
 */
package ant.utils;

/**
 * An immutable pair of values; equal when both values are equal (null allowed).
 */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((first == null) ? 0 : first.hashCode());
		result = prime * result + ((second == null) ? 0 : second.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Because of getClass, an instance of a subclass never equals a plain Pair. Type arguments
		// are erased and are not compared.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return (first == null ? other.first == null : first.equals(other.first))
				&& (second == null ? other.second == null : second.equals(other.second));
	}

	@Override
	public String toString() {
		return "<" + first + ", " + second + ">";
	}
}

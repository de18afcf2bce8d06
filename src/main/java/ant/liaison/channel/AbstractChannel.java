package ant.liaison.channel;

/**
 * A communication channel of the kernel, identified by its channel number.
 */
public abstract class AbstractChannel {
	protected int id;

	public AbstractChannel(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}

package ant.component.universal;

/**
 * Where a piece of world information came from: the agent's own perception
 * (ChangeSet), which beats what it heard (Message).
 */
public enum UpdateSource {
	ChangeSet, Message
}

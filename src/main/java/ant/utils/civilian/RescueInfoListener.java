package ant.utils.civilian;

/**
 * Listener of rescue info
 */
public interface RescueInfoListener {
	
	/**
	 * When the information of rescue is updated, this method is called
	 */
	public void updateRescueInfo();
	
}

package ant.utils.civilian;

/**
 * Interface for class which want to be implemented by a property.
 */
public interface Prioritized {
  
  /**
   * Get priority value of a key.
   * @return Priority value of a key.
   */
  public double getPriority();
  
  /**
   * Set priority value of a key.
   * @param key Priority value of a key.
   */
  public void setPriority(double key);
  
  /**
   * Get hash key of a key.
   * @return Hash key of a key.
   */
  public int getHashKey();
  
}

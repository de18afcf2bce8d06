package ant.utils.civilian;

/**
 * For the sake of transmit the value as argument.
 */
@Deprecated
class IntValue {
  
  /**
   * Counter value
   */
  public int value;
  
  /**
   * Constructor
   * @param v counter value
   */
  public IntValue(int v) {
    // Mutable holder, so a callee can change a counter that the caller still sees.
    value = v;
  }
  
}

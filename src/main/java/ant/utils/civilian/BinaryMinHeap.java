package ant.utils.civilian;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Min-heap stored from index 1, with children of slot i at 2i and 2i+1. Slot 0 is scratch space
 * for put. m_posMap maps each element's hash key to its current slot, so every move must update
 * it. Hash keys must be unique: a second put with the same key replaces the map entry.
 */
public class BinaryMinHeap {
  
  /**
   * Debug
   */
  private static Log log = LogFactory.getLog(BinaryMinHeap.class);
  
  /**
   * Size of this heap
   */
  private int m_size = 0;
  
  /**
   * Array of this heap
   */
  private Prioritized m_array[];
  
  /**
   * Position map of this heap
   */
  private HashMap<Integer, PositionProperty> m_posMap;
  
  /**
   * Constructor of this heap
   * @param capacity Capacity of this heap
   */
  public BinaryMinHeap(int capacity) {
    
    m_array = new Prioritized[capacity];
    m_posMap = new HashMap<Integer, PositionProperty>();
    
  }
  
  /**
   * Get size of this heap
   * @return Size of this heap
   */
  public int size() {
    
    return m_size;
    
  }
  
  /**
   * Determine if this heap is empty
   * @return True if this heap is empty
   */
  public boolean isEmpty() {
    
    if(m_size == 0) return true;
    return false;
    
  }
  
  /**
   * Double the capacity of this binary heap.
   * TimeComplexity: O(n)
   */
  private void doubleArray() {
    
    Prioritized newArray[] = new Prioritized[m_array.length * 2];
    System.arraycopy(m_array, 0, newArray, 0, m_array.length);
    m_array = newArray;
    
  }
  
  /**
   * Add a prioritized instance to heap.
   * TimeComplexity: O(1) - O(log2(n))
   * @param p A prioritized instance.
   */
  public void put(Prioritized p) {
    
    // Slot 0 is reserved and the new element goes to m_size + 1, so capacity 4 holds three
    // elements before doubling. Capacity must be at least 1, since doubling 0 stays 0.
    if (m_size + 1 >= m_array.length) doubleArray();
    int hole = m_size + 1;
    // Index 0 holds p as a sentinel for the percolate-up loop
    m_array[0] = p;
    // p in slot 0 is never less than itself, so the loop stops at the root without a bounds check.
    for(; p.getPriority() < m_array[hole/2].getPriority(); hole /= 2) {
      m_array[hole] = m_array[hole/2];
      // Each parent moved down must have its recorded slot updated, or later lookups and
      // decreaseKey would read a stale position.
      m_posMap.get(m_array[hole].getHashKey()).m_pos = hole;
    }
    m_array[hole] = p;
    m_posMap.put(p.getHashKey(), new PositionProperty(hole));
    m_size++;
    
  }
  
  /**
   * Check if a prioritized instance is contained in heap.
   * TimeComplexity: O(1) 
   * @param p A prioritized instance. It could not be null.
   * @return True if p is in heap.
   */
  public boolean contains(Prioritized p) {
    
    return m_posMap.containsKey(p.getHashKey());
    
  }
  
  /**
   * Check if an instance with the given hash key is contained in heap.
   * TimeComplexity: O(1) 
   * @param key Hash key of a prioritized instance.
   * @return True if the key is in heap.
   */
  public boolean containsKey(int key) {
    
    return m_posMap.containsKey(key);
    
  }
  
  /**
   * Get key object by hashkey. 
   * TimeComplexity: O(1) 
   * @param key Hashkey of the key object.
   * @return Key object.
   */
  public Prioritized get(int key) {
    
    // The key must be present; for an absent key the map returns null and reading m_pos throws
    // NullPointerException.
    return m_array[m_posMap.get(key).m_pos];
    
  }
  
  /**
   * Find the position of a prioritized instance in this heap.
   * TimeComplexity: O(1)
   * @param p A prioritized instance. It could not be null.
   * @return Position of value. If p not in this heap return -1
   */
  public int findPos(Prioritized p) {
    
    PositionProperty pos = m_posMap.get(p.getHashKey());
    if (pos != null) return pos.m_pos;
    else return -1;
    
  }
  
  /**
   * Get the minimum element of this heap.
   * TimeComplexity: O(1) 
   * @return Minimum element of this heap.
   */
  public Prioritized getMin() {
    
    // Only meaningful when the heap is not empty.
    return m_array[1];
    
  }
  
  /**
   * Rearrange the heap when a item is inserted or deleted.
   * TimeComplexity: O(log2(n)) 
   * @param hole Start point to be corrected.
   */
  private void percolateDown(int hole) {
    
    Prioritized tmp = m_array[hole];
    
    int child;
    // A child exists only while 2 * hole <= m_size. The test child != m_size checks that a right
    // child exists before comparing it.
    for(; hole * 2 <= m_size; hole = child) {
      child = hole * 2;
      if(child != m_size && m_array[child+1].getPriority()
        < m_array[child].getPriority()) {
        ++child;
      }
      if(m_array[child].getPriority() < tmp.getPriority()) {
      m_array[hole] = m_array[child];
      m_posMap.get(m_array[hole].getHashKey()).m_pos = hole;
      }
      else break;
    }
    m_array[hole] = tmp;
    m_posMap.get(tmp.getHashKey()).m_pos = hole;
    
  }
  
  /**
   * Delete the minimum item from this binary heap. 
   * TimeComplexity: O(log2(n)) 
   * @return Minimum element of this heap.
   */
  public Prioritized deleteMin() {
    
    // Precondition: the heap is not empty.
    Prioritized minItem = getMin();
    m_posMap.remove(minItem.getHashKey());
    
    // The last element fills the root before the size shrinks. When it was the only element,
    // nothing is left to reorder.
    m_array[1] = m_array[m_size--];
    if (m_size == 0) return minItem;
    m_posMap.get(m_array[1].getHashKey()).m_pos = 1;
    percolateDown(1);
    
    return minItem;
    
  }
  
  /**
   * Decrease the key value of a prioritized instance.
   * @param p A prioritized instance.
   * @param newKey New key value. Decreased.
   */
  // Could not handle with situation that value not in heap.
  public void decreaseKey(Prioritized p, double newKey) {
    
    p.setPriority(newKey);
    // p must already be in the heap. It can only move up, so newKey must not be larger than its
    // old priority.
    int hole = m_posMap.get(p.getHashKey()).m_pos;
    // Unlike put, slot 0 holds no sentinel here, so the root has to be checked explicitly.
    for(; hole > 1
    && p.getPriority() < m_array[hole/2].getPriority(); hole /= 2) {
      m_array[hole] = m_array[hole/2];
      m_posMap.get(m_array[hole].getHashKey()).m_pos = hole;
    }
    m_array[hole] = p;
    m_posMap.get(p.getHashKey()).m_pos = hole;
    
  }
  
  /**
   * For recording the position of a item in heap.
   */
  private class PositionProperty {
    
    /**
     * Position property
     */
    public int m_pos = -1;
    
    /**
     * Constructor
     * @param pos
     */
    public PositionProperty(int pos) {
      
      m_pos = pos;
      
    }
    
  }
  
}

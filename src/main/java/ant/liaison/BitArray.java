/*
 * Holds an ordered sequence of bits as a linked list of Booleans, with the first element as the
 * most significant bit. Bits can be added at either end, and they are consumed from the front by
 * truncation, which removes and returns the leading bits, so repeated calls read a packed stream
 * field by field. A separate counter holds the length, and each mutating method updates it along
 * with the list.
 */
package ant.liaison;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BitArray implements Iterable<Boolean> {
	/**
	 * Length counter that must match data.size(); every method that adds or removes bits adjusts
	 * it by the same amount.
	 */
	private int nbits;
	private LinkedList<Boolean> data;

	/**
	 * 全ビットが0のbitArrayオブジェクトを生成します。引数はオブジェクトの長さです。
	 * @param nbits
	 */
	
	public BitArray(int nbits) {
		this.nbits = nbits;
		data = new LinkedList<>();
		for (int i = 0; i < nbits; i++) {
			data.add(false);
		}
	}

	/**
	 * Copies the given elements into a new LinkedList, so later structural changes to the argument
	 * list do not reach this array.
	 */
	BitArray(List<Boolean> data) {
		this.nbits = data.size();
		this.data = new LinkedList<>();
		this.data.addAll(data);
	}

	/**
	 * bitデータをすべて破棄します。
	 */
	
	public void clear() {
		data.clear();
		nbits = 0;
	}
	
	/**
	 * データ長を返します。
	 */
	
	public int length() {
		return nbits;
	}

	/**
	 * データをはじめ(MSB)に追加します。
	 * @param b
	 */
	
	public void appendFirst(boolean b) {
		nbits++;
		data.addFirst(b);
	}

	/**
	 * データを最後(LSB)に追加します。
	 * @param b 追加するデータ
	 */
	
	public void append(boolean b) {
		nbits++;
		data.add(b);
	}
	/**
	 * Returns the live backing list rather than a copy.
	 */
	List<Boolean> get(){
		return data;
	}

	public BitArray deepCopy(){
		LinkedList<Boolean> tmp = new LinkedList<Boolean>();
		for(boolean b: data){
			tmp.add(b);
		}
		return new BitArray(tmp);
	}

	public void append(BitArray other){
		nbits += other.length();
		for(boolean b: other.get())
			data.add(b);
	}

	/**
	 * データをmbitとりだし、このBitArrayを切り詰めます。
	 * @param m 取り出す長さ
	 * @return 取り出したデータ
	 */
	
	public BitArray truncation(int m){
		// Clamping m to the current length keeps poll from returning null; a 5-bit array asked for
		// 8 bits gives back all 5 and is left empty.
		if(m >= nbits)
			m = nbits;
		List<Boolean> list = new LinkedList<>();
		nbits -= m;
		for(int i=0;i<m;i++){
			list.add(data.poll());
		}

		return new BitArray(list);
	}

	/**
	 * m bit だけ切りとって復号します。返り値には復号値が入っています。
	 * @param m 
	 * @return 復号値
	 */
	
	
	public int truncationAndDecode(int m){
		if(m >= nbits){
			m = nbits;
		}
		nbits -= m;
		int val = 0;
		for(int i=0;i<m;i++){
			// Doubling before adding each bit reads the bits MSB-first; for the bits 101, val goes
			// 1, then 2, then 5.
			val += val;
			if(data.poll())
				val++;
		}
		return val;
	}

	/**
	 * このオブジェクトを文字列表現にして返します。
	 * この文字列表現は保証されないため、復号に使わないでください。
	 */
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Bits[");
		for(boolean b: data){
			if(b)
				sb.append("1");
			else
				sb.append("0");
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public Iterator<Boolean> iterator() {
		return data.iterator();
	}

	/**
	 * オブジェクトが誤っていないかを判定する関数です。
	 * オブジェクトが8ビット未満のビット列である場合には、設定されたパッチのbitが連続するか判定します。
	 * 
	 * 0000000 : falseで、11111111 : trueです。
	 * @return マッチするか
	 */
	
	public boolean isInvaild(){
		// Returns true only for a sequence shorter than 8 bits whose every bit equals the padding
		// bit, so an empty array also returns true; 111 gives true, 101 gives false, and any
		// sequence of 8 or more bits gives false.
		if(nbits < 8){
			boolean p = getPatch();
			for(boolean b: data){
				if(b != p)
					return false;
			}
			return true;
		}else{
			return false;
		}
	}

	/**
	 * ここで帰り値を指定すると、パケットのデータ長が8で割り切れない場合にはパッチされます。
	 * @return パッチデータ
	 */
	
	public static boolean getPatch(){
		// This constant is the padding bit that BitCodecUtils.translateToByteArray appends to
		// reach a multiple of 8 bits.
		return true;
	}
	
}

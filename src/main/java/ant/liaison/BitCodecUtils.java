/*
 * Static helpers that convert between non-negative integers or byte arrays and BitArray, always
 * writing the most significant bit first. Before 8-bit encoding, each byte is shifted by 128 into
 * the range 0 to 255, and it is shifted back on decoding.
 */
package ant.liaison;

/**
 * ビットコーデックのユーティリティ関数群です。
 *
 */
public class BitCodecUtils {

	private BitCodecUtils(){
		
	}
	/**
	 * Offset that maps a signed byte to an unsigned 8-bit value, so -128 becomes 0 and 127 becomes
	 * 255.
	 */
	private static final int CODE = 128;
	/**
	 * 整数値をビット列に符号化したものを返します。
	 * @param val 整数値
	 * @param nbits ビット数
	 * @return ビット列
	 */
	public static BitArray encode(int val,int nbits) {
		if(val < 0){
			throw new IllegalArgumentException("val < 0");
		}
		BitArray arr = new BitArray(0);
		for(int i=0;i<nbits;i++){
			// Prepending the low bit on each pass leaves the MSB first; encode(5,4) yields 0101,
			// and bits above nbits are dropped.
			arr.appendFirst((val&0x01) != 0);
			val >>= 1;
		}
		return arr;
	}

	/**
	 * ビット列"arr"に符号化された整数値を復号します。
	 * @param arr ビット列
	 * @return 復号された整数値
	 */
	
	public static int decode(BitArray arr) {
		int val = 0;
		for (boolean b : arr) {
			val += val;
			if (b) {
				val++;
			}
		}
		return val;
	}

	/**
	 * 整数値valを表すのに必要なビット長を返します。
	 * @param val 整数値
	 * @return ビット長
	 */
	public static int upperBitLength(int val) {
		if(val < 0){
			throw new IllegalArgumentException("val < 0");
		}
		// Zero still needs one bit; for other values the loop counts shifts until the value is
		// gone, so 5 gives 3.
		if(val == 0)
			return 1;
		int ll = 0;
		while(val > 0){
			ll ++;
			val >>= 1;
		}

		return ll;
	}
	/**
	 * byte配列をビット列に変換します。
	 * @param data byte配列。符号付き整数値(-128~127)なので、データ長8bitで符号化して変換されます。
	 * @return ビット列
	 */
	public static BitArray translateToBitArray(byte[] data) {
		BitArray bs = new BitArray(0);

		for (int i = 0; i < data.length; i++) {
			int d = ((int) data[i] + CODE);
			BitArray tmp = encode(d, 8);
			bs.append(tmp);
		}
		return bs;
	}
	
	/**
	 * ビット列をbyte配列に変換します。
	 * @param bs ビット列
	 * @return byte配列
	 */
	
	
	public static byte[] translateToByteArray(BitArray bs) {
		int size = bs.length();
		BitArray copy = bs.deepCopy();
		// Byte count is the ceiling of size/8, and padding fills the last byte; with 10 bits, len
		// is 2 and 6 padding bits are added, while an empty array still yields one byte of value
		// -128.
		int len = ((size - 1) / 8) + 1;
		int patch = (8 - bs.length() % 8) % 8;
		boolean patchBoolean = BitArray.getPatch();
		for (int i = 0; i < patch; i++) {
			copy.append(patchBoolean);
		}
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			BitArray tmp = copy.truncation(8);
			int k = decode(tmp);
			data[i] = (byte) (k - CODE);
		}
		return data;
	}
}

/*
 * Rebuilds a string from a scrambled table. decode passes the whole table to decodeChars, which
 * reads entries at steadily widening gaps and subtracts a repeating key from each one. keyForIndex
 * supplies the key and identityIndex the gap for each output position.
 */
package com.altarel.IMP.device.cloud;

public class StringDecryptor {
	
	private static StringDecryptor instance = null;

	/**
	 * Only the entries at positions 0, 1, 3, 6, 10 and so on are read; the rest are never used.
	 */
	private static final short[] scrambledChars =
		{
			//        0    1    2    3    4    5    6    7    8    9
			/*0*/	83,123,32,126,-101,-86,122,-65,-85,110,
			/*10*/	112,24,89,-99,88,82,5,113,119,-14,
			/*20*/	51,129,-33,118,100,-43,-23,-74,124,67,
			/*30*/	50,38,90,7,23,28,119,41,-19,-26,
			/*40*/	-20,39,-74,-7,49,128,33,-54,-62,-31,
			/*50*/	-30,104,-20,-59,-94,118,-68,103,20,-93,
			/*60*/	70,66,-118,102,79,99,125,-124,-58,64,
			/*70*/	-16,-65,-47,89,7,-77,-55,-54,84,-126,
			/*80*/	-18,67,6,83,-3,-57,-25,-6,-83,48,
			/*90*/	-25,129,-14,106,-112,-101,120,-120,-31,31,
			/*100*/	45,64,36,66,-90,111,-113,113,-86,43,
			/*110*/	93,-81,126,-70,102,115,-54,-34,120,-33,
			/*120*/	136,-57,50,-99,-13,45,14,3,88,84,
			/*130*/	118,9,-5,-32,-80,19,126,127,45,27,
			/*140*/	123,-100,79,25,104,102,-58,119,73,-113,
			/*150*/	11,-29,127,64,119,-75,-37,58,58,-69,
			/*160*/	86,-20,123,-65,47,-125,58,86,85,-103,
			/*170*/	-65,66,-46,0,92,-48,112,13,31,-125,
			/*180*/	-98,39,-113,25,105,-106,63,123,19,-42,
			/*190*/	64,-5,34,-29,-30,-61,86,71,-79,127,
			/*200*/	49,43,-96,114,74,54,1,-74,-55,-11,
			/*210*/	65,-125,75,-94,-90,55,-61,-30,-86,78,
			/*220*/	-11,21,40,126,31,-118,-32,77,83,83,
			/*230*/	70
		};
	
	
	// returns the decoded string
	public static String decode() {		
		return decodeChars(scrambledChars, scrambledChars.length);		
	}
	
	/**
	 * The key cycles 18, 15, 14 with output position mod 3. Negative positions give a negative
	 * remainder and fall to 14, except multiples of 3, which give 18.
	 */
	public static short keyForIndex(int index) {
		int offset;
		
		switch (index%3) {
		case 0:
			offset=18;
			break;
		case 1:
			offset=15;
			break;
		default:
			offset=14;
		}
		
		return (short)offset;
	}
	
	public static int identityIndex(int index) {
		return index;
	}
	
	/**
	 * Output character n is charData at the current index minus keyForIndex(n), after which the
	 * index advances by n + 1. The reads therefore land on 0, 1, 3, 6 and so on until the index
	 * reaches len, and only the first count slots of decoded are used.
	 */
	public static String decodeChars(short[] charData, int len) {
		short[] decoded = new short[len];
		int count = 0; 
		// the gap between used entries grows by one with every decoded char
		for (int index=0; index<len;) {
			decoded[count] = (short) (charData[index]-
					keyForIndex(count));
			index+=identityIndex(count) + 1;
			
			++count;
		} 
		StringBuilder strBuilder = new StringBuilder(len);
		
		for (int i=0; i<count; ++i) {
			strBuilder.append((char)decoded[i]);
		}
		
		return strBuilder.toString();
	}
	
}

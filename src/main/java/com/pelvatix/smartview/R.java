package com.pelvatix.smartview;

public final class R {
	public static final class attr {
	}
	public static final class string {

		public static final int stringIdA=0x7f0a042a;

		public static final int stringIdB=0x7f0a0830;

		public static final int channel_id=0x7f0a0a00;

		public static final int cast_namespace=0x7f0a0a01;
	}
	public static final class styleable {
		
		public static final int[] attrIdsA={ 
				0x7f01000c, 0x7f010041, 0x7f010048, 0x7f010049, 
				0x7f01004a, 0x7f01004b, 0x7f01004c, 0x7f01004d, 
				0x7f01004e, 0x7f01004f, 0x7f010050, 0x7f010051, 
				0x7f010052, 0x7f010053, 0x7f010054, 0x7f010055, 
				0x7f010056, 0x7f010057, 0x7f010058, 0x7f010059, 
				0x7f01005a, 0x7f01005b, 0x7f01005c, 0x7f01005d, 
				0x7f01005e, 0x7f01005f, 0x7f010060, 0x7f010061, 
				0x7f0100b0
		};
		

		public static final int[] attrIdsB={ 
				0x010100b3
		};
		

		public static final int[] attrIdsC={ 
				0x0101013f
		};
		

		public static final int[] attrIdsD={ 

		};
		

		public static final int[] attrIdsE={ 
				0x7f01000c, 0x7f01004b, 0x7f01004c, 0x7f010050, 
				0x7f010052, 0x7f010062
		};
		

		public static final int[] attrIdsF={ 
				0x7f010063, 0x7f010064
		};
		

		public static final int[] attrIdsG={ 
				0x010100f2, 0x7f010068, 0x7f010069, 0x7f01006a, 
				0x7f01006b, 0x7f01006c, 0x7f01006d
		};
		

		public static final int[] attrIdsH={ 
				0x01010119, 0x7f010074, 0x7f010075, 0x7f010076
		};
		

		public static final int[] attrIdsI={ 
				0x01010142, 0x7f010077, 0x7f010078, 0x7f010079
		};
		

		public static final int[] attrIdsJ={ 
				0x01010034, 0x0101016d, 0x0101016e, 0x0101016f, 
				0x01010170, 0x01010392, 0x01010393
		};
		

		public static final int[] attrIdsK={ 
				0x01010034, 0x7f01007a, 0x7f01007b, 0x7f01007c, 
				0x7f01007d, 0x7f01007e, 0x7f01007f, 0x7f010080
		};
		

		public static final int[] attrIdsL={ 
				0x01010057, 0x010100ae, 0x7f010081, 0x7f010082, 
				0x7f010083, 0x7f010084, 0x7f010085, 0x7f010086, 
				0x7f010087, 0x7f010088, 0x7f010089, 0x7f01008a, 
				0x7f01008b, 0x7f01008c, 0x7f01008d, 0x7f01008e, 
				0x7f01008f, 0x7f010090, 0x7f010091, 0x7f010092, 
				0x7f010093, 0x7f010094, 0x7f010095, 0x7f010096, 
				0x7f010097, 0x7f010098, 0x7f010099, 0x7f01009a, 
				0x7f01009b, 0x7f01009c, 0x7f01009d, 0x7f01009e, 
				0x7f01009f, 0x7f0100a0, 0x7f0100a1, 0x7f0100a2, 
				0x7f0100a3, 0x7f0100a4, 0x7f0100a5, 0x7f0100a6, 
				0x7f0100a7, 0x7f0100a8, 0x7f0100a9, 0x7f0100aa, 
				0x7f0100ab, 0x7f0100ac, 0x7f0100ad, 0x7f0100ae, 
				0x7f0100af, 0x7f0100b0, 0x7f0100b1, 0x7f0100b2, 
				0x7f0100b3, 0x7f0100b4, 0x7f0100b5, 0x7f0100b6, 
				0x7f0100b7, 0x7f0100b8, 0x7f0100b9, 0x7f0100ba, 
				0x7f0100bb, 0x7f0100bc, 0x7f0100bd, 0x7f0100be, 
				0x7f0100bf, 0x7f0100c0, 0x7f0100c1, 0x7f0100c2, 
				0x7f0100c3, 0x7f0100c4, 0x7f0100c5, 0x7f0100c6, 
				0x7f0100c7, 0x7f0100c8, 0x7f0100c9, 0x7f0100ca, 
				0x7f0100cb, 0x7f0100cc, 0x7f0100cd, 0x7f0100ce, 
				0x7f0100cf, 0x7f0100d0, 0x7f0100d1, 0x7f0100d2, 
				0x7f0100d3, 0x7f0100d4, 0x7f0100d5, 0x7f0100d6, 
				0x7f0100d7, 0x7f0100d8, 0x7f0100d9, 0x7f0100da, 
				0x7f0100db, 0x7f0100dc, 0x7f0100dd, 0x7f0100de, 
				0x7f0100df, 0x7f0100e0, 0x7f0100e1, 0x7f0100e2, 
				0x7f0100e3, 0x7f0100e4, 0x7f0100e5, 0x7f0100e6, 
				0x7f0100e7, 0x7f0100e8, 0x7f0100e9, 0x7f0100ea, 
				0x7f0100eb, 0x7f0100ec, 0x7f0100ed, 0x7f0100ee, 
				0x7f0100ef, 0x7f0100f0, 0x7f0100f1, 0x7f0100f2, 
				0x7f0100f3, 0x7f0100f4, 0x7f0100f5
		};
		

		public static final int[] attrIdsM={ 
				0x7f0100fa
		};
		

		public static final int[] attrIdsN={ 
				0x010101a5, 0x0101031f, 0x7f010129
		};
		

		public static final int[] attrIdsO={ 
				0x01010107, 0x7f01012a, 0x7f01012b
		};
		

		public static final int[] attrIdsP={ 
				0x7f010160, 0x7f010161, 0x7f010162, 0x7f010163, 
				0x7f010164, 0x7f010165, 0x7f010166, 0x7f010167
		};
		

		public static final int[] attrIdsQ={ 
				0x010100af, 0x010100c4, 0x01010126, 0x01010127, 
				0x01010128, 0x7f01004f, 0x7f01017f, 0x7f010180, 
				0x7f010181
		};
		

		public static final int[] attrIdsR={ 
				0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
		};
		

		public static final int[] attrIdsS={ 
				0x010102ac, 0x010102ad
		};
		

		public static final int[] attrIdsT={ 
				0x7f010182, 0x7f010183, 0x7f010184
		};
		

		public static final int[] attrIdsU={ 
				0x0101013f, 0x01010140, 0x7f01018b, 0x7f01018c, 
				0x7f01018d
		};
		

		public static final int[] attrIdsV={ 
				0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 
				0x010101df, 0x010101e0
		};
		

		public static final int[] attrIdsW={ 
				0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 
				0x01010194, 0x010101de, 0x010101df, 0x010101e1, 
				0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5, 
				0x0101026f, 0x7f010190, 0x7f010191, 0x7f010192, 
				0x7f010193, 0x7f010194, 0x7f010195, 0x7f010196, 
				0x7f010197, 0x7f010198, 0x7f010199
		};
		

		public static final int[] attrIdsX={ 
				0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e, 
				0x0101012f, 0x01010130, 0x01010131, 0x7f01019a, 
				0x7f01019b
		};
		

		public static final int[] attrIdsY={ 
				0x01010176, 0x010102c9, 0x7f0101af
		};
		

		public static final int[] attrIdsZ={ 
				0x7f0101b0
		};
		

		public static final int[] attrIdsUpperA={ 
				0x010100da, 0x0101011f, 0x01010220, 0x01010264, 
				0x7f0101d7, 0x7f0101d8, 0x7f0101d9, 0x7f0101da, 
				0x7f0101db, 0x7f0101dc, 0x7f0101dd, 0x7f0101de, 
				0x7f0101df, 0x7f0101e0, 0x7f0101e1, 0x7f0101e2, 
				0x7f0101e3
		};
		

		public static final int[] attrIdsUpperB={ 
				0x7f0101e6, 0x7f0101e7, 0x7f0101e8
		};
		

		public static final int[] attrIdsUpperC={ 
				0x010100b2, 0x01010176, 0x0101017b, 0x01010262, 
				0x7f010061
		};
		

		public static final int[] attrIdsUpperD={ 
				0x01010124, 0x01010125, 0x01010142, 0x7f0101f8, 
				0x7f0101f9, 0x7f0101fa, 0x7f0101fb, 0x7f0101fc, 
				0x7f0101fd, 0x7f0101fe, 0x7f0101ff, 0x7f010200, 
				0x7f010201, 0x7f010202
		};
		

		public static final int[] attrIdsUpperE={ 
				0x01010095, 0x01010096, 0x01010097, 0x01010098, 
				0x0101009a, 0x0101009b, 0x01010161, 0x01010162, 
				0x01010163, 0x01010164, 0x010103ac, 0x7f01007a, 
				0x7f010080
		};
		

		public static final int[] attrIdsUpperF={ 
				0x010100af, 0x01010140, 0x7f010041, 0x7f01004a, 
				0x7f01004e, 0x7f01005a, 0x7f01005b, 0x7f01005c, 
				0x7f01005d, 0x7f01005e, 0x7f01005f, 0x7f010061, 
				0x7f010251, 0x7f010252, 0x7f010253, 0x7f010254, 
				0x7f010255, 0x7f010256, 0x7f010257, 0x7f010258, 
				0x7f010259, 0x7f01025a, 0x7f01025b, 0x7f01025c, 
				0x7f01025d, 0x7f01025e, 0x7f01025f, 0x7f010260, 
				0x7f010261
		};
		

		public static final int[] attrIdsUpperG={ 
				0x01010000, 0x010100da, 0x7f010266, 0x7f010267, 
				0x7f010268
		};
		

		public static final int[] attrIdsUpperH={ 
				0x010100d4, 0x7f010269, 0x7f01026a
		};
		

		public static final int[] attrIdsUpperI={ 
				0x010100d0, 0x010100f2, 0x010100f3
		};
		

	}
	public static final class style {
	}
	public static final class layout {
	}
	public static final class interpolator {
	}
	public static final class integer {
	}
	public static final class id {
	}
	public static final class drawable {
	}
	public static final class dimen {
	}
	public static final class color {
	}
	public static final class bool {
	}
	public static final class anim {
	}
}

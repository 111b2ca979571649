/*
 * Sixty-eight static int values that share the high half 0x7f0a. Numeric order again differs from
 * field order: id1 to id26 rise from 0x014f to 0x017e, id27 to id58 alternate between a low run
 * and a high run, and id59 to id68 fill values below id1.
 */
package app.resource;

public abstract class IdIds {


	public static int id1 = 0x7f0a014f;
	public static int id2 = 0x7f0a0152;
	public static int id3 = 0x7f0a0153;
	public static int id4 = 0x7f0a0154;
	public static int id5 = 0x7f0a0155;
	public static int id6 = 0x7f0a0159;
	public static int id7 = 0x7f0a015b;
	public static int id8 = 0x7f0a015f;
	public static int id9 = 0x7f0a0162;
	public static int id10 = 0x7f0a0163;
	public static int id11 = 0x7f0a0164;
	public static int id12 = 0x7f0a0165;
	public static int id13 = 0x7f0a0166;
	public static int id14 = 0x7f0a0167;
	public static int id15 = 0x7f0a0173;
	public static int id16 = 0x7f0a0174;
	public static int id17 = 0x7f0a0175;
	public static int id18 = 0x7f0a0176;
	public static int id19 = 0x7f0a0177;
	public static int id20 = 0x7f0a0178;
	public static int id21 = 0x7f0a0179;
	public static int id22 = 0x7f0a017a;
	public static int id23 = 0x7f0a017b;
	public static int id24 = 0x7f0a017c;
	public static int id25 = 0x7f0a017d;
	public static int id26 = 0x7f0a017e;
	/**
	 * From here the odd fields take the low run, starting at id27 (0x7f0a0060, the smallest value
	 * in the class) and rising to id57 (0x013c). The even fields continue upward from id26's
	 * 0x017e, starting at id28 (0x017f).
	 */
	public static int id27 = 0x7f0a0060;
	public static int id28 = 0x7f0a017f;
	public static int id29 = 0x7f0a0069;
	public static int id30 = 0x7f0a0180;
	public static int id31 = 0x7f0a006b;
	public static int id32 = 0x7f0a01a2;
	public static int id33 = 0x7f0a0073;
	public static int id34 = 0x7f0a01b9;
	public static int id35 = 0x7f0a0089;
	public static int id36 = 0x7f0a01c1;
	public static int id37 = 0x7f0a008a;
	public static int id38 = 0x7f0a01c2;
	public static int id39 = 0x7f0a00f3;
	public static int id40 = 0x7f0a01f3;
	public static int id41 = 0x7f0a0108;
	public static int id42 = 0x7f0a01f4;
	public static int id43 = 0x7f0a012b;
	public static int id44 = 0x7f0a01f6;
	public static int id45 = 0x7f0a012c;
	public static int id46 = 0x7f0a01f7;
	public static int id47 = 0x7f0a012d;
	public static int id48 = 0x7f0a01f8;
	public static int id49 = 0x7f0a0130;
	public static int id50 = 0x7f0a01f9;
	public static int id51 = 0x7f0a0132;
	public static int id52 = 0x7f0a01fa;
	public static int id53 = 0x7f0a0133;
	public static int id54 = 0x7f0a01fb;
	public static int id55 = 0x7f0a0135;
	public static int id56 = 0x7f0a020f;
	public static int id57 = 0x7f0a013c;
	/**
	 * id58, 0x7f0a0216, is the largest value in the class.
	 */
	public static int id58 = 0x7f0a0216;
	/**
	 * id59 (0x0143) and id60 to id68 (0x0145 to 0x014e) sit between id57's 0x013c and id1's
	 * 0x014f, so ordering by value places them between those two fields.
	 */
	public static int id59 = 0x7f0a0143;
	public static int id60 = 0x7f0a0145;
	public static int id61 = 0x7f0a0146;
	public static int id62 = 0x7f0a0147;
	public static int id63 = 0x7f0a0148;
	public static int id64 = 0x7f0a014a;
	public static int id65 = 0x7f0a014b;
	public static int id66 = 0x7f0a014c;
	public static int id67 = 0x7f0a014d;
	public static int id68 = 0x7f0a014e;
}

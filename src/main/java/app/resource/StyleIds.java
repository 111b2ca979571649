/*
 * Seventy-nine static int values that share the high half 0x7f04, read by field name. style1 and
 * style3 to style27 rise from 0x01b6 to 0x0318, and style2 holds the largest value. style28 to
 * style79 alternate between a low run and a high run, so neither field numbers nor neighbouring
 * fields predict value order.
 */
package app.resource;

public abstract class StyleIds {


	public static int style1 = 0x7f0401b6;
	/**
	 * style2, 0x7f04047e, is the largest value in the class, above even style79 (0x047a).
	 */
	public static int style2 = 0x7f04047e;
	public static int style3 = 0x7f0401d6;
	public static int style4 = 0x7f04022f;
	public static int style5 = 0x7f040230;
	public static int style6 = 0x7f0402a2;
	public static int style7 = 0x7f0402c1;
	public static int style8 = 0x7f0402c2;
	public static int style9 = 0x7f0402cf;
	public static int style10 = 0x7f0402d5;
	public static int style11 = 0x7f0402d7;
	public static int style12 = 0x7f0402da;
	public static int style13 = 0x7f0402df;
	public static int style14 = 0x7f0402e1;
	public static int style15 = 0x7f0402e4;
	public static int style16 = 0x7f0402e5;
	public static int style17 = 0x7f040308;
	public static int style18 = 0x7f04030b;
	public static int style19 = 0x7f04030c;
	public static int style20 = 0x7f04030e;
	public static int style21 = 0x7f04030f;
	public static int style22 = 0x7f040310;
	public static int style23 = 0x7f040311;
	public static int style24 = 0x7f040312;
	public static int style25 = 0x7f040316;
	public static int style26 = 0x7f040317;
	public static int style27 = 0x7f040318;
	/**
	 * From here the even fields take the low run, starting at style28 (0x7f040036, the smallest
	 * value in the class) and rising to style78 (0x018f), which stays below style1's 0x01b6.
	 */
	public static int style28 = 0x7f040036;
	/**
	 * The odd fields from style29 continue upward from style27's 0x0318, starting at 0x031a and
	 * rising to style79 (0x047a).
	 */
	public static int style29 = 0x7f04031a;
	public static int style30 = 0x7f04003e;
	public static int style31 = 0x7f04031b;
	public static int style32 = 0x7f040058;
	public static int style33 = 0x7f04031d;
	public static int style34 = 0x7f040078;
	public static int style35 = 0x7f04031e;
	public static int style36 = 0x7f04007a;
	public static int style37 = 0x7f04032d;
	public static int style38 = 0x7f04007c;
	public static int style39 = 0x7f04032e;
	public static int style40 = 0x7f04007d;
	public static int style41 = 0x7f040331;
	public static int style42 = 0x7f0400a9;
	public static int style43 = 0x7f04036f;
	public static int style44 = 0x7f0400b8;
	public static int style45 = 0x7f0403c2;
	public static int style46 = 0x7f0400c7;
	public static int style47 = 0x7f0403c4;
	public static int style48 = 0x7f0400ca;
	/**
	 * style49, style51 and the following odd fields up to style63 take eight consecutive values,
	 * 0x03d6 to 0x03dd.
	 */
	public static int style49 = 0x7f0403d6;
	public static int style50 = 0x7f0400e2;
	public static int style51 = 0x7f0403d7;
	public static int style52 = 0x7f0400e8;
	public static int style53 = 0x7f0403d8;
	public static int style54 = 0x7f0400e9;
	public static int style55 = 0x7f0403d9;
	public static int style56 = 0x7f0400eb;
	public static int style57 = 0x7f0403da;
	public static int style58 = 0x7f0400ed;
	public static int style59 = 0x7f0403db;
	public static int style60 = 0x7f0400fb;
	public static int style61 = 0x7f0403dc;
	public static int style62 = 0x7f0400fd;
	public static int style63 = 0x7f0403dd;
	public static int style64 = 0x7f040104;
	public static int style65 = 0x7f0403f7;
	public static int style66 = 0x7f04010b;
	public static int style67 = 0x7f040412;
	public static int style68 = 0x7f040111;
	public static int style69 = 0x7f040420;
	public static int style70 = 0x7f040113;
	public static int style71 = 0x7f040432;
	/**
	 * style72 (0x018b) jumps from style70's 0x0113. style72, style74, style76 and style78 then
	 * hold 0x018b and 0x018d to 0x018f.
	 */
	public static int style72 = 0x7f04018b;
	public static int style73 = 0x7f04043f;
	public static int style74 = 0x7f04018d;
	public static int style75 = 0x7f04044a;
	public static int style76 = 0x7f04018e;
	public static int style77 = 0x7f04044d;
	public static int style78 = 0x7f04018f;
	public static int style79 = 0x7f04047a;
}

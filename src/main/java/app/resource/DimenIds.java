/*
 * Ninety-eight static int values that share the high half 0x7f07, read by field name. Field
 * numbering does not follow numeric order: for most of the list, odd-numbered fields take values
 * from a low run and even-numbered fields from a high run. Code must look each value up by name
 * rather than assume dimenN is less than dimenN+1 or compute one field from another.
 */
package app.resource;

public abstract class DimenIds {


	/**
	 * The low run starts here at 0x00de and climbs through the odd fields to dimen39 (0x0254).
	 * dimen2 starts the high run at 0x02e1, which climbs through the even fields to dimen40.
	 */
	public static int dimen1 = 0x7f0700de;
	public static int dimen2 = 0x7f0702e1;
	public static int dimen3 = 0x7f0700ed;
	public static int dimen4 = 0x7f0702ec;
	public static int dimen5 = 0x7f070110;
	public static int dimen6 = 0x7f0702ee;
	public static int dimen7 = 0x7f070112;
	public static int dimen8 = 0x7f0702f3;
	public static int dimen9 = 0x7f070114;
	public static int dimen10 = 0x7f0702f8;
	public static int dimen11 = 0x7f070115;
	public static int dimen12 = 0x7f0702fe;
	public static int dimen13 = 0x7f070172;
	public static int dimen14 = 0x7f070301;
	public static int dimen15 = 0x7f0701dc;
	public static int dimen16 = 0x7f070303;
	public static int dimen17 = 0x7f0701ee;
	public static int dimen18 = 0x7f070307;
	public static int dimen19 = 0x7f0701f0;
	public static int dimen20 = 0x7f070308;
	public static int dimen21 = 0x7f0701f8;
	public static int dimen22 = 0x7f070309;
	public static int dimen23 = 0x7f0701f9;
	public static int dimen24 = 0x7f07030a;
	public static int dimen25 = 0x7f0701fc;
	public static int dimen26 = 0x7f07030b;
	public static int dimen27 = 0x7f0701ff;
	public static int dimen28 = 0x7f07030d;
	public static int dimen29 = 0x7f070244;
	public static int dimen30 = 0x7f070313;
	public static int dimen31 = 0x7f070245;
	public static int dimen32 = 0x7f07031a;
	public static int dimen33 = 0x7f070246;
	public static int dimen34 = 0x7f07031b;
	public static int dimen35 = 0x7f07024c;
	public static int dimen36 = 0x7f07031c;
	public static int dimen37 = 0x7f07024f;
	public static int dimen38 = 0x7f07031d;
	public static int dimen39 = 0x7f070254;
	/**
	 * dimen40, 0x7f070322, is the largest value in the class.
	 */
	public static int dimen40 = 0x7f070322;
	/**
	 * dimen41 through dimen46 break the alternation: they are six consecutive values, 0x0255 to
	 * 0x025a, continuing just above dimen39's 0x0254.
	 */
	public static int dimen41 = 0x7f070255;
	public static int dimen42 = 0x7f070256;
	public static int dimen43 = 0x7f070257;
	public static int dimen44 = 0x7f070258;
	public static int dimen45 = 0x7f070259;
	public static int dimen46 = 0x7f07025a;
	/**
	 * The alternation resumes with a second low run. dimen47, 0x7f07005e, is the smallest value in
	 * the class, and the odd fields climb from it to dimen97 (0x00dc), while the even fields climb
	 * from dimen48 (0x025b) to dimen98 (0x02e0).
	 */
	public static int dimen47 = 0x7f07005e;
	public static int dimen48 = 0x7f07025b;
	public static int dimen49 = 0x7f07005f;
	public static int dimen50 = 0x7f07025c;
	public static int dimen51 = 0x7f070060;
	public static int dimen52 = 0x7f07025d;
	public static int dimen53 = 0x7f070065;
	public static int dimen54 = 0x7f070261;
	public static int dimen55 = 0x7f070066;
	public static int dimen56 = 0x7f070262;
	public static int dimen57 = 0x7f070068;
	public static int dimen58 = 0x7f070268;
	public static int dimen59 = 0x7f070069;
	public static int dimen60 = 0x7f070269;
	public static int dimen61 = 0x7f07006d;
	public static int dimen62 = 0x7f07026b;
	public static int dimen63 = 0x7f070071;
	public static int dimen64 = 0x7f070270;
	public static int dimen65 = 0x7f070072;
	public static int dimen66 = 0x7f070271;
	public static int dimen67 = 0x7f070077;
	public static int dimen68 = 0x7f070291;
	public static int dimen69 = 0x7f07007d;
	public static int dimen70 = 0x7f070292;
	public static int dimen71 = 0x7f070086;
	public static int dimen72 = 0x7f070294;
	public static int dimen73 = 0x7f070087;
	public static int dimen74 = 0x7f070298;
	public static int dimen75 = 0x7f07008a;
	public static int dimen76 = 0x7f070299;
	public static int dimen77 = 0x7f07008c;
	public static int dimen78 = 0x7f07029a;
	public static int dimen79 = 0x7f07008d;
	public static int dimen80 = 0x7f0702a6;
	public static int dimen81 = 0x7f0700cf;
	public static int dimen82 = 0x7f0702a7;
	public static int dimen83 = 0x7f0700d0;
	public static int dimen84 = 0x7f0702a8;
	public static int dimen85 = 0x7f0700d1;
	public static int dimen86 = 0x7f0702a9;
	public static int dimen87 = 0x7f0700d2;
	public static int dimen88 = 0x7f0702aa;
	public static int dimen89 = 0x7f0700d3;
	public static int dimen90 = 0x7f0702c0;
	public static int dimen91 = 0x7f0700d4;
	public static int dimen92 = 0x7f0702c2;
	public static int dimen93 = 0x7f0700d5;
	public static int dimen94 = 0x7f0702d4;
	public static int dimen95 = 0x7f0700d8;
	public static int dimen96 = 0x7f0702df;
	/**
	 * dimen97 and dimen98 fall numerically just below dimen1 and dimen2: 0x00dc comes before
	 * 0x00de, and 0x02e0 comes before 0x02e1.
	 */
	public static int dimen97 = 0x7f0700dc;
	public static int dimen98 = 0x7f0702e0;
}

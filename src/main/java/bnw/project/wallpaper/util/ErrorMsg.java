/*
 * Defines integer codes for failures and notices as plain int constants with no behaviour of their
 * own. BuddyConGame_Android posts FAILED_SERVER as a Handler message code and handles it next to
 * its small codes 0 to 6.
 */
package bnw.project.wallpaper.util;

public class ErrorMsg {
	/**
	 * Codes run from 100 to 128 without gaps. Starting at 100 keeps them apart from the
	 * single-digit codes the game handler also switches on.
	 */
	public static final int FAILED_SERVER=100;
	public static final int FAILED_FACE=101;
	public static final int FAILED_GENDER=102;
	public static final int FAILED_ACTICON=103;
	public static final int FAILED_SEARCH=104;
	public static final int FAILED_DELETE=105;
	public static final int FAILED_PASSWORD=106;
	public static final int NICK_SHORT=107;
	public static final int SO_LONG_NICK=108;
	public static final int INVALID_NICK=109;
	public static final int FAILED_LOGIN=110;
	public static final int FAILED_DOWNLOAD=111;
	public static final int INVALID_ID=112;
	public static final int EXIST_ID=113;
	public static final int INVALID_PASSWORD=114;
	public static final int SO_LONG_PASSWORD=115;
	public static final int NOT_MATCHING_PASSWORD=116;
	public static final int INVALID_ID_OR_PASSWORD=117;
	public static final int NOT_EXIST_NICK=118;
	public static final int EXIST_NICK=119;
	public static final int FAILED_PHOTOZONE=120;
	public static final int FAILED_SHARE_MESSAGE=121;
	public static final int NOT_FOUND_RANGE=122;
	public static final int NOT_INSTALLED=123;
	public static final int NOT_FOUND_TEL=124;
	public static final int ERROR_FIRST=125;
	public static final int NOT_IMPORT_PIC=126;
	public static final int NO_SDCARD=127;
	public static final int FAILED=128;
	
}

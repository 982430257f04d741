/*
 * Computes the SHA-1 digest of a string and returns it as lowercase hex.
 */
package net.galrolin;

import java.security.MessageDigest;

public class Utils {

	/**
	 * Writes two digits per byte, high half first: 0xAF becomes "af" and 0x05 becomes "05"; the
	 * loop body runs twice per byte.
	 */
	private static String convertToHex(byte[] data) {
	     StringBuilder buf = new StringBuilder();
	     for (byte b:data) { 
	     int halfbyte = (b >>> 4) & 0x0F;
	     int two_halfs = 0;
	     do {
	          buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
	          halfbyte = b & 0x0F;
	         
	     } while(two_halfs++ < 1);
	     }
	    return buf.toString();
	}
	
	public static String SHA1(String text){
		 try {
		        MessageDigest md;
		        md = MessageDigest.getInstance("SHA-1");

		        byte[] sha1hash;
		        // ISO-8859-1 gives one byte per char, so text.length() is the byte count. Any
		        // exception makes the method return "".
		        md.update(text.getBytes("iso-8859-1"), 0, text.length());
		        sha1hash = md.digest();
		        return convertToHex(sha1hash);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    return "";
	}
	
}

package dmt.magikcloud.util;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

public class Convert {
	
	/**
	 * Uppercase digits, so the output is always uppercase hex.
	 */
	private final static char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * Convert a ByteArray to Hex String
	 * @param in The input byte array
	 * @return The converted hex string
	 */
	public static String bytesToHex(byte[] in) {
		StringBuffer hexs = new StringBuffer();
		
		// Masking with 0x0f drops the sign bits that the shift copies in. Byte -1 shifted gives
		// -1, masked gives 15, so the pair is "FF". The output has two chars per byte, and an
		// empty array gives "".
		for(int i=0; i<in.length; i++){
    		hexs.append("" 
    			+ HEX_CHARS[(in[i] >> 4) & 0x0f]
    			+ HEX_CHARS[in[i] & 0x0f]      			
    		);
    	}
    	
    	return hexs.toString();
	}
	
	/**
	 * The same two-digit encoding for a single byte, so 10 gives "0A".
	 */
	public static String byteToHex(byte b) {
		String hexs = "" 
    			+ HEX_CHARS[(b >> 4) & 0x0f]
    			+ HEX_CHARS[b & 0x0f];
		return hexs;
	}
    
    /**
     * Convert a string to hex string (whole string is encode to bytes and then convert to hex string)
     * @param str The string to convert
     * @return The converted hex string
     */
    public static String stringToHex(String str){
    	// Uses the platform default charset, so non-ASCII text can encode differently on different
    	// platforms.
    	byte[] bytes = str.getBytes();
    	
    	return bytesToHex(bytes);
    }
    
    /**
     * Convert a string to hex string in specified character encoding (whole string is encode to bytes and then 
     * convert to hex string)
     * @param str The string to convert
     * @param encode The string character encoding
     * @return The converted hex string
     */
    public static String stringToHex(String str, String encode) throws Exception{
    	byte[] bytes = str.getBytes(encode);
    	
    	return bytesToHex(bytes);
    }
    
    /**
     * Convert a hex string to byte array
     * @param in The hex string to convert
     * @return The converted bytes
     */
    public static byte[] hexToBytes(String in) throws Exception{
    	// Odd lengths are rejected before parsing. Each pair is read in radix 16 and write keeps
    	// the low 8 bits, so "0aFF" gives {10, -1}. A non-hex pair throws NumberFormatException.
    	if(in.length()% 2 > 0){
			throw new Exception("Invalid hex length to convert");
		}
    	
    	int b;
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
    	for (int i=0; i<in.length()-1; i+=2) {
    		b = Integer.parseInt(in.substring(i, i+2), 16);
    		baos.write(b);
    	}
	
		return baos.toByteArray();    	
    }
    
    /**
     * Convert hex string to byte string in the system default character encoding (This function build with
     * the assumption that the whole string is fix length of 2 byte char which means the hex string provided
     * should be exact multiple of 2)
     * @param hexs The hex string to convert
     * @return The converted string
     */
    public static String hexToString(String hexs) throws Exception{
    	if(hexs.length()% 2 > 0){
			throw new Exception("Invalid hex length to convert");
		}
    	
    	byte[] b = hexToBytes(hexs);
    	
    	// Decodes with the platform default charset.
    	return new String(b);  
    }
    
    /**
     * Convert hex string to byte string in specified character encoding (This function build with
     * the assumption that the whole string is fix length of 2 byte char which means the hex string provided
     * should be exact multiple of 2)
     * @param hexs The hex string to convert
     * @param encoding The string character encoding to used to decode
     * @return The converted string
     */
    public static String hexToString(String hexs, String encoding) throws Exception{
    	if(hexs.length()% 2 > 0){
			throw new Exception("Invalid hex length to convert");
		}
    	
    	byte[] b = hexToBytes(hexs);
    	
    	return new String(b, encoding);  
    }
    
    public static String dateStringFormat(Calendar calendar) throws Exception {
    	String dateString = new String();
    	String month = new String();
    	String date = new String();
    	String hour = new String();
    	String minute = new String();
    	String second = new String();
    	
    	String year = String.valueOf(calendar.get(Calendar.YEAR));
    	// Calendar.MONTH counts from 0, so 1 is added, and month index 2 is written as "03".
    	if( ( calendar.get(Calendar.MONTH ) + 1 ) > 9 ){
    		month = String.valueOf( ( calendar.get(Calendar.MONTH ) + 1 ) );
    	}
    	else{
    		month = "0" + String.valueOf( ( calendar.get(Calendar.MONTH ) + 1 ) );
    	}
    	if( calendar.get(Calendar.DAY_OF_MONTH ) > 9 ){
    		date = String.valueOf( calendar.get(Calendar.DAY_OF_MONTH ) );
    	}
    	else{
    		date = "0" + String.valueOf( calendar.get(Calendar.DAY_OF_MONTH ));
    	}
    	if( calendar.get(Calendar.HOUR_OF_DAY ) > 9 ){
    		hour = String.valueOf( calendar.get(Calendar.HOUR_OF_DAY ) );
    	}
    	else{
    		hour = "0" + String.valueOf( calendar.get(Calendar.HOUR_OF_DAY ));
    	}
    	if( calendar.get(Calendar.MINUTE ) > 9 ){
    		minute = String.valueOf( calendar.get(Calendar.MINUTE ) );
    	}
    	else{
    		minute = "0" + String.valueOf( calendar.get(Calendar.MINUTE ));
    	}
    	if( calendar.get(Calendar.SECOND ) > 9 ){
    		second = String.valueOf( calendar.get(Calendar.SECOND ) );
    	}
    	else{
    		second = "0" + String.valueOf( calendar.get(Calendar.SECOND ));
    	}
    	
    	// Produces yyyyMMdd'T'HHmmss on a 24-hour clock, with every field except the year padded
    	// to two digits.
    	dateString = year + month + date + "T" + hour + minute + second;
    	return dateString;
    }
    
}

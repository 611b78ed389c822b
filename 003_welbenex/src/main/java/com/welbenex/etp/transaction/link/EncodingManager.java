package com.welbenex.etp.transaction.link;

/**
 * Converts between raw bytes and URL-encoded text, one byte per character.
 */
class EncodingManager {

	public EncodingManager() {
		super();
	}

	/**
	 * toURLEncodedString - decode a URL-encoded string into bytes.
	 * Decoding algorithm:
	 *  * - + is decoded as a space
	 *  * - %nn is decoded as the character with hex value nn
	 *  * - any other character is used as is
	 * 
	 * @param string -  data to be decoded
	 * @return decoded bytes
	 */
	public static byte[] toURLEncodedString(String string) {
	    StringBuffer s = new StringBuffer();
	    if (string != null) {
	         int i,UL;
	     for (i=0,UL=string.length();i<UL;i++) {
	      // Decoding a '+' gives a space, which undoes the encoder's space handling.
	      if (string.charAt(i) == '+') s.append(' ');
	      else if (string.charAt(i) != '%') s.append(string.charAt(i));
	      else {
		       int ch, cl, hexi, lowi;
		       // A '%' needs two more characters after it; a trailing '%' or '%x' throws
		       // StringIndexOutOfBoundsException.
		       ch = (new Integer(string.charAt(i+1))).intValue();
		       cl = (new Integer(string.charAt(i+2))).intValue();
		       i += 2; // skip the next two characters.
		       hexi = 0; lowi = 0;
		       // A non-hex digit counts as 0, so "%zz" decodes to byte 0 without error.
		       if (ch >= '0' && ch <= '9') hexi = ch - '0';
		       else if (ch >= 'a' && ch <= 'f') hexi = ch - 'a' + 10;
		       else if (ch >= 'A' && ch <= 'F') hexi = ch - 'A' + 10;
		       if (cl >= '0' && cl <= '9') lowi = cl - '0';
		       else if (cl >= 'a' && cl <= 'f') lowi = cl - 'a' + 10;
		       else if (cl >= 'A' && cl <= 'F') lowi = cl - 'A' + 10;
		       s.append((char) ((hexi << 4) | lowi));
	      }
	     }
	    }
		int length = s.length();
		byte []result = new byte[length];
		for(int i = 0; i < length; i++)
			result[i] = (byte) s.charAt(i);
	    return result;
	}

	/**
	 * toURLEncodedString - encode the data for transfer over the internet.
	 * Encoding algorithm:
	 *  * - letters and digits are used as is
	 *  * - a space is sent as +
	 *  * - any other character is encoded in hex as %nn
	 * 
	 * @param buffer -  data to be encoded
	 * @return encoded String
	 */
	public static String toURLEncodedString(byte[] buffer) {

		int length;
		char ch = 0;
        int lo,hi;
    
        StringBuffer result = new StringBuffer();
        if (buffer != null)
        {
		  length=buffer.length;
          for (int i=0;i<length;i++)
          {
            // get the character
            ch=(char)(buffer[i] & 0xff);
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
              // the character is good as is
              result.append(ch);
            } else if (ch == ' ') {
              result.append('+');
            } else {
                // any other character is sent hex encoded
                lo=ch & 0x000f;
                // Example: byte 0x2f gives hi 2 and lo 15, encoded as "%2f".
                hi=(ch >> 4) & 0x000f;
                result.append('%');
                if (hi <= 9) result.append((char) (hi + '0'));
                else		result.append((char) ((hi-10) + 'a'));
                if (lo <= 9) result.append((char) (lo + '0'));
			    else		result.append((char) ((lo-10) + 'a'));
           }
          }
      }
	  return result.toString();
	}
}

package com.welbenex.ecs.exec;

/***************************************************************************************
// This class is used to support transforming IBM Mainframes S/370 numerics and
// ByteOrder into Intel formats.
// IBM S/370 data structures have the most significant byte stored in the lower address byte.
// This is is BigEndian format.
// Additionally, all IBM Float values (float, double) use an IEEE and S/370 mixed format.
// In order to keep Java floats and doubles as per the IEEE specification, these
// methods transform back and forth between the Java formats and an IEEE only format.
***************************************************************************************/

public class ConvertData 
{
  // internal constants
  private final static int HI = 0;
  private final static int LO = 1;
  
  //=================================================================
  // IBM Mainframe (S/370) Float methods
  //=================================================================
  
  // IBM Float max 4-bytes signed
  private final static long fMAX370 = 0x7fffffffL;
  
  // IBM Double max 8-bytes signed
  private final static long dMAX370hi = 0x7fffffffL;
  private final static long dMAX370lo = -1L;
  
  // Maximum IEEE supported values
  private final static long fMAXIEEE = 0x7f7fffffL;
  private final static long dMAXIEEEhi = 0x7fefffffL;
  private final static long dMAXIEEElo = -1L;

  // =================================================
  // IBM IEEE float -> IEEE float conversion routine
  // A 64bit IBM word is not necessarily a Java long and vice-versa
  // This method transforms a mixed IBM Float Java long Float into 
  // java long IEEE Float format.
  // =================================================
  private final static void f370toIEEE(long[] ibm, long[] ieee)
  {
    long frac;
    long result;
    long exp;
    long sign;
   
    // underflow: return 0x0 simply return IBM value
    if ((ibm[HI] & fMAX370) == 0L)
    {
      // Only sign and magnitude are tested, so both +0 and -0 pass through unchanged.
      ieee[HI] = ibm[HI];
      return;
    }

    // get the sign
    sign = (ibm[HI] & 0x80000000L);

    // get the exponent, bias is 64 base 16 (256 base 2)
    exp = ((ibm[HI] & 0x7f000000L) >> 24) - 64;

    // get the mantissa (Intel style)
    frac = (ibm[HI] & 0x00ffffff) >> 1;

    // pre-adjust exp for base 16 to base 2 conversion even exp equivilents 
    // (2^(4*exp) = 2^(2*(2*exp)))
    if (exp >= 0)
    {
      exp <<= 2;
    } 
    else 
    {
      // Scales a negative base-16 exponent to base 2 by shifting its magnitude and restoring the
      // sign, so -1 becomes -4.
      exp = - (- exp << 2);
    }

    // widen range with negative exponents
    if (frac != 0)
    {
      // ensure the hidden bit is included and pre-adjust exponent
      while ((frac & 0x00800000L) == 0)
      {
        // Each left shift doubles the fraction, so the exponent drops by one to keep the value.
        // For 1.0 = 0x41100000, the fraction is 0x080000 after the earlier >> 1 and is shifted 4
        // times to reach bit 23, which takes exp from 4 to 0. Bias 127 then gives 0x3F800000.
        frac <<= 1;
        exp--;
      }
    }

    // adjust bias for exponent (IEEE bias is 127 base 2)
    result = frac & 0x007fffffL;
    // The hidden bit at 0x00800000 was masked off above, because IEEE stores only the 23 bits
    // below it.
    exp += 127;

    // check range
    if (exp >= 0xffl)
    {
      // check for overflow
      ieee[HI] = sign | fMAXIEEE;
    } 
    else if (exp <= 0)
    {
      // collapse to zero
      ieee[HI] = sign;
    }
    else
    {
      // Here exp lies in 1..254, so it fits the 8-bit exponent field without spilling into the
      // sign.
      ieee[HI] =  sign | (exp << 23) | result;
    }
  }
  
  // =================================================
  // IBM IEEE double -> IEEE double conversion routine
  //
  // This method transforms a mixed IBM DOUBLE Java long Float into 
  // java long IEEE Float format.
  // =================================================
  private final static void d370toIEEE(long[] ibm, long[] ieee)
  {
    long[] temp = new long[2];
    long exp;
    long sign;

    // underflow: return 0x0 simply return IBM value
    if ((ibm[HI] & 0x7fffffffL) == 0L)
    {
      ieee[HI] =  ibm[HI];
      ieee[LO] =  ibm[LO];
      return;
    }

    // get sign
    sign = ibm[HI] & 0x80000000L;

    // get exponent
    exp = ((ibm[HI] & 0x7F000000L) >> 24) - 64;

    // get mantissa to 56 bit integer (52 stored with 4 extra)
    temp[HI] = ibm[HI] & 0x00ffffff;
    temp[LO] = ibm[LO];
    // Moves the fraction right by 4 so the IBM fraction lines up with the 52-bit IEEE field. The 4
    // lowest bits of ibm[LO] are lost.
    rshift(temp, 4);

    // pre-adjust exp for base 16 to base 2 conversion even exp equivilents
    if (exp >= 0)
    {
      exp <<= 2;
    } 
    else 
    {
      exp = - (- exp << 2);
    }

    // widen range with negative exponents
    if (temp[HI] != 0)
    {
      // ensure the hidden bit is included and pre-adjust exponent
      while ((temp[HI] & 0x00100000L) == 0)
      {
        // Normalizes until the hidden bit sits at 0x00100000, the bit just above the 20 high
        // fraction bits of an IEEE double. Each shift costs one from exp.
        lshift(temp, 1);
        exp--;
      }
    }

    // adjust bias for exponent and mantisa (IEEE bias is 1023 base 2)
    exp += 1023;
    // Drops the hidden bit, because IEEE does not store it.
    temp[HI] &= 0xfffffL;

    // check range
    if (exp >= 0x7ffl)
    {
      // check for overflow
      ieee[HI] = sign | dMAXIEEEhi;
      // Overflow is clamped to the largest finite double of the same sign, never to infinity.
      ieee[LO] = dMAXIEEElo;
    } 
    else if (exp <= 0)
    {
      // collapse to zero
      ieee[HI] = sign;
      // Results too small for a normal double become a signed zero, not a denormal.
      ieee[LO] = 0;
    }
    else
    {
      ieee[HI] = sign | (exp << 20) | temp[HI];
      ieee[LO] = temp[LO];
    }
  }

  // =================================================
  // IEEE float -> IBM IEEE float conversion routine
  //
  // This method transforms a java long Float IEEE float into 
  // java long Mixed IBM Float
  // =================================================
  private final static void fIEEEto370(long[] ieee,long[] ibm)
  {
    long frac;
    long result;
    long exp;
    long sign;
    
    // underflow: return 0x0 simply return IEEE value
    if ((ieee[HI] & 0x7fffffffL) == 0L)
    {
      ibm[HI] = ieee[HI];
      return;
    }
    
    // get sign
    sign = ieee[HI] & 0x80000000L;

    // get exponent and adjust for base (2 to 16)
    exp = ((ieee[HI] & 0x7f800000L) >> 23) - 127;

    // get mantissa (Intel style)
    frac = (ieee[HI] & 0x007fffffL) << 1;

    // restore the hidden bit 
    frac |= 0x01000000L;

    // pre-adjust exp for base 2 (2^exp to 16^exp), shifting to regain lost bits
    if (exp >= 0)
    {
      // Shifts by exp mod 4 so that the rest of exp divides by 4 into a base-16 exponent. This
      // keeps the value exact.
      result = frac << ((int) (exp & 3));
      exp >>= 2;
    } 
    else 
    {
      // For a negative exp, the fraction is shifted right and the exponent rounds toward zero. For
      // 0.5, exp -1 gives frac 0x00800000 and exp 0, and the bias of 64 then gives 0x40800000.
      result = frac >> ((int) ((-exp) & 3));
      exp = - (- exp >> 2);
    }

    // converge low order bits to make an even nibble
    if ((result & 0x0f000000L) != 0)
    {
      // When the shifted fraction reaches bit 24 or above, one hex digit is given back to the
      // exponent so the fraction stays within 24 bits. For 1.0, 0x01000000 becomes 0x00100000 with
      // exp 1, giving 0x41100000.
      result >>= 4;
      exp++;
    }
    
    // adjust bias for exponent base 16 (IBM style)
    exp += 64;

    // check range
    if (exp > 0x7fL)
    {
      // check for overflow
      ibm[HI] = sign | fMAX370;
    } 
    else if (exp < 0)
    {
      // collapse to zero
      ibm[HI] = sign;
    }
    else
    {
      // Here exp lies in 0..127, which fits the 7-bit IBM exponent below the sign bit.
      ibm[HI] = sign | (exp << 24) | result;
    }
  }

  // ====================================================
  // IEEE double -> IBM double conversion routine
  //
  // This method transforms a java long Double IEEE float into 
  // java long Mixed IBM (base 2) Double (hifirst) 
  // ====================================================
  private final static void dIEEEto370(long[] ieee, long[] ibm)
  {
    long[] temp = new long[2];
    long   exp;
    long   sign;

    // underflow: return 0x0 simply return IEEE value
    if ((ieee[HI] & 0x7fffffffL) == 0L)
    {
      ibm[HI] = ieee[HI];
      ibm[LO] = ieee[LO];
      return;
    }
    
    // get sign
    sign = ieee[HI] & 0x80000000L;

    // get exponent and adjust bias for base (2 to 16)
    exp = ((ieee[HI] & 0x7ff00000L) >> 20) - 1023;

    // get mantissa 
    temp[HI] = ieee[HI] & 0xfffffl;
    temp[LO] = ieee[LO];

    // restore 53rd bit to mantissa (1 bit sign, 11 bit exponent, 1 bit hidden.. remember)
    lshift(temp, 4);
    // After the shift by 4, the restored hidden bit sits at bit 24. This matches the
    // single-precision layout, so the same nibble check applies.
    temp[HI] |= 0x01000000L;

    // pre-adjust exp for base 2 (2^exp to 16^exp), shifting to regain lost bits
    if (exp >= 0)
    {
      // The shift amount is 0..3, the remainder that keeps the base-16 exponent whole.
      lshift(temp, (int) (exp & 3));
      exp >>= 2;
    } 
    else 
    {
      rshift(temp, (int) ((-exp) & 3));
      exp = - (- exp >> 2);
    }
    
    // converge low order bits to make an even nibble
    if ((temp[HI] & 0x0f000000L) != 0)
    {
      // This keeps the IBM fraction to 24 high bits plus the full low word. The bits shifted out
      // of the bottom are lost.
      rshift(temp, 4);
      exp++;
    }
    
    // adjust bias for exponent base 16 (IBM style)
    exp += 64;

    // check range
    if (exp > 0x7fL)
    {
      // check for overflow
      ibm[HI] = sign | fMAX370;
      // Overflow sets every fraction bit of the low word, so the result is the largest IBM double
      // of the same sign.
      ibm[LO] = -1L;
    } 
    else if (exp < 0)
    {
      // collapse to zero
      ibm[HI] = sign;
      ibm[LO] = 0L;
    }
    else
    {
      ibm[HI] = sign | (exp << 24) | temp[HI];
      ibm[LO] = temp[LO];
    }
  }

  // ====================================================
  // Double left shift (64-bit) Java long 
  // Zero fill the rightmost bits
  // ==+> the low bit of words[HI] takes bit 31 of words[LO]
  // ====================================================
  private final static void lshift(long[] words,int shifts)
  {
    long temp0 = words[HI];
    long temp1 = words[LO];

    // Each word carries 32 bits in its low half; bit 31 of words[LO] is the carry into words[HI],
    // so LO is treated as a 32-bit word, not a 64-bit long.
    while (shifts-->0)
    {
      // roll-over the shifted value
      temp0 = (temp0 << 1 | ((temp1 >> 31) & 0x00000001)) ;
      // pad the low end with a zero
      temp1 = temp1 << 1;
    }
    // The results are written back in place, so the caller's array holds the shifted pair after
    // the call.
    words[HI] = temp0;
    words[LO] = temp1;
  }
  
  // ====================================================
  // Double right shift (64-bit) Java long 
  // Zero fill the leftmost bits
  // ==+> the right most bit is lost, bit 31 of words[LO] takes the low bit of words[HI]
  // ====================================================
  private final static void rshift(long[] words,int shifts)
  {
    long temp0 = words[HI];
    long temp1 = words[LO];
    
    // Shifts one bit per pass, so the cost grows with the shift count; callers pass at most 4.
    while (shifts-->0)
    {
      // roll-over the shifted value 
      temp1 = temp0 << 31 | (temp1 >> 1) & 0x7FFFFFFF;
      // pad the high order bit with a zero.
      temp0 = temp0 >> 1;
    }
    words[HI] = temp0;
    words[LO] = temp1;
  }
  
  //=================================================================
  // reverse - reverse the byte order of a 32-bit number
  // @param l number to reverse
  // @return reverse of number
  //=================================================================
  private final static int reverse(int l)
  {
    int temp;
    
    // Swaps the byte order, so 0x11223344 becomes 0x44332211. The masks stop sign extension from
    // the right shifts.
    temp =  (l & 0x000000FF);
    temp =  temp   << 8 | (l >> 8) & 0x000000FF;
    temp =  temp   << 8 | (l >> 16) & 0x000000FF;
    return (temp << 8 | (l >> 24) & 0x000000FF); 
  }
  //=================================================================
  // reverse - reverse the byte order of a 32-bit number
  // @param l number to reverse
  // @return reverse of number
  //=================================================================
  private final static int reverse(long l)
  {
    // Only the low 32 bits of l are used; the high half is discarded.
    return reverse((int) l);
  }
  
  //=================================================================
  // f370toIEEE - Convert non IEEE floats to IEEE (note big endian)
  // @param number of type long
  // @return number in IEEE format of type long
  //=================================================================
  public final static long f370toIEEE(long l)
  {
    long[] ibm = new long[1];
    long[] ieee = new long[1];
    
    // The mask keeps only the low 32 bits, so a sign-extended int passed as a long is read as the
    // same bit pattern.
    ibm[HI] = l & 0xffffffffL;
    f370toIEEE(ibm,ieee);
    // The result is masked back to 32 bits so the returned long is never negative.
    ieee[HI] = ieee[HI] & 0xffffffffL;
    
    return ieee[HI];  
  }
  
  //=================================================================
  // IEEEtof370 - Convert IEEE float to non IEEE (note big endian)
  // @param number of type long
  // @return number in non IEEE format of type long
  //=================================================================
  public final static long IEEEtof370(long l)
  {
    long[] ieee = new long[1];
    long[] ibm = new long[1];
    
    ieee[HI] = l & 0xffffffffL;
    fIEEEto370(ieee,ibm);
    ibm[HI] = ibm[HI] & 0xffffffffL;
    
    return ibm[HI];
  }
  
  //=================================================================
  // IEEEtof370 - Convert IEEE float to non IEEE (note big endian)
  // @param number of type float
  // @return number in non IEEE format of type long
  //=================================================================
  public final static long IEEEtof370(float f)
  {
    // The raw IEEE bits are taken with floatToIntBits, so every NaN is collapsed to one pattern
    // before conversion.
    long l = Float.floatToIntBits(f);
    long[] ibm = new long[1];
    long[] ieee = new long[1];
    
    ieee[HI] = l & 0xffffffffL;
    fIEEEto370(ieee,ibm);
    ibm[HI] = ibm[HI] & 0xffffffffL;
    
    return ibm[HI];
  }
  
  //=================================================================
  // d370toIEEE - Convert non IEEE floats to IEEE (note big endian)
  // @param number of type long
  // @return number in IEEE format of type long
  //=================================================================
  public final static long d370toIEEE(long d)
  {
    long[] ibm = new long[2];
    long[] ieee = new long[2];
    
    ibm[LO] = d & 0xffffffffl;
    // The upper 32 bits of d go to HI. The mask undoes the sign extension from the arithmetic
    // shift.
    ibm[HI] = d >> 32 & 0xffffffffl;
    d370toIEEE(ibm,ieee);
    
    // Only ieee[LO] is masked, because the high word lands above bit 32 anyway.
    return ((ieee[HI] << 32) |  (ieee[LO] & 0xffffffffl));
  }
  
  //=================================================================
  // IEEEtod370 - Convert IEEE double to non IEEE (note big endian)
  // @param number of type long
  // @return number in non IEEE format of type long
  //=================================================================
  public final static long IEEEtod370(long d)
  {
    long[] ibm = new long[2];
    long[] ieee = new long[2];
    
    ieee[0] = d >> 32 & 0xffffffffl;
    ieee[1] = d & 0xffffffffl;
    dIEEEto370(ieee,ibm);
    
    return ((ibm[0] << 32) |  (ibm[1] & 0xffffffffl));
  }
  
  //=================================================================
  // IEEEtod370 - Convert IEEE double to non IEEE (note big endian)
  // @param number of type double
  // @return number in non IEEE format of type long
  //=================================================================
  public final static long IEEEtod370(double d)
  {
    // doubleToLongBits collapses all NaNs to one pattern; infinities and NaNs are converted as
    // very large exponents and clamp to the IBM maximum.
    long l = Double.doubleToLongBits(d);
    long[] ibm = new long[2];
    long[] ieee = new long[2];
    
    ieee[1] = l & 0xffffffffl;
    // Index 0 is HI, so the upper 32 bits of the double are the high word here.
    ieee[0] = l >> 32 & 0xffffffffl;
    dIEEEto370(ieee,ibm);
    
    return ((ibm[0] << 32) |  (ibm[1] & 0xffffffffl));
  }
  
  //=================================================================
  // bytesToInt - Convert bytes to 4 bytes of type int (the order of the
  //    bytes are reversed to convert big endian format of the mainframe to "intel"
  //    little endian format)
  //    bytes[0] is lowest addressed byte
  // @param array of bytes
  // @return type int
  //=================================================================
    public final static int bytesToInt(byte[] b) {
        // b[0] becomes the least significant byte, so {1,0,0,0} yields 1. At least 4 bytes are
        // needed, or an ArrayIndexOutOfBoundsException is thrown.
        return (b[3] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[0] & 0xFF);
    }
  
  //=================================================================
  // bytesToInt - Convert bytes to 4 bytes of type int (the order of the
  //    bytes are reversed to convert big endian format of the mainframe to "intel"
  //    little endian format)
  // @param array of bytes
  // @param starting offset of bytes
  // @return type int
  //=================================================================
    public final static int bytesToInt(byte[] b,int offset) {
        // This reads b[offset] through b[offset+3]; offset+3 must be inside the array.
        return (b[3+offset] & 0xFF) << 24 | (b[2+offset] & 0xFF) << 16 | (b[1+offset] & 0xFF) << 8 | (b[0+offset] & 0xFF);
    }
  
  //=================================================================
  // intToBytes - Convert int to 4 bytes of type byte (the order of the
  //    bytes are reversed to convert little endian format to big endian
  //    formatted byte array)
  // @param int
  // @return array of 4 bytes
  //=================================================================
    public final static byte[] intToBytes(int i) {
        byte[] b = new byte[4];
        
        // This is the inverse of bytesToInt: b[0] takes the low byte.
        b[0] = (byte) (i & 0xFF);
        b[1] = (byte) (i >> 8 & 0xFF);
        b[2] = (byte) (i >> 16 & 0xFF);
        b[3] = (byte) (i >> 24 & 0xFF);
                
        return b;
    }
  
    public final static long bytesToLong(byte[] b) {
        // Each byte is masked and widened to long before the shift, because an int shift by 32 or
        // more would wrap. b[0] is the least significant byte.
        return ((long)(b[7] & 0xFF)) << 56 | ((long)(b[6] & 0xFF)) << 48 | ((long)(b[5] & 0xFF)) << 40 | 
            ((long)(b[4] & 0xFF)) << 32 | ((long)(b[3] & 0xFF)) << 24 | ((long)(b[2] & 0xFF)) << 16 | 
            ((long)(b[1] & 0xFF)) << 8 | ((long)(b[0] & 0xFF));
    }
    
    public final static byte[] longToBytes(long i) {
        byte[] b = new byte[8];
        
        b[0] = (byte) (i & 0xFF);
        b[1] = (byte) (i >> 8 & 0xFF);
        b[2] = (byte) (i >> 16 & 0xFF);
        b[3] = (byte) (i >> 24 & 0xFF);
        b[4] = (byte) (i >> 32 & 0xFF);
        b[5] = (byte) (i >> 40 & 0xFF);
        b[6] = (byte) (i >> 48 & 0xFF);
        b[7] = (byte) (i >> 56 & 0xFF);
                
        return b;
    }
    //=================================================================
    // nativeLongToGivenBytes - the low n bytes of a long in the machine's byte order
    //=================================================================
    public final static byte[] nativeLongToGivenBytes(long l, int n) {
        byte[] b = new byte[n];
        boolean little = java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN;
        for (int i = 0; i < n; i++)
            b[little ? i : n - 1 - i] = (byte) (i < 8 ? l >> (8 * i) : l >> 63);
        return b;
    }

    //=================================================================
    // nativeBytesToLong - bytes in the machine's byte order to a long, sign-extended
    //=================================================================
    public final static long nativeBytesToLong(byte[] b) {
        boolean little = java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN;
        long l = 0;
        for (int i = 0; i < b.length; i++)
            l = l << 8 | (b[little ? b.length - 1 - i : i] & 0xFF);
        int bits = 8 * Math.min(b.length, 8);
        return bits == 64 || bits == 0 ? l : l << (64 - bits) >> (64 - bits);
    }

  //=================================================================
  // parseInt - Convert string to int, enhanced for "HEX", "BINARY" & "OCTAL"
  // @param int in format decimal (65534), hex (0xFFFE, $FFFE,
  //        FFFEh), binary (0b1011, %0001011000010001 or 1011b), or octal (0177346,
  //         &001244632, 177346o)
  // @return type int
  //=================================================================
  public static int parseInt(String s) throws NumberFormatException
  {
    // check for the same format as Integer but leading '#' is optional
    // also supports hex string in the form similar to 0xFFFF
    
    int    val = 0;
    int    len = 0;

    boolean prefix = false;
    boolean suffix1 = false;
    boolean suffix2 = false;

    char    c = 0;
    char    tail;
    char    last;
    
    // check for a null string
    if (s == null)
    {
      // A null input throws here, before trim is called on it.
      throw new NumberFormatException("Null string="+s);
    }
    
    // get copy w/o leading/trailing whitespace
    s = s.trim();
    
    // get the length
    len = s.length();
    
    if (len == 0)
    {
      // Unlike parseDecimal, an empty or blank string throws instead of returning 0.
      throw new NumberFormatException("Null or zero length string="+s);
    }
    val = 0;
    
    // flags to check format    
    prefix = suffix1 = suffix2 = false;
    
    // get the leading tokens
    c = s.charAt(0);
    
    // A one-character string gets tail 0, so the two-character prefix tests below cannot match.
    if (len > 1)
    {
      tail = s.charAt(1);
    }
    else
    {
      tail = 0;
    }
      
    // look for termination flags
    last = s.charAt(len-1);

    // check for a hex string - take 0xFFFF, $FFFF and FFFFh
    if ((prefix = (c == '0' && (tail == 'x' || tail == 'X'))) ||
        (suffix1 = (last == 'h' || last == 'H')) ||
        (suffix2 = (c == '$')))
    {
      int off = 0;
      // format: assumes normal hex format and slurs delimiters
      if (prefix)
      {
        off = 2;    // skip 0x radix
      }
      else if (suffix2)
      {
        off = 1;  // skip $ radix
      }
      else if (suffix1)
      {
        // Dropping the suffix through len leaves s unchanged; only the loop bound moves. A lone
        // "h" therefore yields 0.
        len--;       // skip h radix
      }

      for (int i=off; i<len; i++)
      {
        c = s.charAt(i);
        switch(c)
        {
          case '0':
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
          case '8':
          case '9': 
            // Accumulation uses int arithmetic, so values beyond 32 bits wrap silently instead of
            // throwing. "FFFFFFFF" returns -1.
            val = val * 16 + (c - '0');
          break;
          case 'a':
          case 'b':
          case 'c':
          case 'd':
          case 'e':
          case 'f': 
            val = val * 16 + (c - 'a' + 10);
          break;
          case 'A':
          case 'B':
          case 'C':
          case 'D':
          case 'E':
          case 'F': 
            val = val * 16 + (c - 'A' + 10);
          break;
          default:
            throw new NumberFormatException("Bad hex value="+s);
        }
      }
    } // boundary
    
    // check for an binary string
    else if ((prefix = (c == '0' && (tail == 'b' || tail == 'B'))) || 
             (suffix1 = (c == '%')) || 
             (suffix2 = (last == 'b' || last == 'B')))
    {
      // format: assumes normal binary format with a base of 2 (0-1) and slurs delimiters
      int off = 0;
      
      if (prefix)
      {
        off = 2;
      }
      else if (suffix1)
      {
        off = 1;
      }
      else if (suffix2)
      {
        len--;
      }

      for (int i=off; i<len; i++)
      {
        c = s.charAt(i);
        switch(c)
        {
          case '0': 
          case '1': 
            val = val * 2 +(c - '0');
          break;
          default:
            throw new NumberFormatException("Bad binary value="+s);
        }
      }
    } // boundary
    
    // check octal format O would work but looks like a zero
    else if ((prefix = (c == '0')) || 
             (suffix1 = (c == '&' )) || 
             (suffix2 = (last == 'o' || last == 'O')))
    {
      // format: assumes normal octal format with a base of 8 (0-7) and slurs delimiters
      int off = 0;
      
      if (prefix)
      {
        // Only the leading '0' is skipped; a "0o" prefix would hit the 'o' and throw.
        off =1;
      }
      else if (suffix1)
      {
        off = 1;
      }
      else if (suffix2)
      {
        len--;
      }

      for (int i=off; i<len; i++)
      {
        c = s.charAt(i);
        switch(c)
        {
          case '0': 
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
              val = val * 8 +(c - '0');
          break;
          default:
            throw new NumberFormatException("Bad octal value="+s);
        }
      }
    } // boundary
    else 
    {
      // A sign is accepted only on this decimal path, where Integer.parseInt also throws on
      // overflow. The radix forms above take no sign.
      if (c == '#')
      {
        s = s.substring(1);
      }
      
      val = Integer.parseInt(s);
    }
    
    return (val);
  }
  
  //=================================================================
  // parseDecimal - Convert decimal string to int. Returns '0' on an empty string
  // @param int in format decimal (65534)
  // @return type int
  //=================================================================
  public static int parseDecimal(String s) throws NumberFormatException
  {
    // check for a null string
    if (s == null)
    {
      throw new NumberFormatException("Null string="+s);
    }
    
    // trim of trailing or leading whitespace
    s = s.trim();
    
    // return 0 on empty
    if (s.length() == 0)
      return 0; 
    
    return Integer.parseInt(s);
  }
  
}

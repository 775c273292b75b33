/*
 * Static formatting helpers with no shared state. Two overloads turn a digit string of cents into
 * a decimal string with two fraction digits. Two more cut the PAN out of track-2 data and trim
 * trailing 'F' padding.
 */
package com.zalmevik.pos.emvproc;

import com.zalmevik.pos.util.BytesUtil;

public class TransUtils
{
  public static String cent2yun(byte[] bcdCent)
  {
    // The BCD bytes are first expanded to ASCII digits and then go through the same steps as the
    // String overload.
    StringBuilder cent = new StringBuilder(new String(BytesUtil.bcdBytes2Asc(bcdCent)));

    StringBuilder yun = new StringBuilder("0.00");

    int i = 0;
    for (; i < cent.length(); i++)
    {
      // Leading '0' characters are stripped, so an all-zero input leaves an empty builder.
      if (cent.charAt(i) != '0')
        break;
    }
    if (i > 0)
    {
      cent.delete(0, i);
    }

    int len = cent.length();
    // Short values are padded from "0.00": length 0 gives "0.00", "5" gives "0.0"+"5" = "0.05",
    // and "12" gives "0."+"12" = "0.12". Longer values get a point before the last two digits, so
    // "1234" becomes "12.34".
    if (len <= 2)
    {
      cent.insert(0, yun.substring(0, 4 - len));
    }
    else
    {
      cent.insert(len - 2, '.');
    }
    return cent.toString();
  }

  public static String cent2yun(String strCent)
  {
    // Same steps as the BCD overload, applied to the string as given, so characters other than
    // digits pass through unchecked.
    StringBuilder cent = new StringBuilder(strCent);
    StringBuilder yun = new StringBuilder("0.00");

    int i = 0;
    for (; i < cent.length(); i++)
    {
      if (cent.charAt(i) != '0')
        break;
    }
    if (i > 0)
    {
      cent.delete(0, i);
    }
    int len = cent.length();
    if (len <= 2)
    {
      cent.insert(0, yun.substring(0, 4 - len));
    }
    else
    {
      cent.insert(len - 2, '.');
    }
    return cent.toString();
  }

  public static byte[] getPanFromTrack2Equ(byte[] track2)
  {
    for (int i = 0; i < track2.length; i++)
    {
      // 208 is 0xD0. A high nibble of 0xD means the separator starts the byte, so only the earlier
      // bytes are kept. A low nibble of 0xD means the byte also holds the last PAN digit, so 0x12
      // 0x3D 0x45 yields 0x12 0x3F.
      if ((track2[i] & 0xF0) == 208)
      {
        return BytesUtil.subBytes(track2, 0, i);
      }
      if ((track2[i] & 0xF) == 13)
      {
        byte[] cardNo = BytesUtil.subBytes(track2, 0, i + 1);
        // replace the separator nibble with the 'F' padding nibble
        cardNo[i] = ((byte)((cardNo[i] & 0xF0) + 15));
        return cardNo;
      }
    }
    // With no separator found, the input array itself is returned.
    return track2;
  }

  public static byte[] removePanEndChar(byte[] cardNo)
  {
    int i = cardNo.length - 1;
    // Trailing ASCII 'F' (70) or 'f' bytes are dropped, but the scan stops at index 12. A 16-byte
    // array ending in three 'F' bytes therefore shrinks to 13 bytes, and arrays of 13 bytes or
    // fewer come back whole.
    while ((i > 12) && 
      ((cardNo[i] == 70) || (cardNo[i] == 'f')))
    {
      i--;
    }

    return BytesUtil.subBytes(cardNo, 0, i + 1);
  }
}

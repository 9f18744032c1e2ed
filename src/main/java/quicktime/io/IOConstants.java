/*
 * Declares script-code constants for the i/o package. QTFile.createShortcutMovieFile takes one of
 * them as its scriptTag and narrows it to a short, and every value declared here fits in a short.
 */
package quicktime.io;

/**

    This interface provides defines a number of contants used in Apple's
    Macintosh Programming and needed for the i/o package. 
**/

public interface IOConstants {
  /**
   * These three codes sit below zero, apart from the non-negative run, so none of them equals any
   * of the specific script codes declared further down.
   */
  public final static int smSystemScript =   -1; 
  public final static int smCurrentScript =  -2; 
  public final static int smAllScripts =     -3;

  /**
   * Codes run densely from 0 to 32. Several pairs below share one value, so comparing a tag
   * against these constants cannot tell the members of a pair apart.
   */
  public final static int smRoman =           0;
  public final static int smJapanese =        1;
  public final static int smTradChinese =     2;
  public final static int smKorean =          3;
  public final static int smArabic =          4;
  public final static int smHebrew =          5;
  public final static int smGreek =           6;
  public final static int smCyrillic =        7;
  public final static int smRSymbol =         8;
  public final static int smDevanagari =      9;
  public final static int smGurmukhi =        10;
  public final static int smGujarati =        11;
  public final static int smOriya =           12;
  public final static int smBengali =         13;
  public final static int smTamil =           14;
  public final static int smTelugu =          15;
  public final static int smKannada =         16;
  public final static int smMalayalam =       17;
  public final static int smSinhalese =       18;
  public final static int smBurmese =         19;
  public final static int smKhmer =           20;
  public final static int smThai =            21;
  public final static int smLaotian =         22;
  public final static int smGeorgian =        23;
  public final static int smArmenian =        24;
  public final static int smSimpChinese =     25;
  public final static int smTibetan =         26;
  public final static int smMongolian =       27;
  public final static int smGeez =            28;
  /**
   * Same value as smGeez, so either name passes the same tag.
   */
  public final static int smEthiopic =        28;
  public final static int smEastEurRoman =    29;
  /**
   * Shares 29 with smEastEurRoman.
   */
  public final static int smCentralEuroRoman= 29;
  public final static int smVietnamese =      30;
  public final static int smExtArabic =       31;
  public final static int smUninterp =        32;
  /**
   * Shares 32 with smUninterp, and 32 is the highest code declared.
   */
  public final static int smKlingon =         32;
}

/*
 * Holds one band's lower and upper bounds, calling frequency, offset text and name. The
 * constructor sets them once and the getters read them back.
 */
package com.peltevex.hamsphere;

/**
 * A class for holding data for a specific band
 */

public class BandData {
	  /**
	   * Both bounds are stored as given, and nothing checks that lower is below upper.
	   */
	  private int upper;
	  private int lower;
	  private int callingQRG;
	  private String bandOffset;
	  private String name;
	  
	  public BandData(int index, int lower, int upper, int callingQRG, String bandOffset, String name) {
        this.upper = upper;
  		this.lower = lower;
  		this.callingQRG = callingQRG;
  		this.bandOffset = bandOffset;
  		this.name = name;
      }
	  
	  public int getUpper() { return this.upper; }
	  public int getLower() { return this.lower; }
	  public int getCallingQrg() { return this.callingQRG; }
	  public String getBandOffset() { return this.bandOffset; }
	  public String getName() { return this.name; }
	           
}

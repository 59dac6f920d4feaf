package com.jaldetor.tools;

/**
 * The native library loads in the static block, so a missing "EdgeAutoCrop" library fails on first
 * use of this class.
 */
public class LibEdgeAutoCrop {
	 
	 static {
		 System.loadLibrary("EdgeAutoCrop");
	 }
	 public static  native int[]  ImgAutoCrop(String jpgPath);

}

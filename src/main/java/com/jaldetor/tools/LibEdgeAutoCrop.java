package com.jaldetor.tools;

/**
 * The native "EdgeAutoCrop" library can't be loaded here; its Java stand-in EdgeAutoCrop (stubs/)
 * does the corner detection.
 */
public class LibEdgeAutoCrop {
	 
	 public static  int[]  ImgAutoCrop(String jpgPath) {
		 return EdgeAutoCrop.ImgAutoCrop(jpgPath);
	 }

}

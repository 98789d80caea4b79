package de.brilaro.graphics.base;

import de.brilaro.graphics.ColorFactory;
import de.brilaro.graphics.IBitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

/**
 * A collection of bitmap-effects. Feel free to add some funny things.
 */
public class Effects {

	// colortypes
			public final static int TYPE_RED = 0;			
			public final static int TYPE_GREEN = 1;			
			public final static int TYPE_BLUE = 2;
	
			// helper
			//adapter for Logging
			private static void printLog(String text){
				System.out.println("Effects "+text);
			}
			/**
			 * computes the grayscale effect
			 * @param b Bitmap on whose data the effect is run
			 * @param result Bitmap on which the result will be written
			 * @param m1 weight of the highest color byte
			 * @param m2 weight of the second color byte
			 * @param m3 weight of the third color byte
			 * @return always -1
			 */
			public static int Grayscale(IBitmap b, IBitmap result, double m1, double m2, double m3){
				
				int BytesPerPixel = b.getBitsPerPixel()/8;
				int width=0;
				int height=0;
				ByteBuffer bb = b.lockData();

				
				try{	
					// writes into a bytebuffer
					ByteBuffer write = result.lockData();							
					try{
						width = b.getWidth();
						height = b.getHeight();
					
						//y ticks through width
						//x ticks through height
						for(int y=0; y< width; y++){
							for(int x=0; x< height; x++){
								// The outer loop runs over columns and the inner over rows, so
								// position = column + width*row indexes row-major pixels; swapping
								// the loop bounds would read past the buffer on non-square images.
								int position = y + width*x;

								int byteOffset = position*BytesPerPixel;

								// Reads four bytes as one big-endian int, so the first colour byte
								// lands in the top 8 bits; this assumes at least 4 bytes per pixel
								// and a buffer in big-endian order.
								int gpv = bb.getInt(byteOffset);	

								// computes the grayvalue
								int sumGrey2 = (int) Math.min(255, (gpv >>> 24)*m1 + ((gpv >> 16) & 0x000000ff)*m2  + ((gpv >> 8) & 0x000000ff)*m3 );	
									
								// write the greyvalue into the byteBuffer, keeping the lowest byte
								write.putInt(byteOffset, sumGrey2<<24 | sumGrey2<<16 | sumGrey2<<8 | (gpv & 0x000000ff));
							}
						}
					
						printLog("effect GREYSCALE, DONE!");
					
					} finally{
						result.unlockData(write);	
					}
				} finally{
					b.unlockData(bb);		
				}
				return -1;
			}
		
	
	public static int TestTorbenCode(IBitmap b, IBitmap result){
		int BytesPerPixel = b.getBitsPerPixel()/8;
		ByteBuffer bb = b.lockData();
		try{	
			// write in
			ByteBuffer write = result.lockData();							
			try{
				int width = b.getWidth();
				int height = b.getHeight();
				int value = 0x00000000;
				int []PuffRed=new int[width*height];
				int []PuffGreen=new int[width*height];
				int []PuffBlue=new int[width*height];
				int i=0;
			
				for(int x=0;x<width;x++){
					for(int y=0;y<height;y++){
						// position in bytebuffer
						int byteOffset = (y*width + x)*BytesPerPixel;
						value = bb.getInt(byteOffset);
						PuffRed[i]=value >>> 24;
						PuffGreen[i]=(value >> 16) & 0x000000ff;
						PuffBlue[i]=(value >> 8) & 0x000000ff;
					
						i++;

					}
				}
			
				// The result is a 256-bin histogram counting every channel value of every pixel,
				// so its entries sum to 3*width*height, not width*height.
				int[] PuffGrey = getGreyFromColor(PuffRed, PuffGreen, PuffBlue);
				// The percentages 0.5 are divided by 100 inside autoContrast, giving a threshold
				// of 0.5 % of the pixel count.
				int[] Red = autoContrast(PuffGrey, PuffRed, 0.5f, 0.5f);
				int[] Green = autoContrast(PuffGrey, PuffGreen, 0.5f, 0.5f);
				int[] Blue = autoContrast(PuffGrey, PuffBlue, 0.5f, 0.5f);
			
				i=0;
				for(int x=0;x<width;x++){
					for(int y=0;y<height;y++){

						// position in bytebuffer
						int byteOffset = (y*width + x)*BytesPerPixel;
						value = bb.getInt(byteOffset);
						write.putInt(byteOffset, 
								Red[i]<<24 |
								Green[i]<<16 |
								Blue[i]<<8	|
								(value & 0x000000ff)			
								);
						i++;

					}
				}
			
				printLog("effect GREYSCALE, DONE!");

			} finally{
				result.unlockData(write);	
			}
		} finally{
			b.unlockData(bb);		
		}	
		
		return -1;
	}
	
	
	/**
	 * g is a 256-bin histogram and x holds channel values 0-255; sLow and sHigh are percentages,
	 * so 0.5 means 0.5 %.
	 */
	public static int[] autoContrast(int g[], int x[], float sLow, float sHigh) {	
	
		int[] xstar = new int[x.length];
		int firstV=0, lastV=g.length-1;
		sLow /= 100;
		sHigh /= 100;
		
		// finds the first and last histogram entries reaching the thresholds, falling back to the full range
		for(firstV = 0; firstV < g.length && g[firstV] < java.lang.Math.round(sLow*(x.length));  firstV++);		
		if(firstV >= g.length)
			firstV = 0;
		// Scans downward in the same way; with 10000 pixels and sHigh 0.5 the threshold is
		// round(0.005*10000) = 50 counts.
		for(lastV = g.length-1; lastV >= 0 && g[lastV] < java.lang.Math.round(sHigh*(x.length)); lastV--);
		if(lastV < 0)
			lastV = g.length-1;
		
		printLog("effectssLow:" + sLow + " sHigh: " + sHigh + " firstVal: " + firstV + " lastVal: " + lastV);

		for (int i = 0; i < x.length; ++i) {
			// maps to 0-255
			
			float ff = (float)g.length / (lastV-firstV);
			xstar[i] = java.lang.Math.round((x[i] - firstV) * ff);
			
		// Values outside [firstV, lastV] map beyond 0-255 and are clamped here.
		if(xstar[i]>255)
			xstar[i]=255;
		if(xstar[i]<0)
			xstar[i]=0;
		
			
		}

		return xstar;
	}	
	
	public static int[] getHistogramm(int[] array){
		int[] Histo = new int[256];
		for(int i=0; i<array.length; i++){
			// Every entry must lie in 0-255, otherwise this throws ArrayIndexOutOfBoundsException.
			Histo[array[i]]++;
		}		

		return Histo;
	}
	
	public static int[] getGreyFromColor(int[] R, int[] G, int[] B){
		int[] grey1 = new int[256];
		for(int i=0; i<R.length; i++){
			grey1[R[i]]++;
		}
		for(int i2=0; i2<G.length; i2++){
			grey1[G[i2]]++;
		}
		for(int i3=0; i3<B.length; i3++){
			grey1[B[i3]]++;
		}
		
		return grey1;
	}

	public static int TestEqualization(IBitmap b, IBitmap result){
		int BytesPerPixel = b.getBitsPerPixel()/8;
		// lock buffers
		ByteBuffer read = b.lockData();
		try{
			ByteBuffer write = result.lockData();
			try{
				int height = b.getHeight();
				int width = b.getWidth();

				// Holds one lookup table per channel, in the order first, second, third colour
				// byte.
				ArrayList<int[]> lut = histogramEqualizationLUT(b, read, BytesPerPixel);
				
				
				// now it comes, iterate over the bitmap
				//y ticks through width
				//x ticks through height
				for(int y=0; y< width; y++){
					for(int x=0; x< height; x++){
						int position = y + width*x;

						int byteOffset = position*BytesPerPixel;

						int gpv = read.getInt(byteOffset);
						int alpha = gpv & 0x000000ff;
						int Red = gpv >>> 24;
						int Green = (gpv >> 16) & 0x000000ff;
						int Blue = (gpv >> 8) & 0x000000ff;
						

						
						// colorToRGB puts alpha in the top byte, so combi does not follow the
						// pixel layout used here.
						int combi = colorToRGB(alpha,
								lut.get(0)[Red],
								lut.get(1)[Green],
								lut.get(2)[Blue]								
								);

						// Each colour byte gets its own channel's LUT value, alpha stays lowest.
						write.putInt(byteOffset, lut.get(0)[Red]<<24|lut.get(1)[Green]<<16|lut.get(2)[Blue]<<8|alpha);
					}
				}

				
				printLog("effect GREYSCALE, DONE!");
				
			}finally{
				result.unlockData(write);

			}
		}finally{
			b.unlockData(read);

		}
		return -1;
	}

	
	public static ArrayList<int[]> imageHistogram(IBitmap b, ByteBuffer bb, int BytesPerPixel) {
	    int[] Hist0 = new int[256];
	    int[] Hist1 = new int[256];
	    int[] Hist2 = new int[256];
		//set histo to zero
		for(int i=0; i<Hist0.length; i++){
			Hist0[i]=0;
		}
		for(int i=0; i<Hist1.length; i++){
			Hist1[i]=0;
		}
		for(int i=0; i<Hist2.length; i++){
			Hist2[i]=0;
		}
		
	    int width = b.getWidth();
	    int height = b.getHeight();
	    //y ticks through width
		//x ticks through height
		for(int y=0; y< width; y++){
			for(int x=0; x< height; x++){

				int position = y + width*x;

				int byteOffset = position*BytesPerPixel;
				int gpv = bb.getInt(byteOffset);
				//add up the values
	        Hist0[gpv >>> 24]++;
	        Hist1[(gpv >> 16) & 0x000000ff]++;
	        Hist2[(gpv >> 8) & 0x000000ff]++;
			}
		}
	    ArrayList<int[]> combiHist = new ArrayList<int[]>();
	    combiHist.add(Hist0);
	    combiHist.add(Hist1);
	    combiHist.add(Hist2);
	    
	    return combiHist;
	}

	/**
	 * Builds cumulative-histogram lookup tables mapping each channel value to 0-255.
	 */
	private static ArrayList<int[]> histogramEqualizationLUT(IBitmap b, ByteBuffer bb, int BytesPerPixel) {
	   
		ArrayList<int[]> histo = imageHistogram(b, bb, BytesPerPixel);
	    ArrayList<int[]> arrayCombi = new ArrayList<int[]>();

		
		int[] Hist0 = new int[256];
	    int[] Hist1 = new int[256];
	    int[] Hist2 = new int[256];
		
		//set histo to zero
		for(int i=0; i<Hist0.length; i++){
			Hist0[i]=0;
		}
		for(int i=0; i<Hist1.length; i++){
			Hist1[i]=0;
		}
		for(int i=0; i<Hist2.length; i++){
			Hist2[i]=0;
		}
		int width = b.getWidth();
	    int height = b.getHeight();
		
	    
	    // Scaling factor for the running sum; with a 100x100 image it is 255/10000 = 0.0255, so
	    // the last bin maps to 255.
	    float imageSize = (float)(255.0 / (width*height));

		// here comes the iteration
	    long Sum0 = 0;
	    long Sum1 = 0;
	    long Sum2 = 0;

	    for(int i=0; i<Hist0.length; i++){
	    	
	    	Sum0 = Sum0+histo.get(0)[i];
	    	// The running sum reaches width*height at the last bin, so rounding errors can only
	    	// push hDash slightly above 255, which the clamp below catches.
	    	int hDash0 = (int) ( Sum0 * imageSize);

	         if (hDash0 > 255){
	        	 Hist0[i] = 255;    
	            } else{
	            	Hist0[i] = hDash0;
	            }
      
	    }

	    for(int i=0; i<Hist1.length; i++){
	    	
	    	Sum1 = Sum1+histo.get(1)[i];
	    	int hDash1 = (int) ( Sum1 * imageSize);

	         if (hDash1 > 255){
	        	 Hist1[i] = 255;    
	            } else{
	            	Hist1[i] = hDash1;
	            }
      
	    }
	    
	    for(int i=0; i<Hist2.length; i++){
	    	
	    	Sum2 = Sum2+histo.get(2)[i];
	    	int hDash2 = (int) ( Sum2 * imageSize);

	         if (hDash2 > 255){
	        	 Hist2[i] = 255;    
	            } else{
	            	Hist2[i] = hDash2;
	            }
      
	    }
	    
	    arrayCombi.add(Hist0);
	    arrayCombi.add(Hist1);
	    arrayCombi.add(Hist2);
	    return arrayCombi;
	}
	

	
	public static int Sepia(IBitmap b, IBitmap result, int sepiaDepth){

		// lock buffers
		ByteBuffer read = b.lockData();
		try{
			ByteBuffer write = result.lockData();
			try{
				int BytesPerPixel = b.getBitsPerPixel()/8;
				int width = b.getWidth();
				int height = b.getHeight();

				//y ticks through width
				//x ticks through height
				for(int y=0; y< width; y++){
					for(int x=0; x< height; x++){
						int position = y + width*x;

						int byteOffset = position*BytesPerPixel;

						int gpv = read.getInt(byteOffset);
						int alpha = gpv & 0x000000ff;
						// Luminance weights 0.3, 0.59 and 0.11 sum to 1.0, so res stays within
						// 0-255.
						int res = (int)(0.3*((gpv >>> 24))+0.59*((gpv >> 16)&0x000000ff)+0.11*((gpv>>8)&0x000000ff));
						
						// Only an upper clamp is applied; a negative sepiaDepth can yield negative
						// values that corrupt the higher bytes when shifted.
						int tr = (int) (res + (1.5*sepiaDepth));
						if (tr > 255){
							tr = 255;
						}
						
						int tg = (int) (res + (0.6*sepiaDepth));
						if (tg > 255){
							tg = 255;
						}
						
						int tb =(int) (res +  (0.12 * sepiaDepth));
						if (tb > 255){
							tb = 255;
						}
						
						
						write.putInt(byteOffset, tr<<24|tg<<16|tb<<8|alpha);						
						}
					}
			
				printLog("effect SEPIA, DONE!");


			}finally{
					result.unlockData(write);	
				}

		}finally{
			b.unlockData(read);		
		}
		return -1;
	}

	public static int SnowEffect(IBitmap b, IBitmap result, int threshold){
		Random rand = new Random();

		// lock buffers
		ByteBuffer read = b.lockData();
		
		try{
			ByteBuffer write = result.lockData();
			try{
				
				int BytesPerPixel = b.getBitsPerPixel()/8;
				int width = b.getWidth();
				int height = b.getHeight();	

				//y ticks through width
				//x ticks through height
				for(int y=0; y< width; y++){
					for(int x=0; x< height; x++){
						int position = y + width*x;
						int byteOffset = position*BytesPerPixel;	
						int gpv = read.getInt(byteOffset);

						// threshold must be positive or nextInt throws IllegalArgumentException.
						int randColor = rand.nextInt(threshold);

						if((gpv >>> 24) > randColor &&
								((gpv >> 16) & 0x000000ff) > randColor && 
								((gpv >> 8) & 0x000000ff) > randColor){
							
							// Pixels failing the test are never written, so result keeps whatever
							// it held before.
							write.putInt(byteOffset, 255<<24|255<<16|255<<8|(gpv & 0x000000ff));												
							}

						
					}
				}

				printLog("effect snow, DONE!");


			}finally{
				result.unlockData(write);	
			}
		} finally{
			b.unlockData(read);
		}
		
		return -1;
	}

	/**
	 * Edge determination
	 * @param b image the effect is applied on
	 * @param result image the result is written to
	 * @param factor divisor of the convolution
	 * @param offset offset added after the convolution
	 * @return result of the convolution
	 */
	public static int Engraving(IBitmap b, IBitmap result, int factor, int offset){

		// creates a new matrix, 3x3
		ConvolutionMatrix c_matrix = new ConvolutionMatrix(3);
		// sets all values in the matrix to 0
		c_matrix.setAll(0.0);
        // sets the config values in the matrix
        c_matrix.Matrix[0][0] = -2.0;
        // Only two non-zero cells: the pixel minus its upper-left neighbour, each weighted by 2,
        // gives the embossed look; offset lifts flat areas away from black.
        c_matrix.Matrix[1][1] = 2.0;
        
        // factor is the divisor, so it must not be zero.
        c_matrix.Factor = factor;
        c_matrix.Offset = offset;
        
       printLog("effect Engraving, entering on computeConvolution3x3()");
         
         // b = image the effect has to be applied on
         // result = image where the effect has been applied on
         // c_matrix = matrix consisting weighted filters
         
	return ConvolutionMatrix.computeConvolution3x3(b, result, c_matrix);

	}

	public static int DecreaseColorDepth(IBitmap b, IBitmap result, int bitOffset){
		
		int BytesPerPixel = b.getBitsPerPixel()/8;
		// lock buffers
		ByteBuffer bb = b.lockData();
		
		try{	
			ByteBuffer write = result.lockData();
			try{
				
				int width = b.getWidth();
				int height = b.getHeight();				

				//y ticks through width
				//x ticks through height
				for(int y=0; y< width; y++){
					for(int x=0; x< height; x++){
						int position = y + width*x;

						int byteOffset = position*BytesPerPixel;

						int gpv = bb.getInt(byteOffset);
						
						int ar0 = gpv >>> 24;
						int ar1 = (gpv >> 16) & 0x000000ff;
						int ar2 = (gpv >> 8) & 0x000000ff;
						int ar3 = gpv & 0x000000ff;
						

						// Rounds to the nearest multiple of bitOffset and subtracts one, so with
						// bitOffset 64 the value 100 becomes 128-1 = 127. bitOffset must not be
						// zero, and input values near 255 can round up past 255 and are clamped.
						int ar2234 = (ar0 + (bitOffset / 2) - ( (ar0 + (bitOffset / 2) ) % bitOffset) -1);
						if (ar2234 < 0){
							ar2234 = 0;
						} else if (ar2234 > 255){
							ar2234 = 255;
						}
						
						int ar234 = (ar1 + (bitOffset / 2) - ( (ar1 + (bitOffset / 2) ) % bitOffset) -1);
						if (ar234 < 0){
							ar234 = 0;
						} else if (ar234 > 255){
							ar234 = 255;
						}
						
						int ar34 = (ar2 + (bitOffset / 2) - ( (ar2 + (bitOffset / 2) ) % bitOffset) -1);
						if (ar34 < 0){
							ar34 = 0;
						} else if (ar34 > 255){
							ar34 = 255;
						}
						
						

						// write the quantized values into the byteBuffer
						write.putInt(byteOffset, 
								ar2234<<24|
								ar234<<16|
								ar34<<8	|
								ar3									
								);									
					}
				}

				printLog("effect comic, DONE!");


			}finally{
				result.unlockData(write);	
			}
		}	finally{
			b.unlockData(bb);		
		}
		return -1;
	}
	
	@SuppressWarnings("unused")
	public static int Brightness(IBitmap b, IBitmap result, int amount){
		
		int BytesPerPixel = b.getBitsPerPixel()/8;
		int width=0, height=0;

		// lock buffers
		ByteBuffer read = b.lockData();


		try{	
			ByteBuffer write = result.lockData();
			try{
				width = b.getWidth();
				height = b.getHeight();

				//y ticks through width
				//x ticks through height
				for(int y=0; y< width; y++){
					for(int x=0; x< height; x++){
						int position = y + width*x;

						int byteOffset = position*BytesPerPixel;

						int gpv = read.getInt(byteOffset);
						
						// adds the amount to the upper three bytes, clamped to 0-255
						int ar0 = (gpv >>> 24) + amount;
						if (ar0 > 255){
							ar0 = 255;
						} else if(ar0 < 0){
							ar0 = 0;
						}
						
						int ar1 = ((gpv >> 16) & 0x000000ff) + amount;
						if (ar1 > 255){
							ar1 = 255;
						} else if(ar1 < 0){
							ar1 = 0;
						}
						
						int ar2 = ((gpv >> 8) & 0x000000ff) + amount;
						if (ar2 > 255){
							ar2 = 255;
						} else if(ar2 < 0){
							ar2 = 0;
						}
						
						int ar3 = (gpv & 0x000000ff);

						// write the new values into the byteBuffer
						write.putInt(byteOffset, 
								ar0<<24|
								ar1<<16|
								ar2<<8	|
								ar3									
								);									
					}
				}

				printLog("effect Brightness, DONE!");


			}finally{
				result.unlockData(write);	
			}
		} finally{
			b.unlockData(read);		
		}
		return -1;
	}
	
	public static int BoostUp(IBitmap b, IBitmap result, int val1, int val2, int val3){
		
		int BytesPerPixel = b.getBitsPerPixel()/8;
		// lock buffers
		ByteBuffer read = b.lockData();

		
		try{	
			ByteBuffer write = result.lockData();
			try{
				
				int width = b.getWidth();
				int height = b.getHeight();	

				//y ticks through width
				//x ticks through height
				for(int y=0; y< width; y++){
					for(int x=0; x< height; x++){					
						int position = y + width*x;
						int byteOffset = position*BytesPerPixel;
						int gpv = read.getInt(byteOffset);
						
						int ar1 = (gpv >> 16) & 0x000000ff;
						int ar2 = (gpv >> 8) & 0x000000ff;
						int ar3 = gpv & 0x000000ff;
						
						// The scale stays the same for every pixel; val 255 leaves a channel
						// unchanged, val 510 doubles it up to the 255 clamp.
						float scale1 =  (val1 / (float)255);
						float scale2 =  (val2 / (float)255);
						float scale3 =  (val3 / (float)255);
						
						int ar0123 = (int)((gpv >>> 24)*scale1);
						if (ar0123 > 255){
							ar0123 = 255;
						}
						
						int ar123 = (int)(ar1*scale2);
						if (ar123 > 255){
							ar123 = 255;
						} 
						
						int ar23 = (int)(ar2*scale3);
						if (ar23 > 255){
							ar23 = 255;
						} 
						

						// write the scaled values into the byteBuffer
						write.putInt(byteOffset, 
								ar0123<<24|
								ar123<<16|
								ar23<<8	|
								ar3									
								);									
					}
				}

				printLog("effect BloostUp, DONE!");


			}finally{
				result.unlockData(write);	
			}
		} finally{
			b.unlockData(read);		
		}
		return -1;
		
	}
	
	
	public static int Sharpening(IBitmap b, IBitmap result, double sinFactor){
		// creates a new matrix, 3x3
		
		// applies the config values in the matrix
		double sharpen[][] =        
				{  
				{0.0,   -2.0,   0.0},
				{-2.0,  sinFactor,   -2.0},
				{0.0,   -2.0,   0.0}
				};
		// sineFactor is an modifyier for the color lightness
        ConvolutionMatrix c_matrix = new ConvolutionMatrix(3);
		c_matrix.applyConfig(sharpen);
 
        // create a new factor, based on the value from sineFactor and kind of averaging
        
        c_matrix.Factor =  (sinFactor-8);
        c_matrix.Offset = 0;
        
       printLog("effect Sharpening, entering on computeConvolution3x3()");
      
        // b = image the effect has to be applied on
        // result = image where the effect has been applied on
        // c_matrix = matrix consisting weighted filters
        
	     return ConvolutionMatrix.computeConvolution3x3(b, result, c_matrix);
	}

	public static int GaussianBlur(IBitmap b, IBitmap result, int sinFactor, int offset){
		
		double gauss[][] =        
				{  
				{1.0,   2.0,   1.0}, 		//	  1 2 1
				{2.0,  4.0,   2.0},		//1/16*  2 4 2 
				{1.0,   2.0,   1.0}		//      1 2 1
				};
		
		ConvolutionMatrix c_matrix = new ConvolutionMatrix(3);
		
		// applies the config values in the matrix
		c_matrix.applyConfig(gauss);
        
        // The weights 1+2+1+2+4+2+1+2+1 sum to 16, so dividing by 16 keeps brightness; the
        // sinFactor and offset parameters are not used.
        c_matrix.Factor =  16;
        c_matrix.Offset = 0;
        
       printLog("effect GaussianBlur, entering on computeConvolution3x3()");
        
        // b = image the effect has to be applied on
        // result = image where the effect has been applied on
        // c_matrix = matrix consisting weighted filters
        
	return ConvolutionMatrix.computeConvolution3x3(b, result, c_matrix);

		}

	public static int fillColor(IBitmap b, int colorAsInt){
		//read a color, convert it to rgb, fill the bitmap with that color

		
		// lock buffers
		ByteBuffer bb = b.lockData();
		try{	

				int BytesPerPixel = b.getBitsPerPixel()/8;
				int width = b.getWidth();
				int height = b.getHeight();

				
				int R = ColorFactory.getColor().red(colorAsInt);
				int G = ColorFactory.getColor().green(colorAsInt);
				int B = ColorFactory.getColor().blue(colorAsInt);
				int A = ColorFactory.getColor().alpha(colorAsInt);
				

				//y ticks through width
				//x ticks through height
				for(int y=0; y< width; y++){
					for(int x=0; x< height; x++){
						int position = y + width*x;

						int byteOffset = position*BytesPerPixel;

						// Writes the colour bytes in the same order the effects read them, with
						// alpha in the lowest byte.
						bb.putInt(byteOffset, 
								R<<24|
								G<<16|
								B<<8|
								A
								);									
					}
				}
				
				printLog("effect fillColor, DONE!");

		} finally{
			b.unlockData(bb);
		}

		return -1;
	}
	
	
/////////   HELPER   /////////////////////////
	


	private static int colorToRGB(int alpha, int red, int green, int blue) {
		 
		int newPixel = 0;
		// Packs alpha into the highest byte, unlike the pixel layout above, where alpha sits
		// lowest.
		newPixel += alpha; newPixel = newPixel << 8;
		newPixel += red; newPixel = newPixel << 8;
		newPixel += green; newPixel = newPixel << 8;
		newPixel += blue;

		return newPixel;
	}
	
	
}

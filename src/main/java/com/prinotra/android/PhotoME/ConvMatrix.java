/*
 * Applies a 3x3 convolution kernel to a bitmap one pixel at a time. Each channel sum is divided by
 * divisor, has offset added and is clamped to 0..255, while the center pixel's alpha is kept.
 */
package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvMatrix 
{
	public double[][] kernel;
	public double offset;
	public double divisor;
	
	public static Bitmap computeConvolution3x3(Bitmap src, ConvMatrix matrix)
	{
		Bitmap ret = null;
		
		int width = src.getWidth();
		int height = src.getHeight();
		
		int A = 0;
		int R = 0;
		int G = 0;
		int B = 0;
		
		int[][] pixels = new int[3][3];	
		
		ret = Bitmap.createBitmap(width, height, src.getConfig());
		
		// Only interior pixels are written, at x + 1 and y + 1, so the one-pixel border of ret is
		// never set. A source narrower or shorter than 3 pixels leaves ret fully unwritten.
		for(int y=0; y<height-2; y++)
		{
			for(int x=0; x<width-2; x++)
			{
				// get pixel matrix
				for(int i = 0; i < 3; i++)
				{
					for(int j = 0; j < 3; j++)
					{
						// i steps along x and j along y, so kernel[i][j] is indexed column first.
						pixels[i][j] = src.getPixel(x + i, y + j);
					}
				}
				
				A = Color.alpha(pixels[1][1]);
				
				R = 0;
				G = 0;
				B = 0;

				// get R,G,B
				for(int i = 0; i < 3; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						// The compound assignment narrows each running sum back to int, so the
						// fraction is truncated after every term.
						R += (Color.red(pixels[i][j]) * matrix.kernel[i][j]);
						
						G += (Color.green(pixels[i][j]) * matrix.kernel[i][j]);
						
						B += (Color.blue(pixels[i][j]) * matrix.kernel[i][j]);
					}
				}
				
				// setup red
				R = (int)(R / matrix.divisor + matrix.offset);
				
				if(R < 0)
				{ 
					R = 0; 
				}
				else if (R > 255)
				{ 
					R = 255; 
				}

				// setup green
				G = (int)(G / matrix.divisor + matrix.offset);
				
				if (G < 0)
				{ 
					G = 0; 
				}
				else if (G > 255)
				{ 
					G = 255; 
				}

				// setup blue
				B = (int)(B / matrix.divisor + matrix.offset);
				
				if (B < 0)
				{ 
					B = 0; 
				}
				else if (B > 255)
				{ 
					B = 255; 
				}

				ret.setPixel(x + 1, y + 1, Color.argb(A, R, G, B));
			}
		}
		
		return ret;
	}
}

/*
 * Loads an image for an ImageView on a background thread, using the file at filePath as a disk
 * cache. When the file exists it is decoded and shown. Otherwise a tiny placeholder is written
 * first and the image is downloaded from imageUrl. If a watermark is configured, the watermark
 * image is stamped on using the file name, size, opacity, margins and position stored in
 * SharedPreferences. The result is saved as JPEG at quality 60 over the placeholder. onPostExecute
 * puts the bitmap into the view only if the view's tag still names this file.
 */
package com.vk.vkgrabber;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

final class WatermarkTask extends AsyncTask
{	
	private ImageView imageView;
	private String imageUrl;
	private String filePath;
	/**
	 * May be null, in which case the download is saved without a watermark.
	 */
	private SharedPreferences prefs;
	
	WatermarkTask(ImageView imageView, String imageUrl, String filePath, SharedPreferences prefs) 
	{		
		this.imageView = imageView;
		this.imageUrl = imageUrl;
		this.filePath = filePath;
		this.prefs = prefs;
	}
	
	@Override
    protected Object doInBackground(Object... args) 
	{
		// Runs off the main thread; the Bitmap it returns, or null, is handed to onPostExecute.
		return loadBitmap();
    }
	
	@Override
    protected void onPostExecute(Object output) 
	{
		Bitmap bm = (Bitmap) output;
		
		if(bm != null){
			// the view is only updated if it is still bound to this file
			if(imageView.getTag(imageView.getId()) == filePath) 
				imageView.setImageBitmap(bm);
		}
    }
				
	private Bitmap loadBitmap() 
	{		
		Bitmap image = null;
		
		try{
			// An existing file skips everything below: there is no download and no watermark.
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(filePath));			
			image = BitmapFactory.decodeStream(buf);
		}
		catch(FileNotFoundException e){
			try{
				// Strips a trailing run of digits, with an optional minus, to get the folder:
				// ".../cache/-123456" gives ".../cache/".
				File bufferFolder = new File(filePath.replaceAll("-?\\d+$", ""));
				
				if(!bufferFolder.exists())
					bufferFolder.mkdirs();
	
		        // placeholder file written before the download starts
		        OutputStream output = new FileOutputStream(new File(filePath));
		        
		        // The placeholder is a 1x1 bitmap saved at JPEG quality 10. Another load for the
		        // same path then finds a file and decodes it instead of downloading again.
		        Bitmap bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		        bm.setPixel(0, 0, 0xE5EAF1);
		        bm.compress(Bitmap.CompressFormat.JPEG, 10, output);        
		        output.flush();
		        output.close();
		        	        
		        String resourcePath = "";
		        
		        int size = 0;
				int alpha = 0;
				int marginLeftRight = 0;
				int marginTopBottom = 0;
				
				int finalWidth = 0;
				int finalHeight = 0;
				
		        // With no prefs or an empty watermark name, the downloaded image is saved and
		        // returned unchanged.
		        if(prefs == null || prefs.getString(FeedsMenu.waterMarkResourceKey, "").isEmpty()){
		        	File imageFile = new File(filePath);
		        	
		        	FileOutputStream fout = new FileOutputStream(imageFile);
		        	
		        	image = BitmapFactory.decodeStream(new URL(imageUrl).openStream());
		        	
		        	image.compress(Bitmap.CompressFormat.JPEG,  60,  fout);
		        	
		        	fout.flush();
			        fout.close();
		        }
		        else{
		        	resourcePath = prefs.getString(FeedsMenu.waterMarkResourceKey, "");	 
		        	// Each setting is stored one below the value used: size defaults to 20, alpha
		        	// to 70, and both margins to 1.
		        	size = prefs.getInt(FeedsMenu.waterMarkSizeKey, 19) + 1;
		    		alpha = prefs.getInt(FeedsMenu.waterMarkAlphaKey, 69) + 1;
		    		marginLeftRight = prefs.getInt(FeedsMenu.waterMarkMarginLeftRightKey, 0) + 1; 
		    		marginTopBottom = prefs.getInt(FeedsMenu.waterMarkMarginTopBottomKey, 0) + 1;
		    			    		
		        	image = BitmapFactory.decodeStream(new URL(imageUrl).openStream());
		    		Bitmap watermark = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(VKGrabber.appDirPath + VKGrabber.watermarkDir + resourcePath)));
		    		
		    		int originalWidth = image.getWidth();
		            int originalHeight = image.getHeight();
		        	
		    		// Example: a 1000x700 image with size 20 gives a height of 700*20/175 = 80. A
		    		// 200x100 watermark then gives a width of 200*80/100 = 160, below the cap of
		    		// 750, so it stays 160x80.
		    		finalHeight = (int)(originalHeight * size / 175.0);
		    		finalWidth = watermark.getWidth() * finalHeight / watermark.getHeight();
		    		
		    		int maxViewWidth = (int)(originalWidth * 0.75);
		    		
		    		// When the width is capped at three quarters of the image width, the height is
		    		// recomputed from the watermark's aspect ratio so it is not stretched.
		    		finalWidth = finalWidth > maxViewWidth ? maxViewWidth : finalWidth;
		    		finalHeight = finalWidth == maxViewWidth ? watermark.getHeight() * finalWidth / watermark.getWidth() : finalHeight;
		    		     
		    		// Margins are a percentage of a quarter of the image side: with width 1000 and
		    		// margin 1, 1000*0.25*1/100 = 2.5, which truncates to 2 pixels.
		    		int intMarginLeft = (int)(originalWidth * 0.25 * marginLeftRight / 100);
		    		int intMarginTop = (int)(originalHeight * 0.25 * marginTopBottom / 100);
		    		
		    		Bitmap result = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);		          
		    		Canvas canvas = new Canvas(result);
		    		 
		    		// A stored value matching no case leaves the watermark at the top left with no
		    		// margin.
		    		String  gravity = "wtMarkGravityEndBottom";
			    	gravity = prefs.getString("wtMarkGravity", gravity); 			    	
			    	
			        int top = 0;
			        int left = 0;
			        
			        switch (gravity) {
			        case "wtMarkGravityStartTop":
			            left = 0 + intMarginLeft;
			            top = 0 + intMarginTop;
			            break;
			        case "wtMarkGravityStartBottom":
			            left = 0 + intMarginLeft;
			            top = originalHeight - finalHeight - intMarginTop;
			            break;
			        case "wtMarkGravityEndTop":
			            left = originalWidth - finalWidth - intMarginLeft;
			            top = 0 + intMarginTop;
			            break;
			        case "wtMarkGravityEndBottom":
			            left = originalWidth - finalWidth - intMarginLeft;
			            top = originalHeight - finalHeight - intMarginTop;
			            break;
			        case "wtMarkGravityCenter":
			            left = originalWidth / 2 - finalWidth / 2;
			            top = originalHeight / 2 - finalHeight / 2;
			            break;
			        }		    		 
		    		 
		    		Drawable wallpaperDrawable = new BitmapDrawable(image);
		    		Drawable watermarkDrawable = new BitmapDrawable(watermark);
		    		
		    		wallpaperDrawable.setBounds(0, 0, originalWidth, originalHeight);
		    		watermarkDrawable.setBounds(left, top, left + finalWidth, top + finalHeight);
		    		// Alpha is a percentage scaled to 0..255, so the default 70 gives 178.
		    		watermarkDrawable.setAlpha(alpha * 255 / 100);		
		    		
		    		// The photo is drawn first so the watermark lands on top of it.
		    		wallpaperDrawable.draw(canvas);
		    		watermarkDrawable.draw(canvas);
		    		
		    		File imageFile = new File(filePath);
		        	
		        	// Opening this stream truncates the placeholder written above.
		        	FileOutputStream fout = new FileOutputStream(imageFile);
		        	
		        	result.compress(Bitmap.CompressFormat.JPEG,  60,  fout);
		        	
		        	fout.flush();
			        fout.close();
		    		
		    		// The composited bitmap, not the plain download, is what gets shown and
		    		// cached.
		    		image = result;
		        }
			}
			catch(IOException ex){
				// Any I/O failure returns null, and the view is then left unchanged. The placeholder
				// goes, so a later load downloads the image again.
				new File(filePath).delete();
				return null;
			}	        
		}
		
		return image;
    }
}

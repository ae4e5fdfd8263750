/*
 * Stores bitmaps as PNG files in a fixed directory under the SD card path, named by the given
 * string, and reads or deletes them. Each public method starts its own thread and returns at once.
 * Calls therefore have no set order: a read started right after a save may not find the file yet.
 * Failures are only printed or logged.
 */
package com.garvira.secid.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.garvira.comm.utils.SPFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapDB{
	
	private final static String LOG = "BitmapDB";
	private final static String BITMAP_DIR = "/secidResource/";
	
	/**
	 * 将图片保存到SD卡
	 * @param bitmap 待保存图片
	 * @param suffix 图片文件名后缀
	 * @throws java.io.IOException
	 */
	
    private static void write(Bitmap bitmap, String suffix) throws java.io.IOException{
    	//取得SD卡路径
    	String path = SPFileUtil.getSdCardPath()+BITMAP_DIR+suffix;
    	// The directory is not created here; if it is missing, FileOutputStream throws
    	// FileNotFoundException, which is printed, and nothing is saved.
    	File file = new File(path);
    	//文件已存在时先删除
    	if(file.exists()){
    		file.delete();
    	}
    	FileOutputStream out;
        try{
        	//定义文件输出流
            out = new FileOutputStream(file);
            //compress()压缩成功后，刷新并关闭文件流
            if(bitmap.compress(Bitmap.CompressFormat.PNG, 50, out)){
                out.flush();
                out.close();
                out=null;
            }
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }
        return;
    }
    /**
     * A missing file is only logged, and the ImageView keeps its current image. The decoded image
     * is set on the view's UI thread.
     */
    private static void read(final ImageView imageView, String suffix){
    	
    	String path = SPFileUtil.getSdCardPath()+BITMAP_DIR + suffix;
    	File file = new File(path);
    	if(file.exists()){
            // decodeFile returns null for a file it cannot decode, and that null is passed on to
            // the view.
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            // Decoding runs on the worker thread; the result is posted because views may only be
            // touched on the UI thread.
            imageView.post(new Runnable(){
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                }
            });
		}else{
			Log.e(LOG, "bitmap can't find:"+path);
		}
    }
    private static void delImage(String suffix){
    	String path = SPFileUtil.getSdCardPath()+BITMAP_DIR + suffix;
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
    }
    //=========公有静态方法
    public static void save(final Bitmap bitmap, final String url){
    	new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					write(bitmap, url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}).start();
    }
    
    public static void setImageread(final ImageView imageView, final String url){
    	new Thread(new Runnable(){

			@Override
			public void run() {
				read(imageView, url);
			}
    	}).start();
    }
    
    
    /**
     * 删除url指定的文件
     * @param url
     */
    public static void delete(final String url){
    	new Thread(new Runnable(){

			@Override
			public void run() {
				delImage(url);
			}
    	}).start();
    }
}

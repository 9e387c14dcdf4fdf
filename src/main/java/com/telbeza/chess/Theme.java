/*
 * Installs, removes and loads custom board and piece images. extractTheme copies the zip entries
 * named in THEME_FILES into the app's files directory, and clearCache deletes those same files.
 * Both then set the reload flags on GameController, ChessBoard2d and CapturedPiecesView so the
 * images are rebuilt. Each getter looks for its file in the files directory first and falls back
 * to the bundled resource, so a theme may replace only some images.
 */
package com.telbeza.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final public class Theme {

	public static String TAG = "Theming";
	
	/**
	 * Only these names are extracted or deleted. Matching is exact against the entry name, so an
	 * entry stored inside a folder of the zip is skipped.
	 */
	static String[] THEME_FILES = new String[] {
		"playing_background.png", "piece_set.png", "light_square.png", "dark_square.png",
		"light_square_3d.png", "dark_square_3d.png", "light_piece_3d.png", "dark_piece_3d.png",
		"board_border_3d.png"
	};
	public static void extractTheme(Context context, InputStream themeInStream) throws IOException {
        try (ZipInputStream zipStream = new ZipInputStream(themeInStream)) {

        ZipEntry zipEntry;
        // Entries not in the list are passed over, because getNextEntry moves past the current
        // entry's data.
        while ((zipEntry = zipStream.getNextEntry()) != null) {
            Log.v("Decompress", "Unzipping " + zipEntry.getName());
            boolean include = false;
            for (int i=0;i<THEME_FILES.length;i++)
            	if (THEME_FILES[i].equals(zipEntry.getName())) {
            		include = true;
            		break;
            	}
            if (include) {
            	Log.d(TAG, "Writing theme file "+zipEntry.getName());
            	try (FileOutputStream fileOutputStream = new
            		FileOutputStream(context.getFilesDir() + "/" + zipEntry.getName())) {
		        byte[] buffer = new byte[512];
		        int bytesCount=0;
		        // read returns -1 at the end of the current entry, not the whole archive, so this
		        // loop copies a single file.
		        while ((bytesCount=zipStream.read(buffer)) != -1) {
		            fileOutputStream.write(buffer, 0, bytesCount);
		        }
		
		        zipStream.closeEntry();
            	}
            }
        }
        }
		// The flags are set only after the whole zip has been read; if an IOException escapes,
		// they stay unchanged.
		GameController.resourcesChanged = true;
        ChessBoard2d.reloadBitmaps = true;
        CapturedPiecesView.reloadBitmaps = true;
	}
	
	
	public static void clearCache(Context context) {
		for (int i=0;i<THEME_FILES.length;i++) {
			File file = new File(context.getFilesDir()+"/"+THEME_FILES[i]);
			if (file.exists())
				file.delete();
		}
		GameController.resourcesChanged = true;
        ChessBoard2d.reloadBitmaps = true;
        CapturedPiecesView.reloadBitmaps = true;
	}

	/**
	 * A close failure is ignored, and BitmapFactory returns null if the data can't be decoded.
	 */
	private static Bitmap decodeRaw(Context context, int id) {
		InputStream is = context.getResources().openRawResource(id);
		try {
	    	return BitmapFactory.decodeStream(is);
	    } finally {
	    	try {
	    		is.close();
	    	}catch (IOException e) {}
	    }
	}
	
	private static Drawable loadDrawable(Context context, String name, int id) {
		File file = new File(context.getFilesDir(),name);
    	// A present file takes priority even if it can't be decoded, in which case createFromPath
    	// gives null rather than the bundled drawable.
    	if (file.exists())
    		return Drawable.createFromPath(file.getAbsolutePath());
    	else {
    		return context.getResources().getDrawable(id);
    	}
	}
	
	private static Bitmap loadBitmap(Context context, String name, int id) {
		File file = new File(context.getFilesDir(),name);
    	if (file.exists())
    		return BitmapFactory.decodeFile(file.getAbsolutePath());
    	else {
    		return decodeRaw(context,id);
    	}
    }
	
	public static Drawable getPieceSet(Context context) {
		return loadDrawable(context,"piece_set.png", R.drawable.piece_set);
	}

	public static Drawable getDarkSquare(Context context) {
		return loadDrawable(context,"dark_square.png", R.drawable.dark_square);
	}

	public static Drawable getLightSquare(Context context) {
		return loadDrawable(context, "light_square.png", R.drawable.light_square);
	}

	public static Bitmap getDarkSquare3d(Context context) {
		return loadBitmap(context, "dark_square_3d.png", R.drawable.dark_square_3d);
	}
	public static Bitmap getLightSquare3d(Context context) {
		return loadBitmap(context, "light_square_3d.png", R.drawable.light_square_3d);
	}
	public static Bitmap getDarkPiece3d(Context context) {
		return loadBitmap(context, "dark_piece_3d.png", R.drawable.dark_piece_3d);
	}
	public static Bitmap getLightPiece3d(Context context) {
		return loadBitmap(context, "light_piece_3d.png", R.drawable.light_piece_3d);
	}
}

/*
 * Serves a theme gallery from a stub web server and opens it from settings entry 6 in a WebView. A
 * theme link followed there opens the installer, which downloads the theme into the app's files
 * and closes. Once the board is resumed it draws something other than its bundled square, and
 * settings entry 7 then deletes the theme files and brings the bundled look back.
 */
package com.telbeza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.telbeza.chess.preference.PreferenceActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.web.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	static final String GALLERY = "http://www.themes.example/chess-themes/";

	static int lightSquare(ActivityController<OfflinePlayActivity> board) {
		// The board reloads its square images on resume, so pause and resume come before the pixel
		// is read.
		board.pause().resume();
		return ChessBoard2d.lightSquare.getPixel(1, 1);
	}

	@Test
	public void galleryLinkInstallsTheThemeTheBoardDrawsAndClearRemovesIt() throws Exception {
		// Requests to the gallery and theme files are answered from the stub's fixed data.
		WebServer.start(WebServer.DATA);
		ActivityController<OfflinePlayActivity> board = Boards.start(OfflinePlayActivity.class, null);
		Boards.board(board.get());
		int bundled = lightSquare(board);
		PreferenceActivity settings = SettingsTest.settings(board.get());
		SettingsTest.shown(settings).getPreferenceScreen().getPreference(6).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		WebViewActivity gallery = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView view = gallery.findViewById(R.id.WebView);
		assertEquals(GALLERY, shadowOf(view).getLastLoadedUrl());
		// The gallery's link to a theme file, followed.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, GALLERY + "meadow.chesstheme"));
		intent = shadowOf(gallery).getNextStartedActivity();
		InstallThemeActivity install = Robolectric.buildActivity(InstallThemeActivity.class, intent).setup().get();
		// Installation runs in the background, so the test waits up to 5000 ms for the installed
		// toast.
		assertTrue(Boards.waitFor(() -> install.getString(R.string.theme_installed).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(install.isFinishing());
		// The installed images are stored in the app's files directory.
		File darkSquare = new File(settings.getFilesDir(), "dark_square.png");
		assertTrue(darkSquare.exists());
		// Under Robolectric a drawable from Drawable.createFromPath draws nothing, so the board shows
		// that it draws the theme's image only by leaving the bundled one.
		assertNotEquals(bundled, lightSquare(board));

		SettingsTest.shown(settings).getPreferenceScreen().getPreference(7).performClick();
		assertEquals(settings.getString(R.string.theme_cleared), ShadowToast.getTextOfLatestToast());
		assertFalse(darkSquare.exists());
		// After clearing, the board is back to the bundled pixel.
		assertEquals(bundled, lightSquare(board));
	}
}

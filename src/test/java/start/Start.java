package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import chessserver.ChessServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.web.WebServer;

/**
 * The start command (README), not a test: the app in its host, Robolectric, as a user starts it.
 * The stand-in servers of stubs/ run and the JVM resolves the servers' names through the hosts
 * file (pom.xml); the manifest's launcher starts under the manifest's application. The texts the
 * screen shows are printed, and the screen is saved to target/start.png (native graphics, this
 * run only).
 *
 * mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		List<ChessServer> servers = ChessServer.start();
		WebServer.start(WebServer.DATA);
		try {
			Application application = RuntimeEnvironment.getApplication();
			Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
			Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
					.setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Application: " + application.getClass().getName());
			System.out.println("Screen: " + screen.getClass().getName());
			print(screen.getWindow().getDecorView());
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog.isShowing()) {
					System.out.println("Dialog:");
					print(dialog.getWindow().getDecorView());
				}
			Bitmap shot = InstrumentationRegistry.getInstrumentation().getUiAutomation().takeScreenshot();
			File png = new File("target/start.png");
			try (OutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved " + png.getAbsolutePath() + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
		} finally {
			for (ChessServer server : servers)
				server.close();
		}
	}

	/** The texts of the views on the screen, in the order they are laid out; an empty field shows its hint. */
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0)
				System.out.println("  " + text.getText());
			else if (text.getHint() != null)
				System.out.println("  [" + text.getHint() + "]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

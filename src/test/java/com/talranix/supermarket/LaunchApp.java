package com.talranix.supermarket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranix.StandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in back end up, LoginActivity launched as a phone would on its first start; the user
 * pages through the help to its enter button, then the sign-in screen's texts are printed and target/launch.png written.
 * Run only on demand: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		StandIn.backend();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ViewPager help = a.findViewById(R.id.help_vp);
		if (help.isShown()) {
			help.setCurrentItem(help.getAdapter().getCount() - 1);
			StandIn.until(() -> a.findViewById(R.id.enter_bt).isShown());
			a.findViewById(R.id.enter_bt).performClick();
		}
		View root = a.getWindow().getDecorView();
		StandIn.until(() -> root.getWidth() > 0);
		print(root);
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File(System.getProperty("launch.png", "target/launch.png"));
		try (FileOutputStream os = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screen written to " + out);
	}

	private static void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			System.out.println("[" + v.getClass().getSimpleName() + "] " + t.getText()
					+ (t.getText().length() == 0 && t.getHint() != null ? "(" + t.getHint() + ")" : ""));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}

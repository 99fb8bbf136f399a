package com.welroBex.MTeye.alarmView;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: runs StartupActivity as the phone's launcher starts it, goes on to
 * the screen that it opens, prints that screen and any dialog over it with their texts, and saves
 * each window as a PNG under target/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws IOException {
		Activity screen = StartupTest.launch().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printTexts(screen.getWindow().getDecorView(), "  ");
		save(screen.getWindow().getDecorView(), "target/screen.png");
		// Only the latest dialog is printed. A dismissed one is left out.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			printTexts(dialog.getWindow().getDecorView(), "  ");
			save(dialog.getWindow().getDecorView(), "target/dialog.png");
		}
	}

	private static void printTexts(View view, String indent) {
		// A view that isn't visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views with empty text print nothing. Disabled views are marked.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
					+ (view.isEnabled() ? "" : " (disabled)"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children keep the parent's indent, so the listing is flat.
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private static void save(View view, String path) throws IOException {
		// Pending main-looper work runs first, so layout is done before the size is read.
		// createBitmap throws for a zero width or height.
		StartupTest.idle();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// draw() paints real pixels only because the class runs in native graphics mode.
		view.draw(new Canvas(bitmap));
		// target/ must exist, or opening the file throws. PNG is lossless, so the quality value of
		// 100 has no effect.
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + path + " (" + view.getWidth() + "x" + view.getHeight() + ")");
	}
}

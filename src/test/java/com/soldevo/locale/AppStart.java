package com.soldevo.locale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, which plays the host: the Application from the manifest is created first, then
 * the MAIN/LAUNCHER activity (or -Dactivity=CLASS, optionally with -Daction=ACTION) is started as Android would. It
 * prints the texts the screen shows and writes a screenshot to target/screens/. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class AppStart {

	@Test
	public void start() throws Exception {
		// The device's contacts provider, with an empty profile (screens read the owner's addresses from it).
		Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
		// Installed as this build is: signed with its own certificate, which the app does not know.
		Background.install();
		final String name = System.getProperty("activity");
		final Intent intent;
		if (null == name || name.isEmpty()) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
			final List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
			intent.setClassName(RuntimeEnvironment.getApplication(), launchers.get(0).activityInfo.name);
		} else {
			intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN)).setClassName(RuntimeEnvironment.getApplication(), name.startsWith(".") ? "com.soldevo.locale" + name : name);
		}
		@SuppressWarnings("unchecked")
		final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Started " + type.getName() + (activity.isFinishing() ? " (finishing)" : ""));
		System.out.println("Title: " + activity.getTitle());
		final View root = activity.getWindow().getDecorView();
		print(root);
		final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (null != dialog && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView());
		}
		final Intent next = shadowOf(activity).getNextStartedActivity();
		if (null != next) {
			System.out.println("Started next: " + next);
		}

		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		final File dir = new File("target/screens");
		dir.mkdirs();
		final File file = new File(dir, type.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/** An empty contacts provider, as a device without contacts has. */
	public static final class Contacts extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return new android.database.MatrixCursor(p); }
		@Override public String getType(android.net.Uri u) { return null; }
		@Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	private static void print(final View view) {
		if (View.VISIBLE != view.getVisibility()) {
			return;
		}
		if (view instanceof TextView) {
			final CharSequence text = ((TextView) view).getText();
			if (null != text && text.length() > 0) {
				System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
			}
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}

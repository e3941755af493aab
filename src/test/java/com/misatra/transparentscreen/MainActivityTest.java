package com.misatra.transparentscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own unstarted
	 * controller. activity is the same object that setup() later drives, which lets a test stub it
	 * before launch.
	 */
	private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
	private MainActivity activity = controller.get();

	/**
	 * setup() runs create, start, post-create, resume and visible. Stubs set before this call are
	 * seen by the launch-time permission check.
	 */
	private MainActivity start() {
		return controller.setup().get();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private long adLogs(String start) {
		return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.startsWith(start)).count();
	}

	/**
	 * Returns only windows added with type TYPE_SYSTEM_OVERLAY through the application's window
	 * manager. An empty list means no see-through overlay is showing.
	 */
	private List<View> overlays() {
		WindowManager wm = (WindowManager) activity.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
				.filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
						== WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY)
				.collect(Collectors.toList());
	}

	/**
	 * Grants camera and overlay permission first, because startCrack refuses without either one
	 * (see seeThroughScreenAsksForCameraAndOverlayPermissionFirst).
	 */
	private TextureView startSeeThroughScreen() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ShadowSettings.setCanDrawOverlays(true);
		activity.startGame(null);
		activity.startCrack(null);
		// get(0) throws if startCrack added no overlay, so a blocked start fails here.
		TextureView texture = (TextureView) overlays().get(0).findViewById(R.id.textureview);
		// Robolectric never creates a real surface, so the callback is fired by hand. After it the
		// tests find the camera previewing and the texture sized.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
		return texture;
	}

	@Test
	public void launchShowsFullScreenMenuSizedFromDisplayAndLoadsAds() {
		start();
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The button1 art is 200x80, a ratio of 0.4.
		for (int id : new int[] { R.id.button1_start, R.id.button2_more }) {
			// With heightPixels 800, each button is 320 wide and 128 high (800*0.4, then 320*0.4).
			assertEquals((int) (metrics.heightPixels * 0.4), view(id).getWidth());
			assertEquals((int) (metrics.heightPixels * 0.4 * 0.4), view(id).getHeight());
		}
		SeekBar opacity = (SeekBar) view(R.id.opacity);
		// The bar is 60% of the display width, so a width of 480 gives 288. Its max of 120 is the
		// divisor for alpha in the opacity tests.
		assertEquals((int) (metrics.widthPixels * 0.6), opacity.getWidth());
		assertEquals(120, opacity.getMax());

		String devices = "test devices [" + activity.getResources().getStringArray(R.array.devices_id)[0] + "]";
		assertEquals(1, adLogs("banner load, " + devices));
		assertEquals(1, adLogs("interstitial load " + activity.getString(R.string.adv_inter) + ", " + devices));
	}

	@Test
	public void cameraPermissionIsRequestedAtLaunchOnlyWhenNotGranted() {
		start();
		// Request code 1 is the one onRequestPermissionsResult answers with a toast.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

		// A second controller is needed because the first is already set up. Camera is granted
		// before start(), so launch requests nothing.
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		start();
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void rationaleShowsOnlyTheToast() {
		// When a rationale is due, launch shows permission_need and does not request.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		start();
		assertEquals(activity.getString(R.string.permission_need), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void permissionAnswerShowsItsToast() {
		start();
		String[] camera = { Manifest.permission.CAMERA };
		// Request code 2 is ignored, so no toast appears.
		activity.onRequestPermissionsResult(2, camera, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(0, ShadowToast.shownToastCount());

		activity.onRequestPermissionsResult(1, camera, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
		activity.onRequestPermissionsResult(1, camera, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(activity.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());
		activity.onRequestPermissionsResult(1, camera, new int[] { PackageManager.PERMISSION_GRANTED });
		// Empty arrays count as not granted, so the latest toast is permission_notgranted again.
		activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals(activity.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startHidesMenuAndShowsInterstitialOnEveryOtherStartOrBack() {
		start();
		view(R.id.button1_start).performClick();
		assertEquals(View.INVISIBLE, view(R.id.menu).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, adLogs("interstitial show"));
		assertEquals(2, adLogs("interstitial load"));

		// Starts and backs share one counter: the 1st shows an ad, this 2nd does not, and the 3rd
		// below does.
		activity.backButton(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, adLogs("interstitial show"));

		activity.startGame(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, adLogs("interstitial show"));
	}

	@Test
	public void backShowsMenuAndBackKeyAtMenuLeaves() {
		start();
		activity.startGame(null);
		activity.backButton(null);
		assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());

		activity.startGame(null);
		// The first back key during play returns to the menu. The second, at the menu, finishes
		// the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreOpensStoreSearchOrWebPageWithoutStore() {
		start();
		view(R.id.button2_more).performClick();
		// By default Robolectric lets any intent start, so the market search is used.
		assertEquals(Uri.parse("market://search?q=pub:SampleStudio"),
				shadowOf(activity).getNextStartedActivity().getData());

		Uri web = Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		// With activity checking on, an intent with no resolver fails to start. Only the web URL
		// has one, so moreGames falls back to it.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.moreGames(null);
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void opacityBarSetsOverlayAlphaOnceItExists() {
		start();
		SeekBar opacity = (SeekBar) view(R.id.opacity);
		// The progress is set before the overlay exists and is applied when it appears: 30/120 =
		// 0.25.
		opacity.setProgress(30);
		TextureView texture = startSeeThroughScreen();
		assertEquals(0.25f, texture.getAlpha(), 0.001f);
		// Once the overlay exists, changes apply at once: 60/120 = 0.5.
		opacity.setProgress(60);
		assertEquals(0.5f, texture.getAlpha(), 0.001f);
	}

	@Test
	public void seeThroughScreenAsksForCameraAndOverlayPermissionFirst() {
		start();
		// The launch request is kept so that assertNotSame can prove startCrack made a new one.
		ShadowActivity.PermissionsRequest atLaunch = shadowOf(activity).getLastRequestedPermission();
		ShadowSettings.setCanDrawOverlays(true);
		// Overlay drawing is allowed but the camera is not, so startCrack asks for the camera and
		// adds nothing.
		activity.startCrack(null);
		assertEquals(0, overlays().size());
		ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
		assertNotSame(atLaunch, again);
		assertEquals(Manifest.permission.CAMERA, again.requestedPermissions[0]);

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Camera is allowed but overlay drawing is not, so startCrack opens the overlay settings
		// for result with code 1234.
		ShadowSettings.setCanDrawOverlays(false);
		activity.startCrack(null);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
		assertEquals(1234, settings.requestCode);
		assertEquals(0, overlays().size());

		// Coming back while overlays are still not allowed shows permission_notgranted.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seeThroughScreenAddsOverlayOnceAndRunsBackCamera() {
		start();
		((SeekBar) view(R.id.opacity)).setProgress(90);
		TextureView texture = startSeeThroughScreen();
		// A second startCrack while the overlay is up adds no second window. The activity also
		// starts the home screen.
		activity.startCrack(null);
		assertEquals(1, overlays().size());
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		// Camera id 0 is the one opened, with continuous-video focus.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals("continuous-video", camera.getParameters().getFocusMode());
		Camera.Size preview = camera.getParameters().getPreviewSize();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) texture.getLayoutParams();
		// The texture is laid out at the preview size in pixels, then scaled 2x horizontally and
		// rotated 90 degrees.
		assertEquals(preview.width, lp.width);
		assertEquals(preview.height, lp.height);
		assertEquals(2f, texture.getScaleX(), 0f);
		assertEquals(90f, texture.getRotation(), 0f);
		assertEquals(0.75f, texture.getAlpha(), 0.001f);
	}

	@Test
	public void comingBackEndsOverlayAndAllowsAnother() {
		start();
		startSeeThroughScreen();
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		// Leaving and returning releases the camera, removes the overlay and shows the menu. After
		// that, startCrack may add a new overlay.
		controller.pause().stop().restart().start().resume();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(0, overlays().size());
		assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());

		activity.startCrack(null);
		assertEquals(1, overlays().size());
	}
}

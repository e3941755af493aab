/*
 * Shows a menu and, on request, puts the live back-camera preview in a translucent system overlay
 * window over the home screen, with a seek bar setting its opacity. startCrack checks the camera
 * and overlay permissions, inflates the overlay, adds it through the window manager and sends the
 * user home. Attaching the overlay creates its surface, and the TextureView callback then opens
 * the camera and starts the preview. When the activity resumes with the overlay present, onResume
 * releases the camera, removes the overlay and shows the menu again. An interstitial is shown on
 * every other move into or out of the menu.
 */
package com.misatra.transparentscreen;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements
	TextureView.SurfaceTextureListener {
	private static final String TAG = "MainActivity";
	private Camera mCamera;
	private ViewGroup mTopView;
	private SFun sFun;
	private WindowManager wm;
	private LayoutParams params;
	private TextureView myTexture;
	/**
	 * Identifies the return from the overlay settings screen in onActivityResult.
	 */
	public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
	private int displayH, displayW;
	private boolean startGame = false;
	private GAdv adv;
	public Handler shotHdl = new Handler();
	public Runnable shotRun = new Runnable() {
		@Override
		public void run() {
			shotHdl.post(shotRun);
		}
	};
	/**
	 * Counts showAd calls; an ad is requested only when the count is even.
	 */
	private int countGames = 0;
	/**
	 * Overwritten by requestPermission with the latest request code; onRequestPermissionsResult
	 * handles only results carrying this code.
	 */
	private int REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so these calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// GAdv looks up the banner view, so it must be created after setContentView.
		adv = new GAdv(MainActivity.this);
		sFun = new SFun(this);
		boolean requestPerm = false;
		String[] requestS = new String[] { //
		Manifest.permission.CAMERA
		};

		// Stops at the first permission not granted; an empty array leaves requestPerm false.
		for (int i = 0; i < requestS.length; i++) {
			if (ActivityCompat.checkSelfPermission(this, requestS[i]) != PackageManager.PERMISSION_GRANTED) {
				requestPerm = true;
				break;
			} else
				requestPerm = false;
		}
		if (requestPerm)
			requestPermission(requestS, 1);

		// This constructor makes the window fill the screen; TRANSLUCENT lets the texture's alpha
		// show the screen below it.
		params = new LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				LayoutParams.FLAG_HARDWARE_ACCELERATED | //
						LayoutParams.FLAG_FULLSCREEN | //
						LayoutParams.FLAG_LAYOUT_IN_SCREEN | //
						LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		displayH = displaymetrics.heightPixels;
		displayW = displaymetrics.widthPixels;

		Log.d(TAG, "display: " + String.valueOf(displayW) + " "
				+ String.valueOf(displayH));

		BitmapDrawable bd1 = (BitmapDrawable) this.getResources().getDrawable(
				R.mipmap.button1);
		// Height over width of the bitmap, e.g. a 200 by 100 image gives 0.5.
		float ratio1 = (float) bd1.getBitmap().getHeight()
				/ bd1.getBitmap().getWidth();
		BitmapDrawable bd2 = (BitmapDrawable) this.getResources().getDrawable(
				R.mipmap.button1);
		float ratio2 = (float) bd2.getBitmap().getHeight()
				/ bd2.getBitmap().getWidth();
		// Widths are 40% of the display height and heights keep the image ratio: displayH 1920
		// gives width 768 and, with ratio 0.5, height 384.
		findViewById(R.id.button1_start).getLayoutParams().width = (int) (displayH * 0.4);
		findViewById(R.id.button1_start).getLayoutParams().height = (int) (displayH * 0.4 * ratio1);
		findViewById(R.id.button2_more).getLayoutParams().width = (int) (displayH * 0.4);
		findViewById(R.id.button2_more).getLayoutParams().height = (int) (displayH * 0.4 * ratio2);
		findViewById(R.id.opacity).getLayoutParams().width = (int) (displayW * 0.6);

		// The application context's window manager holds the overlay while the activity is in the
		// background.
		wm = (WindowManager) getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		SeekBar sk = findViewById(R.id.opacity);
		sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 60 gives alpha 0.5; with no overlay the value is read again from the
				// seek bar when the preview starts.
				float value = progress / 120f;
				if (mTopView != null)
					if (myTexture != null)
						myTexture.setAlpha(value);
			}
		});
	}

	/**
	 * When permission is missing this opens the settings screen and returns false, so the user has
	 * to start again after granting it.
	 */
	public boolean checkOverlayPermission() {
		boolean hasPermission = Settings.canDrawOverlays(this);
		if (!hasPermission) {
			Intent intent = new Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
		}
		return hasPermission;
	}

	public void startGame(View v) {
		findViewById(R.id.menu).setVisibility(View.INVISIBLE);
		showAd();
	}

	private void showAd() {
		// Counts 0, 1, 2 give show, skip, show.
		if (countGames % 2 == 0)
			adv.showAD(0);
		countGames++;
	}

	public void moreGames(View v) {
		try {
			// Falls back to the web address when no app handles the market: scheme.
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:SampleStudio")));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/search?q=pub:SampleStudio")));
		}
	}

	public void backButton(View v) {
		findViewById(R.id.menu).setVisibility(View.VISIBLE);
		showAd();
	}

	public void startCrack(View v) {
		// Camera.open throws without the camera permission, so it is asked for again first. The null
		// check keeps the overlay from being added twice.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			requestPermission(new String[] { Manifest.permission.CAMERA }, 1);
		else if (checkOverlayPermission() && mTopView == null) {
			// Inflated with no parent; the window manager applies params when the view is added.
			mTopView = (ViewGroup) getLayoutInflater()
					.inflate(R.layout.inflate_layout, null);
			myTexture = mTopView.findViewById(R.id.textureview);
			// The listener is set before addView so the callback fires once the attached view
			// creates its surface.
			myTexture.setSurfaceTextureListener(this);
			wm.addView(mTopView, params);

			Intent startMain = new Intent(Intent.ACTION_MAIN); //berpindah ke home
			// Moving to the home screen stops this activity, so coming back to it runs onResume,
			// which tears the overlay down.
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// The camera is stopped and released before the overlay view is removed.
		if (mTopView != null) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			wm.removeView(mTopView);
			mTopView = null;
			shotHdl.removeCallbacks(shotRun);
			findViewById(R.id.menu).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// With the menu hidden, Back returns to the menu (which also counts toward ads) instead of
		// leaving the activity.
		if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE)
			backButton(null);
		else
			super.onBackPressed();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		// Camera.open() with no argument opens the first back-facing camera.
		mCamera = Camera.open();
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		mCamera.setParameters(parameters);

		Camera.Size previewSize = mCamera.getParameters().getPreviewSize();

		// The texture takes the camera's preview size, centred, then is doubled in scale and
		// turned 90 degrees to cover the screen.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( //
				previewSize.width, previewSize.height, Gravity.CENTER);
		myTexture.setLayoutParams(lp);
		myTexture.setScaleX(2f);
		myTexture.setScaleY(2f);
		try {
			mCamera.setPreviewTexture(surface);
		} catch (IOException t) {
		}

		mCamera.startPreview();
		// Reapplies the seek bar opacity, since onProgressChanged only acts while the overlay
		// exists.
		float value = ((SeekBar) findViewById(R.id.opacity)).getProgress() / 120f;
		myTexture.setAlpha(value);
		myTexture.setRotation(90f);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
		// The camera is released before the overlay is removed, so the TextureView may release the
		// SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1,
			int arg2) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
	}

	private void updateTextureMatrix(TextureView texture, int width,
			int height, int previewWidth, int previewHeight) {
		// Get the display orientation
		boolean isPortrait = false;
		Display display = getWindowManager().getDefaultDisplay();
		if (display.getRotation() == Surface.ROTATION_0
				|| display.getRotation() == Surface.ROTATION_180) {
			isPortrait = true;
		} else if (display.getRotation() == Surface.ROTATION_90
				|| display.getRotation() == Surface.ROTATION_270) {
			isPortrait = false;
		}

		// We might need to swap the dimensions
		if (!isPortrait) {
			int dummy = previewWidth;
			previewWidth = previewHeight;
			previewHeight = dummy;
		}

		// Get the ratios
		float ratioSurface = (float) width / height;
		float ratioPreview = (float) previewWidth / previewHeight;
		float scaleX, scaleY;

		// Get the scale needed for x and y axis
		if (ratioSurface > ratioPreview) {
			scaleX = (float) height / previewHeight;
			scaleY = 1;
		} else {
			scaleX = 1;
			scaleY = (float) width / previewWidth;
		}

		// Create, set and apply the transformation matrix
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY);
		texture.setTransform(matrix);
		float px = (width * scaleX);
		float py = (height * scaleY);
		float left = (width - px) / 2f;
		float top = (height - py) / 2f;

		texture.setTranslationX(left);
		texture.setTranslationY(top);
	}

	/**
	 * Records the request code and asks only for the permissions still missing; with none missing
	 * it does nothing.
	 */
	private void requestPermission(String[] permission, int request) {
		REQUEST_CODE = request;
		ArrayList<String> requestPermArray = new ArrayList<>();
		for (int i = 0; i < permission.length; i++)
			if (ActivityCompat.checkSelfPermission(this, permission[i]) != PackageManager.PERMISSION_GRANTED)
				requestPermArray.add(permission[i]);
		String[] requestPerm = requestPermArray
				.toArray(new String[requestPermArray.size()]);
		if (requestPerm.length > 0) {
			boolean needed = true;
			// needed ends false only if no missing permission calls for a rationale; if any does,
			// only a toast is shown and the system dialog is not opened.
			for (int i = 0; i < requestPerm.length; i++) {
				needed = ActivityCompat.shouldShowRequestPermissionRationale(
						this, requestPerm[i]);
				if (needed)
					break;
			}
			if (needed)
				Toast.makeText(this, R.string.permission_need,
						Toast.LENGTH_SHORT).show();
			else
				ActivityCompat.requestPermissions(this, requestPerm, request);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the overlay settings result is handled; a toast reports when permission is still
		// not granted.
		if (requestCode == OVERLAY_PERMISSION_REQ_CODE)
			if (!Settings.canDrawOverlays(this))
				Toast.makeText(MainActivity.this,
						R.string.permission_notgranted, Toast.LENGTH_SHORT)
						.show();
	}

	@Override
	public void onRequestPermissionsResult(int request,
			String[] permissionString, int[] results) {
		// With an empty results array granted stays false; otherwise it is true only if every
		// result is granted, e.g. GRANTED then DENIED gives false at index 1.
		boolean granted = false;
		if (request == REQUEST_CODE) {
			for (int i = 0; i < results.length; i++) {
				granted = (results[i] == PackageManager.PERMISSION_GRANTED);
				if (!granted)
					break;
			}
			if (granted)
				Toast.makeText(MainActivity.this, R.string.permission_granted,
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(MainActivity.this,
						R.string.permission_notgranted, Toast.LENGTH_SHORT)
						.show();
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				;
		} else
			super.onRequestPermissionsResult(request, permissionString, results);
	}

}

/*
 * Runs a report screen where the user writes a description, can take one photo with the legacy
 * camera API, and submits both as a report. A SurfaceHolder callback sizes and starts the preview
 * of a camera opened in init or onResume, the shutter toggle calls takePicture, and the JPEG
 * callback passes the bytes to SavePhotoTask, which writes a 256x256 image under the public
 * Pictures directory and records its path in absoluteFileName. On submit, the product-info JSON
 * and the text are merged by ArrayToString and sent through Retrofit, with the photo as a
 * multipart part when one exists. The report is stored through DBHelper with status 1 after a
 * server response, or 0 when offline or when the call fails. The flags pictureTaken,
 * mPhotoTakingInProgress, safeToTakePicture, inPreview and cameraConfigured decide which buttons
 * are enabled and when the preview may restart.
 */
package com.melsalor.verogram;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ReportActivity extends Activity {
	private Button			submitBt;
	private EditText		textBox;
	private DBHelper		repDB;
	private ProgressBar		progressBar;
	private ToggleButton	takePictureBt;
	/**
	 * Name of the last saved photo, assigned on the background thread in SavePhotoTask;
	 * cancelPictureTake callers rebuild the file path from it to delete that photo.
	 */
	private String			fileName;
	private ImageView		takePictureImg;
	private Bitmap			bitmap;
	private String			dir;
	/**
	 * Static, so the value outlives one activity instance; it is true from the JPEG callback until
	 * the next cancel, reset or resume.
	 */
	private static boolean	pictureTaken;
	private File			sdRoot;
	private String			description;
	private String			descText;
	/**
	 * Full path of the saved photo, or null when there is none; onSubmitClick skips the
	 * storage-permission check on null and the upload then goes without a file.
	 */
	private String			absoluteFileName;

	String					callIntent;
	Handler					handler;

	/**
	 * Static, so a relaunched instance does not ask for the camera permission again; it is set
	 * when any permission result arrives and cleared in onDestroy.
	 */
	static private boolean	permissionAsked;

	private static final String[] PERMISSIONS =
		{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Only the camera request code has a case in onRequestPermissionsResult, so a storage result
	 * ends in the default branch.
	 */
	private static final int STORAGE_PERMISSION_REQUEST_CODE = 12;

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after onCreate and before onResume, and onResume sets the submit state
		// again.
		submitBt.setEnabled(pictureTaken);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		textBox = (EditText) findViewById(R.id.textBox);
		repDB = new DBHelper(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		sdRoot =
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Relative to sdRoot; every photo path is sdRoot, then this folder, then fileName.
		dir = "/Data/VeroScanner/";
		ScannerApplication scannerApplication =
			(ScannerApplication) getApplication();
		callIntent = getIntent().getStringExtra("callintent");
		productInfoJson = getIntent().getStringExtra("productInfo");
		latitude = getIntent().getStringExtra("latitude");
		longitude = getIntent().getStringExtra("longitude");
		// Without product info in the intent, the copy held by ScannerApplication is used, and a
		// missing or empty value becomes an empty JSON array so that ArrayToString can still parse
		// it.
		if (productInfoJson == null) {
			productInfoJson = scannerApplication.getProductInfo();
			if (productInfoJson == null || productInfoJson.isEmpty()) {
				productInfoJson = "[]";
			}
		}
		// On a fresh instance this field is still null, so the draft text kept in
		// ScannerApplication is loaded into the box.
		if (description == null) {
			description = scannerApplication.getDescription();
		}
		if (!TextUtils.isEmpty(description)) {
			textBox.setText(description);
		}
		if (textBox != null) {
			textBox.setHorizontallyScrolling(false);
			textBox.setLines(6);
		}
		// normalise whitespace and update submit enablement
		textBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			    int count)
			{
				descText = textBox.getText().toString();
				// Text that differs from its trimmed form is rewritten unless it is exactly the
				// trimmed text plus one space. For example, "ab  " becomes "ab ", " ab" becomes
				// "ab ", and a lone " " becomes empty. setText re-enters this listener, which then
				// finds the text already normalised.
				if (!TextUtils.equals(descText, descText.trim())
				    && !(TextUtils.equals(descText, descText.trim() + " ") && !TextUtils
				        .equals(descText, " "))) {
					// keep at most a single trailing space
					String s1 = textBox.getText().toString().trim();
					if (s1.length() > 0) {
						s1 += " ";
					}
					textBox.setText(s1);
					textBox.setSelection(textBox.getText().length());
				}
				descText = textBox.getText().toString();
				// The net effect is that submit is enabled when the text has a non-space character
				// or a picture was taken; "ab " enables it, and empty text with no picture
				// disables it.
				if (!descText.isEmpty())
				{
					if (!TextUtils.isEmpty(descText.trim()) || pictureTaken) {
						submitBt.setEnabled(true);
					} else {
						submitBt.setEnabled(pictureTaken);
					}
				}
				else {
					submitBt.setEnabled(pictureTaken);
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			    int after)
			{
			}
		});
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				backAction();
			}
		});
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		takePictureImg = (ImageView) findViewById(R.id.cam_image);
		takePictureBt = (ToggleButton) findViewById(R.id.takePicture);
		submitBt = (Button) findViewById(R.id.submit);
		surfaceCallback = getSurfaceHolderCallback();
		handler = new Handler();
		previewHolder = surfaceView.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The camera opens at once when permission is known to be granted. Otherwise the request
		// is made only if none was made before, and the result handler relaunches the activity.
		if (MainActivity.CameraPermissionIsAllowed) {
			init();
		} else {
			if (!permissionAsked)
				checkPermissions();
		}
		LanguageUtils.checkLanguage(getBaseContext());
	}

	private void checkPermissions()
	{
		// Below Android M, permissions are granted at install time, so the camera is marked
		// allowed and opened without asking.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			boolean allowed = getCameraPermission();
			if (allowed) {
				init();
			}
		}
		else {
			MainActivity.CameraPermissionIsAllowed = true;
			init();
		}
	}

	/**
	 * Opens the camera and rotates the preview 90 degrees for portrait; startPreview does nothing
	 * until surfaceChanged has set cameraConfigured through initPreview.
	 */
	private void init() {
		camera = Camera.open();
		camera.setDisplayOrientation(90);
		startPreview();
	}

	/**
	 * Returns true only when the permission is already granted. Otherwise it starts an
	 * asynchronous request and returns false, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private boolean getCameraPermission()
	{
		String[] permArray = new String[] {
				Manifest.permission.CAMERA };
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
		    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			MainActivity.CameraPermissionIsAllowed = true;
			return true;
		}
		if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(
		    this, Manifest.permission.CAMERA)) {
			android.support.v4.app.ActivityCompat.requestPermissions(this, permArray, MainActivity.CAMERA_PERMISSION_REQUEST_CODE);
		}
		else {
			android.support.v4.app.ActivityCompat.requestPermissions(this, permArray, MainActivity.CAMERA_PERMISSION_REQUEST_CODE);
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
	    final String[] perms, final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, perms, grantResults);
		permissionAsked = true;
		switch (requestCode) {
			case MainActivity.CAMERA_PERMISSION_REQUEST_CODE: {
				// The result goes into MainActivity's shared static flag. The activity is then
				// relaunched with the same extras and callintent "reportlist", so onCreate runs
				// again and opens the camera if access was granted.
				MainActivity.CameraPermissionIsAllowed = grantResults.length > 0
				    && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				Intent i = new Intent(ReportActivity.this, ReportActivity.class);
				i.putExtras(getIntent());
				i.putExtra("callintent", "reportlist");
				startActivity(i);
				finish();
			}
			default:
			break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reopens a camera that was released by stopPreview, using the same 90 degree rotation as
		// init.
		if (MainActivity.CameraPermissionIsAllowed && camera == null) {
			camera = Camera.open();
			camera.setDisplayOrientation(90);
		}
		ViewGroup.MarginLayoutParams marlayoutImg =
			(ViewGroup.MarginLayoutParams) takePictureImg.getLayoutParams();
		File f = new File(sdRoot, dir + fileName);
		float factor = getApplicationContext().getResources().getDisplayMetrics().density;
		// Every resume discards any earlier photo: the file is deleted, absoluteFileName is
		// cleared and the toggle shows the camera icon again.
		cancelPictureTake(marlayoutImg, f, factor);
		pictureTaken = false;
		takePictureBt.setEnabled(MainActivity.CameraPermissionIsAllowed);
		if (MainActivity.CameraPermissionIsAllowed) {
			startPreview();
		}
		// pictureTaken was just cleared, so submit is enabled only when the text box is not empty.
		submitBt.setEnabled(pictureTaken ? true
		    : (textBox != null && !textBox.getText().toString().isEmpty() ? true
		        : false));
		LanguageUtils.checkLanguage(getBaseContext());
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		// A null camera here means the surface was torn down. The activity is then relaunched, with
		// its extras, so the camera and surface callback are created again.
		if (camera == null) {
			Intent intent = new Intent(this, ReportActivity.class);
			intent.putExtras(getIntent());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		LanguageUtils.checkLanguage(getBaseContext());
	}

	@Override
	public void onBackPressed()
	{
		backAction();
	}

	/**
	 * Clears the draft description and product info held by the application, so the next report
	 * starts empty.
	 */
	private void reset()
	{
		pictureTaken = false;
		ScannerApplication scannerApplication =
			((ScannerApplication) getApplication());
		scannerApplication.setDescription("");
		scannerApplication.setProductInfo("");
	}

	/**
	 * Shared exit path for the cancel button, back key, dialog buttons and a successful upload; it
	 * stops the preview without releasing the camera, and onDestroy releases it later.
	 */
	public void backAction()
	{
		super.onBackPressed();
		reset();
		softStopPreview();
		overridePendingTransition(R.anim.slide_bottom_to_up_1,
		    R.anim.slide_bottom_to_up_2);
		submitBt.setEnabled(false);
		finish();
	}

	/**
	 * Returns to MainActivity, clearing activities above it, and also finishes ReportListActivity
	 * through its static method.
	 */
	public void toMainIntent()
	{
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setClass(this, MainActivity.class);
		startActivity(i);
		reset();
		softStopPreview();
		overridePendingTransition(R.anim.slide_bottom_to_up_1,
				R.anim.slide_bottom_to_up_2);
		ReportListActivity.finishActivity();
		finish();
	}

	protected SurfaceHolder.Callback getSurfaceHolderCallback()
	{
		return (new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
			    int width, int height)
			{
				// The surface size feeds the choice of preview size, which initPreview makes only
				// while cameraConfigured is false.
				initPreview(width, height);
				startPreview();
				safeToTakePicture = true;
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				// stopPreview releases the camera and detaches this callback; onRestart relies on
				// the resulting null camera to relaunch the screen.
				stopPreview();
			}
		});
	}

	public void onTakePictureClick(View view)
	{
		ViewGroup.MarginLayoutParams marlayoutImg =
			(ViewGroup.MarginLayoutParams) takePictureImg.getLayoutParams();
		File f = new File(sdRoot, dir + fileName);
		float factor = getApplicationContext().getResources().getDisplayMetrics().density;
		// takePicture and cancelPictureTake both disable the toggle, so each tap leaves it
		// disabled for 500 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run()
			{
				takePictureBt.setEnabled(true);
			}
		}, 500);
		// A checked toggle shoots. An unchecked toggle, or a tap before the surface is ready,
		// discards the current photo instead.
		if (((ToggleButton) view).isChecked() && safeToTakePicture) {
			takePicture();
		}
		else {
			cancelPictureTake(marlayoutImg, f, factor);
		}
	}

	@Override
	protected void onDestroy()
	{
		// The camera is released before super.onDestroy, so other apps can open it.
		stopPreview();
		super.onDestroy();
		permissionAsked = false;
		handler.removeCallbacksAndMessages(null);
	}

	// ~ Camera functionality --------------------------------------------
	private Camera			camera			= null;
	/**
	 * Set only once a preview size has been applied, and cleared by stopPreview, so a reopened
	 * camera is configured again.
	 */
	private boolean			cameraConfigured= false;
	/**
	 * Set by startPreview and cleared only by stopPreview; softStopPreview leaves it true.
	 */
	private boolean			inPreview		= false;
	/**
	 * Guards onTakePictureClick. It is false from takePicture until the JPEG callback, or until
	 * the next startPreview or surfaceChanged.
	 */
	private boolean			safeToTakePicture = false;
	private SurfaceHolder	previewHolder	= null;
	Camera.Size mSize;	
	SurfaceHolder.Callback	surfaceCallback	= null;
	Camera.AutoFocusCallback myAutoFocusCallback = null;
    /**
     * Static guard so that startPreview posts autoFocusRunnable at most once; softStopPreview and
     * stopPreview clear it.
     */
    private static boolean autofocusOn = false;
    // Re-posts itself every 3 seconds while the preview runs
    Runnable autoFocusRunnable = new Runnable() {
        public void run() {
            handler.postDelayed(autoFocusRunnable, 3000); 
        }
    };

	/**
	 * True while camera.takePicture is pending; it blocks startPreview and keeps submit disabled
	 * in cancelPictureTake.
	 */
	private boolean mPhotoTakingInProgress = false;

	{
		// The autofocus result is only logged; success or failure changes nothing.
		myAutoFocusCallback = new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera)
			{
				Log.d("Autofocuse", "Ok");
			}
		};
	}

	/**
	 * The preview is stopped before saving, so the screen keeps the last frame. pictureTaken is
	 * set after execute returns, so onPreExecute, which runs inside execute, still sees the
	 * earlier value.
	 */
	private Camera.PictureCallback	mPicture = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			softStopPreview();
			handler.removeCallbacks(autoFocusRunnable);
			new SavePhotoTask().execute(data);
			pictureTaken = true;
			safeToTakePicture = true;
			mPhotoTakingInProgress = false;
		}
	};

	private class SavePhotoTask extends AsyncTask<byte[], Bitmap, Bitmap>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			submitBt.setEnabled(pictureTaken);
		}

		@Override
		protected Bitmap doInBackground(byte[]... jpeg)
		{
			// save the file in the memory card.
			fileName = "IMG_"
			    + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date())
			    + ".jpg";
			File path = new File(sdRoot, dir);
			path.mkdirs(); // Make sure the path directory exists
			// absoluteFileName is set before the write happens. If the file cannot be written, it
			// is cleared again, so the report is sent without an image.
			absoluteFileName = sdRoot.toString() + dir + fileName;
			File file = new File(sdRoot, dir + fileName);
			try (FileOutputStream fos = new FileOutputStream(file)) {
				// setBitmapImage returns a 256x256 rotated crop, and that image is what is written
				// at JPEG quality 100, not the camera's original bytes.
				bitmap = setBitmapImage(jpeg[0]);
				// To compress the image
				bitmap.compress(CompressFormat.JPEG, 100, fos);
			}
			catch (IOException e) {
				Log.d("DG_DEBUG", "File not written: " + e.getMessage());
				absoluteFileName = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			super.onPostExecute(bitmap);
			progressBar.setVisibility(View.GONE);
			takePictureBt.setGravity(Gravity.CENTER);
			takePictureBt.setVisibility(View.VISIBLE);
			takePictureImg.setVisibility(View.VISIBLE);
			takePictureBt.setTextSize(17);
			takePictureImg.setImageResource(R.drawable.cancelphoto);
			// Submit is enabled after any save attempt, including one that cleared
			// absoluteFileName.
			submitBt.setEnabled(true);
			mPhotoTakingInProgress = false;
		}
	};

	private void takePicture()
	{
		// The toggle and image stay hidden and the progress bar stays shown until onPostExecute or
		// the catch block below restores them.
		takePictureBt.setEnabled(false);
		takePictureBt.setGravity(Gravity.CENTER);
		takePictureImg.setImageResource(R.drawable.cancelphoto);
		takePictureBt.setVisibility(View.GONE);
		takePictureImg.setVisibility(View.GONE);
		submitBt.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		safeToTakePicture = false;
		if (camera != null) {
			try {
				mPhotoTakingInProgress = true;
				// If takePicture throws, the screen goes back to taking a picture, as a cancel does.
				camera.takePicture(null, null, mPicture);
			} catch(RuntimeException rte) {
				mPhotoTakingInProgress = false;
				takePictureBt.setVisibility(View.VISIBLE);
				takePictureImg.setVisibility(View.VISIBLE);
				takePictureBt.setChecked(false);
				cancelPictureTake((ViewGroup.MarginLayoutParams) takePictureImg.getLayoutParams(),
				    new File(sdRoot, dir + fileName), getApplicationContext().getResources().getDisplayMetrics().density);
			}
		}
	}

	/**
	 * Resets the screen to the no-photo state and deletes f; the caller passes the photo path and
	 * the display density used for the margin.
	 */
	private void cancelPictureTake(ViewGroup.MarginLayoutParams marlayoutImg,
	    File f, float factor)
	{
		absoluteFileName = null;
		takePictureBt.setEnabled(false);
		takePictureBt.setTextSize(14);
		// The +0.5f rounds 110 dp to the nearest pixel: at density 2.625, 110 * 2.625 + 0.5 =
		// 289.25, which gives 289.
		marlayoutImg.bottomMargin = (int) (110 * factor + 0.5f);
		pictureTaken = false;
		// pictureTaken was cleared just above, so submit depends only on the trimmed text and on
		// no photo being in progress.
		if (TextUtils.getTrimmedLength(textBox.getText()) != 0 || pictureTaken) {
			if (!mPhotoTakingInProgress) {
				submitBt.setEnabled(true);
			} else {
				submitBt.setEnabled(false);
			}
		}
		else {
			submitBt.setEnabled(false);
		}
		takePictureImg.setImageResource(R.drawable.camer_icn);
		if (f.exists()) {
			f.delete();
		}
		progressBar.setVisibility(View.GONE);
		// Once the photo is gone the preview restarts, but only when the camera permission is
		// allowed.
		if (MainActivity.CameraPermissionIsAllowed)
			startPreview();
		mPhotoTakingInProgress = false;
	}

	/**
	 * Parses the array, drops its first two entries and appends {"text": description}; for
	 * example, [a, b, c] with "x" gives [c, {"text":"x"}]. It returns null when the string is not
	 * a JSON array.
	 */
	private String ArrayToString(String string, String description)
	{
		try {
			JSONArray jsonArray = new JSONArray(string);
			jsonArray.remove(0);
			jsonArray.remove(0);
			JSONObject o = new JSONObject();
			o.put("text", description);
			jsonArray.put(o);
			return jsonArray.toString();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	String	latitude;
	String	longitude;
	String	productInfoJson;

	public void onSubmitClick(View view)
	{
		// If either coordinate is missing, both are sent as "0".
		if (latitude == null || longitude == null) {
			latitude = "0";
			longitude = "0";
		}
		// Report date as day.month.two-digit year, for example 05.03.24.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
		String date = sdf.format(new Date());
		// flag disable submit button
		view.setEnabled(false);
		boolean abort = false;
		// The storage permission is only needed when a photo file will be sent.
		if (absoluteFileName != null) {
			abort = checkStoragePermission();
		}
		// With storage access still pending, the photo is discarded, so after granting access the
		// user must take it again. The toggle is unchecked and re-enabled 500 ms later.
		if (abort) {
			ViewGroup.MarginLayoutParams marlayoutImg =
				(ViewGroup.MarginLayoutParams) takePictureImg.getLayoutParams();
			File f = new File(sdRoot, dir + fileName);
			float factor =
				getApplicationContext().getResources().getDisplayMetrics().density;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()
				{
					takePictureBt.setEnabled(true);
				}
			}, 500);
			cancelPictureTake(marlayoutImg, f, factor);
			takePictureBt.setChecked(false);
			return;
		}
		boolean isConnectedToInternet =
			ConnectionDetector.isConnectingToInternet(getBaseContext());
		// Offline, the report is stored with status 0 and path "none" when there is no photo, and
		// the non-cancelable dialog's OK button leaves the screen.
		if (!isConnectedToInternet) {
			AlertDialog.Builder noInternetDialog =
				new AlertDialog.Builder(this);
			noInternetDialog.setCancelable(false);
			noInternetDialog.setTitle(getResources().getString(R.string.error));
			noInternetDialog.setMessage(getResources().getString(R.string.could_not_upload_report_no_internet_connection));
			noInternetDialog.setPositiveButton(getResources().getString(R.string.ok),
			    new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which)
				    {
					    backAction();
				    }
			    });
			String path =
				absoluteFileName == null ? "none" : absoluteFileName;			
			if (absoluteFileName == null) {
				repDB.addReport(path, textBox.getText().toString(), date, 0,
						ArrayToString(productInfoJson, textBox.getText().toString()), latitude, longitude);
			} else {
				repDB.addReport(path, textBox.getText().toString(), date, 0,
					ArrayToString(productInfoJson, textBox.getText().toString()), latitude, longitude);
			}
			view.setEnabled(true);
			noInternetDialog.show();
		}
		else {
			// Online, the merged JSON, the coordinates, the app name "2", the current locale
			// language and the tag type "ww" go to the server.
			String localLang = LanguageUtils.getLocaleLang();
			String pInfoString= ArrayToString(productInfoJson, textBox.getText().toString());
			sendFeedbackToServer(pInfoString,
					latitude, longitude, "2",
					localLang, "ww", absoluteFileName);
		}
		// The toggle and image follow the submit view: enabled again after the offline branch, and
		// still disabled while an upload is pending.
		boolean isEnabled = view.isEnabled();
		takePictureBt.setEnabled(isEnabled);
		takePictureImg.setEnabled(isEnabled);
	}

	private void sendFeedbackToServer(String eanCodes, String latitude,
	    String longitude, String appName, String lang, String tagTypeName,
	    final String imagePath)
	{
		// new File(null) throws NullPointerException, so a report without a photo leaves body null
		// and uses the sendFeedback overload without a file part.
		MultipartBody.Part body = null;
		try {
			File file = new File(imagePath);
			RequestBody requestFile = RequestBody.create(
			    MediaType.parse("image/jpeg"), file);
			body = MultipartBody.Part.createFormData("file", file.getName(),
			    requestFile);
		}
		catch (NullPointerException e) {
			Log.d("vero", "onFailure: " + e.getLocalizedMessage());
		}
		Call<String> call;
		if (body != null) {
			call =
				GlobalManager.getSharedManager().getFeedbackApi().sendFeedback(eanCodes,
				    latitude, longitude, appName, lang, tagTypeName, body);
		}
		else {
			call =
				GlobalManager.getSharedManager().getFeedbackApi().sendFeedback(eanCodes,
				    latitude, longitude, appName, lang, tagTypeName);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
		final String date = sdf.format(new Date());
		final String info = eanCodes;
		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response)
			{
				Log.d("vero", "onResponse: " + response.body());
				// Retrofit calls onResponse for any HTTP response, including error status codes,
				// so every answered request is stored with status 1 and the screen closes.
				repDB.addReport(
						imagePath == null ? "none" : imagePath,
						textBox.getText().toString(),
						date,
						1,
						info, latitude, longitude);
				backAction();
			}

			@Override
			public void onFailure(Call<String> call, Throwable t)
			{
				Log.d("vero", "onFailure: " + t.getLocalizedMessage());
				// A network or conversion failure stores the report with status 0, keeping the
				// image path, and then shows the error dialog.
				repDB.addReport(
						imagePath == null ? "none" : imagePath,
						textBox.getText().toString(),
						date,
						0,
						info, latitude, longitude);
				showErrorAlert();
			}
		});
	}

	private void showErrorAlert()
	{
		// Non-cancelable, so the only way out is OK, which runs backAction.
		AlertDialog.Builder alert = new AlertDialog.Builder(ReportActivity.this);
		alert.setCancelable(false);
		alert.setTitle(getResources().getString(R.string.error));
		alert.setMessage(getResources().getString(R.string.could_not_upload_report));
		alert.setPositiveButton(getResources().getString(R.string.ok),
		    new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which)
			    {
				    backAction();
			    }
		    });
		alert.show();
	}

	private Bitmap setBitmapImage(byte[] bitmapdata)
	{
		// Worked example: a 1920x1080 JPEG is copied, its left half of 960x1080 is cut out and
		// turned 90 degrees to 1080x960, and the result is then scaled without filtering to
		// 256x256.
		Bitmap bm = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
		Matrix mat = new Matrix();
		mat.postRotate(90);
		Bitmap bMapRotate =
			Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), true);
		Bitmap bMapRotateAndCut =
			Bitmap.createBitmap(bMapRotate, 0, 0, bMapRotate.getWidth() / 2,
			    bMapRotate.getHeight(), mat, true);
		return Bitmap.createScaledBitmap(bMapRotateAndCut, 256, 256, false);
	}

	private void initPreview(int width, int height) {
		// Needs both an open camera and a live surface; a failure to attach the preview display is
		// only logged.
		if (camera!=null && previewHolder.getSurface()!=null) {
			try {
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				Log.e("Error:", t.getMessage());
			}
			if (!cameraConfigured) {
				Camera.Parameters parameters = camera.getParameters();
				mSize = getBestPreviewSize(width, height, parameters);
				// When no size is found, cameraConfigured stays false and startPreview does
				// nothing.
				if (mSize != null) {
					parameters.setPreviewSize(mSize.width, mSize.height);
					camera.setParameters(parameters);
					cameraConfigured = true;
				}
			}
		}
	}

	private void startPreview() {
		// The preview starts only with a configured camera and no photo shown or pending. The
		// first autoFocus call may throw while focusing is unsupported or busy, and that exception
		// is only logged.
		if (cameraConfigured && camera != null && !pictureTaken && !mPhotoTakingInProgress) {
			camera.startPreview();
			inPreview = true;
			try {
				camera.autoFocus(myAutoFocusCallback);
			} catch(RuntimeException e) {
				Log.e("Error:", e.getMessage());
			}
			
	           if (!autofocusOn) {
	                handler.post(autoFocusRunnable);
	                autofocusOn = true;
               }
		}
		// This flag is set even when the preview did not start.
		safeToTakePicture = true;
	}

	/**
	 * Stops the frames but keeps the camera open and inPreview set, so a later stopPreview still
	 * stops and releases it.
	 */
	private void softStopPreview() {
		if (inPreview && camera != null) {
            camera.stopPreview();            
            handler.removeCallbacks(autoFocusRunnable);
            autofocusOn = false;
        }
	}

	private void stopPreview() {
		if (inPreview) {
			if(camera != null) {
				camera.stopPreview();
				handler.removeCallbacks(autoFocusRunnable);
			}
		}
		
		if(camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
			inPreview = false;
			// Detaching the callback means later surface events no longer reach this activity,
			// which is why onRestart relaunches it when the camera is null.
			previewHolder.removeCallback(surfaceCallback);
			surfaceCallback = null;
			cameraConfigured = false;
	        autofocusOn = false;
		}
	}

	private Camera.Size getBestPreviewSize(int width, int height,
	    Camera.Parameters parameters)
	{
		// Width and height are swapped because the preview is turned 90 degrees. For a 1080x1794
		// surface, rw = 1076 and rh = 648, giving a target ratio of about 1.66. A 1024x600 size
		// (ratio 1.71) passes the 0.1 tolerance with a width gap of 52, so it beats 1280x768,
		// whose gap is 204.
		int rw = (int) (height * 0.6);
		int rh = (int) (width * 0.6);
		double targetRatio = (double) rw / rh;
		double minDif = Double.MAX_VALUE;
		Camera.Size optimalSize = null;
		// A null result, also returned when the camera lists no sizes, leaves the camera
		// unconfigured in initPreview.
		if (parameters == null) {
			return null;
		}
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > 0.1)
				continue;
			if (Math.abs(size.width - rw) < minDif) {
				minDif = Math.abs(size.width - rw);
				optimalSize = size;
			}
		}
		// When no preview size matches the ratio, the preview size with the closest width is used
		// instead, ignoring the ratio entirely.
		if (optimalSize == null) {
			minDif = Double.MAX_VALUE;
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				if (Math.abs(size.width - rw) < minDif) {
					minDif = Math.abs(size.width - rw);
					optimalSize = size;
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Returns true when the submit must stop; below Android M storage access is granted at install
	 * time, so it never stops there.
	 */
	private boolean checkStoragePermission()
	{
		boolean abort = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			abort = !getStoragePermission();
		}
		return abort;
	}

	/**
	 * Returns false when either storage permission is missing, after starting an asynchronous
	 * request for both; the user's answer does not change this call's result.
	 */
	private boolean getStoragePermission()
	{
		int permission1 = ContextCompat.checkSelfPermission(this,
		    Manifest.permission.READ_EXTERNAL_STORAGE);
		int permission2 = ContextCompat.checkSelfPermission(this,
		    Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission1 != PackageManager.PERMISSION_GRANTED
		    || permission2 != PackageManager.PERMISSION_GRANTED) {
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(
			    this, Manifest.permission.CAMERA)) {
				android.support.v4.app.ActivityCompat.requestPermissions(this,
				    PERMISSIONS, STORAGE_PERMISSION_REQUEST_CODE);
			}
			else {
				android.support.v4.app.ActivityCompat.requestPermissions(this,
				    PERMISSIONS, STORAGE_PERMISSION_REQUEST_CODE);
			}
			return false;
		}
		return true;
	}
}

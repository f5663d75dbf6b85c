/*
 * Runs a camera preview, passes each preview frame to the native tryToDecode and, on the first
 * successful decode, beeps and moves to PresenterActivity with the result. Codes typed into the
 * text field take the same route. Startup depends on camera permission: init() builds the views,
 * opens the camera and starts the preview, but the preview only really starts once the surface
 * callback has sized and configured the camera. stopPreview() is the single teardown path; it
 * releases the camera and resets the configured flags so a later init() starts fresh. A slide-in
 * menu layout and the Rect overlay swap visibility, and several handlers test that pair to tell
 * which mode is showing.
 */
package com.melsalor.verogram;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.IntBuffer;
import java.util.List;

public final class ScannerActivity extends Activity {

    static {
        // Runs once when the class is first loaded, before any instance exists, and supplies the
        // two native methods below.
        System.loadLibrary("native-lib");
    }

    /**
     * Receives the preview frame size, the raw frame bytes and the crop size in frame pixels. A
     * null result means nothing was decoded in that frame, and onPreviewFrame then keeps scanning.
     */
    public native CodeStruct tryToDecode(int width, int height, byte buffer[], int cropSize);
    public native int[] debug(int width, int height, byte buffer[], int cropSize);

    /**
     * Visible while scanning and hidden while the menu layout is shown. It is assigned in
     * createActivity, and the input field's touch listener and onBackPressed both test it together
     * with TransparentLayout.
     */
    ImageView Rect;
    ImageView imageView;
    private ImageView mFlashLightIcon;
    /**
     * Created in createActivity; it runs the repeating autofocus runnable on the main thread.
     */
    Handler handler;
    /**
     * Shared by showSettingsAlert and onActivityResult to recognise a return from the location
     * settings screen.
     */
    private final int GPSRequestCode = 1001;

    private RelativeLayout TransparentLayout = null;

    /**
     * Gates decoding: createCamera and onBtnClicked set it, and it is cleared after the first
     * successful decode so later frames are ignored.
     */
    boolean scanIsEnabled;
    /**
     * Side of the scan crop in density-independent pixels; onPreviewFrame converts it to
     * preview-frame pixels.
     */
    private static final int cropSize  = 70;

    private SurfaceHolder previewHolder = null;
    private Camera camera = null;
    private boolean inPreview = false;
    /**
     * Set only after initPreview has applied a preview size. startPreview does nothing until then,
     * and stopPreview clears it so the next camera is configured again.
     */
    private boolean cameraConfigured = false;
    private boolean hasFlash;
    private boolean isFlashOn = false;
    private Camera.Parameters params = null;
    /**
     * Latest preview frame, replaced on every callback.
     */
    private byte[] mFrame;

    BeepManager beepManager;

    private EditText codeInputEditText;

    /**
     * Static, so once a camera without continuous focus sets it, it stays true for every later
     * instance in the process.
     */
    private static boolean useCustomAutofocus = false;

    /**
     * Static so it survives the relaunch in onRequestPermissionsResult, which keeps the new
     * instance from prompting again.
     */
    private static boolean mPermissionAsked = false;
    private boolean mCameraPermissionIsAllowed = false;

    private CodeStruct structedCode;

    /**
     * Preview size chosen in initPreview. onPreviewFrame reads it, and frames only arrive after
     * startPreview, which needs it set.
     */
    Camera.Size mSize;

    ScannerActivity context;

    /**
     * Re-arms decoding after a successful scan has cleared scanIsEnabled.
     */
    public void onBtnClicked(View v){
        scanIsEnabled = true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        LanguageUtils.checkLanguage(getBaseContext());

        // Runs only while AppContext holds no context, so the reporter is not registered again on
        // every onCreate.
        if (AppContext.context() == null) {
            AppContext.setContext(getApplicationContext());
            GlobalManager.getSharedManager().addObserver(ResultReporter.sharedReporter());
        }
        setContentView(R.layout.activity_opencvtest);
        codeInputEditText = (EditText)findViewById(R.id.codeInputId);

        // Consumes touches by returning true unless Rect is showing and the menu is hidden, so the
        // field can only be focused in scanning mode.
        codeInputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (Rect.getVisibility() == View.VISIBLE && TransparentLayout.getVisibility() == View.GONE)
                    return false;
                return true;
            }
        });

        codeInputEditText.addTextChangedListener(getTextChangeListener());
        // The keyboard's Next action treats the typed text as a code: it is wrapped as a
        // manual-input CodeStruct, passed through shouldEncrypt and sent to the result screen,
        // which finishes this activity.
        codeInputEditText.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        boolean handled = false;
                        if (i == EditorInfo.IME_ACTION_NEXT) {
                            String enteredText = codeInputEditText.getText().toString();
                            CodeStruct inputCodeStruct = new CodeStruct(false, new String(), new String(), enteredText);
                            inputCodeStruct.type = Config.MANUAL_INPUT_TYPE;
                            shouldEncrypt(inputCodeStruct);
                            openResultActivity(inputCodeStruct);
                            handled = true;
                        }
                        return handled;
                    }
                });

        // bundle is the saved instance state; without one, the permission flag comes from
        // MainActivity's static field.
        if (bundle != null) {
            mCameraPermissionIsAllowed = bundle.getBoolean(MainActivity.CAMERA_IS_ON);
        } else {
            mCameraPermissionIsAllowed = MainActivity.CameraPermissionIsAllowed;
        }
        // Three outcomes: if permission is allowed, init opens the views and the camera; if it was
        // never asked, checkPermissions asks; if it was asked and refused, only the views are
        // built and the camera stays closed.
        if (!mCameraPermissionIsAllowed) {
            if (!mPermissionAsked) {
                checkPermissions();
            } else {
                createActivity();
            }
        } else {
            init();
        }
    }

    private void checkPermissions() {
        // Before Android M the camera permission is granted at install, so init runs directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mCameraPermissionIsAllowed = true;
            init();
        } else {
            // When a prompt is shown instead, nothing starts until onRequestPermissionsResult.
            if (getCameraPermission()) {
                init();
            }
        }
    }

    /**
     * Returns true only when the camera permission is already held. Otherwise it starts a request
     * with code 11 and returns false, and the answer arrives in onRequestPermissionsResult. Both
     * rationale branches issue the same request.
     */
    private boolean getCameraPermission() {
        String permissions[] = { android.Manifest.permission.CAMERA };
        if (ContextCompat.checkSelfPermission(ScannerActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mCameraPermissionIsAllowed = true;
            return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ScannerActivity.this, android.Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(ScannerActivity.this, permissions , MainActivity.CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(ScannerActivity.this, permissions, MainActivity.CAMERA_PERMISSION_REQUEST_CODE);
            }
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Records the answer, marks the prompt as asked, then starts a fresh instance of this
        // activity and finishes this one, so onCreate runs again with mPermissionAsked already
        // set.
        if (requestCode == MainActivity.CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the prompt is interrupted, counts as refused. The answer
            // goes to MainActivity's flag too, which the new instance and onResume read.
            mCameraPermissionIsAllowed = MainActivity.CameraPermissionIsAllowed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            mPermissionAsked = true;

            Bundle bundle = new Bundle();
            bundle.putBoolean(MainActivity.CAMERA_IS_ON, true);
            Intent mIntent = new Intent(ScannerActivity.this, ScannerActivity.class);
            mIntent.putExtras(bundle);
            startActivity(mIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // In scanning mode Back leaves as usual. With the menu shown, Back slides the menu away
        // and fades Rect back in over 400 ms instead.
        if (Rect.getVisibility() == View.VISIBLE && TransparentLayout.getVisibility() == View.GONE)
            super.onBackPressed();
        else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_bottom);
            TransparentLayout.startAnimation(animation);
            TransparentLayout.setVisibility(View.GONE);

            Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(400);
            Rect.setAnimation(alphaAnimation);
            Rect.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so a permission granted through MainActivity takes effect here,
        // and the camera is opened now rather than when the activity pauses.
        mCameraPermissionIsAllowed = MainActivity.CameraPermissionIsAllowed;
        if (mCameraPermissionIsAllowed && camera == null) {
            init();
        }
        if (mCameraPermissionIsAllowed) {
            // beepManager is non-null here because createActivity, which creates it, has run on
            // every path where permission is allowed.
            beepManager.updatePrefs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reopens the camera when permission is held but the camera was released, as stopPreview
        // does when the surface is destroyed.
        if (camera == null && mCameraPermissionIsAllowed) {
            init();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (camera == null && mCameraPermissionIsAllowed) {
            init();
        }
        // Without permission, coming back to this activity sends the user to MainActivity.
        if (!mCameraPermissionIsAllowed) {
            startActivity(new Intent(ScannerActivity.this, MainActivity.class));
        }
    }

    /**
     * Order matters: createActivity registers the surface callback and the handler, createCamera
     * opens the camera that callback configures, and startPreview only acts once the camera is
     * configured; otherwise surfaceChanged starts it later.
     */
    private void init() {
        createActivity();
        createCamera();
        startPreview();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the camera before the superclass tears down; stopPreview also detaches the
        // preview callback so no frames reach a destroyed activity.
        stopPreview();
        super.onDestroy();
    }

    /**
     * Looks up the views and creates the beep manager, the surface callback and the handler, but
     * does not open the camera. A new surface callback is needed each time because stopPreview
     * removes and nulls the previous one.
     */
    private void createActivity() {
        mFlashLightIcon = (ImageView) findViewById(R.id.flashImage);
        beepManager = new BeepManager(this);
        context = ScannerActivity.this;
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        SurfaceView preview = (SurfaceView) findViewById(R.id.surfaceView);
        imageView = (ImageView) findViewById(R.id.imagePreview);
        Rect = (ImageView) findViewById(R.id.imageView1);
        TransparentLayout = (RelativeLayout) findViewById(R.id.transparentLayout);
        surfaceCallback = getSurfaceHolderCallback();
        // Starts in scanning mode, with the menu hidden and Rect shown.
        TransparentLayout.setVisibility(View.GONE);
        Rect.setVisibility(View.VISIBLE);

        handler = new Handler();

        // Tapping the preview hides the soft keyboard; returning false lets the touch reach other
        // handlers.
        preview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        // Push buffers are needed for a camera preview on old platform versions; newer ones ignore
        // this setting.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        imageView.setVisibility(View.GONE);

        findViewById(R.id.button1).setVisibility(View.GONE);

        // On every path shown, the camera is still null here, so this only tints the flash icon
        // white.
        turnOnFlash(isFlashOn);
    }

    private void createCamera() {
        // Opens the default back camera, rotates the preview 90 degrees and arms decoding before
        // any frame arrives.
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        scanIsEnabled = true;
        camera.setPreviewCallback(getPreviewCallback());
    }

    // Toggles the torch, or tells the user the device has no flash.
    public void onFlashlightClick(View view){
        // Without a flash, confirming the dialog finishes the activity.
        if(!hasFlash){
            AlertDialog alert = new AlertDialog.Builder(ScannerActivity.this).create();

            alert.setTitle("Error");
            alert.setMessage("Sorry, your device doesn't support flash light!");
            alert.setButton("OK", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
        } else {
            isFlashOn = !isFlashOn;
            turnOnFlash(isFlashOn);
        }
    }

    /**
     * With no camera it only tints the icon white, which is the off look. Otherwise it reads the
     * current parameters, changes only the flash mode and writes them back, so focus and preview
     * size stay as set. With the torch on, the icon shows its own colours; with it off, the icon
     * is tinted white.
     */
    private void turnOnFlash(boolean turnOn){
        if(camera == null){
            mFlashLightIcon.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            return;
        }

        params = camera.getParameters();
        if (turnOn) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            mFlashLightIcon.getDrawable().clearColorFilter();
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);

            mFlashLightIcon.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private int getDisplayHeight () {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Physical pixels; onPreviewFrame divides this width by the density to get dp.
     */
    private int getDisplayWidth () {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Switches the torch off and slides the menu up over the preview, hiding Rect; onBackPressed
     * reverses this.
     */
    public void onCustomMenuClick(View v){
        isFlashOn = false;
        turnOnFlash(isFlashOn);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_up);
        TransparentLayout.startAnimation(animation);

        TransparentLayout.setVisibility(View.VISIBLE);
        TransparentLayout.setVisibility(View.VISIBLE);
        Rect.setVisibility(View.GONE);
    }

    /**
     * Each navigation handler finishes this activity after starting the next one, so onDestroy
     * releases the camera and Back from the new screen does not return to this instance.
     */
    public void onReportListClick(View v) {
        Intent intent = new Intent(ScannerActivity.this, ReportListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_to_left_1, R.anim.slide_right_to_left_2);
        finish();
    }

    public void onAboutClick(View v) {
        Intent intent = new Intent(ScannerActivity.this, AboutActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_to_left_1, R.anim.slide_right_to_left_2);
        finish();
    }

    public void onHelpClick(View v) {
        Intent intent = new Intent(ScannerActivity.this, HelpActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_to_left_1, R.anim.slide_right_to_left_2);
        finish();
    }

    /**
     * Each click installs a touch listener on the view, replacing any earlier one. Pressing runs a
     * one-shot autofocus, and releasing switches to continuous-picture focus when the camera
     * supports it. Returning false lets the view still handle the touch.
     */
    public void onFocusClick(View view) {
        view.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if(camera != null){
                    // get Camera parameters
                    params = camera.getParameters();
                    int action = event.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            // set Camera parameters
                            camera.setParameters(params);
                            camera.autoFocus(myAutoFocusCallback);
                            break;
                        case MotionEvent.ACTION_UP:
                            // allow the camera to focus continuously to optimise for viewing (not essential)
                            List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
                            // if continuous focus mode is available, use it otherwise don't change the focus mode from the default
                            if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                            {
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                camera.setParameters(params);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Only logs; nothing waits on the focus result.
     */
    Camera.AutoFocusCallback myAutoFocusCallback =new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera cam) {
            Log.d("Autofocuse", "Ok");
        }
    };

    /**
     * Reposts itself 3000 ms ahead before triggering autofocus, so the loop keeps running until
     * stopPreview removes it. startPreview starts it only when continuous focus is unsupported.
     */
    Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 3000);
            camera.autoFocus(myAutoFocusCallback);
        }
    };

    /**
     * Stores the code in a field for callActivity. Both the scan path and the manual path pass
     * zero coordinates.
     */
    private void openResultActivity(CodeStruct code) {
        structedCode = code;

        callActivity(0.0, 0.0);
    }

    /**
     * Hands the code and the coordinates to PresenterActivity, then finishes this activity, which
     * leads to onDestroy and releases the camera.
     */
    private void callActivity(double lat, double lng) {
        Intent intent = new Intent(ScannerActivity.this, PresenterActivity.class);

        intent.putExtra("code", structedCode);
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lng);


        startActivityForResult(intent, 200);
        overridePendingTransition(R.anim.slide_right_to_left_1, R.anim.slide_right_to_left_2);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the location settings opened by showSettingsAlert is handled; it
        // proceeds to the result screen with zero coordinates.
        if (requestCode == GPSRequestCode) {
            callActivity(0.0, 0.0);
        }
    }

    /**
     * For each frame, converts the 70 dp crop to frame pixels and, while decoding is armed, runs
     * tryToDecode. On a hit it disarms scanning first so later frames are skipped, then beeps and
     * opens the result screen.
     */
    private Camera.PreviewCallback getPreviewCallback() {
        return new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {

                float density = getApplicationContext().getResources().getDisplayMetrics().density;
                float dpWidth = getDisplayWidth() / density;
                // Locks the callback object itself, so frames are handled one at a time per
                // callback instance.
                synchronized (this) {
                    mFrame = data;
                    // With the preview rotated 90 degrees, the frame height spans the screen
                    // width, so frame pixels per dp is mSize.height / dpWidth. Example: a frame
                    // 720 pixels high on a 1080-pixel screen at density 3 gives 360 dp, so 720 /
                    // 360 * 70 = 140 frame pixels.
                    int cropSizeInPx =  Math.round(mSize.height / dpWidth * cropSize);
                    if (scanIsEnabled == true) {
                        CodeStruct codeStruct =  tryToDecode(mSize.width,mSize.height, mFrame, cropSizeInPx);
                        if(codeStruct != null){
                            scanIsEnabled = false;
                            shouldEncrypt(codeStruct);
                            beepManager.playBeepSoundAndVibrate();
                            openResultActivity(codeStruct);
                        }
                    } else {
                        return;
                    }
                }
            }
        };
    }

    // Scanned codes are encrypted for certain prefix ranges, manual input when its second character is not a digit.
    boolean shouldEncrypt(CodeStruct code){
        boolean shouldEncrypt = false;

        String codeContent = code.content;
        if (code.type.equals(Config.SCANNED_VERO_TYPE)){
            // Needs three leading digits: shorter content throws StringIndexOutOfBoundsException
            // and non-digits throw NumberFormatException. Example: content starting 523 falls in
            // 521 to 526, so the result is true; 517 falls between ranges, so it is false.
            int prefix = Integer.parseInt(codeContent.substring(0, 3));
            if ((prefix >= 511 && prefix <= 516) || (prefix >= 521 && prefix <= 526) || (prefix >= 531 && prefix <= 536) ||
                    (prefix >= 541 && prefix <= 546) || (prefix >= 551 && prefix <= 556) || (prefix >= 561 && prefix <= 566))
            {
                shouldEncrypt = true;
            }else {
                shouldEncrypt = false;
            }
        }else if(code.type.equals(Config.MANUAL_INPUT_TYPE)){
            // Example: A1B has a digit at index 1, so the result is false; 1AB has A there, so it
            // is true. Content under two characters, and any other type, gives false.
            if(codeContent.length() >= 2){
                shouldEncrypt = !Character.isDigit( codeContent.charAt(1) );
            }else{
                shouldEncrypt = false;
            }
        }
        return shouldEncrypt;
    }

    /**
     * Recreated in createActivity, and nulled by stopPreview after being removed from the holder.
     */
    SurfaceHolder.Callback surfaceCallback=null;

    /**
     * surfaceChanged fires once the surface has a size, so the camera is configured and the
     * preview started there. A destroyed surface releases the camera entirely.
     */
    protected SurfaceHolder.Callback getSurfaceHolderCallback() {
        return new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {}

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                initPreview(width, height);
                startPreview();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopPreview();
            }
        };
    }


    /**
     * Copies the ints into a new array and loads them into an ARGB_8888 bitmap without colour
     * conversion. The array must hold at least w * h values or copyPixelsFromBuffer throws.
     */
    protected Bitmap createBitmap(int[] mIntArray, int w, int h, boolean alpha) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] rgb = new int[mIntArray.length];
        System.arraycopy(mIntArray, 0, rgb, 0, mIntArray.length);
        bmp.copyPixelsFromBuffer(IntBuffer.wrap(rgb));
        return bmp;
    }

    /**
     * Compares each size's height/width with w/h because camera sizes are landscape while the view
     * is portrait. It accepts ratios within 0.2 and keeps the size whose width is closest to the
     * view height. Example: a 1080x1920 view gives a target of 0.5625; a 1920x1080 size has ratio
     * 0.5625 and width difference 0, so it wins. If no size fits the ratio, the second pass
     * ignores the ratio. A null or empty list gives null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.2;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.height / size.width;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.width - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.width - h);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.width - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.width - h);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Same idea with width/height compared against height/width and a 0.1 tolerance: for 1080x1920
     * the target is about 1.78, which 1920x1080 matches. When no preview size fits, it falls back
     * to the supported picture size whose width is closest to height.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;
        double e = 0.1;
        double targetRatio = (double) height / width;
        if (parameters == null) return null;

        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (Math.abs(size.width / (double)size.height - targetRatio) <= e && Math.abs(size.width- height) < minDiff) {
                result = size;
                minDiff = Math.abs(size.width- height);
            }
        }

        if (result == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                if (Math.abs(size.width- height)  < minDiff) {
                    result = size;
                    minDiff = Math.abs(size.width- height);
                }
            }
        }
        return result;
    }

    /**
     * Attaches the holder on every surface change but configures focus and preview size only once
     * per camera. If no preview size can be chosen, cameraConfigured stays false and startPreview
     * does nothing. A failure in setPreviewDisplay is logged and configuration carries on.
     */
    private void initPreview(int width, int height) {
        if (camera != null && previewHolder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
                Log.e("Error:",
                        "PreviewDemo-surfaceCallback - Exception in setPreviewDisplay()", t);
            }

            if (!cameraConfigured && camera != null) {
                List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
                Camera.Parameters parameters = camera.getParameters();
                // Uses continuous-picture focus when supported; otherwise the static flag turns on
                // the timed autofocus loop in startPreview.
                if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else {
                    useCustomAutofocus = true;
                }

                mSize = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), width, height);

                if (mSize != null) {
                    parameters.setPreviewSize(mSize.width, mSize.height);
                    camera.setParameters(parameters);
                    cameraConfigured = true;
                }
            }
        }
    }

    /**
     * Needs an open and configured camera, so it does nothing when init calls it before
     * surfaceChanged.
     */
    private void startPreview() {
        if (cameraConfigured && camera != null) {
            camera.startPreview();
            inPreview = true;
            if(useCustomAutofocus){
                camera.autoFocus(myAutoFocusCallback);
                handler.post(autoFocusRunnable);
            }
        }
    }

    /**
     * Stopping the preview and the autofocus loop happens only while a preview runs; release
     * happens whenever a camera exists. The preview callback is detached before release so no
     * frame arrives for a released camera, and clearing cameraConfigured forces the next camera to
     * be set up again.
     */
    private void stopPreview() {
        if (inPreview && camera != null) {
            camera.stopPreview();
            if(useCustomAutofocus){
                handler.removeCallbacks(autoFocusRunnable);
            }
        }

        if(camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            inPreview=false;
            previewHolder.removeCallback(surfaceCallback);
            surfaceCallback=null;
            cameraConfigured = false;
        }
    }

    /**
     * Offers the location settings screen, and only the buttons close the dialog. Settings waits
     * for onActivityResult with GPSRequestCode, while Cancel goes straight to the result screen;
     * either way the coordinates are zero.
     */
    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);

        // Setting Dialog Title
        alertDialog.setTitle("GPS settings");
        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, GPSRequestCode);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                callActivity(0.0, 0.0);
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Uses the window token of the touched view; the preview's touch listener calls this to close
     * the keyboard opened by the code field.
     */
    public void hideKeyboard(View v) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    protected TextWatcher getTextChangeListener() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Strips Unicode punctuation and whitespace, so AB-12 3 becomes AB123, and moves
                // the cursor to the end. setText calls this watcher again, but the text is clean
                // by then, so the equality check ends the recursion.
                String filtered = codeInputEditText.getText().toString()
                        .replaceAll("\\p{P}", "")
                        .replaceAll("\\s", "");

                if (!TextUtils.equals(codeInputEditText.getText(), filtered)) {
                    codeInputEditText.setText(filtered);
                    codeInputEditText.setSelection(filtered.length());
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
    }

}

/*
 * Shows the product behind one scanned code. On creation it reads the code and location from the
 * launching intent, asks for a password first when the code is marked protected, and then requests
 * product data from the server. updateUI reads the returned JSON array by position and does one of
 * three things: it fills an image pager, a title and a table of label/value rows, it opens the
 * login screen, or it reports that the product does not exist. The failure paths shown here and
 * Back end in backAction, which returns to MainActivity. The raw response is kept in a static
 * field so onReportClick can pass it to the report screen.
 */
package com.melsalor.verogram;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melsalor.verogram.customview.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class PresenterActivity extends Activity {

	CodeStruct structedCode;
	AnimationDrawable animation;
	String lang;
	double latitude,longitude;
	ImageView imgView ; 
	String productImageName = null;
	/**
	 * Full image URLs for the pager. The list is created on first use in updateUI and then only
	 * appended to.
	 */
	private ArrayList<String> mProdctImageNames;
	private ViewPager mImagePreviewViewPager;
	private CirclePageIndicator mIndicator;
	TextView titleTextView;
	/**
	 * Same object as this, kept so anonymous listeners can reach the activity, where a bare this
	 * would mean the listener.
	 */
	private PresenterActivity mContext;
	/**
	 * Static, so it outlives this instance and is shared by every instance. It is null until a
	 * response arrives and then holds the last body received, which onReportClick forwards to
	 * ReportActivity.
	 */
	private static String productInfoJson;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.presenter);
		imgView = (ImageView)findViewById(R.id.imageView1);
		mImagePreviewViewPager = (ViewPager)findViewById(R.id.imagePreviewViewPager);
		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		titleTextView = (TextView)findViewById(R.id.TitleTextView);
		Button backBtn = (Button) findViewById(R.id.imageButton1);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				backAction();
			}
		});
		LanguageUtils.checkLanguage(getBaseContext());
		// setScrollIndicators exists only from API 23 onward, hence the version guard.
		if (android.os.Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {

			mImagePreviewViewPager.setScrollIndicators(ViewPager.SCROLL_INDICATOR_BOTTOM);

		}

		// Without extras no request is made and no dialog is shown.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			structedCode = (CodeStruct) extras.getSerializable("code");
			// Bundle.getDouble returns 0.0 for an absent key, so a missing location is sent as
			// 0.0.
			latitude = extras.getDouble("latitude");
			longitude = extras.getDouble("longitude");
			lang = LanguageUtils.getLocaleLang();
			startAnimation();
			// A protected code must get through passwordPrompt before any request is made.
			// Otherwise the request starts at once.
			if (structedCode != null && structedCode.codeIsProtected) {
				passwordPrompt();
			} else {
				requestToServerAboutProduct();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode,data);
		
	}

	/**
	 * Builds a non-cancelable dialog with a text field. The server request is made only when the
	 * typed text equals structedCode.password exactly, including case. A wrong entry opens a
	 * second dialog: Try Again builds a fresh prompt, so retries are unlimited, and Cancel leaves
	 * through backAction.
	 */
	private void passwordPrompt()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);

		alert.setTitle("Prompt.");

		alert.setMessage("Input password.");



		final EditText input = new EditText(this);

			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(final View v, boolean hasFocus)
				{
					// Posting moves the keyboard request to a later pass of the UI queue, after
					// the focus change has been handled inside the dialog window.
					input.post(new Runnable() {

						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

						}

					});
				}

			});

			input.requestFocus();
		

		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{


			@Override

			public void onClick(DialogInterface dialog, int whichButton) {

				String passwordInputted = input.getText().toString();
				// Relies on structedCode being non-null, which holds because onCreate prompts only
				// when it is non-null and protected.
				if (mContext.structedCode.password.equals(passwordInputted)) {

					requestToServerAboutProduct();

				} else {
					AlertDialog.Builder incorrectPassword = new AlertDialog.Builder(mContext);
					incorrectPassword.setCancelable(false);
					incorrectPassword.setMessage("Incorrect password!");
					incorrectPassword.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							passwordPrompt();
						}
					});
					incorrectPassword.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							backAction();
						}
					});
					incorrectPassword.show();
				}
			}

		});

	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			backAction();
		}
	});

	alert.show();
}
	
	/**
	 * Checks connectivity first. When offline, it hands the code to ResultReporter, shows an error
	 * whose only button leaves the screen, and returns before any network call. When online, it
	 * queues an asynchronous getProduct call; Retrofit on Android delivers the callbacks on the
	 * main thread, so updateUI can touch views directly.
	 */
	private void requestToServerAboutProduct()
	{

        boolean isConnecting =  ConnectionDetector.isConnectingToInternet(getBaseContext());

		if(!isConnecting)
		{

			ResultReporter.sharedReporter().reportCode(structedCode);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			//set title for alert dialog
			alertDialogBuilder.setCancelable(false);
		    alertDialogBuilder.setTitle(getResources().getString(R.string.error));
		    //set message for alert dialog
			alertDialogBuilder.setMessage(getResources().getString(R.string.no_internet_connection));

			//set positive button
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which)
				{
					backAction();
				}
			});

			alertDialogBuilder.show();
			return;
		}


        // Latitude and longitude are sent as Double.toString strings, so 52.5 is sent as "52.5".
        GlobalManager.getSharedManager().getApi().getProduct(structedCode.content,
                structedCode.type,
                Double.toString(latitude),
                Double.toString(longitude),
                "0",
                "2",
                lang)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // onResponse fires for any HTTP reply. The body is stored before parsing,
                        // so the report screen receives it even if parsing then fails.
                        productInfoJson = response.body();
                        updateUI(response.body());
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Log.d("vero", "onFailure: " + t.getLocalizedMessage());
                        showErrorAlert();
                    }
                });
	}
	
	/**
	 * Expects a JSON array read by position. Element 0 carries status, element 1 an image name,
	 * and element 2 an optional image array. Elements from 3 on each carry one label/value pair,
	 * and element 3 also holds productType. Status 0 fills the views, 1 opens
	 * LoginViewControllerActivity, and any other number shows a not-found dialog. Malformed JSON,
	 * an empty array, or a missing or non-numeric status lands in the catch and shows the generic
	 * error.
	 */
	@SuppressWarnings("deprecation")
	private void updateUI(String response)
	{
		findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		if (mContext != null) {
			try {
				JSONArray array = new JSONArray(response);

				// Throws JSONException on an empty array or a non-object first element, before any
				// indexing below.
				array.getJSONObject(0);

				int len = array.length();
				List<JSONObject> objectsResponce = new ArrayList<>();

				for (int i = 0; i < len; i++) {
					objectsResponce.add(i, array.getJSONObject(i));
				}
				// tryToGetStringFromJSONObject returns null for a missing key, and
				// Integer.parseInt(null) throws NumberFormatException, which the catch turns into
				// the error alert.
				int parsedStatus = Integer.parseInt(tryToGetStringFromJSONObject(objectsResponce.get(0), "status"));
				switch (parsedStatus) {
					case 0: {
						productImageName = objectsResponce.get(1).optString("image");
						if (mProdctImageNames == null) {
							mProdctImageNames = new ArrayList<>();
						}
						// When element 2 has an image array, each entry is prefixed with
						// PRODUCTS_IMAGE_URL. When it has none, the single name from element 1
						// becomes the only page.
						JSONArray productImageNamesArray = objectsResponce.get(2).optJSONArray("image");
						if (productImageNamesArray != null) {
							for (int i = 0; i < productImageNamesArray.length(); i++) {
								String s = productImageNamesArray.get(i).toString();
								mProdctImageNames.add(Config.PRODUCTS_IMAGE_URL + s);
							}
						} else {
							mProdctImageNames.add(Config.PRODUCTS_IMAGE_URL + productImageName);
						}

						ViewPageAdapter adapter = new ViewPageAdapter(this, mProdctImageNames);
						mImagePreviewViewPager.setAdapter(adapter);
						if (mIndicator != null) {
							mIndicator.setViewPager(mImagePreviewViewPager);
						}

						titleTextView.setText(objectsResponce.get(3).optString("productType"));
						TableLayout mTab = (TableLayout) findViewById(R.id.TableLayout);
						// Adds one row per element from index 3 to the end. With len 6, i runs
						// from 0 to 2 and reads elements 3, 4 and 5. Each row is inserted at
						// position i, so the rows keep response order ahead of any views already
						// in the table.
						for (int i = 0; i < len - 3; i++) {

							TableRow tableRow = new TableRow(this);
							TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
							layoutParams.width = TableRow.LayoutParams.MATCH_PARENT;
							layoutParams.height = TableRow.LayoutParams.MATCH_PARENT;

							tableRow.setLayoutParams(layoutParams);

							LinearLayout linearLayout = new LinearLayout(this);
							LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams
									(LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);

							linearLayoutParams.topMargin = 15;
							linearLayout.setOrientation(LinearLayout.VERTICAL);

							TextView titleElement = new TextView(this);
							LinearLayout.LayoutParams linearLayoutParams1 = new LinearLayout.LayoutParams
									(LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
							titleElement.setTextColor(Color.parseColor("#A4A4A4"));
							titleElement.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
							linearLayoutParams1 = new LinearLayout.LayoutParams
									(LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.MATCH_PARENT);

							titleElement.setLayoutParams(linearLayoutParams1);
							// The first key returned by keys() becomes the grey label, and its
							// value becomes the black description below it.
							String key = objectsResponce.get(i + 3).keys().next();
							titleElement.setText(key);
							titleElement.setPadding(0, 15, 0, 0);
							linearLayout.addView(titleElement);


							TextView description = new TextView(this);
							LinearLayout.LayoutParams labelLayoutParam = new LinearLayout.LayoutParams
									(LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.MATCH_PARENT);
							description.setLayoutParams(labelLayoutParam);
						
									
									description.setTextColor(Color.parseColor("#000000"));
							description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
							description.setText(objectsResponce.get(i + 3).optString(key));

							linearLayout.addView(description);

							tableRow.addView(linearLayout);
							mTab.addView(tableRow, i);
						}

						// The animation is stopped only on the status 0 path. The login and
						// not-found branches leave it as it is.
						animation.stop();
						findViewById(R.id.loadingPanel).setVisibility(View.GONE);

						break;
					}

					case 1: {
						Intent loginView = new Intent(getApplicationContext(), LoginViewControllerActivity.class);
						startActivity(loginView);
						break;
					}

					default:
						// Built with create() so the cancel, key and button listeners can be set
						// on the dialog itself. The key listener returns false, so keys such as
						// Back keep their default handling, and the resulting cancel also calls
						// backAction.
						AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								backAction();
							}
						});
						alertDialog.setTitle(getResources().getString(R.string.error));
						alertDialog.setMessage(getResources().getString(R.string.product_does_not_exist));
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								backAction();
							}
						});
						alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								return false;
							}
						});
						alertDialog.show();
						break;
				}

			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
				showErrorAlert();
			}
		}

	}

	/**
	 * Shared by network failures and parse errors. It hides the loading panel and offers a single
	 * button that leaves the screen.
	 */
	private void showErrorAlert()
	{
		findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle(getResources().getString(R.string.error));
		alert.setMessage(getResources().getString(R.string.could_not_load_product));
		alert.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						backAction();
					}
				});
		alert.show();
	}
	
	/**
	 * Brings MainActivity forward with CLEAR_TOP, which removes activities above an existing
	 * MainActivity, then finishes this one with the left-to-right slide.
	 */
	public void backAction()
	{
		Intent intent = new Intent( Intent.ACTION_CALL );
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.slide_left_to_right_1,R.anim.slide_left_to_right_2);
		finish();
	}

	/**
	 * Sets RESULT_OK with an empty intent on every exit, so a caller waiting for a result sees OK
	 * however the screen closed. The transition override comes after super.finish.
	 */
	@Override
	public void finish()
	{
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		super.finish();
		this.overridePendingTransition(R.anim.slide_left_to_right_1,R.anim.slide_left_to_right_2);
	}
	
	/**
	 * Thin Runnable around animation.start(). It reads the field when run, so startAnimation must
	 * have created the animation first.
	 */
	class Starter implements Runnable{
	    public void run(){
	    	animation.start();
	    }
	}

	 /**
	  * Returns null instead of throwing when the key is absent or the value can't be read. Every
	  * exception is swallowed, so callers must handle null.
	  */
	 String tryToGetStringFromJSONObject(JSONObject jsonObject, String key)
	 {
		String value = null;
		try	{ value = jsonObject.getString(key); } catch (Exception e) {}
		return value;
	 }

	 /**
	  * Builds a six-frame looping animation at 100 ms per frame, which is one cycle every 600 ms.
	  * It is only created here; starting it is left to Starter.
	  */
	 private void startAnimation()
	 {
		 animation = new AnimationDrawable();
		 animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_1), 100);
		 animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_2), 100);
		 animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_3), 100);
		 animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_4), 100);
		 animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_5), 100);
		 animation.addFrame(getResources().getDrawable(R.drawable.loadinganimation_6), 100);
		 animation.setOneShot(false);
	 }
	 
	 /**
	  * Passes the static productInfoJson, which is null if no response has arrived yet, plus the
	  * location as strings. callintent marks the caller as PresenterActivity.
	  */
	 public void onReportClick(View view)
	 {
		 Intent intent = new Intent(this, ReportActivity.class);
		 intent.putExtra("callintent", "PresenterActivity");
		 intent.putExtra("productInfo", PresenterActivity.productInfoJson);
		 intent.putExtra("latitude", Double.toString(latitude));
		 intent.putExtra("longitude", Double.toString(longitude));
		 startActivity(intent);
         overridePendingTransition(R.anim.slide_top_to_bottom_1,R.anim.slide_top_to_bottom_2);
	 }
	 
	 /**
	  * backAction has already called finish, so super.onBackPressed runs on an activity that is
	  * finishing.
	  */
	 @Override
	 public void onBackPressed()
	 {
		 backAction(); 
		 super.onBackPressed();
	 }
}

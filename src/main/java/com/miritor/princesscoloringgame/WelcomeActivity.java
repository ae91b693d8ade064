/*
 * Start screen that opens a new coloring page, a picture chooser dialog or the saved gallery, each
 * only after StoragePermissionHelper reports storage access. Without access it requests permission
 * with code 0, 1 or 2, and onRequestPermissionsResult resumes the matching action once it is
 * granted. Each navigation clears the AppState paths, starts the next activity and finishes this
 * one without animation. onResume runs checkAdTimers, which may show a banner depending on flags
 * and timestamps kept in shared preferences, and then hides adView until the notification button
 * is tapped. Back press shows a rating prompt while a stored count is below 3 and an exit
 * confirmation after that.
 */
package com.miritor.princesscoloringgame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class WelcomeActivity extends Activity implements AdView.VisibilityListener {
    /**
     * Read from prefs, incremented and staged in prefsEditor in onCreate; it is written to storage
     * only when checkAdTimers commits the editor.
     */
    public static int appUseCount = 0;
    /**
     * Static and assigned in onCreate; checkAdTimers reads it, so onCreate must run first.
     */
    static SharedPreferences prefs;
    public static int requestCode;
    int screenHeight;
    int screenWidth;
    private AdView adView;
    /**
     * Becomes true once checkAdTimers has shown a banner; setButtonVisible shows the notification
     * button only after that.
     */
    private boolean adShown;
    private BannerAdHelper adPresenter;
    StoragePermissionHelper permissionHelper;
    private Button notificationButton;

    private SharedPreferences.Editor prefsEditor;

    private boolean flag30Min;
    private boolean flag12Hour;

    /**
     * Runs pending finalizers and then asks for collection twice; both calls are only requests to
     * the runtime. GridActivity also calls it.
     */
    public static void forceGc() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Each timer is a flag plus a start time in epoch milliseconds, and elapsed seconds are (now -
     * start) / 1000. With the 30-minute flag set and a start five minutes ago, 300 < 600 and the
     * method returns without a banner. The thresholds are 600 s (10 minutes) and 7200 s (2 hours).
     * A stored start of 0 makes the elapsed time huge, so that check passes.
     */
    private void checkAdTimers() {
        // check 12 hours value
        flag12Hour = prefs.getBoolean("Flag12Hour", false);

        long date12Hour = prefs.getLong("Date12Hour", 0);

        long secondsSince12HourDate = (System.currentTimeMillis() - date12Hour) / 1000;

        // check 30 min value
        flag30Min = prefs.getBoolean("Flag30Min", false);

        long date30Min = prefs.getLong("Date30Min", 0);

        long secondsSince30MinDate = (System.currentTimeMillis() - date30Min) / 1000;

        // The 30-minute flag takes precedence; when it is set and has expired, the 12-hour flag is
        // not consulted.
        if (flag30Min) {
            // Time Not Over
            if (600 > secondsSince30MinDate)
                return;

            adPresenter = new BannerAdHelper(this);
        } else if (flag12Hour) {
            // Time Not Over
            if (7200 > secondsSince12HourDate)
                return;

            adPresenter = new BannerAdHelper(this);
        } else {
            adPresenter = new BannerAdHelper(this);
        }

        // Reached when no active timer blocked the banner.
        adPresenter.showBanner();
        adView.setVisibility(View.VISIBLE);

        // Resetting both timers makes the next check take the final branch and show the banner
        // directly.
        prefsEditor.putBoolean("Flag30Min", false);
        prefsEditor.putLong("Date30Min", 0);

        prefsEditor.putBoolean("Flag12Hour", false);
        prefsEditor.putLong("Date12Hour", 0);

        // This commit also writes the AppUseCount staged in onCreate.
        prefsEditor.commit();

        adShown = true;

    }

    /**
     * callerScreen "Welcome" makes GridActivity's navigateBack return to this screen.
     */
    public void openGallery() {
        System.gc();
        AppState.selectedImagePath = "";
        AppState.linkedImagePath = "";
        AppState.callerScreen = "Welcome";
        startActivity(new Intent(WelcomeActivity.this, GridActivity.class));

        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Called through AdView.VisibilityListener; the button appears only when visibility is
     * requested and a banner was shown in this instance.
     */
    @Override
    public void setButtonVisible(boolean visible) {
        this.notificationButton.setVisibility((visible && adShown) ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes PictureIndex -1 to ColoringBook, while the chooser passes a grid position.
     */
    public void openColoringBook() {
        System.gc();
        AppState.selectedImagePath = "";
        AppState.linkedImagePath = "";
        Intent goToActivity = new Intent(WelcomeActivity.this, ColoringBook.class);
        goToActivity.putExtra("PictureIndex", -1);

        startActivity(goToActivity);

        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * super is not called, so back leaves this screen only through the dialog buttons. The count
     * grows only on the rating path, so the exit dialog appears once it reaches 3.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder dialog;
        int count = PreferenceHelper.getInt(this, "count");
        if (count < 3) {
            count++;
            PreferenceHelper.putInt(this, "count", count);
            dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Please Rate Us...").setIcon(R.drawable.icon);
            dialog.setMessage("Please take a moment to rate our free app.");
            dialog.setCancelable(false);
            dialog.setPositiveButton("Rate Us", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Tries the store app's URI first; if no app handles it, the web page is
                    // opened when some app can show it, and otherwise a toast appears. The dialog
                    // is then dismissed and the activity finished in every case.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(WelcomeActivity.this, "Browser error", Toast.LENGTH_SHORT).show();
                        }
                    }
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.create();
        } else {
            // A null negative listener just dismisses the dialog and keeps the app open.
            dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle("Exiting Game").setMessage(R.string.do_you_want_to_exit_)
                    .setCancelable(false)
                    .setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                    .setNegativeButton("NO", null);
        }
        dialog.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.welcome_layout);

        permissionHelper = new StoragePermissionHelper(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        forceGc();

        prefs = getSharedPreferences("12HourSharePref", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Each creation of this activity adds one to the stored use count.
        appUseCount = prefs.getInt("AppUseCount", 0);
        appUseCount++;
        prefsEditor.putInt("AppUseCount", appUseCount);

        ImageButton startBtn = (ImageButton) findViewById(R.id.startBtn);
        ImageButton browseBtn = (ImageButton) findViewById(R.id.browseBtn);
        ImageButton helpBtn = (ImageButton) findViewById(R.id.helpBtn);
        ImageButton galleryBtn = (ImageButton) findViewById(R.id.galleryBtn);
        this.notificationButton = (Button) findViewById(R.id.btn_notification);
        this.adView = (AdView) findViewById(R.id.myAdView);
        // Hidden at first; setButtonVisible can show it, and tapping it hides it again and reveals
        // adView.
        this.notificationButton.setVisibility(View.GONE);

        this.notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationButton.clearAnimation();
                notificationButton.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
            }
        });

        helpBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Opens the store page for this package; unlike the rating prompt, there is no
                    // web fallback.
                    Uri uri = Uri.parse("market://details?id=com.miritor.princesscoloringgame");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "Browser error", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Browser error", Toast.LENGTH_SHORT).show();
                }
            }

        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        // Buttons are two thirds of the screen width and an eighth of its height. On a 1080x1920
        // display that gives 720x240 pixels, with the start button 640 pixels from the top.
        RelativeLayout.LayoutParams startBtnLayoutParams = new RelativeLayout.LayoutParams(screenWidth - screenWidth / 3, screenHeight / 8);
        startBtnLayoutParams.topMargin = screenHeight / 3;
        startBtnLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        startBtn.setLayoutParams(startBtnLayoutParams);

        RelativeLayout.LayoutParams browseBtnLayoutParams = new RelativeLayout.LayoutParams(screenWidth - screenWidth / 3, screenHeight / 8);
        browseBtnLayoutParams.topMargin = startBtn.getHeight() / 3;
        browseBtnLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Browse sits below start and gallery below browse, so the chain relies on both views
        // having ids.
        browseBtnLayoutParams.addRule(RelativeLayout.BELOW, startBtn.getId());
        browseBtn.setLayoutParams(browseBtnLayoutParams);

        RelativeLayout.LayoutParams galleryBtnLayoutParams = new RelativeLayout.LayoutParams(screenWidth - screenWidth / 3, screenHeight / 8);
        galleryBtnLayoutParams.topMargin = startBtn.getHeight() / 3;
        galleryBtnLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        galleryBtnLayoutParams.addRule(RelativeLayout.BELOW, browseBtn.getId());
        galleryBtn.setLayoutParams(galleryBtnLayoutParams);

        startBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Request codes 0, 1 and 2 stand for coloring book, chooser and gallery and must
                // match the cases in onRequestPermissionsResult.
                if (permissionHelper.hasStoragePermission()) {
                    openColoringBook();
                } else {
                    permissionHelper.requestStoragePermission(0);
                }
            }
        });


        galleryBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (permissionHelper.hasStoragePermission()) {
                    openGallery();
                } else {
                    permissionHelper.requestStoragePermission(2);
                }
            }
        });


        browseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (permissionHelper.hasStoragePermission()) {
                    // showDialog lets the Activity call onCreateDialog for id 2 once and reuse
                    // that dialog afterwards.
                    showDialog(2);
                } else {
                    permissionHelper.requestStoragePermission(1);
                }

            }
        });


    }


    /**
     * Only id 2 yields a dialog; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case 2:
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                GridView pictureGridView = (GridView) inflater.inflate(R.layout.image_select_layout, null).findViewById(R.id.select_gridview);
                dialog = new Dialog(this);
                // Final copy so the item listener can dismiss the dialog it belongs to.
                final Dialog chooser = dialog;

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(pictureGridView);

                pictureGridView.setAdapter(new ImageGridAdapter(this));

                pictureGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        System.gc();

                        AppState.selectedImagePath = "";
                        AppState.linkedImagePath = "";

                        Intent goToActivity = new Intent(WelcomeActivity.this, ColoringBook.class);
                        // The tapped grid position becomes PictureIndex for ColoringBook.
                        goToActivity.putExtra("PictureIndex", position);
                        chooser.dismiss();
                        startActivity(goToActivity);

                        finish();
                        overridePendingTransition(0, 0);

                    }
                });


                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * The requestCode parameter hides the static field of the same name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean hasPermission = false;

        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                    openColoringBook();
                }
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                    showDialog(2);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                    openGallery();
                }
                break;

            default:
                // Unknown codes return without the denial toast.
                return;
        }

        // Shown when a known request was denied or returned no results.
        if (!hasPermission) {
            Toast.makeText(this, "Please allow permission to save your work.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Clears the selection paths each time the screen returns. adView is hidden after
     * checkAdTimers, so even a freshly shown banner stays hidden until the notification button is
     * tapped.
     */
    @Override
    protected void onResume() {
        AppState.selectedImagePath = "";
        AppState.linkedImagePath = "";

        super.onResume();
        checkAdTimers();

        adView.setVisibility(View.GONE);
    }


}

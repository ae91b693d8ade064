/*
 * Shows the coloring pages saved in the app's external Pictures folder as a strip of thumbnails
 * with one large preview, and lets the user open, delete or share the highlighted one. onCreate
 * wires the buttons, creates an interstitial ad and starts ImageLoadTask, which fills imagePaths
 * off the UI thread through listSavedImages and then hands the list to showThumbnails, or to
 * navigateBack when it is empty. Every handler shares imagePaths and selectedIndex: the index is
 * set to 0 when thumbnails are built and moves on each thumbnail tap. Opening a picture passes the
 * second underscore-separated part of its path to ColoringBook as "PictureIndex", clears the list
 * and finishes this screen. The static AppState fields carry the chosen and linked paths between
 * screens.
 */
package com.miritor.princesscoloringgame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("SetJavaScriptEnabled")
public class GridActivity extends Activity {

    /**
     * Absolute paths of the saved images in reverse case-insensitive name order; replaced by each
     * ImageLoadTask run and cleared before the screen is left.
     */
    ArrayList<String> imagePaths;
    /**
     * Stays -1 until thumbnails are built. After that it indexes both imagePaths and innerLayout's
     * children, which are added in the same order; the button handlers test it against -1 and an
     * empty list.
     */
    int selectedIndex = -1;
    ImageView selectedImageView;
    /**
     * Only the thumbnail most recently inflated; click handling finds the tapped thumbnail from
     * the listener's view argument instead.
     */
    View currentThumb;
    /**
     * Holds one thumbnail per path, so child j shows imagePaths entry j.
     */
    LinearLayout innerLayout;
    Button playButton;
    ImageButton deleteButton;
    ImageButton shareButton;
    ImageButton backButton;
    /**
     * Closing this ad calls openSavedPicture.
     */
    InterstitialAd interstitialAd;

    /**
     * Rebuilds the whole strip from imageFiles and resets the selection to the first entry. It
     * reads imageFiles.get(0) without a size check, so the list must not be empty; ImageLoadTask
     * calls it only when the size is above 0.
     */
    private void showThumbnails(ArrayList<String> imageFiles) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clearing first means a reload after a delete replaces the strip instead of appending a
        // second copy.
        innerLayout.removeAllViews();

        System.gc();

        // Empties the preview so the previous picture is not shown while Glide loads the new first
        // one.
        selectedImageView.setImageBitmap(null);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // The preview starts on entry 0, matching selectedIndex 0 and the red frame given to
        // thumbnail 0 below. skipMemoryCache makes Glide reload from its disk cache instead of
        // keeping decoded bitmaps in memory.
        Glide.with(this)
                .load(imageFiles.get(0))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .into(selectedImageView);

        selectedIndex = 0;

        for (int i = 0; i < imageFiles.size(); i++) {

            // Inflated with no parent, so the layout params are set explicitly below before it is
            // added.
            currentThumb = inflater.inflate(R.layout.my_inflater_layout, null, false);

            ImageView currentImageView = currentThumb.findViewById(R.id.xml_view_full_image_view);
            currentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            //set image_view layout params for margins
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, not density-scaled units.
            lp.setMargins(10, 10, 10, 20);
            lp.gravity = Gravity.CENTER;
            currentThumb.setLayoutParams(lp);

            // Replaces the CENTER_INSIDE set above, so thumbnails are stretched to fill their
            // view.
            currentImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            //select first bitmap
            if (i == 0) {
                // Only the first thumbnail starts highlighted; later taps paint the unselected
                // ones black rather than transparent.
                currentThumb.setBackgroundColor(Color.RED);
            } else {
                currentThumb.setBackgroundColor(Color.TRANSPARENT);
            }

            Glide.with(this)
                    .load(imageFiles.get(i))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .into(currentImageView);

            innerLayout.addView(currentThumb);

            // The id equals the loop index, though the click handler matches the tapped view by
            // reference, not by id.
            currentThumb.setId(i);

            // Walks every child, recolors each, and the one identical to the tapped view gives its
            // position as the new selection. Tapping the third thumbnail, for example, sets
            // selectedIndex to 2 and loads entry 2 into the preview.
            currentThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    for (int j = 0; j < innerLayout.getChildCount(); j++) {
                        View child = innerLayout.getChildAt(j);

                        int color = Color.BLACK;

                        if (child == view) {
                            selectedIndex = j;

                            color = Color.RED;

                            // Clears the old bitmap and background before Glide loads the newly
                            // selected picture.
                            selectedImageView.setImageBitmap(null);
                            selectedImageView.setBackgroundResource(0);

                            Glide.with(GridActivity.this)
                                    .load(imageFiles.get(selectedIndex))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .skipMemoryCache(true)
                                    .into(selectedImageView);
                        }

                        child.setBackgroundColor(color);
                    }

                    System.gc();
                }
            });

        }

        System.gc();
    }

    /**
     * Builds a request with a test device id and starts loading it into interstitialAd, which
     * initInterstitialAd must already have created.
     */
    private void requestAd() {

        AdRequest adRequest = new AdRequest.Builder().addTestDevice("DEVICETESTJJ").build();
        interstitialAd.loadAd(adRequest);

    }

    /**
     * Picks the next screen from AppState.callerScreen, compared case-insensitively, so that field
     * must be set before this runs. Every branch resets the AppState paths and clears imagePaths
     * before starting the next activity; the activity then finishes with no transition animation.
     */
    public void navigateBack() {
        Intent startActivityIntent;
        if (AppState.callerScreen.equalsIgnoreCase("Welcome")) {
            AppState.selectedImagePath = "";
            AppState.linkedImagePath = "";
            imagePaths.clear();

            startActivityIntent = new Intent(GridActivity.this,
                    WelcomeActivity.class);

            startActivity(startActivityIntent);
        } else if (AppState.callerScreen.equalsIgnoreCase("ColoringBookGallery")) {

            // The ColoringBook is reopened only when a picture was being edited and the gallery
            // still lists pictures. Otherwise it falls back to the welcome screen.
            if (!AppState.selectedImagePath.isEmpty() && !imagePaths.isEmpty()) {

                // The selection here comes from the current thumbnail, not from the path that
                // arrived in AppState.
                AppState.selectedImagePath = imagePaths.get(selectedIndex);
                // String.replace swaps every occurrence of the saved folder name for the linked
                // folder name, giving the path of the paired file.
                AppState.linkedImagePath = imagePaths.get(selectedIndex)
                        .replace(AppState.savedFolderName, AppState.linkedFolderName);

                // A path of the form a_7_b gives parts[1] = "7", so PictureIndex becomes 7. A path
                // without an underscore or with a non-numeric second part throws here.
                String[] pathParts = AppState.selectedImagePath.split("_");

                int imageIndex = Integer.valueOf(pathParts[1]);
                Intent goToActivity = new Intent(GridActivity.this,
                        ColoringBook.class);
                goToActivity.putExtra("PictureIndex", imageIndex);
                // The list and paths are cleared only after the selected path has been read and
                // parsed.
                imagePaths.clear();
                AppState.selectedImagePath = "";
                AppState.linkedImagePath = "";
                startActivity(goToActivity);

            } else {
                AppState.selectedImagePath = "";
                AppState.linkedImagePath = "";
                imagePaths.clear();
                startActivityIntent = new Intent(GridActivity.this,
                        WelcomeActivity.class);
                startActivity(startActivityIntent);
            }

        } else {
            AppState.selectedImagePath = "";
            AppState.linkedImagePath = "";
            imagePaths.clear();
            startActivityIntent = new Intent(GridActivity.this,
                    WelcomeActivity.class);
            startActivity(startActivityIntent);
        }

        // Runs after whichever branch was taken, so this screen is closed in every case.
        finish();
        overridePendingTransition(0, 0);

    }

    /**
     * Uses AppState.selectedImagePath rather than imagePaths, so that field must hold a path with
     * a numeric second underscore-separated part. Unlike the other exits, it leaves the AppState
     * paths set for ColoringBook.
     */
    public void openSavedPicture() {

        String[] pathParts = AppState.selectedImagePath.split("_");

        int imageIndex = Integer.valueOf(pathParts[1]);
        Intent goToActivity = new Intent(GridActivity.this, ColoringBook.class);
        goToActivity.putExtra("PictureIndex", imageIndex);
        imagePaths.clear();
        startActivity(goToActivity);

        finish();
        overridePendingTransition(0, 0);

    }

    /**
     * Collects regular files whose names contain "IMGCOLORING" from the saved folder under the
     * app's external Pictures directory. Any exception, including a null listFiles result for a
     * missing folder, is caught and printed. retList is filled only after sorting, so a failure
     * returns an empty list, which ImageLoadTask then reports as an empty gallery rather than as
     * an error.
     */
    public ArrayList<String> listSavedImages() {

        ArrayList<String> retList = new ArrayList<>();
        ArrayList<String> tempList = new ArrayList<>();


        try {

            String savedFolderPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator
                    + AppState.savedFolderName;

            File targetDirectory = new File(savedFolderPath);
            Log.i("TTT", targetDirectory.getAbsolutePath());
            File[] files = targetDirectory.listFiles();

            for (File file : files) {

                if (file.isFile()) {
                    if (file.getName().contains("IMGCOLORING")) {
                        tempList.add(file.getAbsolutePath());
                    }
                }
            }

            // Names "b", "A" and "c" sort to A, b, c here and come back from the loop below as c,
            // b, A.
            Collections.sort(tempList, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            // newest first: reverse the sorted order
            for (int i = tempList.size() - 1; i >= 0; --i) {
                retList.add(tempList.get(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retList;

    }

    /**
     * Creates the interstitial and starts loading it right away. Closing the ad opens the saved
     * picture, so it relies on AppState.selectedImagePath being set by then.
     */
    public void initInterstitialAd() {
        interstitialAd = new InterstitialAd(GridActivity.this);

        String adId = getString(R.string.interstitial_ads_id);
        interstitialAd.setAdUnitId(adId);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                openSavedPicture();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        requestAd();
    }

    /**
     * The default back handling runs first; navigateBack then still starts the next screen and
     * calls finish.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        navigateBack();

    }

    /**
     * The window feature and fullscreen flags are requested before setContentView, as the platform
     * requires. The image load starts last because its result uses innerLayout and
     * selectedImageView, which are looked up in between.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.grid_activity);

        WelcomeActivity.forceGc();

        initInterstitialAd();

        // Volume keys then adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        innerLayout = (LinearLayout) findViewById(R.id.inner_main_linear);

        selectedImageView = (ImageView) findViewById(R.id.selected_image);

        playButton = (Button) findViewById(R.id.play_button);

        shareButton = (ImageButton) findViewById(R.id.share_button);

        deleteButton = (ImageButton) findViewById(R.id.delete_button);

        backButton = (ImageButton) findViewById(R.id.back_button);

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing before thumbnails exist (selectedIndex -1) or when the list is
                // empty.
                if ((selectedIndex >= 0) && (imagePaths.size() > 0)) {

                    // Sets both AppState paths so ColoringBook can reopen the saved picture
                    // together with its linked file.
                    AppState.selectedImagePath = imagePaths.get(selectedIndex);
                    AppState.linkedImagePath = imagePaths.get(selectedIndex)
                            .replace(AppState.savedFolderName, AppState.linkedFolderName);

                    String[] pathParts = AppState.selectedImagePath.split("_");

                    int imageIndex = Integer.valueOf(pathParts[1]);
                    Intent goToActivity = new Intent(GridActivity.this,
                            ColoringBook.class);
                    goToActivity.putExtra("PictureIndex", imageIndex);
                    imagePaths.clear();
                    startActivity(goToActivity);

                    finish();
                    overridePendingTransition(0, 0);

                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((selectedIndex >= 0) && (imagePaths.size() > 0)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(GridActivity.this);
                    builder.setMessage("Are you sure you want to delete this image?");

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Deletes the selected file and, if present, its linked counterpart,
                            // then reloads the list. The new ImageLoadTask rebuilds the strip with
                            // the selection back at 0, or leaves the screen if nothing remains. If
                            // the file is already gone, nothing happens.
                            File file = new File(imagePaths.get(selectedIndex));
                            File linkedFile = new File(imagePaths.get(selectedIndex)
                                    .replace(AppState.savedFolderName, AppState.linkedFolderName));

                            if (file.exists()) {
                                AppState.selectedImagePath = "";
                                AppState.linkedImagePath = "";
                                file.delete();
                                if (linkedFile.exists()) {
                                    linkedFile.delete();
                                }

                                new ImageLoadTask(GridActivity.this).execute();
                            }

                        }
                    });

                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.show();
                }

            }
        });


        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((selectedIndex >= 0) && (imagePaths.size() > 0)) {

                    AppState.selectedImagePath = "";
                    File file = new File(imagePaths.get(selectedIndex));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The second setType replaces the first, so the shared type is image/png.
                    intent.setType("plain/text");
                    intent.setType("image/png");

                    Uri imageUri = null;
                    // Newer systems get a content URI from FileProvider, whose authority must
                    // match a provider declared for the app; older ones get a plain file URI.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        imageUri = FileProvider.getUriForFile(
                                GridActivity.this,
                                "com.miritor.princesscoloringgame.provider",
                                file);
                    } else {
                        imageUri = Uri.fromFile(file);
                    }

                    // Add the URI to the Intent.
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);

                    intent.putExtra(Intent.EXTRA_SUBJECT, "See My Coloring Page!");
                    intent.putExtra(
                            Intent.EXTRA_TEXT,
                            "Made with: Princess Coloring for Girls\n\n"
                                    + "http://play.google.com/store/apps/details?id="
                                    + "com.miritor.princesscoloringgame");
                    startActivity(Intent.createChooser(intent,
                            "Share your drawing using: "));

                }

            }
        });

        // First load of the gallery; the delete handler starts another ImageLoadTask because each
        // AsyncTask instance can execute only once.
        new ImageLoadTask(GridActivity.this).execute();

    }

    /**
     * onPreExecute shows a non-cancelable progress dialog on the UI thread, doInBackground fills
     * imagePaths off it, and onPostExecute dismisses the dialog and then shows thumbnails, leaves
     * the screen for an empty list, or reports an error.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Void> {

        String errorMessage = "";
        ProgressDialog progressDialog;
        Context context;

        public ImageLoadTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                errorMessage = "";
                imagePaths = listSavedImages();
            } catch (Exception e) {
                // Any exception makes errorMessage non-empty, which onPostExecute treats as
                // failure.
                errorMessage = "" + e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // progressDialog is set in onPreExecute, which runs before this.
            progressDialog.dismiss();

            if (errorMessage.isEmpty()) {
                if (imagePaths.size() > 0) {
                    showThumbnails(imagePaths);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Your gallery is empty. No images have been saved.",
                            Toast.LENGTH_LONG).show();
                    // An empty gallery shows the message and leaves the screen through the same
                    // route as the back button.
                    navigateBack();
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        "Error found try again", Toast.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading images...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }


}

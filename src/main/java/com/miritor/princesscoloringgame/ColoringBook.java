/*
 * Runs the coloring screen: a drawing view sits under two outline image views, with five
 * recent-color buttons, a palette grid, tool, menu, sound and save buttons, and a banner plus an
 * interstitial ad around it. reloadPicture chooses what to show through resolveImageNames, either
 * a catalog picture or a drawing saved earlier whose file paths are held in AppState. Saving runs
 * in SaveTask. It shows the interstitial or a progress dialog, writes a composite PNG and a bare
 * layer PNG, then moves to the next screen. That move happens in onPostExecute or in
 * navigateAfterAd, whichever finishes last, and the two are coordinated through saving, adShowing
 * and AppState.navigationDone. Several public static fields expose the drawing view, outline views
 * and bitmaps to other classes.
 */
package com.miritor.princesscoloringgame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Receives results from the pen editor, overlay menu and options menu dialogs through its three
 * listener interfaces: onPenSettingsChanged, onItemChosen and onOptionChosen.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ColoringBook extends Activity implements PenEditorDialog.PenEditorListener, OverlayMenuDialog.OverlayMenuListener, OptionsMenuDialog.OptionChosenListener
{
    private static final String TAG = ColoringBook.class.getSimpleName();
    private RelativeLayout mainLayout, colorsLayout;
    /**
     * Static so other classes can reach the drawing view without holding this activity; it keeps
     * pointing at the last created view until another onCreate replaces it.
     */
    public static ColouringBookView templateView;
    private ImageButton saveButton, undoButton, toolButton; ImageButton soundButton;
    private ImageGridAdapter pictureCatalog;
    /**
     * viewMode starts at 2, becomes 3 while the palette grid is shown and 1 after the back key
     * closes it; only the value 3 is ever tested, in onKeyDown.
     */
    Display display; int screenWidth; int screenHeight; int viewMode;
    InterstitialAd interstitialAd; public static ImageView outlineView, outlineUpperView;
    /**
     * adShowing and saving are read by SaveTask.onPostExecute and navigateAfterAd to decide which
     * of them changes the screen; an empty saveError means the last save succeeded.
     */
    boolean adShowing = false, saving = false; String saveError = "", imageName = ""; int pictureIndex = 0; int outlineResId=0; int upperOutlineResId=0;
    /**
     * undoCount is reset to 0 on every reloadPicture; save and share use savedBitmap as the top
     * layer only while undoCount is above zero.
     */
    ProgressDialog saveProgress, loadProgress; int soundResId; public static int undoCount = 0;
    /**
     * selectedColorIndex stays in 0..4 and indexes both colors and colorNames. Each name in
     * colorNames is a line from colors_order and serves three ways: as hex digits for "#FF"+name,
     * as the asset name+".png" and as name+"_on.png".
     */
    int selectedColorIndex = 0; private String colorNames[]; public static int savedWidth, savedHeight;
    private SharedPreferences prefs; private SharedPreferences.Editor prefsEditor;
    private ColouringBookView.ToolType currentTool; static int savedPosA, savedPosB;
    /**
     * When set and undoCount is positive, this replaces the captured upper outline as the layer
     * drawn over the drawing in saves and shares; every picture change clears it.
     */
    public static Bitmap  savedBitmap = null;
    public static int zoomCount = 0, zoomWidth, zoomHeight, menuResetCounter = 0, menuSelectionCount = 0; public static Bitmap zoomBitmap = null;

    private FrameLayout adContainer; com.google.android.gms.ads.AdView bannerAdView; private boolean soundEnabled = true;
    AdSize adSize;


    /**
     * Returns the largest power of two that still leaves both halved sides above the request.
     * Example: 1200x1000 with a 300x300 request gives halves 600x500; at 1 both exceed 300 so it
     * becomes 2; 600/2=300 is not above 300, so 2 is returned. A source no larger than the request
     * returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options  options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth; int inSampleSize = 1;	if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2; final int halfWidth = width / 2;	while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) { inSampleSize *= 2;}
        }
        return inSampleSize;
    }

    /**
     * Decodes twice: the first pass, with inJustDecodeBounds set, reads only the dimensions into
     * options without allocating pixels. The second pass decodes with the computed sample size, so
     * a larger source ends up with both sides at or above the request, give or take rounding.
     */
    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;	return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * RGB_565 stores two bytes per pixel and has no alpha channel, so transparent areas of the
     * resource come out opaque.
     */
    public static Drawable decodeRgb565Drawable(Context context, int resId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inPreferredConfig = Bitmap.Config.RGB_565;
        return new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), resId, options));
    }

    /**
     * Order matters here: views and prefs are looked up before reloadPicture uses them, the color
     * buttons get their names before applyTool reads colorNames[selectedColorIndex], and the
     * delayed reload is started last.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.main);	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        adContainer = (FrameLayout) findViewById(R.id.adViewContainer); bannerAdView = new com.google.android.gms.ads.AdView(this);
        // navigationDone is cleared so that a save started on this screen is allowed to navigate
        // in onPostExecute.
        adSize = computeAdSize(); adContainer.addView(bannerAdView); updateBannerAd(); AppState.navigationDone = false; WelcomeActivity.forceGc();

        // Raw pixel sizes of the default display; they size the bars and buttons below and the
        // bitmaps made by captureBaseLayer and captureUpperLayer.
        display = getWindowManager().getDefaultDisplay(); screenWidth = display.getWidth(); screenHeight = display.getHeight();

        // Uses the same preference file name and mode as PenEditorDialog, so both read and write
        // the same ControlType and ZoomFlag keys.
        prefs = getSharedPreferences("PenEditorDialogSharePref",PenEditorDialog.prefsMode); prefsEditor = prefs.edit(); 
        templateView = (ColouringBookView) this.findViewById(R.id.template);  saveButton = (ImageButton) this.findViewById(R.id.save_button); 

        // Only names[1] is used here, as a raw sound resource name or the marker "none";
        // reloadPicture later sets the sound button again for the picture actually shown.
        final ImageButton colors[] = new ImageButton[5]; colorNames = new String[5]; pictureCatalog = new ImageGridAdapter(this);  String names[] = pictureCatalog.randomImageEntry();
        viewMode = 2;		outlineView = (ImageView) this.findViewById(R.id.outline); outlineUpperView = (ImageView) this.findViewById(R.id.outline_upper);
        setupInterstitialAd();	final AsyncPlayer sound = new AsyncPlayer("sound");

        mainLayout = (RelativeLayout)findViewById(R.id.mainLayout); mainLayout.setDrawingCacheEnabled(false);
        colorsLayout = (RelativeLayout)findViewById(R.id.colorsLayout); colorsLayout.setDrawingCacheEnabled(false);
        colors[0] = (ImageButton)findViewById(R.id.colorBtn1); colors[1] = (ImageButton)findViewById(R.id.colorBtn2);
        colors[2] = (ImageButton)findViewById(R.id.colorBtn3); colors[3] = (ImageButton)findViewById(R.id.colorBtn4);
        colors[4] = (ImageButton)findViewById(R.id.colorBtn5); toolButton = (ImageButton) this.findViewById(R.id.toolBtn);
        
        ImageButton starButton = (ImageButton)findViewById(R.id.starBtn); ImageButton paletteButton = (ImageButton)findViewById(R.id.paletteBtn);
        ImageButton moreButton = (ImageButton)findViewById(R.id.menuBtn); undoButton = (ImageButton)findViewById(R.id.undoBtn);
        RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.mainTopMenu);
        soundButton = (ImageButton)findViewById(R.id.soundBtn); RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottomBar);

        if (names[1].equals("none")) { soundResId = -1; soundButton.setVisibility(View.GONE); }
        else  {
            soundResId = getResources().getIdentifier(names[1], "raw", "com.miritor.princesscoloringgame");  soundButton.setVisibility(View.VISIBLE);
        }

        // Bars and buttons are fractions of the screen; on a 1080x1920 display the top menu is 192
        // px tall, the bottom bar 154 px and each button 135 px square.
        topLayout.setMinimumHeight(screenHeight/10); topLayout.getLayoutParams().height = screenHeight/10; bottomLayout.getLayoutParams().height = screenWidth/7;
        mainLayout.setDrawingCacheEnabled(true); outlineView.getLayoutParams().width = LayoutParams.FILL_PARENT; outlineView.getLayoutParams().height = LayoutParams.FILL_PARENT;
        outlineUpperView.getLayoutParams().width = LayoutParams.FILL_PARENT; outlineUpperView.getLayoutParams().height = LayoutParams.FILL_PARENT;
        // The previous control type is only logged; the next line replaces it with DRAW and sets
        // ZoomFlag. commit writes synchronously, so a pen editor opened right after reads DRAW.
        Log.d(TAG, "CONTROL_TYPE : " + prefs.getString("ControlType", "")); currentTool = ColouringBookView.ToolType.DRAW;
        prefsEditor.putString("ControlType", currentTool.toString()); prefsEditor.putBoolean("ZoomFlag", true); prefsEditor.commit(); 

        templateView.setControlType(currentTool); System.gc();

        // A negative PictureIndex extra asks for a random catalog picture; when the key is absent,
        // getInt yields 0 and the first picture is used.
        int index = this.getIntent().getExtras().getInt("PictureIndex"); pictureIndex = (index < 0) ? pictureCatalog.randomIndex() : index;
        // Failures of this first load are swallowed; on newer platform versions the delayed
        // finishLoading further down loads the picture again.
        try { reloadPicture(); } catch (Exception e) {}

        mainLayout.setVisibility(View.VISIBLE); colorsLayout.setVisibility(View.GONE);  
        final GridView colorView = (GridView) this.findViewById(R.id.colorView);  colorView.setAdapter(new ColorPaletteAdapter(this));

        colorView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The grid position selects the matching line of colors_order, so palette order
                // and file order must agree.
                try { templateView.setColor(readColorHex(position)); } catch (IOException e) { e.printStackTrace(); }
                colorsLayout.setVisibility(View.GONE); mainLayout.setVisibility(View.VISIBLE);

                // Shift the recent colors one slot to the right and put the picked one first
                for (int i = 4; i > 0; i--) { colorNames[i] = colorNames[i-1]; colors[i].setImageBitmap(loadAssetBitmap(colorNames[i]+".png")); }
                try { colors[0].setImageBitmap(loadColorButtonBitmap(position, "_on")); colorNames[0] = readColorName(position); } catch (IOException e) {}
                // Slot 0 now holds the color just set on the view, so the highlight follows it.
                selectedColorIndex = 0;
            }
        });

        // bringToFront stacks in call order, so the views raised later (bottom bar, palette button
        // and color buttons) end up above the outline images.
        outlineView.bringToFront(); outlineUpperView.bringToFront(); starButton.bringToFront();
        soundButton.bringToFront();  toolButton.bringToFront();  toolButton.getLayoutParams().height = screenWidth/8;
        toolButton.getLayoutParams().width = screenWidth/8;  bottomLayout.bringToFront(); paletteButton.bringToFront();
        paletteButton.getLayoutParams().height = screenWidth/8; paletteButton.getLayoutParams().width = screenWidth/8;

        // Fills the five recent slots with the first five lines of colors_order, all shown
        // unselected.
        for (int i = 0; i < 5; i++)
        {
            colors[i].getLayoutParams().width = screenWidth/8; colors[i].getLayoutParams().height = screenWidth/8;
            colors[i].bringToFront();  try { colors[i].setImageBitmap(loadColorButtonBitmap(i, "")); colorNames[i] = readColorName(i); } catch (IOException e) {}
        }

        // Slot 0 is marked selected to match selectedColorIndex; setColoringBook gives the drawing
        // view a reference back to this activity.
        try { colors[0].setImageBitmap(loadColorButtonBitmap(0, "_on")); } catch (IOException e) {}  templateView.setColoringBook(this);
        paletteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // The palette replaces the main layout instead of overlaying it; viewMode 3 lets
                // the back key undo this.
                colorsLayout.setVisibility(View.VISIBLE); mainLayout.setVisibility(View.GONE);
                colorsLayout.bringToFront(); colorView.bringToFront(); viewMode = 3; 
            }
        });

        // Choices made in this dialog come back through onItemChosen.
        starButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { new OverlayMenuDialog(ColoringBook.this).show();  }  });
        // Choices made in this dialog come back through onOptionChosen.
        moreButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { new OptionsMenuDialog(ColoringBook.this).show();  }   });

        soundButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // soundResId -1 stands for "no sound"; the URI addresses the raw resource by its
            // numeric id. AsyncPlayer plays on its own thread on the music stream, the same stream
            // the volume keys control here.
            if (soundResId != -1)  sound.play(v.getContext(),Uri.parse("android.resource://com.miritor.princesscoloringgame/"+soundResId), false, AudioManager.STREAM_MUSIC);
        }
        });
        toolButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Settings picked in the editor come back through onPenSettingsChanged.
                new PenEditorDialog(ColoringBook.this).show();}
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            // After saving, the user is taken to WelcomeActivity, by onPostExecute or
            // navigateAfterAd.
            @Override public void onClick(View v) { new SaveTask(ColoringBook.this, "WelcomeActivity").execute();   }
        });

        // Every slot listener follows the same steps: restore the plain image of the previously
        // selected slot, mark this slot with its "_on" image, and set the drawing color from the
        // slot's name read as hex digits.
        colors[0].setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                colors[selectedColorIndex].setImageBitmap(loadAssetBitmap(colorNames[selectedColorIndex]+".png")); selectedColorIndex = 0;
                colors[0].setImageBitmap(loadAssetBitmap(colorNames[0]+"_on.png")); templateView.setColor(Color.parseColor("#FF"+colorNames[0]));
            }
        });
        colors[1].setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                colors[selectedColorIndex].setImageBitmap(loadAssetBitmap(colorNames[selectedColorIndex]+".png")); selectedColorIndex = 1;
                colors[1].setImageBitmap(loadAssetBitmap(colorNames[1]+"_on.png")); templateView.setColor(Color.parseColor("#FF"+colorNames[1]));
            }
        });
        colors[2].setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                colors[selectedColorIndex].setImageBitmap(loadAssetBitmap(colorNames[selectedColorIndex]+".png")); selectedColorIndex = 2;
                colors[2].setImageBitmap(loadAssetBitmap(colorNames[2]+"_on.png")); templateView.setColor(Color.parseColor("#FF"+colorNames[2]));
            }
        });
        colors[3].setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                colors[selectedColorIndex].setImageBitmap(loadAssetBitmap(colorNames[selectedColorIndex]+".png")); selectedColorIndex = 3;
                colors[3].setImageBitmap(loadAssetBitmap(colorNames[3]+"_on.png")); templateView.setColor(Color.parseColor("#FF"+colorNames[3]));
            }
        });
        colors[4].setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { colors[selectedColorIndex].setImageBitmap(loadAssetBitmap(colorNames[selectedColorIndex]+".png")); selectedColorIndex = 4;
                colors[4].setImageBitmap(loadAssetBitmap(colorNames[4]+"_on.png")); templateView.setColor(Color.parseColor("#FF"+colorNames[4]));
            }
        });
        
        // Applies the DRAW tool chosen above, which also sets the drawing color from slot 0.
        applyTool(currentTool);

         // Only for a catalog picture, not a reopened drawing, and only above API level 21: a
         // blocking progress dialog is shown and the picture is loaded again two seconds later.
         if (AppState.selectedImagePath.isEmpty() && Build.VERSION.SDK_INT > 21 ) {
             loadProgress = new ProgressDialog(this); loadProgress.setMessage("Loading image...");  loadProgress.setCancelable(false);
             loadProgress.setCanceledOnTouchOutside(false); loadProgress.show();

             // Reload the picture on the UI thread after two seconds
             Thread thread = new Thread(new Runnable()
             {
                 @Override
                 public void run() {
                     try {
                         // The wait runs on a background thread so the UI thread stays free to
                         // draw the progress dialog; if interrupted, loading simply continues
                         // early.
                         Thread.sleep(2000);
                     } catch (InterruptedException e) {
                         e.printStackTrace();
                     }
                     // finishLoading touches views, so it is posted back to the UI thread.
                     ColoringBook.this.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             finishLoading();
                         }
                     });
                 }
             });  thread.start();
         }
    }

    /**
     * Each case sets the view's control type, the matching tool icon and the color of the selected
     * slot; only ZOOM1X hides the undo button. A tool without a case leaves everything unchanged.
     */
    private void applyTool(ColouringBookView.ToolType tool) {  switch(tool)
    {
        case DRAW:  templateView.setControlType(ColouringBookView.ToolType.DRAW); toolButton.setImageResource(R.drawable.button_pencil);
            templateView.setColor(Color.parseColor("#FF"+colorNames[selectedColorIndex])); undoButton.setVisibility(View.VISIBLE); break;
        case ERASE:  templateView.setControlType(ColouringBookView.ToolType.ERASE); toolButton.setImageResource(R.drawable.button_eraser);
            templateView.setColor(Color.parseColor("#FF"+colorNames[selectedColorIndex])); undoButton.setVisibility(View.VISIBLE); break;
        case FILL:  templateView.setControlType(ColouringBookView.ToolType.FILL); toolButton.setImageResource(R.drawable.button_fill);
            undoButton.setVisibility(View.VISIBLE); templateView.setColor(Color.parseColor("#FF"+colorNames[selectedColorIndex])); break;
        case DOTDRAW: templateView.setControlType(ColouringBookView.ToolType.DOTDRAW); toolButton.setImageResource(R.drawable.dotbrush);
            undoButton.setVisibility(View.VISIBLE); templateView.setColor(Color.parseColor("#FF"+colorNames[selectedColorIndex])); break; 
        case WHITEBOARD_MARKER: templateView.setControlType(ColouringBookView.ToolType.WHITEBOARD_MARKER); toolButton.setImageResource(R.drawable.wm);
            undoButton.setVisibility(View.VISIBLE); templateView.setColor(Color.parseColor("#FF"+colorNames[selectedColorIndex])); break; 
        case FELTTIP_MARKER: templateView.setControlType(ColouringBookView.ToolType.FELTTIP_MARKER); toolButton.setImageResource(R.drawable.fm);
            undoButton.setVisibility(View.VISIBLE); templateView.setColor(Color.parseColor("#FF"+colorNames[selectedColorIndex])); break; 
        case AIRBRUSH_MARKER:  templateView.setControlType(ColouringBookView.ToolType.AIRBRUSH_MARKER); toolButton.setImageResource(R.drawable.am);
            undoButton.setVisibility(View.VISIBLE); templateView.setColor(Color.parseColor("#FF"+colorNames[selectedColorIndex])); break;
        case AIRBRUSH_MARKER_2:  templateView.setControlType(ColouringBookView.ToolType.AIRBRUSH_MARKER_2); toolButton.setImageResource(R.drawable.am2);
            undoButton.setVisibility(View.VISIBLE); templateView.setColor(Color.parseColor("#FF"+colorNames[selectedColorIndex])); break;
        case FOUNTAINPEN_MARKER:  templateView.setControlType(ColouringBookView.ToolType.FOUNTAINPEN_MARKER); toolButton.setImageResource(R.drawable.pm);
            undoButton.setVisibility(View.VISIBLE); templateView.setColor(Color.parseColor("#FF"+colorNames[selectedColorIndex])); break;
        case FOUNTAINPEN_MARKER_2:  templateView.setControlType(ColouringBookView.ToolType.FOUNTAINPEN_MARKER_2); toolButton.setImageResource(R.drawable.pm2);
            undoButton.setVisibility(View.VISIBLE); templateView.setColor(Color.parseColor("#FF"+colorNames[selectedColorIndex])); break;
        case ZOOM1X:  templateView.setControlType(ColouringBookView.ToolType.ZOOM1X); toolButton.setImageResource(R.drawable.zoomselect);
            undoButton.setVisibility(View.GONE); templateView.setColor(Color.parseColor("#FF"+colorNames[selectedColorIndex])); break;
    } }

    /**
     * A running fill task is cancelled and FloodFill.running cleared before the view is asked to
     * redraw.
     */
    public void OnUndoButtonClick(View v) { AsyncTask<String, String, String> task = templateView.fillTask; if(task!=null)  { task.cancel(true); FloodFill.running = false; } templateView.redraw(); }

    /**
     * Handles the overlay menu entries by matching their exact text.
     */
    @Override
    public void onItemChosen(String item)
    {

        // Opens dialog 2, the picture picker built in onCreateDialog.
        if (item == "New Image") { showDialog(2); }
        else if(item == "Restart Current Image")
        { runOnUiThread(new Runnable() { @Override public void run() {
            outlineUpperView.setVisibility(View.VISIBLE);outlineView.setVisibility(View.VISIBLE);
            AsyncTask<String, String, String> task = templateView.fillTask;
            if(task!=null)  {  task.cancel(true); FloodFill.running = false; templateView.resetDrawing(); }
            savedBitmap = null; AppState.selectedImagePath = ""; AppState.linkedImagePath = ""; outlineView.setImageBitmap(null); outlineUpperView.setImageBitmap(null); templateView.setBitmap(null); templateView.releaseBitmaps();
            pictureIndex = pictureCatalog.indexOfImage(imageName); reloadPicture(); AppState.nextScreen = "";  } }); }

        else if(item == "Get our other free apps in Google Play") {
            // resolveActivity checks that some app can open the link before starting it;
            // otherwise, and on any exception, only a toast is shown.
            try { String url = getString(R.string.url_link_2); Uri uri = Uri.parse(url); Intent i = new Intent(Intent.ACTION_VIEW, uri);
                if (i.resolveActivity(getPackageManager()) != null) { startActivity(i); } else { Toast.makeText(this, "Browser error", Toast.LENGTH_SHORT).show(); }
            } catch (Exception e1) {  Toast.makeText(this, "Browser error", Toast.LENGTH_SHORT).show();} }

        else if(item == "Show Gallery")
        {
            // Yes saves first and lets SaveTask open GridActivity; No discards the drawing, clears
            // shared state and opens GridActivity at once.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); alertDialog.setMessage("Do you want to save this drawing?");
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which)
            {
                AppState.callerScreen = "ColoringBookGallery";  System.gc();
                new SaveTask(ColoringBook.this, "GridActivity").execute();
            } });

            alertDialog.setNegativeButton("No",new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                // Clears the saved paths and releases every bitmap before finishing, since the
                // static views and bitmaps would otherwise outlive this screen.
                AppState.nextScreen = ""; AppState.selectedImagePath = ""; AppState.linkedImagePath = ""; savedBitmap = null; outlineView.setImageBitmap(null); outlineUpperView.setImageBitmap(null); templateView.setImages(null, null, false);
                templateView.setBitmap(null); templateView.releaseBitmaps(); AppState.callerScreen = "ColoringBookGallery"; System.gc(); Intent intent = new Intent(ColoringBook.this, GridActivity.class);
                startActivity(intent); finish(); overridePendingTransition(0, 0);} });

            Dialog dialog = alertDialog.create(); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.show();
        }
    }

    /**
     * Unlike onItemChosen, these entries are matched with equals against string resources.
     */
    @Override
    public void onOptionChosen(String item)
    {
        if(item.equals(getString(R.string.share))) { shareImage(); }  
        else if(item.equals(getString(R.string.more_apps))) { try
        { String url = getResources().getString(R.string.more_appsLink); Uri uri = Uri.parse(url); Intent i = new Intent(Intent.ACTION_VIEW, uri); 
            if (i.resolveActivity(getPackageManager()) != null) { startActivity(i); } else { Toast.makeText(this, "Browser error", Toast.LENGTH_SHORT).show(); }
        } catch (Exception e1) {  Toast.makeText(this, "Browser error", Toast.LENGTH_SHORT).show(); } }  
        
        else if(item.equals(getString(R.string.link_3))) { try
        { String url = getString(R.string.url_link_3); Uri uri = Uri.parse(url); Intent i = new Intent(Intent.ACTION_VIEW, uri);
            if (i.resolveActivity(getPackageManager()) != null) { startActivity(i); } else { Toast.makeText(this, "Browser error", Toast.LENGTH_SHORT).show(); }
        } catch (Exception e1) { Toast.makeText(this, "Browser error", Toast.LENGTH_SHORT).show(); } }   
        else if(item.equals(getString(R.string.link_4))) { try
        { String url = getString(R.string.url_link_4); Uri uri = Uri.parse(url); Intent i = new Intent(Intent.ACTION_VIEW, uri);
            if (i.resolveActivity(getPackageManager()) != null) { startActivity(i); } else { Toast.makeText(this, "Browser error", Toast.LENGTH_SHORT).show(); }
        } catch (Exception e1) { Toast.makeText(this, "Browser error", Toast.LENGTH_SHORT).show(); } } 
        else if(item.equals(getString(R.string.about_page))) { new AboutDialog(this).show(); } } 

    /**
     * The platform calls this once per id on the first showDialog and reuses the dialog
     * afterwards, so the picker grid and its adapter are built only once per activity.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 1:

                // Maps THIN, NORMAL and THICK to pencil sizes 5, 10 and 15.
                final CharSequence[] items = {"THIN","NORMAL","THICK"}; AlertDialog.Builder builder = new AlertDialog.Builder(this);  builder.setTitle("Pencil Size");
                builder.setItems(items, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int item){
                    if(items[item] == "THIN") templateView.setPencilSize(5); else if(items[item] == "NORMAL") templateView.setPencilSize(10);
                    else if(items[item] == "THICK") templateView.setPencilSize(15);
                } }); dialog = builder.create(); break; 
            case 2: LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.image_select_layout, null); final GridView grid = (GridView)layout.findViewById(R.id.select_gridview);
                dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(grid); 
                grid.setAdapter(new ImageGridAdapter(this)); final Dialog d = dialog;
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                        // The picker is dismissed first; clearing the saved paths then makes
                        // reloadPicture load the chosen catalog picture at that position.
                        d.dismiss(); ColoringBook.this.runOnUiThread(new Runnable() { @Override public void run() {
                        outlineUpperView.setVisibility(View.VISIBLE);outlineView.setVisibility(View.VISIBLE);
                        pictureIndex = position; outlineView.setImageBitmap(null); outlineUpperView.setImageBitmap(null); templateView.setBitmap(null); AppState.selectedImagePath = ""; AppState.linkedImagePath = "";
                        reloadPicture(); AppState.nextScreen = ""; } });
                    }  }); break; }
        return dialog; 
    }

    /**
     * Draws the view into a new screenWidth x screenHeight bitmap in the drawing view's config;
     * reloadPicture hands these captures to the drawing view as its outline layers.
     */
    Bitmap captureBaseLayer(){ Canvas c = new Canvas(); Bitmap b = Bitmap.createBitmap(screenWidth, screenHeight,  ColouringBookView.BITMAP_CONFIG); c.setBitmap(b); outlineView.draw(c); return b; }
    Bitmap captureUpperLayer(){  Canvas c = new Canvas();  Bitmap b = Bitmap.createBitmap(screenWidth, screenHeight,  ColouringBookView.BITMAP_CONFIG); c.setBitmap(b); outlineUpperView.draw(c); return b;}

    /**
     * onPreExecute, doInBackground and onPostExecute run in that order, the first and last on the
     * UI thread; target names the screen to open after a successful save.
     */
    public class SaveTask extends AsyncTask<Void, Void, Void>
    {
        Context context; String target; public SaveTask(Context context, String target) { this.context = context; this.target = target; }

        /**
         * Any exception becomes text in saveError, which onPostExecute tests to choose between
         * navigating and the error toast.
         */
        @Override protected Void doInBackground(Void... params) { try { saveError = ""; saveDrawing(target); } catch (Exception e) { saveError = "" + e; }
            return null;
        }

        /**
         * Navigates only when the save succeeded, no interstitial is still open and
         * navigateAfterAd has not already done it; nextScreen is stored either way so that
         * navigateAfterAd can use it later.
         */
        @Override protected void onPostExecute(Void results) { super.onPostExecute(results);  try { saving = false;

             if ((saveProgress != null) && saveProgress.isShowing())  saveProgress.dismiss();
             if (saveError.isEmpty())
             {
                 // Navigation is left to the interstitial listener while an ad is showing
                 AppState.nextScreen = target; if (adShowing || AppState.navigationDone );
                 else { if (AppState.nextScreen.equalsIgnoreCase("GridActivity"))

                 { Intent intent = new Intent(ColoringBook.this, GridActivity.class); startActivity(intent); finish();
                     // Bitmaps and the outline images are released after the next screen has been
                     // started, so the static references do not keep them alive.
                     overridePendingTransition(0, 0); templateView.releaseBitmaps(); templateView.setBitmap(null); savedBitmap = null; outlineView.setImageBitmap(null); outlineUpperView.setImageBitmap(null);
                     templateView.setImages(null,null, false); }

                else if (AppState.nextScreen.equalsIgnoreCase("WelcomeActivity"))
                { Intent intent = new Intent(ColoringBook.this, WelcomeActivity.class); startActivity(intent); finish();
                    overridePendingTransition(0, 0); AppState.selectedImagePath = "";  AppState.linkedImagePath = "";  templateView.releaseBitmaps(); templateView.setBitmap(null);
                    savedBitmap = null;outlineView.setImageBitmap(null); outlineUpperView.setImageBitmap(null); templateView.setImages(null,null, false); }
                 }
             }

             else { Toast.makeText(getApplicationContext(), "Error found try again",  Toast.LENGTH_LONG).show(); }
        } catch (Exception e) {} }

        /**
         * Runs on the UI thread before the background save. With a loaded interstitial the ad
         * covers the save, and navigateAfterAd takes over when it closes; otherwise a
         * non-cancellable progress dialog is shown.
         */
        @Override protected void onPreExecute()
        {
            super.onPreExecute();  saving = true; saveError = ""; AppState.navigationDone = false;

            if (interstitialAd.isLoaded())  { interstitialAd.show(); adShowing = true; }
            else  {  adShowing = false; saveProgress = new ProgressDialog(context); saveProgress.setMessage("Saving image to ''My Gallery'', please wait...");
                saveProgress.setCancelable(false); saveProgress.show(); } }
    }

    /**
     * Failures to open the asset are only logged; the stream is closed after decoding.
     */
    private Bitmap loadAssetBitmap(String name)
    {
        AssetManager assets = getAssets(); InputStream is = null;  try { is = assets.open(name); } catch (IOException e) { e.printStackTrace(); } Bitmap bitmap = BitmapFactory.decodeStream(is);
        try { if (is != null) is.close(); } catch (IOException e) { e.printStackTrace(); } return bitmap;
    }

    /**
     * Re-reads colors_order from the start on every call, skipping colorIndex lines; the next line
     * plus extra names the asset. Example: index 2 with "_on" loads the third name followed by
     * "_on.png".
     */
    private Bitmap loadColorButtonBitmap(int colorIndex, String extra) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.colors_order)));
        for (int i = 0; i < colorIndex; i++) reader.readLine();
        String name = reader.readLine(); reader.close(); return loadAssetBitmap(name+extra+".png");
    }

    /**
     * Same line lookup as loadColorButtonBitmap, returning the name itself.
     */
    private String readColorName(int colorIndex) throws IOException { BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.colors_order)));
        for (int i = 0; i < colorIndex; i++) reader.readLine();  String name = reader.readLine(); reader.close(); return name; }

    /**
     * Reads the line as six hex digits and adds full alpha; a line "FF0000" becomes "#FFFF0000",
     * opaque red.
     */
    private int readColorHex(int colorIndex) throws IOException {  BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.colors_order)));
        for (int i = 0; i < colorIndex; i++) reader.readLine();  String name = reader.readLine(); reader.close(); return Color.parseColor("#FF"+name);
    }

    /**
     * The result takes the size and config of under; over is drawn unscaled at the origin, so any
     * part beyond under's bounds is cut off.
     */
    private Bitmap combineBitmaps(Bitmap under, Bitmap over)
    {
        Bitmap combinedBitmap = Bitmap.createBitmap(under.getWidth(), under.getHeight(), under.getConfig());
        Canvas canvas = new Canvas(combinedBitmap); canvas.drawBitmap(under, 0, 0, null); canvas.drawBitmap(over, 0, 0, null);
        return combinedBitmap;
    }

    /**
     * Writes two files with the same name: the composite (drawing plus top layer) in the saved
     * folder and the bare drawing layer in the linked folder. It then deletes the pair the drawing
     * was reopened from and asks the media scanner to index the new composite.
     */
    private void saveDrawing(String screen)
    {
        try
        {
            ByteArrayOutputStream baos_img = new ByteArrayOutputStream();

            // The composite is built in memory first; the top layer is savedBitmap when undos were
            // made and one is held, otherwise a fresh capture of the upper outline view.
            if(undoCount>0 && savedBitmap!=null)   combineBitmaps(templateView.getBitmap(), savedBitmap).compress(Bitmap.CompressFormat.PNG, 100, baos_img);
            else  combineBitmaps(templateView.getBitmap(), captureUpperLayer()).compress(Bitmap.CompressFormat.PNG, 100, baos_img);
                
            Bitmap layerBitmap = templateView.getBitmap();
            // Both folders sit in the app-specific external Pictures directory, and are created
            // when missing.
            String path = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+ File.separator+AppState.savedFolderName+ File.separator;
            String layerPath = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+ File.separator+AppState.linkedFolderName+ File.separator;

            if (!(new File(path).exists())) { new File(path).mkdirs(); }
            if (!(new File(layerPath).exists())) {  new File(layerPath).mkdirs();}

            // The picture's name is wrapped between two "im-name" markers so resolveImageNames can
            // recover it with split("im-name")[1]. Example: "..._4_im-namecastleim-name_.png"
            // splits into a prefix, "castle" and "_.png".
            String fileName = "IMGCOLORING" + System.currentTimeMillis() + AppState.fileTag + "_" + pictureIndex +"_im-name"+ imageName + "im-name" +"_";
            
            String path_file = path + fileName + ".png"; Log.e("file_path_before", path_file);
            String layerFilePath = layerPath + fileName + ".png";

            // The layer file is written before the composite; if it throws, the composite is not
            // written.
            File file = new File(path_file); saveBitmapFile(layerBitmap, new File(layerFilePath));

            // The whole PNG buffer is written in one call.
            file.createNewFile(); FileOutputStream out = new FileOutputStream(file); out.write(baos_img.toByteArray()); out.close();

            // When an existing drawing is re-saved, its old gallery file and old layer file are
            // deleted once the new one is written, so a save replaces the entry instead of adding
            // a copy.
            if(!AppState.selectedImagePath.isEmpty()) {
            // Only the files the drawing was reopened from are removed, so re-saving replaces that
            // gallery entry rather than duplicating it.
            File f1 = new File(AppState.selectedImagePath); File f2 = new File(AppState.linkedImagePath); if(f1.exists()) { f1.delete(); } if(f2.exists()) { f2.delete(); }}

            // Makes the new composite visible to apps that read the media index; the completion
            // callback does nothing.
            MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override public void onScanCompleted(String path, Uri uri) { }  });

            // With the paths cleared, a later save from this screen adds a new entry and leaves
            // the one just written in place.
            AppState.selectedImagePath = ""; AppState.linkedImagePath = ""; 
        }
        catch (Exception e) { System.out.println(e.toString()); saveError = "" + e; }
    }

    /**
     * Banner ads are paused, resumed and destroyed together with the activity.
     */
    @Override protected void onPause() { System.out.println("Call on pause"); if (bannerAdView != null) bannerAdView.pause(); super.onPause();  }
    @Override protected void onResume() { System.out.println("call on resume"); if (bannerAdView != null) bannerAdView.resume(); super.onResume();  }
    @Override public void onDestroy() { System.out.println("call on destroy"); if (bannerAdView != null) bannerAdView.destroy(); super.onDestroy(); }

    /**
     * While the palette is open, back closes it and the key is consumed; otherwise default
     * handling runs, which leads to onBackPressed.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) { if (viewMode == 3) { colorsLayout.setVisibility(View.GONE); mainLayout.setVisibility(View.VISIBLE); viewMode = 1; return true; } } return super.onKeyDown(keyCode, event);
    }

    // Called when the interstitial closes: waits for a running save or goes to the requested screen
    public void navigateAfterAd() {

        // If the ad closes while the save is still running, only a progress dialog is shown.
        // adShowing is cleared, so the save's onPostExecute changes the screen.
        if (saving) {  adShowing = false; if (saveError.isEmpty())
        { saveProgress = new ProgressDialog(ColoringBook.this); saveProgress.setMessage("Saving image...");
            saveProgress.setCancelable(false); saveProgress.show(); }
        }

        else {  adShowing = false; if (AppState.nextScreen.equalsIgnoreCase("GridActivity"))
        { AppState.navigationDone = true; templateView.releaseBitmaps(); templateView.setBitmap(null); savedBitmap = null; outlineView.setImageBitmap(null);
            outlineUpperView.setImageBitmap(null); templateView.setImages(null,null, false); AppState.nextScreen = ""; Intent intent = new Intent(this, GridActivity.class);
            startActivity(intent); finish();  overridePendingTransition(0, 0); }

        else if (AppState.nextScreen.equalsIgnoreCase("WelcomeActivity"))
        {   AppState.navigationDone = true; templateView.releaseBitmaps(); templateView.setBitmap(null);  AppState.nextScreen = ""; AppState.selectedImagePath = "";
            AppState.linkedImagePath = ""; savedBitmap = null; outlineView.setImageBitmap(null); outlineUpperView.setImageBitmap(null); templateView.setImages(null,null, false);
            Intent intent = new Intent(this, WelcomeActivity.class); startActivity(intent); finish(); overridePendingTransition(0, 0);
        }
        }}

    /**
     * Hands the drawing view to the platform's retained-instance mechanism; this file does not
     * read it back.
     */
    @Override @Deprecated public Object onRetainNonConfigurationInstance() { return templateView; } 

    /**
     * Leaving needs a confirmation; Yes clears the saved paths and all static bitmaps, then
     * returns to WelcomeActivity without a transition animation.
     */
    @Override public void onBackPressed() {  new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Exit?").setMessage("Are you sure you want to exit?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialog, int which)
                { AppState.nextScreen = "";  AppState.selectedImagePath = "";  AppState.linkedImagePath = "";  savedBitmap = null;
                    outlineView.setImageBitmap(null); outlineUpperView.setImageBitmap(null); templateView.setImages(null,null, false); templateView.setBitmap(null); templateView.releaseBitmaps();
                    startActivity(new Intent(ColoringBook.this, WelcomeActivity.class)); ColoringBook.this.finish(); overridePendingTransition(0, 0); }
            }).setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialog, int which) { } }).show(); }

    @Override
    public void onPenSettingsChanged(float brushSize, ColouringBookView.ToolType tool)
    {
        // The size is set before applyTool, which then sets control type, icon and color for the
        // chosen tool.
        templateView.setPencilSize(brushSize); applyTool(tool);
    }

    /**
     * Opens the platform options menu.
     */
    public void OnMenuButtonClick(View v) { openOptionsMenu(); }

    private void loadInterstitialRequest()
    {
        final AdRequest ad_request = new AdRequest.Builder().build(); interstitialAd.loadAd(ad_request);
    }

    /**
     * The interstitial is created and loaded when the activity starts so it can be ready by the
     * first save; among its callbacks only onAdClosed does work, handing over to navigateAfterAd.
     */
    public void setupInterstitialAd()
    {
        interstitialAd = new InterstitialAd(this); interstitialAd.setAdUnitId(getString(R.string.interstitial_ads_id));

        interstitialAd.setAdListener(new AdListener() {
            @Override public void onAdFailedToLoad(LoadAdError error) { super.onAdFailedToLoad(error); }
            @Override public void onAdClosed() { navigateAfterAd(); }
            @Override public void onAdOpened() { super.onAdOpened(); }
            @Override public void onAdLoaded() { super.onAdLoaded(); }
        });

        loadInterstitialRequest();
    }

    /**
     * In onCreate the container is not laid out yet, so its width is 0 and the display width is
     * used. Pixels become density-independent units; for example 1080 px at density 2.625 gives
     * 411.
     */
    private AdSize computeAdSize()
    {
        Display display = getWindowManager().getDefaultDisplay(); DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics); float density = outMetrics.density; float widthPixels = adContainer.getWidth();

        if(widthPixels == 0)  widthPixels = outMetrics.widthPixels;
        int adWidth = (int) (widthPixels / density)  ;  return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The ad unit and the size computed in onCreate must be set before loadAd.
     */
    public void updateBannerAd()
    {
        bannerAdView.setAdUnitId(getString(R.string.banner_ads_id)); bannerAdView.setAdSize(adSize);
        final AdRequest adRequest = new AdRequest.Builder().build(); bannerAdView.loadAd(adRequest);
    }

    /**
     * Runs on the UI thread after the two-second delay: dismisses the progress dialog, cancels any
     * running fill, clears the layers and loads the picture again.
     */
    public void finishLoading() { if (loadProgress != null && loadProgress.isShowing() ) loadProgress.dismiss(); outlineUpperView.setVisibility(View.VISIBLE);
        outlineView.setVisibility(View.VISIBLE); AsyncTask<String, String, String> task = templateView.fillTask;
        if(task!=null)  { task.cancel(true); FloodFill.running = false; templateView.resetDrawing(); } savedBitmap = null; outlineView.setImageBitmap(null); outlineUpperView.setImageBitmap(null);
        templateView.setBitmap(null); templateView.releaseBitmaps(); reloadPicture(); }

    /**
     * This activity asks for sensor portrait, so a landscape change is answered by requesting
     * portrait again.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) { case Configuration.ORIENTATION_LANDSCAPE: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            break; } }

    /**
     * An existing file is deleted first. PNG is lossless, so the quality value 100 has no effect.
     * Errors are printed and rethrown so saveDrawing's catch records them in saveError.
     */
    private static void saveBitmapFile(Bitmap bitmap, File file) throws IOException
    {
        if (file.exists()) {   file.delete();  }

        try  { FileOutputStream out = new FileOutputStream(file); bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush(); out.close(); } catch (Exception e)  { e.printStackTrace(); throw e; }
    }

    /**
     * Detaches the background drawable's callback so it no longer references the view, then
     * repeats this for every child and empties view groups; for the outline image views only their
     * own background is touched.
     */
    private static void recycleView(View v) {

        if(v.getBackground()!=null) v.getBackground().setCallback(null);
        if((BitmapDrawable) v.getBackground()!=null&& Build.VERSION.SDK_INT<16) v.setBackgroundDrawable(null);
        if (v instanceof ViewGroup) { for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)  recycleView(((ViewGroup) v).getChildAt(i));
            ((ViewGroup) v).removeAllViews(); }  System.gc();
    }

    /**
     * Picks the picture name from one of three sources: the catalog entry at pictureIndex when
     * nothing was reopened; a reopened file whose path contains fileTag, taking the name between
     * the "im-name" markers and looking its index up again; or the catalog's other name list
     * otherwise.
     */
    public void resolveImageNames()
    {
        if (AppState.selectedImagePath.isEmpty())imageName = pictureCatalog.getImageName(pictureIndex);
        else if (AppState.selectedImagePath.contains(AppState.fileTag)) {
            Log.e("file_path_after", AppState.selectedImagePath); imageName = AppState.selectedImagePath.split("im-name")[1];
            pictureIndex = pictureCatalog.indexOfImage(imageName); }
        else imageName = pictureCatalog.getVsdName(pictureIndex);

        // The lower outline uses "<name>_map" and the upper one "<name>"; getIdentifier returns 0
        // when a drawable of that name does not exist.
        outlineResId = getResources().getIdentifier(imageName + "_map", "drawable", "com.miritor.princesscoloringgame");
        upperOutlineResId = getResources().getIdentifier(imageName, "drawable", "com.miritor.princesscoloringgame");
    }

    /**
     * Cancels a running fill, releases the old outline and drawing bitmaps and resets undoCount
     * before resolving the new picture, so nothing from the previous picture carries over.
     */
    private void reloadPicture() { undoCount = 0; AsyncTask<String, String, String> task = templateView.fillTask;
        if(task!=null) { task.cancel(true); FloodFill.running = false; } WelcomeActivity.forceGc(); recycleView(outlineView);
        recycleView(outlineUpperView); templateView.releaseBitmaps(); savedBitmap = null; resolveImageNames();
        if (!(AppState.selectedImagePath.isEmpty()))
        { Bitmap bitmap = decodeSampledResource(getResources(), outlineResId, 300, 300);  Bitmap upperBitmap =  decodeSampledResource(getResources(), upperOutlineResId, 300, 300);
            outlineView.setImageBitmap(bitmap); outlineUpperView.setImageBitmap(upperBitmap); BitmapFactory.Options options = new BitmapFactory.Options();
            // A reopened drawing continues from its saved layer file, decoded in ARGB_8888; the
            // drawing view is not reset in this branch.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888; Bitmap layerBitmap = BitmapFactory.decodeFile(AppState.linkedImagePath, options); templateView.setBitmap(layerBitmap); }

        else
        { Bitmap bitmap = decodeSampledResource(getResources(), outlineResId, 300, 300); outlineView.setImageBitmap(bitmap); Bitmap upperBitmap = decodeSampledResource(getResources(), upperOutlineResId, 300, 300);
            // For a catalog picture the outlines are first set on the image views, then captured
            // at screen size and handed to the drawing view, which is reset to a blank drawing.
            outlineUpperView.setImageBitmap(upperBitmap); templateView.setImages(captureBaseLayer(), captureUpperLayer(), true);  templateView.resetDrawing(); }

        // The sound name depends on the same source that resolveImageNames chose. On any lookup
        // failure soundName stays "", which is not "none", so the sound button is kept.
        String soundName = ""; try { if(AppState.selectedImagePath.contains(AppState.fileTag)) { soundName = pictureCatalog.getImageDetail(pictureIndex); }
            else if (!(AppState.selectedImagePath.isEmpty())) { soundName = pictureCatalog.getVsdDetail(pictureIndex); } else { soundName = pictureCatalog.getImageDetail(pictureIndex); } } catch (Exception e) { }
        if (soundName.equals("none")) { soundButton.setVisibility(View.GONE); soundResId = -1; }
        else  {   soundResId = getResources().getIdentifier(soundName, "raw", "com.miritor.princesscoloringgame");
            if (soundEnabled) soundButton.setVisibility(View.VISIBLE);
        } }
    /**
     * Writes the composite to the root of external storage, built the same way saveDrawing builds
     * it, then offers it through the system share chooser; on any write failure it shows a toast
     * and returns before sharing.
     */
    private void shareImage()
    {
        File file = null;

        try
        {
            String path = Environment.getExternalStorageDirectory().toString(); OutputStream fOut = null; file = new File(path, "SharedColoringBookImage.jpg"); fOut = new FileOutputStream(file);

            if(undoCount>0 && savedBitmap!=null) {  combineBitmaps(templateView.getBitmap(), savedBitmap).compress(Bitmap.CompressFormat.PNG, 100, fOut); }
            else { combineBitmaps(templateView.getBitmap(), captureUpperLayer()).compress(Bitmap.CompressFormat.PNG, 100, fOut); }

            fOut.flush(); fOut.close();
        }

        catch (Exception e) {  System.out.println(e.toString()); Toast.makeText(getApplicationContext(), "Error found try again",  Toast.LENGTH_LONG).show(); return; }
        // The second setType replaces the first, so the intent is sent as image/png.
        Intent shareIntent = new Intent(Intent.ACTION_SEND); shareIntent.setType("plain/text");  shareIntent.setType("image/png");
        // Above API level 23, file URIs passed to other apps are refused, so a content URI from
        // the FileProvider authority is used instead.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT > 23 ? FileProvider.getUriForFile(this, "com.miritor.princesscoloringgame.provider",file) : Uri.fromFile(file));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "See My Coloring Page!");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Made with: Princess Coloring for Girls\n\nhttp://play.google.com/store/apps/details?id=com.miritor.princesscoloringgame");
        startActivity(Intent.createChooser(shareIntent, "Share your drawing using: "));
    }
}

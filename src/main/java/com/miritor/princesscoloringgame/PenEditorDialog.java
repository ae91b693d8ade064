/*
 * Lets the user pick a drawing tool and a pen size, keeps the choice in the
 * PenEditorDialogSharePref preferences and reports it through the context's PenEditorListener.
 * onCreate looks up the views, restores the stored ControlType, RadioFlag, RadioPosition, PenSize
 * and ZoomFlag, and then wires the listeners. A tool tap records a ToolType name in
 * ChangeControlType and highlights that tool's row. The size comes from five preset radios or from
 * the seek bar at a tenth of its progress. saveSettings writes every value back with commit and
 * then calls onPenSettingsChanged, and userChangedSize decides whether a tool tap saves and closes
 * at once or waits for OK.
 */
package com.miritor.princesscoloringgame;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class PenEditorDialog extends Dialog implements OnClickListener
{
	
	/**
	 * Static, so all instances share one preferences handle and editor, and each onCreate reopens
	 * them. Mode 0 is Context.MODE_PRIVATE.
	 */
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;
	static int prefsMode = 0;

	private static final String TAG = PenEditorDialog.class.getSimpleName();

	private PenEditorListener listener;

	/**
	 * onCreate replaces this default with the stored PenSize; the radios and the seek bar change
	 * it after that.
	 */
	public float penSize = 10f;

	//Pen,fill related
	private ImageView eraserRadio;
	private ImageView fillRadio;
	private ImageView penRadio;
	private ImageView dotBrushRadio;
	private ImageView airbrushMarkerRadio;
	private ImageView airbrushMarkerRadio2;
	private ImageView whiteboardMarkerRadio;
	private ImageView fountainPenMarkerRadio;
	private ImageView fountainPenMarkerRadio2;
	private ImageView feltTipMarkerRadio;

	//Pen size related
	private RadioButton radioSizeOne;
	private RadioButton radioSizeTwo;
	private RadioButton radioSizeThree;
	private RadioButton radioSizeFour;
	private RadioButton radioSizeFive;
	private Button btnCancel;
	private Button btnOk;
	private CheckBox ZoomCheckBox;
	private TextView penSizeLabel;
	private SeekBar penSizeBar;

	private LinearLayout eraserLayout;
	private LinearLayout fillLayout;
	private LinearLayout penLayout;
	private LinearLayout dotBrushLayout;
	private LinearLayout airbrushLayout;
	private LinearLayout airbrushLayout2;
	private LinearLayout whiteboardLayout;
	private LinearLayout fountainPenLayout;
	private LinearLayout fountainPenLayout2;
	private LinearLayout feltTipLayout;

	/**
	 * Set by the seek bar or a size radio. Once it is true, tapping a tool only moves the
	 * highlight, and settings are saved only through OK.
	 */
	private boolean userChangedSize = false;

	private Context context;

	/**
	 * Holds the name of a ColouringBookView.ToolType constant and is stored as ControlType;
	 * saveSettings passes it to valueOf, so it must hold a valid constant name, and null would
	 * throw.
	 */
	private String ChangeControlType;
	/**
	 * True when the size came from a preset radio and false once the seek bar moves; it is stored
	 * as RadioFlag and decides how onCreate restores the size.
	 */
	private boolean ChangeRadioFlag;
	/**
	 * Preset index from 1 to 5, stored as RadioPosition; it stays 0 until a preset is applied.
	 */
	private int ChangeRadioPosition;

	public PenEditorDialog(Context c)
	{
		super(c);
		context = c;
		// The context must implement PenEditorListener, or this cast throws ClassCastException.
		listener = (PenEditorListener) context;
	}

	/**
	 * Does the same highlight-and-record step as the tool taps in onClick, but takes a ToolType
	 * instead of a view id. onCreate uses it to restore the stored tool, after the layouts have
	 * been looked up. ZOOM1X clears every highlight and highlights none.
	 */
	private void selectTool(ColouringBookView.ToolType toolType)
	{
		switch (toolType)
		{
			case ZOOM1X :
				clearToolHighlights();
				ChangeControlType = ColouringBookView.ToolType.ZOOM1X.toString();
				break;

			case FILL :
				clearToolHighlights();
				fillLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.FILL.toString();
				break;

			case DRAW :
				clearToolHighlights();
				penLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.DRAW.toString();
				break;

			case DOTDRAW :
				clearToolHighlights();
				dotBrushLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.DOTDRAW.toString();
				break;

			case ERASE :
				clearToolHighlights();
				eraserLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.ERASE.toString();
				break;

			case AIRBRUSH_MARKER :
				clearToolHighlights();
				airbrushLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.AIRBRUSH_MARKER.toString();
				break;

			case AIRBRUSH_MARKER_2 :
				clearToolHighlights();
				airbrushLayout2.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.AIRBRUSH_MARKER_2.toString();
				break;

			case WHITEBOARD_MARKER :
				clearToolHighlights();
				whiteboardLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.WHITEBOARD_MARKER.toString();
				break;

			case FOUNTAINPEN_MARKER :
				clearToolHighlights();
				fountainPenLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.FOUNTAINPEN_MARKER.toString();
				break;

			case FOUNTAINPEN_MARKER_2 :
				clearToolHighlights();
				fountainPenLayout2.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.FOUNTAINPEN_MARKER_2.toString();
				break;

			case FELTTIP_MARKER :
				clearToolHighlights();
				feltTipLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.FELTTIP_MARKER.toString();
				break;

			default :
				break;
		}
	}

	private void applyAndDismiss()
	{
		// A tool tap saves and closes the dialog at once only while no size control has been
		// touched; after that, the dialog stays open until OK or Cancel.
		if (!userChangedSize)
		{
			saveSettings();

			dismiss();
		}
	}

	/**
	 * Saves the tool type and pen size, and sends
	 * the new settings via the listener
	 */
	private void saveSettings()
	{
		// A checked preset overrides whatever penSize holds; for example, the third radio forces
		// 10f and RadioPosition 3. After a seek-bar change no radio is checked, so the seek value
		// is kept.
		if (radioSizeOne.isChecked() || radioSizeTwo.isChecked() || radioSizeThree.isChecked() || radioSizeFour.isChecked()
				|| radioSizeFive.isChecked())
		{
			updatePenSizeFromRadio();
		}

		// put values in SharedPreferences
		prefsEditor.putString("ControlType", ChangeControlType);
		prefsEditor.putBoolean("RadioFlag", ChangeRadioFlag);
		prefsEditor.putInt("RadioPosition", ChangeRadioPosition);
		prefsEditor.putFloat("PenSize", getPenSize());
		prefsEditor.putBoolean("ZoomFlag", ZoomCheckBox.isChecked());
		// commit writes synchronously, before the listener hears of the change.
		prefsEditor.commit();

		// The listener receives the same size and tool that were just stored.
		listener.onPenSettingsChanged(getPenSize(), ColouringBookView.ToolType.valueOf(ChangeControlType));
	}

	/**
	 * Removes all tool layout highlights
	 */
	private void clearToolHighlights()
	{
		// Resets all ten tool rows to white, so that once the caller sets the selected background,
		// only one row is highlighted.
		eraserLayout.setBackgroundColor(Color.WHITE);
		fillLayout.setBackgroundColor(Color.WHITE);
		penLayout.setBackgroundColor(Color.WHITE);
		dotBrushLayout.setBackgroundColor(Color.WHITE);
		airbrushLayout.setBackgroundColor(Color.WHITE);
		airbrushLayout2.setBackgroundColor(Color.WHITE);
		whiteboardLayout.setBackgroundColor(Color.WHITE);
		fountainPenLayout.setBackgroundColor(Color.WHITE);
		fountainPenLayout2.setBackgroundColor(Color.WHITE);
		feltTipLayout.setBackgroundColor(Color.WHITE);
	}

	/**
	 * Set the pen size depending on which radio is checked
	 */
	private void updatePenSizeFromRadio()
	{
		// Sizes are 2f, 5f, 10f, 20f and 30f for radios one to five. The checks are independent
		// and run in order, so if several were checked, the last checked one would set the size.
		if (radioSizeOne.isChecked())
		{
			penSize = 2f;
			ChangeRadioPosition = 1;
		}
		if (radioSizeTwo.isChecked())
		{
			penSize = 5f;
			ChangeRadioPosition = 2;
		}
		if (radioSizeThree.isChecked())
		{
			penSize = 10f;
			ChangeRadioPosition = 3;
		}
		if (radioSizeFour.isChecked())
		{
			penSize = 20f;
			ChangeRadioPosition = 4;
		}
		if (radioSizeFive.isChecked())
		{
			penSize = 30f;
			ChangeRadioPosition = 5;
		}

		// Set without checking; saveSettings calls this only after finding a checked radio, and
		// the size listener calls it on a radio click.
		ChangeRadioFlag = true;
	}

	/**
	 * Set the user-chosen pen size to the updated value
	 * 
	 * @param size
	 *            The user-chosen value
	 */
	public void setPenSize(float size)
	{
		penSize = size;
	}

	/**
	 * Gets the user chosen pen size
	 * 
	 * @return float - The pen size value
	 */
	public float getPenSize()
	{
		return penSize;
	}

	/**
	 * Make sure none of the Radio Buttons are checked.
	 */
	public void uncheckPenSizeRadios()
	{
		Log.d(TAG, "setOnPenSizeUncheck() : ");
		// With every radio cleared, saveSettings skips the preset path and keeps the seek-bar
		// size.
		radioSizeOne.setChecked(false);
		radioSizeTwo.setChecked(false);
		radioSizeThree.setChecked(false);
		radioSizeFour.setChecked(false);
		radioSizeFive.setChecked(false);
	}

	@Override
	public void onClick(View view)
	{
		Log.d(TAG, "onClick");

		// Each tool image maps to one ToolType name and one row highlight; an unknown id returns
		// at once without closing.
		switch (view.getId())
		{
			case R.id.pe_IvDotBrush :
				clearToolHighlights();
				dotBrushLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.DOTDRAW.toString();
				break;

			case R.id.pe_IvAm :
				clearToolHighlights();
				airbrushLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.AIRBRUSH_MARKER.toString();
				break;

			case R.id.pe_IvAm2 :
				clearToolHighlights();
				airbrushLayout2.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.AIRBRUSH_MARKER_2.toString();
				break;

			case R.id.pe_IvWm :
				clearToolHighlights();
				whiteboardLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.WHITEBOARD_MARKER.toString();
				break;

			case R.id.pe_IvPm :
				clearToolHighlights();
				fountainPenLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.FOUNTAINPEN_MARKER.toString();
				break;

			case R.id.pe_IvPm2 :
				clearToolHighlights();
				fountainPenLayout2.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.FOUNTAINPEN_MARKER_2.toString();
				break;

			case R.id.pe_IvFm :
				clearToolHighlights();
				feltTipLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.FELTTIP_MARKER.toString();
				break;

			case R.id.pe_IvPencil :
				clearToolHighlights();
				penLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.DRAW.toString();
				break;

			case R.id.pe_IvEraser :
				Log.d(TAG, "onClick pe_IvEraser");

				clearToolHighlights();
				eraserLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.ERASE.toString();
				break;

			case R.id.pe_IvFill :
				clearToolHighlights();
				fillLayout.setBackgroundResource(R.drawable.selected);
				ChangeControlType = ColouringBookView.ToolType.FILL.toString();
				break;

			// Cancel saves nothing, but values already changed in memory, such as penSize and
			// ChangeControlType, stay on this instance.
			case R.id.pe_btn_cancel :
				break;

			case R.id.pe_btn_ok :
				saveSettings();
				break;

			default :
				return;
		}

		// OK and Cancel always close the dialog; a tool tap closes it only through
		// applyAndDismiss.
		if (view.getId() == R.id.pe_btn_cancel || view.getId() == R.id.pe_btn_ok)
		{
			dismiss();
		}
		else
		{
			applyAndDismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate(_)");

		context = getContext();
		// Preferences have to be open before the restore steps below read them.
		prefs = context.getSharedPreferences("PenEditorDialogSharePref", prefsMode);
		prefsEditor = prefs.edit();

		// This must come before setContentView, since window features cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pen_editor);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

		//Tool layouts
		eraserLayout = (LinearLayout) findViewById(R.id.pe_LlEraser);
		fillLayout = (LinearLayout) findViewById(R.id.pe_LlFill);
		penLayout = (LinearLayout) findViewById(R.id.pe_LlPencil);
		dotBrushLayout = (LinearLayout) findViewById(R.id.pe_LlDotBrush);
		airbrushLayout = (LinearLayout) findViewById(R.id.pe_LlAm);
		// The two airbrush rows and the second fountain-pen row are hidden but keep their space in
		// the layout; their images still get click listeners below.
		airbrushLayout.setVisibility(View.INVISIBLE);
		airbrushLayout2 = (LinearLayout) findViewById(R.id.pe_LlAm2);
		airbrushLayout2.setVisibility(View.INVISIBLE);
		whiteboardLayout = (LinearLayout) findViewById(R.id.pe_LlWm);
		fountainPenLayout = (LinearLayout) findViewById(R.id.pe_LlPm);
		fountainPenLayout2 = (LinearLayout) findViewById(R.id.pe_LlPm2);
		fountainPenLayout2.setVisibility(View.INVISIBLE);
		feltTipLayout = (LinearLayout) findViewById(R.id.pe_LlFm);

		//Tool options
		eraserRadio = (ImageView) findViewById(R.id.pe_IvEraser);
		fillRadio = (ImageView) findViewById(R.id.pe_IvFill);
		penRadio = (ImageView) findViewById(R.id.pe_IvPencil);
		dotBrushRadio = (ImageView) findViewById(R.id.pe_IvDotBrush);
		airbrushMarkerRadio = (ImageView) findViewById(R.id.pe_IvAm);
		airbrushMarkerRadio2 = (ImageView) findViewById(R.id.pe_IvAm2);
		whiteboardMarkerRadio = (ImageView) findViewById(R.id.pe_IvWm);
		fountainPenMarkerRadio = (ImageView) findViewById(R.id.pe_IvPm);
		fountainPenMarkerRadio2 = (ImageView) findViewById(R.id.pe_IvPm2);
		feltTipMarkerRadio = (ImageView) findViewById(R.id.pe_IvFm);

		radioSizeOne = (RadioButton) findViewById(R.id.pe_radioSize_1);
		radioSizeTwo = (RadioButton) findViewById(R.id.pe_radioSize_2);
		radioSizeThree = (RadioButton) findViewById(R.id.pe_radioSize_3);
		radioSizeFour = (RadioButton) findViewById(R.id.pe_radioSize_4);
		radioSizeFive = (RadioButton) findViewById(R.id.pe_radioSize_5);
		btnCancel = (Button) findViewById(R.id.pe_btn_cancel);
		btnOk = (Button) findViewById(R.id.pe_btn_ok);
		penSizeLabel = (TextView) findViewById(R.id.pe_tv_pensize);
		ZoomCheckBox = (CheckBox) findViewById(R.id.pe_ChkZoomSelect);

		radioSizeOne.setOnClickListener(new PenSizeClickListener());
		radioSizeTwo.setOnClickListener(new PenSizeClickListener());
		radioSizeThree.setOnClickListener(new PenSizeClickListener());
		radioSizeFour.setOnClickListener(new PenSizeClickListener());
		radioSizeFive.setOnClickListener(new PenSizeClickListener());

		Log.d(TAG, "PEN_SIZE : " + prefs.getFloat("PenSize", 0f));
		Log.d(TAG, "CONTROL_TYPE : " + prefs.getString("ControlType", ""));

		penSizeBar = (SeekBar) findViewById(R.id.pe_SeekBar);

		// A missing or empty ControlType falls back to FILL; any other stored value must name a
		// ToolType constant, or valueOf throws IllegalArgumentException.
		selectTool(TextUtils.isEmpty(prefs.getString("ControlType", "")) ? ColouringBookView.ToolType.FILL : ColouringBookView.ToolType.valueOf(prefs.getString(
				"ControlType", "")));

		ZoomCheckBox.setChecked(prefs.getBoolean("ZoomFlag", false));

		// A stored preset restores the matching radio and hides the seek-bar thumb; a
		// RadioPosition outside 1 to 5 checks no radio.
		if (prefs.getBoolean("RadioFlag", false))
		{
			switch (prefs.getInt("RadioPosition", 0))
			{
				case 1 :
					radioSizeOne.setChecked(true);
					break;

				case 2 :
					radioSizeTwo.setChecked(true);
					break;

				case 3 :
					radioSizeThree.setChecked(true);
					break;

				case 4 :
					radioSizeFour.setChecked(true);
					break;

				case 5 :
					radioSizeFive.setChecked(true);
					break;
			}

			penSizeBar.setThumb(null);
		}
		else
		{
			// Seek progress counts tenths of the size, so a stored 12.5 becomes progress 125.
			penSizeBar.setProgress((int) (prefs.getFloat("PenSize", 0f) * 10));
		}

		// If nothing has been stored yet this gives 0f, which replaces the field's 10f default.
		setPenSize(prefs.getFloat("PenSize", 0f));

		penSizeLabel.setText(String.valueOf(prefs.getFloat("PenSize", 0f)));

		// Registered only after the restore above, so setProgress during restore does not fire it,
		// set userChangedSize or uncheck the radios.
		penSizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// A preset hides the thumb with setThumb(null), so moving the bar puts it back.
				Drawable thumb = getContext().getResources().getDrawable(R.drawable.bar);
				penSizeBar.setThumb(thumb);
				userChangedSize = true;

				//Clamp the progress to 2..300, i.e. a pen size of 0.2..30
				int clampedProgress = 300;
				// clampedProgress starts at 300, so progress above 300 passes neither test and
				// stays 300. For example, 150 gives 15.0, 0 gives 0.2 and 350 gives 30.0.
				if (progress >= 2 && progress <= 300)
				{
					clampedProgress = progress;
				}
				else if (progress < 2)
				{
					clampedProgress = 2;
				}
				float sbValue = clampedProgress / 10f;

				// Dropping the preset here makes saveSettings keep the seek value instead of a
				// radio size.
				if (radioSizeOne.isChecked() || radioSizeTwo.isChecked() || radioSizeThree.isChecked() || radioSizeFour.isChecked()
						|| radioSizeFive.isChecked())
				{
					//Make sure none of the Radio Buttons are checked
					uncheckPenSizeRadios();
					ChangeRadioFlag = false;
				}

				Log.d(TAG, "Seek Bar Value : " + sbValue);

				setPenSize(sbValue);

				//Update the label with the user's choice
				penSizeLabel.setText(String.valueOf(getPenSize()));
			}
		});

		// This dialog's onClick handles both buttons and every tool image, routing by view id.
		btnCancel.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		eraserRadio.setOnClickListener(this);
		fillRadio.setOnClickListener(this);
		penRadio.setOnClickListener(this);
		dotBrushRadio.setOnClickListener(this);
		airbrushMarkerRadio.setOnClickListener(this);
		airbrushMarkerRadio2.setOnClickListener(this);
		whiteboardMarkerRadio.setOnClickListener(this);
		fountainPenMarkerRadio.setOnClickListener(this);
		fountainPenMarkerRadio2.setOnClickListener(this);
		feltTipMarkerRadio.setOnClickListener(this);
	}

	public interface PenEditorListener
	{
		void onPenSettingsChanged(float penSize, ColouringBookView.ToolType toolType);
	}

	 /**
	  * One instance per size radio; a click applies the preset and updates the label at once,
	  * without saving.
	  */
	 class PenSizeClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Log.d(TAG, "PenSizeCheckChange() : ");
			updatePenSizeFromRadio();

			// The thumb stays hidden while a preset sets the size, and onProgressChanged brings it
			// back.
			penSizeBar.setThumb(null);

			//Update the label with the user's choice
			penSizeLabel.setText(String.valueOf(getPenSize()));

			// From now on tool taps no longer close the dialog, and OK is needed to save.
			userChangedSize = true;
		}
	}
}

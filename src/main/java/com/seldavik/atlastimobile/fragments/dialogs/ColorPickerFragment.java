/*
 * Shows a dialog of colour buttons and reports the chosen colour, with its code, to a
 * ColorPickerListener. Eight buttons share one click handler, which reads the colour from the
 * clicked button's tag, calls the listener and then dismisses the dialog. newInstance sets the
 * code and listener; only the code is saved across recreation.
 */
package com.seldavik.atlastimobile.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Code;

public class ColorPickerFragment extends DialogFragment {
	public static final String FRAGMENT_TAG = "color_picker_fragment";

	ColorPickerListener listener;

	/**
	 * Handed back unchanged with the colour, so the listener knows which code the colour is for.
	 */
	Code c;

	public static ColorPickerFragment newInstance(Code c,
			ColorPickerListener listener) {
		ColorPickerFragment f = new ColorPickerFragment();
		f.c = c;
		f.listener = listener;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation, the code comes from the saved state and the listener can only be the
		// hosting activity. A picker without a code belongs to the add-codes dialog, whose
		// listener cannot be restored; it is dismissed, as it is when the activity does not
		// implement the interface.
		if (savedInstanceState != null) {
			c = savedInstanceState.getParcelable("atlas_code");
			if (c != null && getActivity() instanceof ColorPickerListener) {
				listener = (ColorPickerListener) getActivity();
			} else {
				dismiss();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("atlas_code", c);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_color_picker, container,
				false);

		if (getDialog() != null) {
			getDialog().setTitle("Pick a color");
		}

		Button color1 = (Button) v.findViewById(R.id.color_1);
		Button color3 = (Button) v.findViewById(R.id.color_3);
		Button color4 = (Button) v.findViewById(R.id.color_4);
		Button color5 = (Button) v.findViewById(R.id.color_5);
		Button color6 = (Button) v.findViewById(R.id.color_6);
		Button color7 = (Button) v.findViewById(R.id.color_7);
		Button color8 = (Button) v.findViewById(R.id.color_8);
		Button color9 = (Button) v.findViewById(R.id.color_9);

		// The colour comes from the view tag, which must be a hexadecimal String, not from the
		// button's own identity.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is parsed as a long because an ARGB value with a high alpha byte, such
				// as "FF336699", is larger than Integer.MAX_VALUE and would fail Integer.parseInt.
				// The cast keeps the low 32 bits, giving the int 0xFF336699.
				long color = Long.parseLong((String) v.getTag(), 16);
				listener.onColorPicked((int) color, c);
				getDialog().dismiss();
			}
		};

		color1.setOnClickListener(clickListener);
		color3.setOnClickListener(clickListener);
		color4.setOnClickListener(clickListener);
		color5.setOnClickListener(clickListener);
		color6.setOnClickListener(clickListener);
		color7.setOnClickListener(clickListener);
		color8.setOnClickListener(clickListener);
		color9.setOnClickListener(clickListener);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getDialog() != null) {
			// Touching outside closes the picker, whereas the add-document dialog turns this off.
			getDialog().setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * Receives the picked colour as an ARGB int together with the code it was picked for.
	 */
	public interface ColorPickerListener {
		public void onColorPicked(int newColor, Code c);
	}
}

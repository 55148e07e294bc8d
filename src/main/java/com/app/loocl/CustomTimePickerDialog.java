package com.app.loocl;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The time picker of the deal forms (start and end time of a deal).
 */
public class CustomTimePickerDialog extends TimePickerDialog {

	public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay,
			int minute, boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
	}
}

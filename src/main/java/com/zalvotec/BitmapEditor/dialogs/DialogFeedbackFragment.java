/*
 * Builds and shows a star-rating dialog from a static method rather than through the fragment
 * lifecycle. The rating bar starts at the rating stored in the default shared preferences.
 * Choosing five stars by hand opens the store listing, and if no comment has been typed it also
 * saves the rating and hides the dialog. Submit saves the rounded rating and opens an email
 * chooser: the subject carries the rating out of five and the body carries the comment. Each step
 * is reported through sendEvent.
 */
package com.zalvotec.BitmapEditor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.helpers.AMH;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.utils.BEA;

public class DialogFeedbackFragment extends DialogFragment
{

	/**
	 * The views, preferences and listeners are all local captures, so each call builds a new
	 * dialog and keeps nothing on a fragment instance.
	 */
	public static void show(final Activity activity)
	{

		sendEvent("opened dialog");

		final Resources res = activity.getResources();

		final SharedPreferences settings =
			PreferenceManager.getDefaultSharedPreferences(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_feedback, null);

		final RatingBar ratingBar = (RatingBar)v.findViewById(R.id.rating);
		final EditText comment = (EditText)v.findViewById(R.id.comment);
		final TextView ratingDescription = (TextView)v.findViewById(R.id.rating_description);
		// Read at the rounded rating minus one, so only indices 0 to 4 are used, and both lookups
		// guard that range.
		final String[] descs = res.getStringArray(R.array.review_rating_description);

		AlertDialog.Builder dlgb = new AlertDialog.Builder(activity);
		dlgb.setTitle(R.string.Rate_this_app);
		dlgb.setView(v);

		dlgb.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				sendEvent("cancelled");
			}
		});

		dlgb.setPositiveButton(R.string.Submit, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

				sendEvent("submitted");

				// Any failure, such as no app able to handle the send intent, is shown as a toast
				// with the exception message.
				try
				{

					// Math.round on the float rating gives an int, so a rating of 3.5 is stored
					// and mailed as 4.
					int rating = Math.round(ratingBar.getRating());

					// store the rating
					settings.edit().putInt("store_user_rating", rating).commit();

					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@app.example" });
					emailIntent
						.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							res.getString(R.string.Review) + ": " + res.getString(R.string.app_title) + " ("
								+ rating + "/5)");
					emailIntent.putExtra(Intent.EXTRA_TEXT, comment.getText().toString());
					activity.startActivity(Intent.createChooser(emailIntent,
						res.getString(R.string.Send_Email)));

					dialog.dismiss();

				}
				catch (Throwable e)
				{
					Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});

		final AlertDialog alertDialog = dlgb.create();

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{

				// setRating at the end of show calls this listener with fromUser false, so
				// restoring the saved value does not log, open the store or hide the dialog.
				if (fromUser == false)
					return;

				sendEvent("set rating to " + ratingBar.getRating());

				// set the explanation text
				int ratingIndex = Math.round(ratingBar.getRating()) - 1;
				if (ratingIndex >= 0 && ratingIndex <= 4)
					ratingDescription.setText(descs[ratingIndex]);

				int ratingInt = Math.round(rating);

				// Only a full five-star choice takes this branch; lower ratings just update the
				// description.
				if (ratingInt >= 5) {

					// send to play store
					try
					{

						AMH.PlayCampaignParameters pcp = new AMH.PlayCampaignParameters(activity,
							"Feedback Dialog");
						AMH.launchMarketUrl(activity, activity.getApplicationInfo().packageName, pcp);

					}
					catch (Throwable e)
					{
						Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG)
							.show();
					}

					// keep feedback form open if there's a comment being written
					if (comment.getText().length() == 0)
					{
						// store the rating
						settings.edit().putInt("store_user_rating", ratingInt).commit();

						// Hidden rather than dismissed, after the rating has been saved.
						alertDialog.hide();
					}
				}

			}
		});

		// With nothing stored this defaults to 0, so the bar starts empty.
		ratingBar.setRating(settings.getInt("store_user_rating", 0));

		{
			// The programmatic setRating is filtered out by the listener, so the description for a
			// restored rating is set here.
			int ratingIndex = Math.round(ratingBar.getRating()) - 1;
			if (ratingIndex >= 0 && ratingIndex <= 4)
				ratingDescription.setText(descs[ratingIndex]);

		}

		alertDialog.show();
	}

	/**
	 * Every event is sent under the "review" category.
	 */
	protected static void sendEvent(String action)
	{
		BEA.sendBehaviorEvent("review", action);
	}

}

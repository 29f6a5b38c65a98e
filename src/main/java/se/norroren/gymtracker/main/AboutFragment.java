/*
 * Builds the about screen: a button that opens an email chooser with a feedback subject filled in,
 * and four text views whose HTML string resources become tappable links. Each time the fragment
 * starts, it reports a screen view to Google Analytics under a fixed screen name.
 */
package se.norroren.gymtracker.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import se.norroren.gymtracker.R;

public class AboutFragment extends Fragment {
	public static final String ABOUT_FRAGMENT_TAG = "about_fragment";
	/**
	 * Screen name set on the shared tracker in onStart, so hits sent afterwards through that
	 * tracker carry it until another screen sets its own.
	 */
	public static final String ABOUT_FRAGMENT_GA_SCREEN_NAME = "AboutFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.about, container, false);
		Button sendFeedbackButton = (Button)rootView.findViewById(R.id.send_feedback_button);
		sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				// The mailto URI is built by hand with each part encoded, so spaces in the subject
				// (app name plus " Feedback") become %20. ACTION_SENDTO with a mailto URI is
				// matched by email apps rather than by every share target, and the body is left
				// empty.
				intent.setData(Uri.parse("mailto:" + Uri.encode("feedback@mail.example") + 
						"?subject=" + Uri.encode(getResources().getString(R.string.app_name) + " " + "Feedback") + 
						"&body=" + Uri.encode("") ));
		        // The chooser makes the user pick a mail app on each tap instead of using a
		        // remembered default.
		        startActivity(Intent.createChooser(intent, "Send mail with feedback..."));
		    }
		});
		TextView linkToViewPagerIndicatorPage = (TextView)rootView.findViewById(R.id.linkToViewPagerIndicator);
		// Html.fromHtml turns the anchor markup in the string resource into link spans.
		linkToViewPagerIndicatorPage.setText(Html.fromHtml(
				getResources().getString(R.string.viewPagerIndicatorLink)));
		// Without LinkMovementMethod the spans would show but taps would not open them; the same
		// two steps repeat for each link view below.
		linkToViewPagerIndicatorPage.setMovementMethod(LinkMovementMethod.getInstance());
		TextView linkToOrmLitePage = (TextView)rootView.findViewById(R.id.linkToOrmLite);
		linkToOrmLitePage.setText(Html.fromHtml(getResources().getString(R.string.ormLiteLink)));
		linkToOrmLitePage.setMovementMethod(LinkMovementMethod.getInstance());
		TextView linkToIconPage1 = (TextView)rootView.findViewById(R.id.linkToIconPage1);
		linkToIconPage1.setText(Html.fromHtml(getResources().getString(R.string.iconsFromAhnsoft)));
		linkToIconPage1.setMovementMethod(LinkMovementMethod.getInstance());
		TextView linkToIconPage2 = (TextView)rootView.findViewById(R.id.linkToIconPage2);
		linkToIconPage2.setText(Html.fromHtml(getResources().getString(R.string.iconsFromSportsbettingspot)));
		linkToIconPage2.setMovementMethod(LinkMovementMethod.getInstance());
		return rootView;
	}
	
	@Override
	public void onStart() {
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		// "&cd" is the screen name parameter
		easyTracker.set("&cd", AboutFragment.ABOUT_FRAGMENT_GA_SCREEN_NAME);
		// createAppView builds a screen-view hit, which picks up the screen name set just above.
		easyTracker.send(MapBuilder
				.createAppView()
				.build()
				);
		super.onStart();
	}
}

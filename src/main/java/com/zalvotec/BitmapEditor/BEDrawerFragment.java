/*
 * Builds the app's navigation drawer. It wires each drawer entry to logging plus selection, keeps
 * the no-ads and donate buttons in step with the billing state, holds the settings checkbox for
 * the optimize preference, and cycles a "did you know" tip. init binds whichever editor or search
 * fragment the activity shows. onCreateView looks up the views, attaches the listeners and then
 * calls _initDrawer. The billing callbacks and onResume later re-run the same visibility helpers,
 * so the two buttons stay mutually exclusive.
 */
package com.zalvotec.BitmapEditor;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.helpers.DrawerHelper;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.debug.D;

import java.util.Locale;

public class BEDrawerFragment<T extends ContentBaseActivity<?, ?, ?, ?>> extends BaseDrawerFragment<T> {
	BEFragment editorFrag; // editorFrag != null when fragment is editor
	BESearchFragment searchFrag; // searchFrag != null when fragment is search
	/**
	 * Tip strings loaded from a resource array in onCreateView; stays null when the layout has no
	 * tip view.
	 */
	String[] didYouKnowOptions;
	/**
	 * Index into didYouKnowOptions, kept within 0..length-1 by _incrementDidYouKnowPos.
	 */
	int didYouKnowPos;
	Button actionDrawerDonate, actionDrawerNoAds;
	protected TextView didyouknowContent;
	protected CheckBox settingsOptimize;

	@Override
	public int getFragmentLayoutId() { return R.layout.drawer; }
	@Override
	public void init() {
		// At most one of searchFrag and editorFrag is set, chosen by the runtime type of the
		// activity's current fragment. The other stays null, and onResume relies on that for its
		// null check.
		Fragment frag = activity.frag;
		if (frag instanceof BESearchFragment) searchFrag = (BESearchFragment) frag;
		if (frag instanceof BEFragment) editorFrag = (BEFragment) frag;
		super.init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs first because every lookup below reads fragRootLayout.
		super.onCreateView(inflater, container, savedInstanceState);
		initSelfAd();
		settingsOptimize = (CheckBox)fragRootLayout.findViewById(R.id.settings_optimize);
		settingsOptimize.setChecked(AH.getSettings(activity).getBoolean("sett_optimize", true));
		// _initDrawer later sets a listener on this same checkbox, and a view keeps only one such
		// listener, so that later one is the one in effect.
		settingsOptimize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AH.saveSetting(activity, "sett_optimize", isChecked);
				activity.loadSettings();
			}
		});

		fragRootLayout.findViewById(R.id.action_drawer_open).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				D.w();
				logDrawerSelected("click open");
				selectItem(R.id.action_drawer_open);
			}
		});
		fragRootLayout.findViewById(R.id.action_drawer_just_draw).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logDrawerSelected("click just draw");
				selectItem(R.id.action_drawer_just_draw);
			}
		});
		fragRootLayout.findViewById(R.id.action_drawer_wallpaper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logDrawerSelected("click wallpaper");
				selectItem(R.id.action_drawer_wallpaper);

			}
		});
		fragRootLayout.findViewById(R.id.action_drawer_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logDrawerSelected("click new image");
				selectItem(R.id.action_drawer_new);
			}
		});
		fragRootLayout.findViewById(R.id.action_drawer_browser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logDrawerSelected("click browser");
				selectItem(R.id.action_drawer_browser);
			}
		});
		fragRootLayout.findViewById(R.id.action_drawer_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logDrawerSelected("click camera");
				selectItem(R.id.action_drawer_camera);
			}
		});

		actionDrawerDonate = (Button)fragRootLayout.findViewById(R.id.action_drawer_donate);
		if (actionDrawerDonate != null) {
			actionDrawerDonate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logDrawerSelected("click donate");
					selectItem(R.id.action_drawer_donate);
				}
			});
		}

		actionDrawerNoAds = (Button)fragRootLayout.findViewById(R.id.action_drawer_no_ads);
		if (actionDrawerNoAds != null) {
			// Sets the label once now. The callback below sets it again once the billing inventory
			// is known, since the price may only be known by then.
			_updateNoAdsButtonText(actionDrawerNoAds);
			InAppBillingHelper.onceInventoryAvailable(new Runnable() {
				@Override
				public void run() {
					// The callback can arrive after the fragment has left its activity, when
					// reading string resources throws IllegalStateException. That case is ignored.
					try {_updateNoAdsButtonText(actionDrawerNoAds);} catch (IllegalStateException ignore) {}
				}
			});
			actionDrawerNoAds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// selectItem runs only from the purchase flow's callback, not right at the
					// click.
					InAppBillingHelper.launchNoAdsPurchaseFlow(activity, new Runnable() {
						@Override
						public void run() {
							selectItem(R.id.action_drawer_no_ads);
						}
					});
					logDrawerSelected("click No Ads Extension");
				}
			});
		}
		// Returns null while the answer is still unknown. A later answer arrives through the
		// runnable, which decides visibility from the known purchase state.
		Boolean canShowAds = InAppBillingHelper.canShowAds(activity, new Runnable() {
			@Override
			public void run() {
				_toggleNoAdsButton(!InAppBillingHelper.knownPurchasedNoAds());
			}
		});
		// Unknown (null) is treated like true, so the no-ads button shows and the donate button
		// hides until billing says otherwise.
		_toggleNoAdsButton(canShowAds == null || canShowAds);

		didyouknowContent = (TextView)fragRootLayout.findViewById(R.id.didyouknow_content);
		if (didyouknowContent != null) {
			didYouKnowOptions = getResources().getStringArray(R.array.did_you_know_options);
			// Random start in 0..length-1. For example, 5 tips and a random value of 0.93 give
			// floor(4.65) = 4.
			didYouKnowPos = (int)Math.floor(Math.random() * didYouKnowOptions.length);
			// An increment of zero only wraps and displays the chosen tip. This needs a non-empty
			// tip array, since index 0 is read even after wrapping.
			_incrementDidYouKnowPos(0);
			((Button)fragRootLayout.findViewById(R.id.didyouknow_prev)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_incrementDidYouKnowPos(-1);
					logDrawerSelected("didyouknow prev");
				}
			});
			((Button)fragRootLayout.findViewById(R.id.didyouknow_next)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_incrementDidYouKnowPos(+1);
					logDrawerSelected("didyouknow next");
				}
			});
		}

		updateDrawer();
		_initDrawer(fragRootLayout);
		return fragRootLayout;
	}
	
	void _initDrawer(View root) {
		listenItem(R.id.action_drawer_browser);
		listenItem(R.id.action_drawer_open);
		listenItem(R.id.action_drawer_just_draw);
		listenItem(R.id.action_drawer_new);
		listenItem(R.id.action_drawer_camera);
		listenItem(R.id.action_drawer_stickers);
		listenItem(R.id.action_drawer_stickers_collections);
		listenItem(R.id.action_drawer_frames);
		// The wallpaper entry gets a listener only when this string resource is literally "true".
		// Otherwise its view is removed from the layout with GONE.
		if (getResources().getString(R.string.can_set_wallpaper).equals("true"))
			listenItem(R.id.action_drawer_wallpaper);
		else root.findViewById(R.id.action_drawer_wallpaper).setVisibility(View.GONE);
		listenItem(R.id.actionSettings);
		listenItem(R.id.rating_stars_container);
		
		// The helper reports whether ads can show, and the callback shows or hides the get_no_ads
		// button to match.
		DrawerHelper.initNoAdsExtensionButton((Button) fragRootLayout.findViewById(R.id.get_no_ads), activity, "search", new Runnable1<Boolean>(){
			@Override
			public void run(final Boolean canShowAds) { _toggleNoAdsExtensionButtonAndAds(canShowAds); } });

		final CheckBox optimizeCheckBox = (CheckBox) fragRootLayout.findViewById(R.id.settings_optimize);
		optimizeCheckBox.setChecked(AH.getSettings(activity).getBoolean("sett_optimize", true));
		optimizeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes the box's current state and commits it at once. loadSettings then runs
				// after the new value is saved.
				AH.getSettings(activity).edit().putBoolean("sett_optimize", optimizeCheckBox.isChecked()).commit();
				activity.loadSettings();
			} });
	}
	
	void _toggleNoAdsExtensionButtonAndAds(boolean canShowAds) {
		Button btn = (Button)fragRootLayout.findViewById(R.id.get_no_ads);
		btn.setVisibility(canShowAds ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-checks on every resume, so a purchase made while the fragment was paused flips the
		// buttons.
		_toggleNoAdsButton(!InAppBillingHelper.knownPurchasedNoAds());
		// Only a search-fragment host has a loader to hide here.
		if (searchFrag != null)
			searchFrag.toggleLoader(false);
	}

	@Override
	protected boolean canOpenDrawerOnAppStart() {
		// The drawer is not auto-opened when the app did not start the standard way, or when the
		// intent carries a file path to open. In every other case the parent decides.
		if (!AH.appStartedStandard(activity))
			return false;
		if (AH.getIntentFilePath(activity.getIntent()) != null) return false;
		return super.canOpenDrawerOnAppStart();
	}

	/**  hook for subclasses to initialize an ad view in the drawer  */
	protected void initSelfAd() {}

	/**  hook for subclasses to update the drawer items  */
	public void updateDrawer() {}

	/**  log selected drawer item as a behavior event using {@link BEA#sendBehaviorEvent}  */
	@Override
	public void logDrawerSelected(String splashItem) {
		// The event category is always "drawer", with the item text as the action.
		BEA.sendBehaviorEvent("drawer", splashItem, 0.1f);
	}

	/** builds the no-ads button label with its price  */
	protected void _updateNoAdsButtonText(Button noAdsButton) {
		if (noAdsButton != null) {
			String price = InAppBillingHelper.getNoAdsPrice();
			// When the price is null, the prefix line is left empty. Otherwise the resource prefix
			// and the price are joined by one space.
			String notifyPrice = price != null ? getString(R.string.no_ads_price_prefix) + " " + price : "";
			// Formats HTML with the price line in italic, twice-reduced small text, then a line
			// break and the title.
			String noAdsTitle = String.format(Locale.ENGLISH, "<i><small><small>%s</small></small></i><br/>%s", notifyPrice, getString(R.string.no_ads_title));
		}
	}

	/**
	 * The no-ads and donate buttons are always shown opposite to each other. Either one may be
	 * absent from the layout, which is why each is null-checked on its own.
	 */
	protected void _toggleNoAdsButton(boolean on) {
		if (actionDrawerNoAds != null)
			actionDrawerNoAds.setVisibility(on ? View.VISIBLE : View.GONE);
		if (actionDrawerDonate != null)
			actionDrawerDonate.setVisibility(!on ? View.VISIBLE : View.GONE);
	}

	protected void _incrementDidYouKnowPos(int increment) {
		didYouKnowPos += increment;
		// Wraps around in both directions. With 5 tips, position 4 plus 1 becomes 0, and position
		// 0 minus 1 becomes 4. This holds only for steps of at most one past either end.
		if (didYouKnowPos >= didYouKnowOptions.length) didYouKnowPos = 0;
		if (didYouKnowPos < 0) didYouKnowPos = didYouKnowOptions.length - 1;
		didyouknowContent.setText(didYouKnowOptions[didYouKnowPos]);
	}

}

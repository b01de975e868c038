/*
 * Base class for the question screens: each subclass is a vertical LinearLayout that renders one
 * question record and hands the user's result back through getAnswer. The static create factory
 * picks the subclass from the record's kind. When a background image fails its checks, or no
 * camera is present, it falls back to another screen. The constructor stores the activity helper,
 * string mapper, theme and property accessor taken from the record. These shared fields feed the
 * title bar, question text and search bar helpers that subclasses call while building their
 * layout. Header and footer bars are not built here; requireView looks them up by ID in the root
 * view passed in.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.image.AndroidOptionsSpi;
import com.bridelin.movilizer.client.android.screens.ScreenCallback;
import com.bridelin.movilizer.client.android.ui.complex.ComplexScreenViewTitleBar;
import com.bridelin.movilizer.client.android.ui.complex.ComplexScreenViewToolBar;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonListener;
import com.bridelin.movilizer.client.android.ui.footer.FooterBar;
import com.bridelin.movilizer.client.android.ui.header.HeaderBar;
import com.bridelin.movilizer.client.android.ui.header.SwitchViewListener;
import com.bridelin.movilizer.client.android.ui.searchbar.SearchBar;
import com.bridelin.movilizer.client.android.ui.searchbar.SearchBarListener;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapCodec;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BaseRecord;
import com.bridelin.movilizer.client.data.DetailRecord;
import com.bridelin.movilizer.client.data.ExtendedBase;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.util.ImageDecoder;
import com.bridelin.util.ImageSize;
import com.bridelin.util.StringUtils;

public abstract class QuestionScreenView extends LinearLayout {

	protected final StringMapper appSettings;
	protected final ActivityHelper activity;
	protected final LayoutInflater layoutInflater;
	/**
	 * Theme and property accessor come from the record's key and spec; every title bar, text view
	 * and search bar built below is styled from them.
	 */
	protected final Theme questionStyle;
	protected final PropertyAccessor questionImages;
	protected final int displayMode;
	protected final ErrorListener errorListener;

	/**
	 * Root of the whole screen; requireView searches here rather than in this view, so the header
	 * and footer bars outside this layout can be found.
	 */
	private View rootView;

	public QuestionScreenView(View rootView, ActivityHelper activity, Record question, int displayMode, ErrorListener errorListener) {
		super(activity.getActivity());
		this.rootView = rootView;
		this.activity = activity;
		this.appSettings = activity.getStringMapper();

		this.displayMode = displayMode;
		this.errorListener = errorListener;
		this.questionStyle = question.getKey();
		this.questionImages = question.getSpec();
		// Shared inflater, used by createQuestionText and by subclasses for their XML layouts.
		layoutInflater = (LayoutInflater) this.activity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both branches fill the parent's width, wrap the height and stack children vertically;
		// only modes other than 10 get a layout weight of 1, so the view takes the remaining space
		// in a weighted parent.
		if (this.displayMode == 10) {
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			this.setOrientation(LinearLayout.VERTICAL);
		} else {
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			this.setOrientation(LinearLayout.VERTICAL);
		}
	}

	/**
	 * Fails fast with a RuntimeException when the ID is missing, or when the found view's class is
	 * neither type nor a subclass of it, so callers can cast the result without further checks.
	 */
	protected final View requireView(int id, Class type) {
		final View result = rootView.findViewById(id);
		if (result == null) {
			throw new RuntimeException("Can't find View with ID " + id);
		}

		if (!type.isAssignableFrom(result.getClass())) {
			throw new RuntimeException("The Type of the given Id isn't a "
					+ type.getName());
		}

		return result;
	}

	/**
	 * Returns a screen for every kind, since unknown kinds get NotSupportedScreenView. appConfig
	 * is only read for its cache flag, and useAnchors is passed only to the single-select,
	 * multi-select and multi-text screens. screenCallback is passed only to the menu, image-menu,
	 * calendar and location screens.
	 */
	public static QuestionScreenView create(View view, ActivityHelper activityHelper, BaseRecord question, int displayMode, ErrorListener errorListener, AppConfig appConfig,
			ScreenCallback screenCallback, Size logicalImageContainerSize, boolean useAnchors) {
		QuestionScreenView result = null;
		switch (question.getKind()) {
			case 0:
				result = new MessageScreenView(view, activityHelper, question, displayMode, errorListener);
				break;
			case 1:
				result = new ImageScreenView(view, activityHelper, question, displayMode, errorListener, logicalImageContainerSize);
				break;
			case 2:
			case 14:
				result = new SingleSelectScreenView(view, activityHelper, question, displayMode, errorListener, appConfig.isCacheEnabled(), useAnchors);
				break;
			case 3:
				result = new FullTextScreenView(view, activityHelper, question, displayMode, errorListener);
				break;
			case 4:
				result = new MultiSelectScreenView(view, activityHelper, question, displayMode, errorListener, appConfig.isCacheEnabled(), useAnchors);
				break;
			case 5:
				result = new MultiTextScreenView(view, activityHelper, question, displayMode, errorListener, appConfig.isCacheEnabled(), useAnchors);
				break;
			case 6:
				result = new MenuScreenView(view, activityHelper, question, displayMode, errorListener, appConfig.isCacheEnabled(), screenCallback);
				break;
			case 7:
			case 13:
				// the background image must be small enough and decodable, else the plain screen is shown
				byte[] imageData = ((DetailRecord) question).getExtraBytes();
				boolean validImage = false;
				// Three checks run in order: the data must be under 768000 bytes, its header must
				// be readable with at most 10000000 pixels, and a trial decode must succeed. Null
				// data fails at once and goes to the fallback.
				if (imageData != null && imageData.length < 768000) {
					ImageSize logicalImageDimensions = ImageDecoder.readSize(imageData);
					if (logicalImageDimensions != null && logicalImageDimensions.getPixelCount() <= 10000000) {
						validImage = true;
					}
					if (validImage) {
						// The trial bitmap only proves the data decodes; it is recycled at once to
						// free its pixel memory, since only the null test matters.
						Bitmap bitmap = BitmapCodec.decodeRgb565(imageData, 5);
						if (bitmap == null) {
							validImage = false;
						} else {
							bitmap.recycle();
						}
					}
				}
				if (validImage) {
					result = new ImageMenuImageSelectScreenView(view,activityHelper, question, displayMode, errorListener, screenCallback, logicalImageContainerSize);
				} else {
					// The error is reported but creation goes on, so the caller still receives a
					// usable screen.
					errorListener
							.onError(new ProtocolException(
									(short) 287,
									"No valid background image was found for " +
											"ImageMenu / ImageSelect Screen. Screen is displayed in Menu / SingleSelect mode instead"));
					// The fallbacks cross over: kind 7 gets the single-select screen and kind 13
					// the menu screen.
					if (question.getKind() == 7) {
						result = new SingleSelectScreenView(view,activityHelper, question, displayMode, errorListener, appConfig.isCacheEnabled(), useAnchors);
					} else {
						result = new MenuScreenView(view,activityHelper, question, displayMode, errorListener, appConfig.isCacheEnabled(), screenCallback);
					}
				}
				break;
			case 9:
				result = new
						TableScreenView(view,activityHelper, question, displayMode, errorListener,logicalImageContainerSize);

				break;
			case 10:
				// Without a camera, kind 10 shows the not-supported screen, while kinds 22 to 24
				// below fall back to the capture dummy screen instead.
				if (activityHelper.hasCamera()) {
					result = new CaptureImageScreenView(view,activityHelper, question, displayMode, errorListener,logicalImageContainerSize);
				} else {
					result = new NotSupportedScreenView(view,activityHelper, question, displayMode, errorListener);
				}
				break;
			case 21:
				result = new CaptureDummyScreenView(view,activityHelper, question, displayMode, errorListener);
				break;
			case 22:
			case 23:
			case 24:
				if (activityHelper.hasCamera()) {
					result = new CaptureBarcodeScreenView(view,activityHelper, question, displayMode, errorListener);
				} else {
					result = new CaptureDummyScreenView(view,activityHelper, question, displayMode, errorListener);
				}
				break;
			case 11:
				result = new CaptureSignatureScreenView(view,activityHelper, question, displayMode, errorListener, logicalImageContainerSize);
				break;
			case 8:
				result = new CalendarScreenView(view, activityHelper, question, displayMode, errorListener, screenCallback, logicalImageContainerSize);
				break;
			case 12:
				result = new WebScreenView(view,activityHelper, question, displayMode, errorListener);
				break;
			case 20:
				result = new CaptureLocationScreenView(view, activityHelper, question, displayMode, errorListener, screenCallback);
				break;
			default:
				result = new NotSupportedScreenView(view, activityHelper, question, displayMode, errorListener);
		}
		return result;
	}

	/**
	 * Returns false unless option 0 is enabled; only then is the record's value 0 read, and it
	 * must hold a Boolean or the cast throws. SingleSelectScreenView passes the result on as the
	 * handwriting flag of its search bar.
	 */
	protected static boolean readBooleanFlag(Record question) {
		boolean handwritingSearch = false;
		if (AndroidOptionsSpi.isOptionEnabled(0)) {
			handwritingSearch = ((Boolean) question.getValue(0))
					.booleanValue();
		}
		return handwritingSearch;
	}

	public abstract boolean isAnswerable();

	public abstract Object getAnswer();

	public abstract void refreshContent();
	public abstract void onOptionsChanged(Size logicalImageContainerSize);

	/**
	 * Called when the screen showing this view resumes; not the action button's handler.
	 */
	public abstract void onResume();

	/**
	 * Returns null for blank or null text rather than an empty view, and addQuestionText relies on
	 * that to skip adding anything. Inflating without a parent means the root layout params from
	 * the XML are not applied.
	 */
	protected final TextView createQuestionText(String text, Theme textStyle) {
		TextView result = null;
		if (!StringUtils.isBlank(text)) {
			result = (TextView)layoutInflater.inflate(R.layout.movelet_screens_questiontext, null);
			result.setText(text);
			ViewStyles.styleTextView(result, textStyle);
		}
		return result;
	}

	/**
	 * Adds a plain title bar only when the title is non-blank; otherwise nothing is added.
	 */
	protected final void addTitleBar(ExtendedBase question, ViewGroup parent) {
		if (!StringUtils.isBlank(question.getTitle())) {
			parent.addView(new ComplexScreenViewTitleBar(getContext(), question
					.getTitle(), questionStyle));
		}
	}

	protected final void addQuestionText(String text, ViewGroup parent, Theme textStyle) {
		final TextView questionText = createQuestionText(text, textStyle);
		if (null != questionText) {
			parent.addView(questionText);
		}
	}

	/**
	 * Unlike addTitleBar, this builds the bar even for a blank title and does not add it anywhere;
	 * the caller places it.
	 */
	protected final ComplexScreenViewTitleBar createTitleBarWithActions(ExtendedBase question,
			Bitmap switchViewNormal, Bitmap switchViewPressed, Bitmap actionNormal, Bitmap actionPressed,
			SwitchViewListener switchViewListener, ActionButtonListener actionButtonListener) {
		final ComplexScreenViewTitleBar result = new ComplexScreenViewTitleBar(getContext(), question.getTitle(), switchViewNormal, switchViewPressed,
				actionNormal, actionPressed, questionStyle);
		result.setSwitchViewButtonListener(switchViewListener);
		result.setActionButtonListener(actionButtonListener);
		return result;
	}

	protected final ComplexScreenViewTitleBar createTitleBarWithSwitch(ExtendedBase question,
			Bitmap switchViewNormal, Bitmap switchViewPressed, SwitchViewListener switchViewListener) {
		// Passes null for both action images and sets no action listener, leaving only the
		// switch-view button configured.
		final ComplexScreenViewTitleBar result = new ComplexScreenViewTitleBar(getContext(), question.getTitle(), switchViewNormal, switchViewPressed,
				null, null, questionStyle);
		result.setSwitchViewButtonListener(switchViewListener);
		return result;
	}

	protected final ComplexScreenViewTitleBar addTitleBarWithSwitch(ExtendedBase question, ViewGroup parent,
			Bitmap switchViewNormal, Bitmap switchViewPressed, SwitchViewListener switchViewListener) {
		final ComplexScreenViewTitleBar result =
				createTitleBarWithSwitch(question, switchViewNormal, switchViewPressed, switchViewListener);
		parent.addView(result);
		return result;
	}

	protected final HeaderBar createHeaderBar(ExtendedBase question) {
		// Configures the header bar found in rootView rather than creating one; question.getExtra
		// must hold a Bitmap or the cast throws.
		final HeaderBar headerBar = (HeaderBar)this.requireView(R.id.MoveletScreenHeaderBar, HeaderBar.class);
		headerBar.setScreenTypeIconBitmap((Bitmap)question.getExtra());
		headerBar.setScreenTitle(question.getTitle());
		return headerBar;
	}

	protected final FooterBar getFooterBar() {
		return (FooterBar)this.requireView(R.id.MoveletScreenFooterBar, FooterBar.class);
	}

	protected final ComplexScreenViewToolBar createToolBar(Bitmap actionNormal, Bitmap actionPressed,
			ActionButtonListener actionButtonListener) {
		final ComplexScreenViewToolBar result = new ComplexScreenViewToolBar(getContext(), actionNormal, actionPressed);
		result.setActionButtonListener(actionButtonListener);
		return result;
	}

	/**
	 * This differs from addSearchBar only in passing true rather than false as the third SearchBar
	 * argument, and in leaving placement to the caller.
	 */
	protected final SearchBar createSearchBar(Context context, SearchBarListener searchBarListener,
			boolean handwriting) {
		return new SearchBar(context,
				activity,
				true, handwriting,
				questionStyle,
				questionImages, searchBarListener);
	}


	protected final void addSearchBar(Context context, ViewGroup parent, SearchBarListener searchBarListener, boolean handwriting) {
		parent.addView(new SearchBar(context,
				activity,
				false, handwriting,
				questionStyle,
				questionImages, searchBarListener));
	}

	/**
	 * Starts with the view itself, so a ScrollView argument is returned as is. Otherwise it climbs
	 * the parents and returns null when it reaches a view whose parent is not a View.
	 */
	protected static ScrollView findScrollView(final View view) {
		// view must not be null, since its parent is read before anything else is checked.
		View current = view;
			while (!(current instanceof ScrollView)) {
				if (!(current.getParent() instanceof View)) {
					return null;
				}
				current = (View) current.getParent();
			}
		return (ScrollView) current;
	}
}

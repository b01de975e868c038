/*
 * Shows one main-menu category's rows either as an icon grid or as an icon-text list, chosen by
 * category.isEmpty(), with an optional search bar that filters the rows. At the bottom sits either
 * a custom toolbar or a back/OK footer. bindScreen casts the bound record to a TableAccessor and
 * then builds the header, background, search bar, divider, item container and bottom bar in that
 * order, so it must run before the handlers that read the category. The shared items list is
 * filled by filterItems and passed to whichever container exists. Search text changes, and size
 * changes in grid mode, rebuild that container. User actions leave the screen as events:
 * selections as 100, view switching as 220, back as 241, and toolbar ids as their own codes.
 */
package com.bridelin.movilizer.client.android.screens;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.image.AndroidOptionsSpi;
import com.bridelin.movilizer.client.android.ui.commons.selection.GridViewContainer;
import com.bridelin.movilizer.client.android.ui.commons.selection.IconTextListViewContainer;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionItem2;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionListener;
import com.bridelin.movilizer.client.android.ui.footer.FooterBar;
import com.bridelin.movilizer.client.android.ui.footer.NavigationListener;
import com.bridelin.movilizer.client.android.ui.header.HeaderBar;
import com.bridelin.movilizer.client.android.ui.header.SwitchViewListener;
import com.bridelin.movilizer.client.android.ui.mainmenucategory.CategoryDialog;
import com.bridelin.movilizer.client.android.ui.mainmenucategory.CategoryItemListener;
import com.bridelin.movilizer.client.android.ui.mainmenucategory.MainMenuItem;
import com.bridelin.movilizer.client.android.ui.mainmenucategory.MainMenuToolBar;
import com.bridelin.movilizer.client.android.ui.mainmenucategory.MainMenuToolBarListener;
import com.bridelin.movilizer.client.android.ui.searchbar.SearchBar;
import com.bridelin.movilizer.client.android.ui.searchbar.SearchBarListener;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapLoader;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.EventDataValue;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.TableAccessor;

import java.util.ArrayList;

/**
 * The screen registers itself as the listener of the header switch button, the footer, the
 * toolbar, the search bar, the item containers and the category-jump dialog, so all their
 * callbacks land here.
 */
public class MainMenuCategoryScreen extends BaseScreen implements
		DialogInterface.OnCancelListener, SelectionListener,
		NavigationListener, SwitchViewListener, MainMenuToolBarListener,
		CategoryItemListener, SearchBarListener {
	private final String logTag = MainMenuCategoryScreen.class.getSimpleName();

	/**
	 * Set in bindScreen; the view-change, search, OK and back handlers read it, so they depend on
	 * bindScreen having run.
	 */
	private TableAccessor category;

	private HeaderBar headerBar;
	private FooterBar footerBar;
	// Views
	private IconTextListViewContainer listContainer;
	private GridViewContainer gridContainer;

	private CategoryDialog categoryJumpDialog;
	/**
	 * True only when the footer got the category-jump OK button; onOkPressed and onDestroy check
	 * it before touching the dialog.
	 */
	private boolean categoryJumpEnabled;

	private LinearLayout contentLayout = null;
	private LinearLayout mainContent = null;
	/**
	 * Holds the SelectionItem2 entries shown by the grid or the list; filterItems clears and
	 * refills it in place.
	 */
	private final ArrayList items = new ArrayList();
	/**
	 * Overwritten by updateColumns in bindScreen, so 3 holds only until the screen is bound.
	 */
	private int columns = 3;

	private int itemSize = 0;

	/**
	 * Starts as the host's cache setting and is narrowed in bindScreen; onDestroy uses the final
	 * value to decide whether to clear request 4.
	 */
	private boolean searchEnabled;

	private Size viewDimension;

	public MainMenuCategoryScreen(ActivityHelper activity, Size viewDimension,
			AppConfig host, ErrorListener errorListener) {
		super(activity, R.layout.main_menu_category_screen, host, errorListener);
		this.searchEnabled = host.isCacheEnabled();
		this.viewDimension = viewDimension;
	}

	/**
	 * Cancelling the category-jump dialog needs no extra work; Android dismisses a cancelled
	 * dialog itself.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

	}

	/**
	 * Rebuilds items from all rows. When not searching, every row is kept and searchText is never
	 * read, so null is allowed. When searching, a row is kept if its lower-cased label contains
	 * searchText. Callers pass text already lower-cased and trimmed, so " OIL " matches the label
	 * "Motor oil".
	 */
	private void filterItems(final boolean searching, final String searchText) {
		items.clear();
		for (int index = 0, count = category.getRowCount(); index < count; index++) {
			if (searching
					&& category.getLabelOf(index).toLowerCase()
							.contains(searchText)) {
				// The first argument is the row index in category, not the position in items, so a
				// selection made after filtering still refers to the original row.
				items.add(new SelectionItem2(index, category.getLabelOf(index),
						category.getDescription(index),
						category.getUnit(index), category.getValueAt(index),
						(Bitmap) category.getObjectOf(index), BytePair.DEFAULT,
						(byte) 0));
			} else if (!searching) {
				items.add(new SelectionItem2(index, category.getLabelOf(index),
						category.getDescription(index),
						category.getUnit(index), category.getValueAt(index),
						(Bitmap) category.getObjectOf(index), BytePair.DEFAULT,
						(byte) 0));
			}
		}
	}

	@Override
	public final void onItemSelected(int index, Object item) {
		// Same event code as onItemChosen; this path carries the selected item object, the other
		// carries a path key.
		dispatchEvent(100, new EventDataValue(item));
	}

	@Override
	public final void onItemChosen(PathKey pathKey) {
		dispatchEvent(100, new EventDataValue(pathKey));
	}

	@Override
	public final void onViewDimensionChanged(final Size dimension) {
		if (DebugFlags.enabled) {
			Log.d(logTag, "onViewDimensionChanged(): " + dimension.getWidth()
					+ ", " + dimension.getHeight());
		}
		// Stored before updateColumns, which divides this width.
		viewDimension = dimension;
		// Only grid mode reacts to size changes, and gridContainer exists only in that mode; the
		// list just keeps the new size.
		if (category.isEmpty()) {
			updateColumns();
			gridContainer.clear();
			gridContainer.populateGrid(columns, items);
			gridContainer.invalidate();
		}
	}

	@Override
	protected final void bindScreen(Record screenData) {
		category = (TableAccessor) screenData;
		final Theme theme = screenData.getKey();
		final PropertyAccessor spec = screenData.getSpec();

		// updateColumns divides by itemSize, so it must be set from the drawable's width before
		// the first call.
		itemSize = BitmapLoader.getResourceSize(getContext(),
				R.drawable.i48).getWidth();

		updateColumns();

		// Search stays on only if the host allows it and category.isSet() is true.
		this.searchEnabled = searchEnabled && category.isSet();

		headerBar = ViewStyles.setupHeaderBar(rootView, category,
				R.id.MainMenuCategoryTitleBar);
		// The switch button shows the grid icons in grid mode and the list icons in list mode;
		// they are set only for a loaded category.
		if (category.isLoaded()) {
			if (category.isEmpty()) {
			    headerBar.setSwitchViewImages(
			    		(Bitmap) spec.getGridIcon(false), 
			    		(Bitmap) spec.getGridIcon(true)
			    		);
			} else {
			    headerBar.setSwitchViewImages(
			    		(Bitmap) spec.getListIcon(false), 
			    		(Bitmap) spec.getListIcon(true)
			    		);
			}
		}
		headerBar.setSwitchViewButtonListener(this);

		contentLayout = (LinearLayout) findViewOfType(
				R.id.MainMenuCategoryScreen, LinearLayout.class);

		final FrameLayout categoryLayout = (FrameLayout) findViewOfType(
				R.id.MainMenuCategoryScreenFrameLayout, FrameLayout.class);
		ViewStyles.applyBackground(theme.getGradient1(), categoryLayout);

		final ImageView categoryLayoutBackground = (ImageView) findViewOfType(
				R.id.MainMenuCategoryScreenBackgroundImage, ImageView.class);
		categoryLayoutBackground.setImageBitmap(((Bitmap) category.getRoot()));

		mainContent = (LinearLayout) findViewOfType(
				R.id.MainMenuCategoryScreenMainContent, LinearLayout.class);

		// Search bar only when the category has rows and search is enabled
		if (category.getRowCount() > 0 && searchEnabled) {
			// Barcode input is read from the category's value 0 only when option 0 is enabled;
			// otherwise it is false.
			final boolean barcodeEnabled = AndroidOptionsSpi
					.isOptionEnabled(0) ? ((Boolean) category.getValue(0))
					.booleanValue() : false;
			final SearchBar searchBar = new SearchBar(getContext(), host, true,
					barcodeEnabled, theme, spec, this);
			// Inserted at position 0, so it sits above the divider line and the item container
			// added after it.
			mainContent.addView(searchBar, 0);
			final LinearLayout dummyLayout = (LinearLayout) findViewOfType(
					R.id.DummyLinearLayout, LinearLayout.class);
			// Focus moves to the dummy layout, away from the search bar just added.
			dummyLayout.requestFocus();
		}

		// A one-dp divider in theme colour 5 with its alpha stripped, placed between the search
		// bar and the items.
		final LinearLayout line = new LinearLayout(getContext());
		final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) DensityUtils.dpToPx(1.0f,
						getContext()));
		line.setLayoutParams(llp);
		line.setBackgroundColor(ViewStyles.stripAlpha(theme.getColor5()));
		mainContent.addView(line);

		// Fills items with every row before a container is built; null is allowed because
		// non-search mode never reads the text.
		filterItems(false, null);

		// Only one container is created and the other stays null, so later code checks isEmpty()
		// again before touching either one.
		if (category.isEmpty()) {
			gridContainer = new GridViewContainer(getContext(), theme, spec,
					this);
			gridContainer.populateGrid(columns, items);
			mainContent.addView(gridContainer);
		} else {
			listContainer = new IconTextListViewContainer(getContext(), theme,
					this, R.layout.listview_icon_text_item);
			listContainer.addItems(items);
			mainContent.addView(listContainer);
		}

		// use tool bar icons
        if (category.isActive()) {
            // getColumnIndex() gives the number of toolbar icons; entry i gets type, name and
            // normal and selected bitmaps from column i.
            final int iconCount = category.getColumnIndex();
            final ArrayList mainMenuItems = new ArrayList();
            final View toolBar = findViewOfType(
                    R.id.MainMenuCategoryScreenToolBar, View.class);
            // The layout's placeholder toolbar is removed and replaced by a MainMenuToolBar added
            // at the end of contentLayout.
            contentLayout.removeView(toolBar);

            for (int i = 0; i < iconCount; i++) {
                final int id = category.getTypeOf(i);
                final String title = category.getNameOf(i);
                final Bitmap image = (Bitmap) category.getCell(i, false);
                final Bitmap iconSelected =  (Bitmap) category.getCell(i, true);

                mainMenuItems.add(new MainMenuItem(id, title, image,
                        iconSelected));
            }

            final MainMenuToolBar mainMenuToolBar = new MainMenuToolBar(getContext(), mainMenuItems);
            mainMenuToolBar.setMainMenuToolBarListener(this);
            ViewStyles.applyBackground(theme.getGradient2(), mainMenuToolBar);
            contentLayout.addView(mainMenuToolBar);
        } else {
            // Use back/ok buttons
            footerBar = (FooterBar) findViewOfType(
                    R.id.MainMenuCategoryScreenToolBar, FooterBar.class);
            ViewStyles.setupFooterBar(category.getKey(), footerBar);
            footerBar.setNavigationListener(this);
    
            // With getFlags() of 2 or more, the OK button becomes a category-jump button; with
            // less, OK does nothing.
            if (category.getFlags() >= 2) { // sub-categories > 1
                categoryJumpEnabled = true;
                footerBar.setOkButton(session.localize("category-jump"),
                        (Bitmap) screenData.getSpec().getCategoryJumpIcon(
                                false), (Bitmap) screenData.getSpec()
                                .getCategoryJumpIcon(true));
            } else {
                categoryJumpEnabled = false;
            }
            footerBar.setBackButton(session.localize("command-back"),
                    (Bitmap) screenData.getSpec().getBackIcon(false),
                    (Bitmap) screenData.getSpec().getBackIcon(true));
        }

	}

	@Override
	public final boolean onKeyEvent(final int keyCode) {
		// Only the back key counts as handled; any other key returns false so the caller can
		// process it.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public final void onSearchTextChanged(final String searchText) {
		// Input is lower-cased and trimmed before matching, so " Oil" becomes "oil".
		filterItems(true, searchText.toLowerCase().trim());
		if (category.isEmpty()) {
			gridContainer.clear();
			gridContainer.populateGrid(columns, items);
			gridContainer.invalidate();
		} else {
			listContainer.clear();
			listContainer.addItems(items);
			listContainer.invalidate();
		}
	}

	@Override
	public final void onSwitchViewClicked() {
		hideKeyboard();
		sendEvent(220);
	}

	@Override
	public final void onOkPressed() {
		if (categoryJumpEnabled) {
			final ArrayList jumpList = new ArrayList();
			// The jump list is built in reverse: with getFlags() of 3 the entries are indices 2,
			// 1, 0.
			for (int index = category.getFlags() - 1; index >= 0; index--) {
				jumpList.add(new SelectionItem2(index, category.getFormat(index),
						null, null, category.getValueType(index),
						(Bitmap) category.getData(index),
						BytePair.DEFAULT,
						(byte) 0));
			}

			// Kept in a field so onDestroy can dismiss it if it is still showing.
			categoryJumpDialog = new CategoryDialog(host.getActivity(),
					session.localize("category-jump"),
					category.getKey(), jumpList, this);
			// The dialog is as wide as host.getScreenSize() and as tall as its content.
			categoryJumpDialog.getWindow().setLayout(host.getScreenSize(),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			categoryJumpDialog.setOnCancelListener(this);
			categoryJumpDialog.show();
		}
	}

	@Override
	public final void onItemSelected(final int id) {
		hideKeyboard();
		// The chosen id is sent as the event code itself.
		sendEvent(id);
	}

	@Override
	public final void onBackPressed() {
		// Active categories show the toolbar instead of the footer, and back is ignored for them.
		if (!category.isActive()) { // no action in case of active categories
			hideKeyboard();
			dispatchEvent(241, (EventData) null);
		}
	}

	private void updateColumns() {
		// device type 2 gets wider grid cells
		if (host.getFlag() == 2) {
			// Integer division: with width 480 and itemSize 48, flag 2 gives 480 / 120 = 4
			// columns, and other devices give 480 / 96 = 5; widths below one cell give 0.
			columns = viewDimension.getWidth() / (int) (2.5f * itemSize);
		} else {
			columns = viewDimension.getWidth() / (2 * itemSize);
		}
	}

	@Override
	public final void onDestroy() {
		// The null check covers a jump-enabled footer whose OK button was never pressed.
		if (categoryJumpEnabled && categoryJumpDialog != null
				&& categoryJumpDialog.isShowing()) {
			categoryJumpDialog.dismiss();
		}

		if (searchEnabled) {
			host.clearRequest(4);
		}
	}
}

/*
 * Shows selection items as a scrolling grid of icon tiles, each with a caption and an optional
 * number badge. populateGrid inflates one row layout per grid row into a vertical LinearLayout
 * inside the ScrollView, and one cell per column, drawing each tile bitmap with renderIcon. Each
 * filled cell's clickable layout gets its item index as view id and the item tag as tag. onClick
 * forwards both to the SelectionListener. onTouch uses the same index to look the item up again in
 * items and redraws the tile on the highlight or normal background.
 */
package com.bridelin.movilizer.client.android.ui.commons.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.util.StringUtils;

import java.util.ArrayList;

public class GridViewContainer extends ScrollView implements
		View.OnClickListener, View.OnTouchListener {

	/**
	 * The single scroll child; it holds one inflated row per grid row and is padded by half of 6
	 * dp on the left, right and bottom.
	 */
	private final LinearLayout rowsLayout;
	private final SelectionListener listener;
	/**
	 * Item list from the last populateGrid call; cell view ids index into it, so onTouch depends
	 * on it matching the tiles on screen.
	 */
	private ArrayList items = new ArrayList();
	private final LayoutInflater inflater;
	/**
	 * Tile backgrounds are read from the PropertyAccessor once, here: the normal one for idle
	 * tiles and the highlight one while a tile is pressed.
	 */
	private final Bitmap normalBackground;
	private final Bitmap highlightBackground;
	private final Theme model;

	public GridViewContainer(final Context context, Theme model, PropertyAccessor accessor,
			final SelectionListener listener) {
		super(context);
		int padding = (int) DensityUtils
				.dpToPx(6, getContext());

		rowsLayout = new LinearLayout(context);
		rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		rowsLayout.setOrientation(LinearLayout.VERTICAL);
		rowsLayout.setPadding(padding / 2, 0, padding / 2, padding / 2);
		this.addView(rowsLayout);

		// The accessor's results are cast to Bitmap, so they must be Bitmaps or construction
		// throws ClassCastException.
		normalBackground = (Bitmap) accessor.getIconBackground(false);
		highlightBackground = (Bitmap) accessor.getIconBackground(true);

		this.listener = listener;

		this.model = model;

		inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Builds a new ARGB_8888 tile. The background is inset by a margin of one sixth of its width
	 * on the left, right and top, the icon is centred on the background, and the badge number sits
	 * in a rounded box at the top right. For a 60x60 background the margin is 10, the tile is
	 * 80x70, and a 40x40 icon lands at (20, 20).
	 */
	private Bitmap renderIcon(Bitmap badgeIcon, Bitmap background, String number, Theme model) {
		Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		Canvas canvas;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap bitmap;
		int width = background.getWidth();
		int height = background.getHeight();

		int margin = width / 6;
		bitmap = Bitmap.createBitmap(width + margin * 2, height + (margin * 1), bitmapConfig);
		canvas = new Canvas(bitmap);
		canvas.drawBitmap(background, margin, margin, paint);
		if (badgeIcon != null) {
		    canvas.drawBitmap(badgeIcon, (float) (width - badgeIcon.getWidth()) / 2 + margin, (float) (height - badgeIcon.getHeight()) / 2 + margin, paint);
		}

		// Draw badge number
		if( !StringUtils.isBlank( number )) {
			Paint badgePaint = new Paint();
			badgePaint.setColor(ViewStyles.stripAlpha(model.getColor17()));
			badgePaint.setAntiAlias(true);

			Paint badgeTextPaint = new Paint();
			badgeTextPaint.setAntiAlias(true);
			badgeTextPaint.setColor(ViewStyles.stripAlpha(model.getGradient1().getFirst()));
			badgeTextPaint.setTextSize(DensityUtils.dpToPx(12, getContext()));
			badgeTextPaint.setTextAlign(Paint.Align.RIGHT);
			badgeTextPaint.setTypeface(Typeface.create(badgeTextPaint.getTypeface(), Typeface.BOLD));
			// The anchor is the background's top right corner, (70, 10) in the example, and the
			// badge box is centred vertically on it.
			PointF position = new PointF(width + margin, margin);

			float textWidth = badgeTextPaint.measureText(number);
			float border = badgeTextPaint.measureText("0");
			float ascent = Math.abs(badgeTextPaint.getFontMetrics().ascent);

			// The box spans from one text width left of the anchor to one digit width right of it,
			// and from 0.6 of the ascent above the anchor to 0.6 below.
			RectF rect = new RectF(position.x - textWidth, position.y -0.6f*ascent, position.x + border, position.y+0.6f*ascent);
			// The box is drawn twice with the same paint color, filled first and then as a stroke
			// outline.
			canvas.drawRoundRect(rect, 2, 2, badgePaint);
			badgePaint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(rect, 2, 2, badgePaint);
			// The text is right aligned half a margin right of the anchor (75 in the example),
			// with its baseline at 1.5 margins (15).
			canvas.drawText(number, position.x + margin * 0.5f , margin * 1.5f, badgeTextPaint);
		}

		return bitmap;
	}

	/**
	 * Removes the tiles only; items keeps the previous list until the next populateGrid call
	 * replaces it.
	 */
	public final void clear() {
		rowsLayout.removeAllViewsInLayout();
	}

	/**
	 * Appends rows without clearing, so call clear first when refilling. numCols must be positive,
	 * because zero throws ArithmeticException in the division below.
	 */
	public final void populateGrid(final int numCols,
			final ArrayList itemList) {
		items = itemList;
		// Ceiling division: 7 items in 3 columns give 2 rows, plus 1 for the remainder, so 3 rows,
		// the last holding one item and two empty cells.
		int numRows = items.size() / numCols;
		if (items.size() % numCols > 0) {
			numRows++;
		}
		// Create rows
		for (int i = 0; i < numRows; i++) {
			LinearLayout row = (LinearLayout) inflater.inflate( R.layout.main_menu_category_gridview_row, null);
			// Create columns
			for (int k = 0; k < numCols; k++) {
				LinearLayout column = (LinearLayout) inflater.inflate( R.layout.main_menu_category_gridview_icon, null);

				// Width 0 with weight 1 splits the row evenly, so empty cells still take their
				// share and the columns stay aligned.
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 1);
				column.setLayoutParams(layoutParams);
				LinearLayout iconLayout = (LinearLayout) column.findViewById(R.id.MainMenuCategoryScreenGridViewIcon);
				ImageView icon = (ImageView) column.findViewById(R.id.MainMenuCategoryScreenGridViewIconImage);
				TextView text = (TextView) column.findViewById(R.id.MainMenuCategoryScreenGridViewIconText);
				ViewStyles.styleTextColor(text, new BytePair((byte) 0, (byte) 0), ViewStyles.stripAlpha(model.getColor3()));
				text.setLines( 2 );
				text.setEllipsize(TextUtils.TruncateAt.END);

				SelectionItem2 currentItem = null;
				String caption = null;
				Bitmap tileBitmap = null;
				// Row-major index: cell k of row i holds item numCols*i+k, and cells past the end
				// of the list stay empty.
				if ((numCols * i) + k < items.size()) {
					currentItem = (SelectionItem2) items.get((numCols * i) + k);
					tileBitmap = renderIcon(currentItem.getIcon(), normalBackground, currentItem.getBadge(), model);
					caption = currentItem.getCaption();
				}

				if (currentItem != null) {
					icon.setImageBitmap(tileBitmap);
					text.setText( caption );

					iconLayout.setOnClickListener(this);
					iconLayout.setOnTouchListener(this);
					// This id is the index into items that onTouch uses and the listener receives.
					iconLayout.setId( (numCols * i) + k );
					iconLayout.setTag( currentItem.getTag());
				}
				else
				{
					// Empty cells get no listeners and no id, so they never react to touches.
					icon.setImageBitmap(null);
					text.setText( "" );
				}
				
				row.addView(column);
			}
			rowsLayout.addView(row);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Passes the cell index and the item tag that populateGrid set on the view.
			listener.onItemSelected(view.getId(), view.getTag());
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (view != null) {
			int id = view.getId();
			// Relies on the cell layout having the tile ImageView as its first child.
			LinearLayout clickedIcon = (LinearLayout) view;
			ImageView iconImage = (ImageView) clickedIcon.getChildAt(0);
			Bitmap newbg = null;
			Bitmap badgeIcon = null;

			int action = motionEvent.getAction();
			// A press redraws the tile on the highlight background. Release, cancel and outside
			// redraw it on the normal one. Other actions, such as a move, change nothing.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				badgeIcon = ( (SelectionItem2)items.get(id) ).getIcon();
				newbg = highlightBackground;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				badgeIcon = ((SelectionItem2)items.get(id)).getIcon();
				newbg = normalBackground;
				break;

			default:
			}

			// Items without an icon are never redrawn here, so they show no press feedback.
			if (badgeIcon != null && newbg != null) {
				Bitmap originalIcon = renderIcon(badgeIcon, newbg, ((SelectionItem2)items.get(id)).getBadge(), model);
				iconImage.setImageBitmap(originalIcon);
				iconImage.invalidate();
			}

		}
		// Returning false lets the view keep handling the event, so the click still reaches
		// onClick.
		return false;
	}

}

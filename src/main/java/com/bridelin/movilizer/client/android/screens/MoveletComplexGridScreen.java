package com.bridelin.movilizer.client.android.screens;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.screens.views.QuestionScreenView;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.footer.FooterBar;
import com.bridelin.movilizer.client.android.ui.footer.FooterControl;
import com.bridelin.movilizer.client.android.ui.footer.NavigationListener;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.EventDataValue;
import com.bridelin.movilizer.client.data.BaseRecord;
import com.bridelin.movilizer.client.data.ItemList;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.RowSource;

/**
 * Movelet screen with questions arranged in rows and cells. It is its own EventData delegate:
 * getValue returns all current answers. questionViews is indexed by each question's
 * getColumnCount(), so numbering must cover 0 to getCount()-1 without gaps. showQuestion,
 * onOkPressed, onDestroy and getValue dereference every slot.
 */
public class MoveletComplexGridScreen extends AbstractMoveletScreen implements ScreenCallback, NavigationListener, EventData {
	/**
	 * Sized by movelet.getCount() in bindScreen and null until then, which onViewDimensionChanged
	 * checks.
	 */
	private QuestionScreenView[] questionViews;

	private RowSource movelet;
	private final AppConfig config;
	private final Size viewSize;
        
	public MoveletComplexGridScreen(final ActivityHelper activity, final Size viewDimension,
			final int screenType, final AppConfig host, final ErrorListener errorListener) {
		super(activity, R.layout.movelet_screen, host, errorListener);
		this.config = host;
		this.viewSize = viewDimension;
	}

	@Override
	public final EventData getEventData() {
		return this;
	}

	@Override
	public final void onViewDimensionChanged(Size dimension) {
		if (questionViews != null) {
			// Recomputes widths by the same rule the builders used. With isFull(), every question
			// in row i gets the row share weights[i]. Otherwise its width comes from
			// computeWeights for its row at its running index across the row's cells.
			final int[] weights = scaleWeights(movelet.getIndexes(100), dimension);
			for (int i = 0; i < movelet.getRows().length; i++) {
				final ItemList[] items = movelet.getItems(i);
				final int[] weights2 = computeWeights(items, dimension);
				int n = 0;
				for (int j = 0; j < items.length; j++) {
					final BaseRecord[] questions = items[j].toArray();
					for (int k = 0; k < questions.length; k++) {
						final BaseRecord screenData = questions[k];
						if (movelet.isFull()) {
							questionViews[screenData.getColumnCount()].onOptionsChanged(new Size(weights[i], 
									dimension.getHeight()));
						} else {
							questionViews[screenData.getColumnCount()].onOptionsChanged(new Size(weights2[n++],
									dimension.getHeight()));
						}
					}
				}
			}
		}
	}

	/**
	 * Full-size layout: each row i becomes a vertical column, placed side by side with width
	 * weight indices[i]. Cells within a row share height by getTotalSize(), and questions within a
	 * cell by getDispVariant().
	 */
	private void buildHorizontalGrid(final LinearLayout gridLayout) {
		gridLayout.setOrientation(LinearLayout.HORIZONTAL);

		final int[] indices = movelet.getIndexes(100);
		final int[] weights = scaleWeights(indices, viewSize);
		final int rows = movelet.getRows().length;

		for (int i = 0; i < rows; i++) {
			final LinearLayout rowLayout = new LinearLayout(getContext());
			rowLayout.setOrientation(LinearLayout.VERTICAL);

			final LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.FILL_PARENT, indices[i]);
			rowLayout.setLayoutParams(rowLayoutParams);

			final ItemList[] cellsOfRow = movelet
					.getItems(i);
			for (int j = 0; j < cellsOfRow.length; j++) {
				final ItemList screenDataCell = cellsOfRow[j];

				final LinearLayout cellLayout = new LinearLayout(getContext());
				cellLayout.setOrientation(LinearLayout.VERTICAL);

				final LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 0, screenDataCell.getTotalSize());
				cellLayout.setLayoutParams(cellLayoutParams);
				rowLayout.addView(cellLayout);

				// A single special cell gets a no-padding layout without scrolling. Any other cell
				// gets a scroll view whose scrollbar never fades.
				final boolean singleSpecial = screenDataCell.isSingleSpecial();
				// set attributes for content layout
				final View contentView = singleSpecial ? (View) DrawableFactory
						.createCellLayoutNoPadding(inflater)
						: DrawableFactory
								.createComplexContentScrollView(inflater);
				cellLayout.addView(contentView);

				final LinearLayout contentLayout = (LinearLayout) contentView
						.findViewById(R.id.MoveletScreenContent);
				contentLayout.setOrientation(LinearLayout.VERTICAL);
				if (!singleSpecial) {
					contentView.setScrollbarFadingEnabled(false);
				}

				final boolean hasSingleItem = isSingleQuestion(screenDataCell);

				// add questions belong to this cell
				final BaseRecord[] questionsOfCell = screenDataCell
						.toArray();
				for (int k = 0; k < questionsOfCell.length; k++) {
					final BaseRecord question = questionsOfCell[k];
					final LinearLayout questionLayout = singleSpecial ? (LinearLayout) DrawableFactory
							.createIsolatedCellLayout(inflater)
							: DrawableFactory.createWeightCellLayout(inflater);
					questionLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 0, question.getDispVariant()));
					contentLayout.addView(questionLayout);
					questionViews[question.getColumnCount()] = QuestionScreenView.create(rootView, host,
							question, 10,
							eventListener, config, this, new Size(weights[i],
									viewSize.getHeight()), hasSingleItem);
					reportUnsupported(questionViews[question.getColumnCount()],
							question);
					questionLayout.addView(questionViews[question.getColumnCount()]);
				}
			}
			gridLayout.addView(rowLayout);
		}

	}

	/**
	 * @return <code>true</code> if cell has only a <b>single</b> item
	 */
	private static boolean isSingleQuestion(final ItemList cell) {
		// A null cell or a null array counts as not single.
		return cell != null && cell.toArray() != null ? cell.toArray().length == 1 : false;
	}

	/**
	 * Scale array of integers such that the sum of the elements equals the 
	 * width of the specified size.
	 * @param indices containing integers.
	 * @param size containing width and height
	 * @return scaled array of integers.
	 */
	private static int[] scaleWeights(final int[] indices, final Size size) {
		// For {1, 2, 1} and width 400 the ratio is 100, giving {100, 200, 100}. Results are
		// truncated: {1, 1, 1} gives 133 each, 1 px short of 400. A zero sum divides by zero in
		// float, which throws no exception.
		final int length = indices.length;
		final int[] result = new int[length];

		int sum = 0;
		for (int i = 0; i < indices.length; i++) {
			sum += indices[i];
		}

		final float ratio = (float) size.getWidth() / sum;
		for (int i = 0; i < length; i++) {
			result[i] = (int) (indices[i] * ratio);
		}

		return result;
	}

	/**
	 * Pixel width per question for one row, across all its cells. A zero getDispMode counts as 1 in
	 * the sum, but its result uses the raw value, so it gets 0 while still reducing the others'
	 * share. Modes 1 and 3 at width 400 give a coefficient of 100, so widths are 100 and 300.
	 */
	private static int[] computeWeights(final ItemList[] cells, final Size size) {
		int sum = 0;
		int count = 0;

		for (int j = 0; j < cells.length; j++) {
			final BaseRecord[] questions = cells[j].toArray();
			count += questions.length;
			for (int k = 0; k < questions.length; k++) {
				int weight = questions[k].getDispMode();
				// a zero weight still counts as one
				if (weight == 0) {
					weight++;
				}
				sum += weight;
			}
		}

		final int[] weights = new int[count];
		final float coefficient = (float) size.getWidth() / sum;

		int n = 0;
		for (int j = 0; j < cells.length; j++) {
			final BaseRecord[] questions = cells[j].toArray();
			for (int k = 0; k < questions.length; k++) {
				// Indexed by a running count across cells, the same index the callers use to look up a question's width.
				weights[n++] = (int) (questions[k].getDispMode() * coefficient);
			}
		}

		return weights;
	}

	/**
	 * Builds movelets where cells are allocated horizontally inside a scroll
	 * view.
	 */
	private void buildScrollableHorizontalGrid(final LinearLayout gridLayout) {
		// Here the whole grid scrolls as one unit, and rows wrap their content height. Each
		// question gets the row share weights[i] and hasSingleItem false.
		final ScrollView scrollView = DrawableFactory.createComplexContentScrollView(inflater);
		gridLayout.addView(scrollView);

		// configure content of the scroll view
		final LinearLayout contentLayout = (LinearLayout) scrollView
				.findViewById(R.id.MoveletScreenContent);
		contentLayout.setOrientation(LinearLayout.HORIZONTAL);

		final int[] indices = movelet.getIndexes(100);
		final int[] weights = scaleWeights(indices, viewSize);
		final int rows = movelet.getRows().length;

		for (int i = 0; i < rows; i++) {
			final LinearLayout rowLayout = new LinearLayout(getContext());
			rowLayout.setOrientation(LinearLayout.VERTICAL);

			final LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT,
					indices[i]);
			rowLayout.setLayoutParams(rowLayoutParams);

			final ItemList[] cellsOfRow = movelet.getItems(i);
			for (int j = 0; j < cellsOfRow.length; j++) {
				// add questions belong to this row
				final BaseRecord[] questions = cellsOfRow[j].toArray();
				for (int k = 0; k < questions.length; k++) {
					final BaseRecord question = questions[k];

					questionViews[question.getColumnCount()] = 
						QuestionScreenView.create(
								rootView, 
								host,
								question, 
								10, 
								eventListener, 
								config, 
								this, 
								new Size(weights[i], viewSize.getHeight()),
								false);

					reportUnsupported(questionViews[question.getColumnCount()], question);

					// One cell layout per question, not per cell.
					final LinearLayout cellLayout = DrawableFactory.createCellLinearLayout(inflater);
					cellLayout.addView(questionViews[question.getColumnCount()]);

					rowLayout.addView(cellLayout);
				}
			}

			contentLayout.addView(rowLayout);
		}
	}

	/**
	 * Builds screens where cells are allocated vertically and width of each 
	 * cell are not the same.
	 */
	private void buildVerticalGrid(final LinearLayout gridLayout) {
		// Rows are stacked with height weight indexes[i]. Within a row, cells share width by
		// getTotalSize(), and questions within a cell share it by getDispMode(). Pixel widths come
		// from computeWeights per row.
		gridLayout.setOrientation(LinearLayout.VERTICAL);
		final int[] indexes = movelet.getIndexes(100);
		final int rows = movelet.getRows().length;

		for (int i = 0; i < rows; i++) {
			final LinearLayout rowLayout = new LinearLayout(getContext());
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 0, indexes[i]));

			final ItemList[] cells = movelet.getItems(i);
			final int[] weights = computeWeights(cells, viewSize);
			int n = 0;

			for (int j = 0; j < cells.length; j++) {
				final ItemList cell = cells[j];

				final LinearLayout cellLayout = new LinearLayout(getContext());
				cellLayout.setOrientation(LinearLayout.VERTICAL);
				final LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.FILL_PARENT, cell.getTotalSize());
				cellLayout.setLayoutParams(cellLayoutParams);
				
				final boolean singleSpecial = cell.isSingleSpecial();
				
				// set attributes for content layout
				final View contentView = singleSpecial ? (View) DrawableFactory
						.createCellLayoutNoPadding(inflater)
						: DrawableFactory
								.createComplexContentScrollView(inflater);
				contentView.setScrollbarFadingEnabled(false);
				cellLayout.addView(contentView);

				final LinearLayout contentLayout = (LinearLayout) contentView
						.findViewById(R.id.MoveletScreenContent);
				contentLayout.setOrientation(LinearLayout.HORIZONTAL);
				contentView.setScrollbarFadingEnabled(false);

				final boolean hasSingleItem = isSingleQuestion(cell);

				// add questions belong to this cell
				final BaseRecord[] questions = cell.toArray();
				for (int k = 0; k < questions.length; k++) {
					final BaseRecord question = questions[k];

					final LinearLayout questionLayout = singleSpecial ? (LinearLayout) DrawableFactory
							.createIsolatedCellLayout(inflater)
							: DrawableFactory.createCellLinearLayout(inflater);

					questionLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.FILL_PARENT, question.getDispMode()));
					questionViews[question.getColumnCount()] 
							= QuestionScreenView.create(rootView, host,
									question, 10,
									eventListener, config, this, new Size(weights[n++],
											viewSize.getHeight()), hasSingleItem);

					reportUnsupported(questionViews[question.getColumnCount()],
							question);
					questionLayout
							.addView(questionViews[question.getColumnCount()]);

					contentLayout.addView(questionLayout);
				}

				rowLayout.addView(cellLayout);
			}

			gridLayout.addView(rowLayout);
		}
	}

	/**
	 * Builds movelets where cells are allocated vertically inside a scroll
	 * view.
	 */
	private void buildScrollableVerticalGrid(final LinearLayout gridLayout) {
		// The whole grid sits in one scroll view. Rows wrap their height, and questions share row
		// width by getDispMode() with pixel widths from computeWeights.
		final ScrollView scrollView = DrawableFactory
				.createComplexContentScrollView(inflater);
		gridLayout.addView(scrollView);
		final LinearLayout contentLayout = (LinearLayout) scrollView
				.findViewById(R.id.MoveletScreenContent);
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		final int[] indices = movelet.getIndexes(100);

		final int rows = movelet.getRows().length;

		for (int i = 0; i < rows; i++) {
			final LinearLayout rowLayout = new LinearLayout(getContext());
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);

			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
					indices[i]);
			rowLayout.setLayoutParams(layoutParams);

			final ItemList[] cells = movelet.getItems(i);
			final int[] weights = computeWeights(cells, viewSize);
			int n = 0;

			for (int j = 0; j < cells.length; j++) {
				// add questions belong to this row
				final BaseRecord[] questions = cells[j].toArray();
				for (int k = 0; k < questions.length; k++) {
					final BaseRecord question = questions[k];
					final LinearLayout cellLayout = DrawableFactory
							.createCellLinearLayout(inflater);
					final LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, question.getDispMode());
					cellLayout.setLayoutParams(cellParams);
					questionViews[question.getColumnCount()]
							= QuestionScreenView
							.create(rootView,
									host,
									question,
									10,
									eventListener, config, this, new Size(
											weights[n++], viewSize.getHeight()), false);

					reportUnsupported(questionViews[question.getColumnCount()],
							question);
					cellLayout
							.addView(questionViews[question.getColumnCount()]);

					rowLayout.addView(cellLayout);
				}
			}
			contentLayout.addView(rowLayout);
		}
	}

	@Override
	public final void showQuestion(EventData source, QuestionScreenView target) {
		// The view that fired takes source's new value; every other slot reports its current
		// answer. The full array is sent as event 240.
		final int size = questionViews.length;
		final Object[] answerList = new Object[size];
		for (int i = 0; i < size; i++) {
			answerList[i] = questionViews[i].equals(target) ? source.getValue()
					: questionViews[i].getAnswer();
		}

		dispatchEvent(240, new EventDataValue(answerList));
	}

	@Override
	public final void bindScreen(final Record screenData) {
		movelet = (RowSource) screenData;

		header = ViewStyles.setupHeaderBar(rootView, screenData, R.id.MoveletScreenHeaderBar);
		header.setScreenTitle(movelet.getTitle());

		footer = (FooterControl) findViewOfType(R.id.MoveletScreenFooterBar, FooterBar.class);
		ViewStyles.setupFooterBar(movelet.getKey(), (FooterBar) footer);

		footer.setNavigationListener(this);
		// Back button only for complete movelets; OK is always shown.
		if (movelet.isComplete()) {
			footer.setBackButton(session.localize("command-back"),
					(Bitmap) screenData.getSpec().getBackIcon(false),
					(Bitmap) screenData.getSpec().getBackIcon(true));
		}
		footer.setOkButton(session.localize("command-ok"),
				(Bitmap) screenData.getSpec().getOkIcon(false),
				(Bitmap) screenData.getSpec().getOkIcon(true));

		final LinearLayout moveletLayout = (LinearLayout) findViewOfType(
				R.id.MoveletScreen, LinearLayout.class);
		ViewStyles.applyBackground(screenData.getKey().getGradient1(), moveletLayout);

		final boolean sorted = movelet.isSorted();
		final boolean fullSize = movelet.isFull();
		// Sized before the builders run, since they fill the slots.
		questionViews = new QuestionScreenView[movelet.getCount()];
		final LinearLayout contentLayout = (LinearLayout) findViewOfType(
				R.id.MoveletScreen, LinearLayout.class);

		// dummy view takes the focus
		final LinearLayout dummyLayout = DrawableFactory
				.createDummyLayout(inflater);
		dummyLayout.requestFocus();
		// Inserted at index 1 and the grid at index 2. ViewGroup.addView throws when the index
		// exceeds the child count, so the layout must already hold at least one child.
		contentLayout.addView(dummyLayout, 1);

		final LinearLayout moveletGridLayout = new LinearLayout(getContext());
		moveletGridLayout.setOrientation(LinearLayout.VERTICAL);
		// Zero height with weight 1 lets the grid take the remaining height of contentLayout.
		moveletGridLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));

		contentLayout.addView(moveletGridLayout, 2);

		// Sorted selects the scrollable builders; fullSize selects the row-as-column layout.
		if (sorted) {
			if (fullSize) {
				buildScrollableHorizontalGrid(moveletGridLayout);
			} else {
				buildScrollableVerticalGrid(moveletGridLayout);
			}
		} else {
			if (fullSize) {
				buildHorizontalGrid(moveletGridLayout);
			} else {
				buildVerticalGrid(moveletGridLayout);
			}
		}
	}

	@Override
	public final void onCancel() {
		// Cancel goes straight to the base OK handling and skips the answerable check below.
		super.onOkPressed();
	}

	@Override
	public final void onOkPressed() {
		final int size = questionViews.length;

		for (int i = 0; i < size; i++) {
			// Stops at the first view that is not answerable, and nothing is dispatched.
			if (!questionViews[i].isAnswerable()) {
				return;
			}
		}

		super.onOkPressed();
	}

	@Override
	public final void onPaused() {

	}

	@Override
	public final void onDestroy() {
		for (int i = 0; i < questionViews.length; i++) {
			// Touches every slot, so each one must have been filled in bindScreen.
			questionViews[i].refreshContent();
		}
	}

	@Override
	public final Object getValue() {
		final int size = questionViews.length;
		final Object[] answerList = new Object[size];
		for (int i = 0; i < size; i++) {
			answerList[i] = questionViews[i].getAnswer();
		}

		return answerList;
	}

}

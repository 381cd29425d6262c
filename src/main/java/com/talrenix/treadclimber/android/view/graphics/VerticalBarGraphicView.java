/*
 * Draws a row of vertical bars, one per data value, that animate toward new heights. setDataList
 * turns each value into the fraction of bar space left empty, matches the length of percentList to
 * the new targets and posts the drawer runnable. The runnable steps each fraction toward its
 * target every 20 ms and redraws until nothing changes. onDraw draws each bar, an optional label
 * above it and a thin base strip, then optional labels below. setTopTextList sets the bar width
 * and the label metrics, and measureWidth uses the label count, so the labels shape the layout.
 */
package com.talrenix.treadclimber.android.view.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.util.Constants;

import java.util.ArrayList;

public class VerticalBarGraphicView extends View {

	private final int TEXT_COLOR;
	private final int BACKGROUND_COLOR;
	private final int BLUE_COLOR;
	private final int FOREGROUND_COLOR;
	private final int CURRENT_WEEK = 1;

	private Paint bgPaint;
	private Paint fgPaint;
	private Rect rect;
	private int Y_AXIS_SPACE;
	private int topMargin;
	private int realTopMargin;

	private int barWidth;
	private int MINI_BAR_WIDTH;

	private final int BAR_SIDE_MARGIN;
	private final int BAR_BOTTOM_MARK;
	private final int BAR_BOTTOM_MARGIN;

	private final int TEXT_TOP_MARGIN;
	private int TEXT_BOTTOM_MARGIN;

	private int bottomTextHeight;
	private int bottomTextDescent;

	private Paint textPaint;
	private Paint textPaint2;
	Bitmap star;
	Typeface mTypefaceBold;
	Typeface mTypefaceLight;

	private ArrayList<Double> percentList;
	private ArrayList<Double> targetPercentList;
	Context context;
	double myMax = 0;

	private boolean mDrawTopValues;

	private boolean mDrawBottomValues;

	/**
	 * Each run moves every fraction one step of 1/50 toward its target. Going from 1.0 to 0.5
	 * takes 25 steps, about 500 ms at 20 ms per step. The loop indexes percentList by
	 * targetPercentList's size, so setDataList makes the two sizes equal before posting.
	 */
	private Runnable drawer = new Runnable() {
		@Override
		public void run() {
			boolean changeDetected = false;
			for (int i = 0; i < targetPercentList.size(); i++) {
				if (percentList.get(i) < targetPercentList.get(i)) {
					percentList.set(i, (percentList.get(i) + 1.0f / 50));
					changeDetected = true;
				} else if (percentList.get(i) > targetPercentList.get(i)) {
					percentList.set(i, percentList.get(i) - 1.0f / 50);
					changeDetected = true;
				}
				// Snapping to the target stops a value from swinging around a target that is not a
				// multiple of the step.
				if (Math.abs(targetPercentList.get(i) - percentList.get(i)) < 1.0f / 50) {
					percentList.set(i, targetPercentList.get(i));
				}
			}
			// The runnable posts itself again only while some value moved, so the animation ends
			// once every bar reaches its target.
			if (changeDetected) {
				postDelayed(this, 20);
			}
			invalidate();
		}
	};

	public VerticalBarGraphicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		BACKGROUND_COLOR = Color.parseColor("#f2f3f2");
		TEXT_COLOR = Color.parseColor("#3d3d3d");
		BLUE_COLOR = Color.parseColor("#15406b");
		FOREGROUND_COLOR = Color.parseColor("#c41230");
		this.context = context;
		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setColor(BACKGROUND_COLOR);
		// fgPaint copies anti-aliasing from bgPaint. Its color is set again for every bar as it is
		// drawn.
		fgPaint = new Paint(bgPaint);
		fgPaint.setColor(FOREGROUND_COLOR);
		rect = new Rect();
		Y_AXIS_SPACE = 0;
		topMargin = GraphicUtils.dip2px(context, 35);
		realTopMargin = GraphicUtils.dip2px(context, 5);
		int txtsize = GraphicUtils.sp2px(context, 15);
		barWidth = GraphicUtils.dip2px(context, 48);

		mTypefaceBold = Typeface.createFromAsset(context.getAssets(), Constants.LATO_BOLD);
		mTypefaceLight = Typeface.createFromAsset(context.getAssets(), Constants.LATO_LIGHT);

		// home_graphic_width is read as a raw float in dp, then converted to pixels for the
		// narrowest bar width.
		TypedValue outValue = new TypedValue();
		getResources().getValue(R.dimen.home_graphic_width, outValue, true);
		float miniBarWidth = outValue.getFloat();
		MINI_BAR_WIDTH = GraphicUtils.dip2px(context, miniBarWidth);

		BAR_SIDE_MARGIN = GraphicUtils.dip2px(context, 5);
		BAR_BOTTOM_MARK = GraphicUtils.dip2px(context, 2);
		BAR_BOTTOM_MARGIN = GraphicUtils.dip2px(context, 5);
		TEXT_TOP_MARGIN = 0;
		TEXT_BOTTOM_MARGIN = 0;
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(TEXT_COLOR);
		textPaint.setTextSize(txtsize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint2 = new Paint();
		textPaint2.setAntiAlias(true);
		textPaint2.setColor(TEXT_COLOR);
		int txtsize2 = GraphicUtils.sp2px(context, 14);
		textPaint2.setTextSize(txtsize2);
		textPaint2.setTextAlign(Paint.Align.CENTER);
		percentList = new ArrayList<Double>();
		star = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.temporal_fill);

		mDrawTopValues = false;
		mDrawBottomValues = false;

	}

	public VerticalBarGraphicView(Context context) {
		this(context, null);
	}

	private boolean autoSetWidth = true;

	/**
	 * barWidth is reset to MINI_BAR_WIDTH and then widened to the widest label while autoSetWidth
	 * is true. With a 40 px minimum and labels 30 and 60 px wide, it becomes 60. bottomTextHeight
	 * is not reset, so it only grows across calls. bottomTextDescent takes the deepest extent
	 * below the baseline.
	 */
	public void setTopTextList(ArrayList<String> topStringList) {
		this.topTextList = topStringList;
		Rect rect = new Rect();
		bottomTextDescent = 0;
		barWidth = MINI_BAR_WIDTH;
		for (String textValue : topTextList) {
			textPaint.getTextBounds(textValue, 0, textValue.length(), rect);
			bottomTextHeight = (bottomTextHeight < rect.height()) ? rect.height() : bottomTextHeight;
			if (autoSetWidth) {
				barWidth = (barWidth < rect.width()) ? rect.width() : barWidth;
			}
			bottomTextDescent = (bottomTextDescent < Math.abs(rect.bottom)) ? Math.abs(rect.bottom)
					: bottomTextDescent;
		}
		setMinimumWidth(2);
		postInvalidate();
	}

	public void setBottomTextList(ArrayList<String> bottomStringList) {
		this.bottomTextList = bottomStringList;
	}

	/**
	 * A value of 30 with max 120 becomes 1 - 0.25 = 0.75, so the bar fills the bottom quarter of
	 * its space. New slots start at 1.0, an empty bar, so they grow up from the base. Existing
	 * slots animate from their current height.
	 */
	public void setDataList(ArrayList<Double> list, double max) {
		targetPercentList = new ArrayList<Double>();
		// A max of zero is replaced by 1 to avoid dividing by zero, so the values are then read as
		// fractions of 1.
		if (max == 0)
			max = 1;
		myMax = max;
		for (double temp : list) {
			targetPercentList.add(1 - temp / max);
		}
		if (percentList.isEmpty() || percentList.size() < targetPercentList.size()) {
			int temp = targetPercentList.size() - percentList.size();
			for (int i = 0; i < temp; i++) {
				percentList.add(1.0);
			}
		} else if (percentList.size() > targetPercentList.size()) {
			int temp = percentList.size() - targetPercentList.size();
			for (int i = 0; i < temp; i++) {
				percentList.remove(percentList.size() - 1);
			}
		}
		setMinimumWidth(2);
		// Removing any pending drawer before posting keeps only one animation loop running.
		removeCallbacks(drawer);
		post(drawer);
	}

	private ArrayList<String> topTextList = new ArrayList<String>();
	private ArrayList<String> bottomTextList = new ArrayList<String>();

	@Override
	protected void onDraw(Canvas canvas) {

		// Bars are drawn first and the bottom labels last, so the labels paint over anything they
		// overlap.
		drawGraphicBar(canvas);
		drawBottomGraphicValues(canvas);
	}

	/**
	 * Each entry of percentList gets its bar, its optional top label from the same index and its
	 * base strip. graphicValuesCounter is always incrementalCounter - 1. When mDrawTopValues is
	 * set, topTextList needs at least as many entries as percentList.
	 */
	private void drawGraphicBar(Canvas canvas) {
		int incrementalCounter = 1;
		int graphicValuesCounter = 0;
		if (percentList != null && !percentList.isEmpty()) {
			for (Double percent : percentList) {
				// The bold typeface is set on every pass because drawBottomGraphicValues switches
				// the shared textPaint to light during the same frame.
				textPaint.setTypeface(mTypefaceBold);
				drawVerticalBars(canvas, incrementalCounter);
				if (mDrawTopValues)
					drawGraphicTopValues(canvas, incrementalCounter, graphicValuesCounter);
				drawBottomLines(canvas, incrementalCounter);
				graphicValuesCounter++;
				incrementalCounter++;
			}
		}
	}

	private void drawVerticalBars(Canvas canvas, int incrementalCounter) {
		// Bar n (1-based) spans x from margin*n + barWidth*(n-1) to (margin + barWidth)*n; with
		// margin 5 and width 48, bar 1 is 5..53 and bar 2 is 58..106. A zero value's top would fall
		// below the bottom, so the bar is then empty.
		int barBottom = getHeight() - bottomTextHeight - TEXT_TOP_MARGIN - BAR_BOTTOM_MARGIN;
		rect.set(Y_AXIS_SPACE + BAR_SIDE_MARGIN * incrementalCounter + barWidth * (incrementalCounter - 1), Math.min(topMargin
				+ (int) ((getHeight() - topMargin - bottomTextHeight - TEXT_TOP_MARGIN) * percentList
						.get(incrementalCounter - 1).doubleValue()), barBottom), Y_AXIS_SPACE + (BAR_SIDE_MARGIN + barWidth)
				* incrementalCounter, barBottom);
		// Bar 1 is drawn in BLUE_COLOR and every later bar in FOREGROUND_COLOR.
		if (incrementalCounter == CURRENT_WEEK) {
			fgPaint.setColor(BLUE_COLOR);
		} else {
			fgPaint.setColor(FOREGROUND_COLOR);
		}

		canvas.drawRect(rect, fgPaint);

	}

	/**
	 * The label is centered on the bar's midpoint, with its baseline 30 px above the bar's top. It
	 * uses the unclamped top, so for a zero value it sits 30 px above the bar's base position.
	 */
	private void drawGraphicTopValues(Canvas canvas, int incrementalCounter, int graphicValuesCounter) {
		String text = topTextList.get(graphicValuesCounter);
		float centerX = Y_AXIS_SPACE
				+ (BAR_SIDE_MARGIN * incrementalCounter + barWidth * (incrementalCounter - 1) + barWidth / 2);
		canvas.drawText(
				text,
				centerX,
				topMargin
						+ (int) ((getHeight() - topMargin - bottomTextHeight - TEXT_TOP_MARGIN) * percentList.get(
								incrementalCounter - 1).doubleValue()) - 30, textPaint);
	}

	/**
	 * The rectangle's top works out to barBottom - 2, so this is a 2 px strip at the base of the
	 * bar. It spans the bar's x range and is drawn even when the bar is empty.
	 */
	private void drawBottomLines(Canvas canvas, int incrementalCounter) {

		if (incrementalCounter == CURRENT_WEEK) {
			fgPaint.setColor(BLUE_COLOR);
		} else {
			fgPaint.setColor(FOREGROUND_COLOR);
		}
		rect.set(Y_AXIS_SPACE + BAR_SIDE_MARGIN * incrementalCounter + barWidth * (incrementalCounter - 1), topMargin
				+ (getHeight() - topMargin - bottomTextHeight - TEXT_TOP_MARGIN - (BAR_BOTTOM_MARGIN + 2)),
				Y_AXIS_SPACE + (BAR_SIDE_MARGIN + barWidth) * incrementalCounter, getHeight() - bottomTextHeight
						- TEXT_TOP_MARGIN - BAR_BOTTOM_MARGIN);

		canvas.drawRect(rect, fgPaint);
	}

	/**
	 * The light typeface set here stays on textPaint until drawGraphicBar sets bold again on the
	 * next frame. The counter advances even when mDrawBottomValues is false, so the labels stay
	 * aligned with the bars.
	 */
	private void drawBottomGraphicValues(Canvas canvas) {
		textPaint.setTypeface(mTypefaceLight);
		if (bottomTextList != null && !bottomTextList.isEmpty()) {
			int incrementalCounter = 1;
			for (String textValue : bottomTextList) {
				if (mDrawBottomValues) {
					drawBottomValues(canvas, textValue, incrementalCounter);
				}

				incrementalCounter++;
			}
		}
	}

	/**
	 * The baseline sits bottomTextDescent above the bottom edge, so descenders end at the view's
	 * bottom.
	 */
	private void drawBottomValues(Canvas canvas, String textValue, int incrementalCounter) {
		canvas.drawText(textValue,
				Y_AXIS_SPACE
						+ (BAR_SIDE_MARGIN * incrementalCounter + barWidth * (incrementalCounter - 1) + barWidth / 2),
				getHeight() - bottomTextDescent, textPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mViewWidth = measureWidth(widthMeasureSpec);
		int mViewHeight = measureHeight(heightMeasureSpec);
		setMeasuredDimension(mViewWidth, mViewHeight);
	}

	/**
	 * Bar n ends at (margin + barWidth) * n, so n bars fit exactly in this width plus 1 px. For
	 * example, 7 labels at 48 + 5 need 372 px.
	 */
	private int measureWidth(int measureSpec) {
		int preferred = 0;
		if (topTextList != null)
			preferred = topTextList.size() * (barWidth + BAR_SIDE_MARGIN) + Y_AXIS_SPACE + 1;
		return getMeasurement(measureSpec, preferred);
	}

	private int measureHeight(int measureSpec) {
		// The preferred height is a fixed 222 px in raw pixels, not converted from dp.
		int preferred = 222;
		return getMeasurement(measureSpec, preferred);
	}

	/**
	 * EXACTLY takes the spec size, AT_MOST caps the preferred size at the spec size, and
	 * UNSPECIFIED takes the preferred size.
	 */
	private int getMeasurement(int measureSpec, int preferred) {
		int specSize = MeasureSpec.getSize(measureSpec);
		int measurement = 0;
		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			measurement = specSize;
			break;
		case MeasureSpec.AT_MOST:
			measurement = Math.min(preferred, specSize);
			break;
		default:
			measurement = preferred;
			break;
		}
		return measurement;
	}

	/**
	 * Whether to draw the top text above each bar.
	 */
	public void setmDrawTopValues(boolean mDrawTopValues) {
		this.mDrawTopValues = mDrawTopValues;
	}

	/**
	 * Whether to draw the bottom text below each bar.
	 */
	public void setmDrawBottomValues(boolean mDrawBottomValues) {
		this.mDrawBottomValues = mDrawBottomValues;
	}
}

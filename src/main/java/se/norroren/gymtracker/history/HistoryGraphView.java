/*
 * Draws a list of dated values as two axes, a unit label, the largest value and the first and last
 * dates, then one dot per point joined by segments, all scaled to the view's size. setPoints
 * replaces the data and unit and asks for a redraw. The first and last points set the x range, so
 * callers must pass points sorted by date.
 */
package se.norroren.gymtracker.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A line graph of values over dates: the y axis runs from 0 to the largest value and is labelled
 * with the unit, the x axis runs from the first date to the last.
 */
public class HistoryGraphView extends View {

	/**
	 * The date is a millisecond time, the form the date labels are formatted from.
	 */
	static class Point {
		final long date;
		final double value;

		Point(long date, double value) {
			this.date = date;
			this.value = value;
		}
	}

	private List<Point> points = new ArrayList<Point>();
	private String unit = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final DateFormat dateFormat;
	/**
	 * Prints at most two decimals and no trailing zeros: 62.5 gives "62.5", 100.0 gives "100".
	 */
	private final DecimalFormat valueFormat = new DecimalFormat("0.##");

	public HistoryGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		paint.setTextSize(14 * density);
		paint.setStrokeWidth(2 * density);
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
	}

	/**
	 * The list is kept as passed, so later changes to it show at the next draw.
	 */
	public void setPoints(List<Point> points, String unit) {
		this.points = points;
		this.unit = unit;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textSize = paint.getTextSize();
		// Margins are in text-size units, leaving room for value labels on the left and date
		// labels below: with textSize 28 and width 720, left is 112 and right is 636.
		float left = textSize * 4, top = textSize * 2, right = getWidth() - textSize * 3, bottom = getHeight() - textSize * 2;
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawText(unit, 0, textSize, paint);
		if (points.isEmpty()) {
			return;
		}
		double maxValue = 0;
		for (Point point : points) {
			maxValue = Math.max(maxValue, point.value);
		}
		// The largest value labels the top of the y axis and "0" its bottom, both drawn at the
		// left edge.
		canvas.drawText(valueFormat.format(maxValue), 0, top, paint);
		canvas.drawText("0", 0, bottom, paint);
		long firstDate = points.get(0).date, lastDate = points.get(points.size() - 1).date;
		canvas.drawText(dateFormat.format(firstDate), left, bottom + textSize * 1.5f, paint);
		// The last date is moved three text sizes left so its label stays inside the view.
		canvas.drawText(dateFormat.format(lastDate), right - textSize * 3, bottom + textSize * 1.5f, paint);
		float previousX = 0, previousY = 0;
		for (int i = 0; i < points.size(); i++) {
			Point point = points.get(i);
			// A single date sits in the middle; a largest value of 0 leaves every point on the x axis.
			float x = lastDate == firstDate ? (left + right) / 2 : left + (right - left) * (point.date - firstDate) / (lastDate - firstDate);
			// Example: with top 56, bottom 544, maxValue 100 and a value of 50, y is 544 - 488 *
			// 0.5 = 300; with dates 0 to 100, a date of 25 gives x = 112 + 524 * 0.25 = 243.
			float y = maxValue == 0 ? bottom : (float) (bottom - (bottom - top) * point.value / maxValue);
			canvas.drawCircle(x, y, textSize / 3, paint);
			if (i > 0) {
				// Segments join points in list order; the previous coordinates are read only from
				// the second point on.
				canvas.drawLine(previousX, previousY, x, y, paint);
			}
			previousX = x;
			previousY = y;
		}
	}
}

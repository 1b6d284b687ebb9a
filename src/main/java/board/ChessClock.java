/*
 * Keeps both players' clock times in milliseconds and shows them on TextItems, redrawing a label
 * only when its displayed minutes, seconds or sign change. startWhite, startBlack and stop choose
 * the running side and toggle the matching ShapeItem indicator; the overloads that take serverTime
 * first refresh the other side's time. adjust, given a time step, moves the running side's time by
 * that step and redraws it. setState loads flags and times from a GameSession. formatTime and
 * formatTenths share one StringBuffer, so they must not run concurrently.
 */
package board;

import ui.ShapeItem;
import ui.TextItem;

public class ChessClock
{
	private TextItem whiteTimeLabel;
	private TextItem whiteSecondsLabel;
	private ShapeItem whiteButton;
	/**
	 * The last values drawn, compared on each update to skip unchanged labels.
	 */
	private int shownWhiteSeconds;
	private int shownWhiteMinutes;
	private boolean shownWhiteNegative;
	private TextItem blackTimeLabel;
	private TextItem blackSecondsLabel;
	private ShapeItem blackButton;
	private int shownBlackSeconds;
	private int shownBlackMinutes;
	private boolean shownBlackNegative;
	private StringBuffer buffer;

	private boolean whiteRunning;
	private boolean blackRunning;

	protected long blackTime;
	/**
	 * true makes adjust add the step instead of subtracting it; setState copies it from
	 * g.countingDown.
	 */
	protected boolean countUp;
	protected long whiteTime;

	public ChessClock(long whiteTime, long blackTime, TextItem whiteTimeLabel, TextItem whiteSecondsLabel, ShapeItem whiteButton, TextItem blackTimeLabel, TextItem blackSecondsLabel, ShapeItem blackButton)
	{

		this.whiteTimeLabel = whiteTimeLabel;
		this.whiteSecondsLabel = whiteSecondsLabel;
		this.whiteButton = whiteButton;
		this.blackTimeLabel = blackTimeLabel;
		this.blackSecondsLabel = blackSecondsLabel;
		this.blackButton = blackButton;
		whiteButton.setVisible(false);
		blackButton.setVisible(false);
		whiteRunning = false;
		blackRunning = false;

		countUp = false;
		buffer = new StringBuffer();

		// Computed minutes and seconds are never negative, so -1000 forces the constructor's first
		// draw.
		shownWhiteMinutes = -1000;
		shownWhiteSeconds = -1000;
		shownWhiteNegative = false;
		shownBlackMinutes = -1000;
		shownBlackSeconds = -1000;
		shownBlackNegative = false;

		showWhiteTime(whiteTime);
		showBlackTime(blackTime);
	}

	public void startWhite(long serverTime)
	{

		// A negative serverTime leaves black's display untouched; otherwise it is shown as black's
		// time before white starts.
		if (serverTime >= 0)
		{
			showBlackTime(serverTime);
		}

		whiteRunning = true;
		whiteButton.setVisible(true);
		blackRunning = false;
		blackButton.setVisible(false);
	}

	public void startWhite()
	{

		whiteRunning = true;
		whiteButton.setVisible(true);
		blackRunning = false;
		blackButton.setVisible(false);
	}

	public void startBlack()
	{

		whiteRunning = false;
		whiteButton.setVisible(false);
		blackRunning = true;
		blackButton.setVisible(true);
	}

	public void startBlack(long serverTime)
	{

		if (serverTime >= 0)
		{
			showWhiteTime(serverTime);
		}

		whiteRunning = false;
		whiteButton.setVisible(false);
		blackRunning = true;
		blackButton.setVisible(true);
	}

	/**
	 * Example: 5 minutes, 7 seconds gives "05:07"; the same values negative give " - 5:07",
	 * because a zero tens digit is dropped after the sign.
	 */
	public String formatTime(int minutes, int seconds, boolean negative)
	{

		buffer.setLength(0);
		if (negative)
		{
			buffer.append(" - ");
		}
		int m1 = minutes / 10;
		if (m1 > 0 || !negative)
		{
			buffer.append(m1);
		}
		buffer.append(minutes % 10);
		buffer.append(":");
		buffer.append(seconds / 10);
		buffer.append(seconds % 10);
		return buffer.toString();
	}

	public void setState(GameSession g)
	{

		// Each assignment sets the running flag and its indicator together.
		whiteButton.setVisible(whiteRunning = g.ownClockRunning);
		blackButton.setVisible(blackRunning = g.opponentClockRunning);
		countUp = g.countingDown;
		showWhiteTime(g.sideTime);
		showBlackTime(g.otherTime);
	}

	public void setTimes(long serverTime, long opponentTime)
	{

		showWhiteTime(serverTime);
		showBlackTime(opponentTime);
	}

	protected void showWhiteTime(long time)
	{
		whiteTime = time;
		// The sign is removed first so that division and % work on a non-negative value. Example:
		// -61500 ms gives 61 s, which is 1 minute 1 second, negative.
		boolean negative = time < 0;
		if (negative)
		{
			time = -time;
		}

		// Division truncates, so 59999 ms shows as 0 minutes 59 seconds.
		int seconds = (int)(time / 1000);

		int minutes = seconds / 60;
		seconds %= 60;

		// A magnitude under one second is shown without a minus sign; for example, -400 ms shows
		// 00:00.
		if (seconds == 0 && minutes == 0)
		{
			negative = false;
		}

		// a single label shows "m:ss", otherwise minutes and seconds go to separate labels
		if (whiteSecondsLabel == null)
		{
			if (minutes != shownWhiteMinutes || seconds != shownWhiteSeconds || negative != shownWhiteNegative)
			{

				String whiteTimeText = formatTime(minutes, seconds, negative);
				whiteTimeLabel.setText(whiteTimeText);

				shownWhiteSeconds = seconds;
				shownWhiteMinutes = minutes;
				shownWhiteNegative = negative;
			}
		}
		else
		{
			// In the split layout the sign goes with the minutes label, and each label is redrawn
			// only when its own value changes.
			if (minutes != shownWhiteMinutes || negative != shownWhiteNegative)
			{
				whiteTimeLabel.setText(formatTenths(minutes, negative));
				shownWhiteMinutes = minutes;
				shownWhiteNegative = negative;
			}
			if (seconds != shownWhiteSeconds)
			{
				whiteSecondsLabel.setText(formatTenths(seconds, false));
				shownWhiteSeconds = seconds;
			}
		}
	}

	protected void showBlackTime(long time)
	{
		blackTime = time;
		boolean negative = time < 0;
		if (negative)
		{
			time = -time;
		}

		int seconds = (int)(time / 1000);

		int minutes = seconds / 60;
		seconds %= 60;

		if (seconds == 0 && minutes == 0)
		{
			negative = false;
		}

		if (blackSecondsLabel == null)
		{
			if (minutes != shownBlackMinutes || seconds != shownBlackSeconds || negative != shownBlackNegative)
			{
				String blackTimeText = formatTime(minutes, seconds, negative);
				blackTimeLabel.setText(blackTimeText);

				shownBlackSeconds = seconds;
				shownBlackMinutes = minutes;
				shownBlackNegative = negative;
			}
		}
		else
		{
			if (minutes != shownBlackMinutes || negative != shownBlackNegative)
			{
				blackTimeLabel.setText(formatTenths(minutes, negative));
				shownBlackMinutes = minutes;
				shownBlackNegative = negative;
			}
			if (seconds != shownBlackSeconds)
			{
				blackSecondsLabel.setText(formatTenths(seconds, false));
				shownBlackSeconds = seconds;
			}
		}
	}

	public void stop()
	{
		whiteRunning = false;
		whiteButton.setVisible(false);
		blackRunning = false;
		blackButton.setVisible(false);
	}

	/**
	 * Only one side moves; white wins if both flags are set. Example: white running, countUp
	 * false, whiteTime 30000 and delta 1000 give 29000, shown as 00:29.
	 */
	public void adjust(int delta)
	{
		if (whiteRunning)
		{
			if (countUp)
			{
				whiteTime += delta;
			}
			else
			{
				whiteTime -= delta;
			}
			showWhiteTime(whiteTime);
		}
		else if (blackRunning)
		{
			if (countUp)
			{
				blackTime += delta;
			}
			else
			{
				blackTime -= delta;
			}
			showBlackTime(blackTime);
		}
	}

	/**
	 * Pads to two digits with an optional sign. Example: 7 gives "07", 7 negative gives " - 7",
	 * and 125 gives "125".
	 */
	public String formatTenths(int totalSeconds, boolean negative)
	{

		buffer.setLength(0);
		if (negative)
		{
			buffer.append(" - ");
		}
		int tens = totalSeconds / 10;
		if (tens > 0 || !negative)
		{
			buffer.append(tens);
		}
		buffer.append(totalSeconds % 10);
		return buffer.toString();
	}
}

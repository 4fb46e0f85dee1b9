package org.renvivel.phase3.validator;

import java.io.PrintStream;

import org.apache.log4j.Logger;

/**
 * A simple (potentially blinking) progress bar.
 * 
 * The bar displays the percentage of progression from 0 to 100%,
 * within a frame of the given length: an increasing number of dots is
 * appended to the bar as the percentage grows. 
 * When blinking is enabled, the last char of the bar switches briefly 
 * between '*' and '.' whenever the bar does not grow.
 * Blinking can be toggled on and off.
 *               
 *   
 */
public class ProgressBar {
	
	/**
	 * Period between two subsequent blinks (if blinking is enabled).
	 */
	public static final int BLINK_PERIOD_MSEC = 40;	
	
	/**
	 * Max number of carry overs before a blink is done.
	 */
	public static final int CARRY_OVERS_PER_BLINK = 2 * BLINK_PERIOD_MSEC;
	/**
	 * DOING_CHAR is shown only while blinking; DONE_CHAR fills the bar.
	 */
	public static final String DOING_CHAR = "*"; 
	public static final String DONE_CHAR = ".";
	public static final String FRAME_CHAR = "|";
	
	private static final Logger logger = Logger.getLogger(ProgressBar.class);
	
	private volatile int effectiveLength = 0;
	
	/**
	 * A flag to inhibit blinking: for example 
	 * when output is redirected to a file. 
	 */
	private volatile boolean canBlink = true;
	
	/**
	 * Carry over of the increments not yet displayed. 
	 * Only increments whose sum grows the bar by at least one char
	 * cause an actual update of the displayed percentage.    
	 */
	private volatile double carryOver = 0;
	
	/**
	 * The number of carry-over increments since last blink.
	 */
	private volatile int carryOversFromLastBlink = 0;
	
	/**
	 * The % about which progress bar stands now.
	 */
	private volatile int lastPercent = 0;
	
	/**
	 * The time of the last update or blink of the progress bar. 
	 */
	private volatile long lastTime = 0;
	
	/**
	 * The minimum time between two subsequent bar increments, as given at start.
	 */
	private volatile long minDeltaUpdatemsec = 0;
	
	/**
	 * The output stream; the progress bar stays disabled while it is null.
	 */
	private volatile PrintStream out = null;
	
	/**
	 * Cleared when 100% is reached; increment and displayPercent are then ignored until start is
	 * called again.
	 */
	private volatile boolean started = false;
	
	
	/**
	 * Redisplay the current percentage, which makes the bar blink.
	 */
	public synchronized void blink() {
		if (!started) { 
			return; 
		}
		doBlink();
		lastTime = now();
	}
	
	/**
	 * Get current percent displayed.
	 * @return the percentage of the progress bar
	 */
	public int getLastPercent() {
		return lastPercent;
	}
	
	/**
	 * Increment current carryOver, and accordingly update the 
	 * bar on screen. 
	 * 
	 * @param increment the percentage increment to add to the carryOver
	 */
	public synchronized void increment(final double increment) {
		if (!started) { 
			return; 
		}
		
		carryOversFromLastBlink++;
		
		carryOver += increment;

		// Only the integer part is displayed. With effectiveLength 78, a delta of 1 gives 0 chars,
		// so at least 2 percent must accumulate.
		final int delta = (int) carryOver;
		if(barCharLen(delta) >= 1) {
			final int newPercent = lastPercent + delta;
			doDisplayPercent(newPercent);
			// Only when the display kept the new value is the consumed part removed. A value
			// clamped above 100 does not match, and the bar stops anyway.
			if (newPercent == lastPercent) {
				carryOversFromLastBlink = 0;
				carryOver -= delta;
			}
		} 
		
		// After more than 80 calls with no visible growth, and at least minDeltaUpdatemsec since
		// the last update or blink, the bar blinks to show activity.
		if (carryOversFromLastBlink > CARRY_OVERS_PER_BLINK
				&& now() - lastTime >= minDeltaUpdatemsec) {
			blink();
		} 
	}
	
	
	/**
	 * Enable/disable blinking (default is blinking).
	 * In case, you may want to disable blinking if the output
	 * is redirected to a file, rather that to a terminal.
	 * 
	 * @param canBlink if not the blinking is disabled.
	 */
	public void setBlink(final boolean canBlink) {
		this.canBlink = canBlink;
	}
	
	public void setPrintStream(final PrintStream out) {
		if (out != null) {
			this.out = out;
			logger.debug("Output PrintStream set.");
		} else {
			logger.warn("Null input PrintStream: ignored.");
			if (this.out == null) {
				logger.info("This progress bar will stay disabled.");
			}
		}
	}
	
	
	/**
	 * Start the progress bar, with the first percentage to show.
	 * The output PrintStream has to be set before calling this method,
	 * otherwise the bar is not started.
	 * 
	 * @param barLength the total length of the progress bar  
	 * @param percent   the initial value of the progressing percentage. 
	 * @param minDeltaUpdatemsec  the minimum time (msec) between two subsequent calls to increment or display
	 * 
	 */
	
	public void start(final int barLength, final int percent, final int minDeltaUpdatemsec) {
		if (out == null) {
			logger.warn("Output PrintStream is still null, set it first.");
			return;
		}
		
		started = true;
		
 		this.minDeltaUpdatemsec = minDeltaUpdatemsec;

		lastPercent = percent;
		lastTime = now();	
        // The two frame chars are excluded: barLength 80 leaves 78 chars for progress.
        effectiveLength = barLength 
                          - 2 * FRAME_CHAR.length(); 

		
		// Column widths for barLength 80: pos25 = 20, giving 10, 15, 20 and 35. pos25 - 10 must
		// stay positive, so barLength must be at least 44 or String.format throws.
		final int pos25 = (effectiveLength + 2)  / 4;  
		final String header = 
			String.format("%-" + (pos25 - 10) + "s" +
		    			  "%-" + (pos25 - 5)  + "s" +
						  "%-" + (pos25)      + "s" +
						  "%-" + (pos25 + 15) + "s" +
						  "%s",
						  "INIT",
						  "PARSE HEADERS", 
						  "CHECK CONSISTENCY",
						  "VERIFY FITS",
						  "DONE");

		out.println("");
		out.println(header);
		out.print(FRAME_CHAR);
		// This extra dot gives doBlink a char to overwrite even at 0%.
		out.print(DONE_CHAR);
		for(int i = 1; i <= barCharLen(percent); i++) {
			out.print(DONE_CHAR);
		}
		doBlink();
	}

	/**
	 * Forcefully reset displayed percentage to a fixed value. 
	 * carryOver is there reset as well.
	 * 
	 * @param percent the percent to display from. 
	 */
	public synchronized void displayPercent(final int percent) {
		if (!started) { 
			return; 
		}
		
		carryOversFromLastBlink = 0;
		carryOver = 0;
		
		doDisplayPercent(percent);
	}

	
	private int barCharLen(final int percent) {
		// Integer division: with effectiveLength 78, 50% gives 39 chars and 1% gives 0.
		return percent * effectiveLength / 100;
	}
	
	/**
	 * Produce a blink effect on the last char of the bar.
	 */
	private void doBlink() {
		
		final int halfBlinkmsec = BLINK_PERIOD_MSEC / 2;
		
		// Flushed even when blinking is disabled, so partial output still appears.
		out.flush();
		
		if (! canBlink) {
			return;
		}
		
		carryOversFromLastBlink = 0;
		
		// The backspace overwrites the last bar char in place. This relies on the cursor staying
		// at the end of the bar.
		out.print("\b");
		out.print(DOING_CHAR);
		out.flush();
		
		try {
			// Two half periods give one full BLINK_PERIOD_MSEC (2 x 20 ms) per blink. An interrupt
			// just shortens it.
			Thread.sleep(halfBlinkmsec); // milliSecs
		} catch (InterruptedException e) { 
			// The interrupt is kept for the caller.
			Thread.currentThread().interrupt();
		}			

		out.print("\b");
		out.print(DONE_CHAR);
		out.flush();
		
		try {
			Thread.sleep(halfBlinkmsec); // milliSecs
		} catch (InterruptedException e) { 
			// The interrupt is kept for the caller.
			Thread.currentThread().interrupt();
		}			
	}
	
	

	private void doDisplayPercent(int percent) {
		// Clamped to 0..100 so the bar never overruns its frame.
		if(percent > 100) {
			percent = 100;
		}
		if(percent < 0) {
			percent = 0;
		}
		// print as many new chars as the bar has grown
		final int nchar = barCharLen(percent) - barCharLen(lastPercent); 
		if (nchar > 0) {
			for(int i = 1; i <= nchar; i++) {
				out.print(DONE_CHAR);
				out.flush();
			}
			logger.debug("Updated the Progress bar." +
					" Now displaying percent=" + percent);
		} else {
			// in this case let's do just a blink
			doBlink();
		}

		
		
		// A lower percent is drawn as a blink only; lastPercent never decreases.
		if (percent >= lastPercent) {
			lastPercent = percent;
		} else {
			logger.warn("New percent value (" + percent + ") would be lower" +
					" than current value (" + lastPercent + ")");
		}
		lastTime = now();
		
		// The final dot matches the extra one printed by start, and then the closing frame char is
		// printed.
		if(percent == 100) {
			// last dot, then close the bar with the frame char
			out.print(DONE_CHAR);
			out.println(FRAME_CHAR);
			started = false;
			logger.debug("Progress bar has been completed.");
		}
	}
	
	
	private long now() {
		return System.currentTimeMillis();
	}
	

	/**
	 * For testing only.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String [] args) throws Exception {
		Thread.sleep(2000);
		ProgressBar b = new ProgressBar();
		b.setPrintStream(System.out);
		
		double inc = 0.1;
		System.out.println("\nProgress bar with small increments = " + inc);
		b.start(80, 0, 10);
		while(b.getLastPercent() < 100) {
			b.increment(inc);
		}
		
		inc = 0.00001;
		System.out.println("\nProgress bar with small increments = " + inc);
		b.start(80, 0, 10);
		while(b.getLastPercent() < 100) {
			b.increment(inc);
		}
		
		for(int L = 78; L < 81; L++) {
			System.out.println("\nProgress bar (blinking a bit at ~ 66%) of length=" + L);
			b.start(L, 2, 10);
			
			Thread.sleep(10);
			
			b.displayPercent(10);

			Thread.sleep(10);
			
			for(int i = 11; i <= 100; i++) {
				Thread.sleep(10);
				b.displayPercent(i);
				
				if(i == 66) {
					for(int j = 0; j < 100; j++) {
						b.displayPercent(i);
						Thread.sleep(5);
					}
				}
			}		
		}
	}	
}

/*
 * Draws a centered splash screen. With an image, it shows the image with optional caption lines
 * under it. Without one, it shows the first line inside a filled ellipse, with the remaining lines
 * below. The constructor picks the largest of three font sizes whose ellipse and text block fit
 * the canvas. When the canvas is shown with a positive delay, a thread waits that long and then
 * switches to the next screen, unless a key or pointer press already did. dismiss marks that case
 * by setting the delay to -1.
 */
package com.cynetra.midp.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {

	private Display display;
	private Displayable nextScreen;
	private Image image;
	private String[] lines;
	private Font textFont;
	private Font smallFont;

	/**
	 * Static, so all instances share one size; the most recently built text splash decides it.
	 */
	private static int circleWidth;
	private static int circleHeight;

	private int delayMillis = -1;

	public SplashCanvas(Display display, Displayable nextScreen, Image image,
						String[] lines, int delayMillis) {
		super();

		this.display = display;
		this.nextScreen = nextScreen;
		this.image = image;
		this.lines = lines;
		this.delayMillis = delayMillis;

		this.smallFont = Font.getFont(Font.getDefaultFont().getFace(),
									  Font.STYLE_PLAIN,
									  Font.SIZE_SMALL);

		// The text layout needs lines[0]; only the image layout tolerates a null lines array.
		if (image == null) {
			this.textFont = Font.getFont(Font.FACE_PROPORTIONAL,
										 Font.STYLE_BOLD | Font.STYLE_ITALIC,
										 Font.SIZE_LARGE);

			// The ellipse is 1.2 times the first line's width and 1.7 times the font height: 100px
			// of text in a 20px font gives 120x34.
			circleWidth = (textFont.stringWidth(lines[0]) * 12) / 10;
			circleHeight = (textFont.getHeight() * 17) / 10;
			int textHeight = circleHeight +
							 (lines.length > 1 ? (lines.length - 1) * smallFont.getHeight() : 0);

			// If the large font overflows the canvas, the size is retried with the medium font.
			if (circleWidth > getWidth() || textHeight > getHeight()) {
				this.textFont = Font.getFont(Font.FACE_PROPORTIONAL,
											 Font.STYLE_BOLD | Font.STYLE_ITALIC,
											 Font.SIZE_MEDIUM);

				circleWidth = (textFont.stringWidth(lines[0]) * 12) / 10;
				circleHeight = (textFont.getHeight() * 17) / 10;
			}

			// Recomputed so the next check measures the medium font when the fallback above
			// applied.
			textHeight = circleHeight +
						 (lines.length > 1 ? (lines.length - 1) * smallFont.getHeight() : 0);

			// The small font is the last resort and is used without a further fit check.
			if (circleWidth > getWidth() || textHeight > getHeight()) {
				this.textFont = Font.getFont(Font.FACE_PROPORTIONAL,
											 Font.STYLE_BOLD | Font.STYLE_ITALIC,
											 Font.SIZE_SMALL);

				circleWidth = (textFont.stringWidth(lines[0]) * 12) / 10;
				circleHeight = (textFont.getHeight() * 17) / 10;
			}
		}
	}

	private void clearBackground(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
	}

	protected void paint(Graphics g) {
		clearBackground(g);

		if (image == null) {
			int textHeight = circleHeight; 
			// The extra 2 matches the 2px gap added to each caption line below, so the whole
			// ellipse-plus-lines block is centered vertically.
			textHeight += 2;
	
			for (int i = 1; i < lines.length; ++i) {
				textHeight += smallFont.getHeight();
			}
	
			int halfTextHeight = textHeight / 2;
	
			g.setColor(0x000000);
	
			g.fillArc(getWidth() / 2  - circleWidth / 2,
					  getHeight() / 2 - halfTextHeight,
					  circleWidth, circleHeight, 0, 360);
	
			if (display.isColor()) {
				g.setColor(0xff9100);
			} else {
				g.setColor(0xffffff);
			}
	
			g.setFont(textFont);
			// Offsets by half the ellipse height minus half the font height, so the text sits
			// vertically centered in the ellipse.
			g.drawString(lines[0], getWidth() / 2,
						 getHeight() / 2 - halfTextHeight + circleHeight / 2 - g.getFont().getHeight() / 2,
						 Graphics.HCENTER | Graphics.TOP);
	
			g.setColor(0x000000);
	
			g.setFont(smallFont);
	
			for (int i = 1; i < lines.length; ++i) {
				g.drawString(lines[i], getWidth() / 2,
							 getHeight() / 2  - halfTextHeight + circleHeight + ((i - 1) * g.getFont().getHeight()) + 2, 
							 Graphics.HCENTER | Graphics.TOP);
			}
		} else {
			// Same centering as above, but every entry of lines is a caption, starting at index 0.
			int textHeight = image.getHeight(); 
			textHeight += 2;

			if (lines != null) {
				for (int i = 0; i < lines.length; ++i) {
					textHeight += smallFont.getHeight();
				}
			}

			int halfTextHeight = textHeight / 2;

			g.drawImage(image, getWidth() / 2,
						getHeight() / 2  - halfTextHeight, Graphics.HCENTER | Graphics.TOP);

			g.setFont(smallFont);

			if (lines != null) {
				for (int i = 0; i < lines.length; ++i) {
					g.drawString(lines[i], getWidth() / 2,
								 getHeight() / 2  - halfTextHeight + image.getHeight() +
								 (i * g.getFont().getHeight()) + 2, 
								 Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
	}

	protected void showNotify() {
		// showNotify runs each time the canvas becomes visible, so each showing with a positive
		// delay starts a new timer thread.
		if (delayMillis > 0) {
			new Thread(this).start();
		}
	}

	private void dismiss() {
		// Setting -1 makes a timer thread that is still asleep skip its own dismiss when it wakes.
		delayMillis = -1;
		display.setCurrent(nextScreen);
	}

	// Override Canvas's KeyPressed to dismiss splash screen
	protected void keyPressed(int keyCode) {
		dismiss();
	}

	// Override Canvas's PointerPressed to dismiss splash screen
	protected void pointerPressed(int x, int y) {
		dismiss();
	}

	// Runnable to dismiss splash screen after a delay
	public void run() {
		if (delayMillis > 0) {
			try {
				Thread.sleep(delayMillis);
			} catch (Exception ex) {}

			// Checked again after the sleep, because a key or pointer press may already have
			// dismissed the splash.
			if (delayMillis > 0) {
				dismiss();
			}
		}
	}
}

/*
 * Builds and runs a 128x128 menu of link pages read from the application properties through
 * getAppProperty. start() reads the properties into visibleItems, itemUrls and the option tables,
 * and must come before resetMenu(), which reads visibleItems[0] and sets stepCounter to -1. Each
 * handleKey call then advances a state machine: state 0 loads one image step per call, state 1
 * moves between pages, options and digit entry, and state 3 frees the images and returns true.
 * paint reads the same static fields to draw a progress bar while loading and the current page
 * afterwards. A chosen link is handed over by storing it in GameCanvas.exitMessage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UrlMenuScreen {

	/**
	 * Key prefixes for option sets 0, 1 and 2, indexed by optionSet in loadUrlProperties.
	 */
	public static final String[] urlPrefixes = new String[] { "URL-WH", "URL-BS", "URL" };
	public static int animFrame;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean menuActive;
	/**
	 * Phase shared by handleKey and paint: 0 loads images, 1 shows pages, 3 frees images on the
	 * next handleKey call.
	 */
	public static int state;
	public static int currentItemId;
	/**
	 * Index into visibleItems; currentItemId is the item id at that index.
	 */
	public static int cursor;
	public static int stepCounter;
	public static int stepLimit;
	/**
	 * Next archive image index, advanced by the option and gift loading steps.
	 */
	public static int imageBase = 0;
	public static int itemCount;
	/**
	 * Item ids 0..8 in display order; only the first itemCount entries are valid.
	 */
	public static int[] visibleItems;
	public static Image[] icons;
	public static Image[] itemImages;
	public static Image[][] optionImages;
	public static String[][] optionValues;
	/**
	 * For each option set, the suffix slot k of each kept value, in the same packed order as
	 * optionValues.
	 */
	public static int[][] optionIndexes;
	/**
	 * Text ids baseId + k, indexed by suffix slot k rather than by packed position.
	 */
	public static int[][] optionIds;
	public static int[] optionCounts;
	public static int group;
	public static int groupSize;
	/**
	 * Set by paint; handleKey's downward scrolling reads it, so paint must run before the options
	 * can scroll.
	 */
	public static int visibleRows;
	public static int scrollOffset;
	public static int selectedOption;
	public static String[] itemUrls;
	public static int currentItem;
	public static boolean showBox;
	/**
	 * Bit 0 makes paint draw icons[5] bottom-left; bit 1 makes it draw icons[4] bottom-right.
	 */
	public static byte drawFlags;
	/**
	 * True on the digit page reached from item 7; it blocks left and right paging.
	 */
	public static boolean giftMode;
	public static String recommendUrl;
	public static String inputText;
	public static boolean optionMode;
	public static int boxLabel;
	public static int boxWidth;
	public static int boxHeight;
	public static int boxX;
	public static int boxY;
	public static Image giftImage;
	public static boolean orangeMode;

	/**
	 * Fills rows with a vertical colour ramp, clipped to the 128x128 screen. The ramp is keyed to
	 * absolute screen rows, so row 64 is the midpoint whatever y is. From 0 to blue 250: row 32
	 * gives 125, row 64 gives 250, row 96 gives 250 + 250 * (-32) / 64 = 125.
	 */
	private static void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor) {
		int fromR = fromColor >> 16;
		int fromG = fromColor >> 8 & 0xFF;
		int fromB = fromColor & 0xFF;
		int toR = toColor >> 16;
		int toG = toColor >> 8 & 0xFF;
		int toB = toColor & 0xFF;

		if (y + height > 0x80) {
			height = 0x80 - y;
		}

		if (x + width > 0x80) {
			width = 0x80 - x;
		}

		int dR = toR - fromR;
		int dG = toG - fromG;
		int dB = toB - fromB;
		int curR = fromR;
		int curG = fromG;
		int curB = fromB;
		int midPoint = 0x40;
		int t = 0;

		// Blends towards the target colour down to the middle row, then mirrors back below it
		for (int row = y; row < y + height; ++row) {
			if (row < midPoint) {
				t = row;
			} else if (row == midPoint) {
				curR = toR;
				curG = toG;
				curB = toB;
				t = 0;
			} else {
				// A negative t after the midpoint walks back from the target colour towards the
				// start colour.
				t = midPoint - row;
			}

			graphics.setColor(curR + dR * t / midPoint, curG + dG * t / midPoint, curB + dB * t / midPoint);
			graphics.drawLine(x, row, x + width, row);
		}
	}

	/**
	 * menuActive is set so loading runs; loadUrlProperties then replaces it with whether any item
	 * was found.
	 */
	public static void start() {
		menuActive = true;

		if (menuActive) {
			loadUrlProperties();
		}

		// handleKey loads steps 0 to 13 before it switches to state 1.
		stepLimit = 0xD;
	}

	/**
	 * Rejects null, blank and "DEL" in any case; "NO" is rejected only when allowNo is false.
	 * Trimming applies to these tests only.
	 */
	private static boolean isUsable(String value, boolean allowNo) {
		String trimmed;

		if (value == null || (trimmed = value.trim()).length() == 0 || trimmed.toUpperCase().compareTo("DEL") == 0 || !allowNo && trimmed.toUpperCase().compareTo("NO") == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Items 0-2 and 6 hold plain links, 3-5 hold option lists, 7 the recommend link and 8 the
	 * digit page after it. Orange mode leaves out items 3-5; otherwise item 6 is left out.
	 */
	private static void loadUrlProperties() {
		String[] keys = { "ASP3", "GANG", "RF07", "OPERATOR", "URL-RECOMMEND", "ORANGE" };
		String[][] suffixes = { { "LOST", "MMN", "DOGZ", "" }, { "BBRK", "MDPL", "BRBO", "" }, { "OPERATOR", "ACTION" } };
		int mode = 0;

		try {
			// A missing or non-numeric value throws here and leaves mode 0.
			mode = Integer.parseInt(GloftDRVR.instance.getAppProperty("URL-" + keys[keys.length - 1]));
		} catch (Exception ex) {
		}

		orangeMode = mode == 1;
		boolean recommended = false;

		if (!orangeMode) {
			try {
				recommendUrl = GloftDRVR.instance.getAppProperty("URL-RECOMMEND");

				int indexOf;
				// With no "http", a value longer than one character not starting with "no" is kept
				// whole; otherwise indexOf stays -1, substring throws, and the catch leaves
				// recommended false. A null property also throws into that catch.
				if ((indexOf = recommendUrl.toLowerCase().indexOf("http")) == -1 && recommendUrl.length() > 1 && recommendUrl.toLowerCase().indexOf("no") != 0) {
					indexOf = 0;
				}

				recommendUrl = recommendUrl.substring(indexOf);
				recommended = isUsable(recommendUrl, true);
			} catch (Exception ex) {
				recommended = false;
			}
		}

		itemCount = 0;
		visibleItems = new int[9];
		itemUrls = new String[9];
		optionValues = new String[3][];
		optionIndexes = new int[3][];
		optionIds = new int[3][];
		optionCounts = new int[3];
		optionValues[0] = new String[4];
		optionIndexes[0] = new int[4];
		optionIds[0] = new int[4];
		optionValues[1] = new String[4];
		optionIndexes[1] = new int[4];
		optionIds[1] = new int[4];
		optionValues[2] = new String[2];
		optionIndexes[2] = new int[2];
		optionIds[2] = new int[2];
		int keyIdx = 0;

		// keyIdx advances only for plain-link items, so skipping item 6 must still move it past
		// OPERATOR.
		for (int i = 0; i < 9; ++i) {
			if (orangeMode) {
				if (i == 3 || i == 4 || i == 5) {
					continue;
				}
			} else if (i == 6) {
				++keyIdx;
				continue;
			}

			int optionSet = 0;

			// Option items map to sets 0, 1 and 2, with text ids starting at 12, 16 and 20.
			if (i == 3 || i == 4 || i == 5) {
				int baseId = 12;

				if (i == 4) {
					baseId = 16;
					optionSet = 1;
				}

				if (i == 5) {
					baseId = 20;
					optionSet = 2;
				}

				int valueCount = 0;

				for (int k = 0; k < suffixes[optionSet].length; ++k) {
					String suffix = suffixes[optionSet][k];
					String key;

					// For sets 0 and 1 the last, empty suffix reads the bare prefix such as
					// URL-WH; set 2 reads URL-OPERATOR and URL-ACTION.
					if (k >= suffixes[optionSet].length - 1 && optionSet != 2) {
						key = urlPrefixes[optionSet];
					} else {
						key = urlPrefixes[optionSet] + "-" + suffix;
					}

					String value;

					// Kept values are packed from position 0 while k records their slot: if only
					// URL-WH-MMN and URL-WH are usable, optionIndexes[0] starts {1, 3} and
					// optionCounts[0] becomes 2.
					if (isUsable(value = GloftDRVR.instance.getAppProperty(key), false)) {
						optionValues[optionSet][valueCount] = value;
						optionIndexes[optionSet][valueCount++] = k;
						optionIds[optionSet][k] = baseId + k;
					}
				}

				if (valueCount > 0) {
					visibleItems[itemCount++] = i;
					optionCounts[optionSet] = valueCount;
				}
			} else if (i == 7) {
				// Item 8 is listed right after item 7 and ++i skips it, so it reads no key here.
				if (recommended) {
					itemUrls[i] = recommendUrl;
					visibleItems[itemCount++] = i;
					visibleItems[itemCount++] = 8;
					++i;
				} else {
					continue;
				}
			} else {
				itemUrls[i] = GloftDRVR.instance.getAppProperty("URL-" + keys[keyIdx++]);
				// An absent or empty link still shows items below 7, only without a box; item 8 is
				// not added in that case.
				if (itemUrls[i] == null || itemUrls[i].length() == 0) {
					itemUrls[i] = null;

					if (i < 7 || i > 9) {
						visibleItems[itemCount++] = i;
					}

					continue;
				}

				// Whitespace-only or DEL values hide the item.
				if (!isUsable(itemUrls[i], true)) {
					continue;
				}

				visibleItems[itemCount++] = i;

				// A NO value keeps the page but drops its link, so no box shows and selecting
				// stores nothing.
				if (itemUrls[i].toUpperCase().compareTo("NO") == 0) {
					itemUrls[i] = null;
				}
			}
		}

		menuActive = itemCount > 0;
	}

	public static void resetMenu() {
		stepCounter = -1;
		state = 0;
		cursor = 0;
		currentItemId = visibleItems[0];
		scrollOffset = 0;
		selectedOption = 0;
	}

	private static boolean containsItem(int item) {
		boolean found = false;

		for (int i = 0; i < itemCount; ++i) {
			if (visibleItems[i] == item) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Performs one loading step: archive setup at 1, arrow icons at 2, page images for items 0-2
	 * at 3-5, option images at 6-8, orange extras at 9, closing the archive at 11. Page slots are
	 * step - 3, with step 10 mapped to item 7.
	 */
	private static void loadStepImages(int step) {
		int index = step - 3;

		if (step == 0xA) {
			index = 7;
		}

		int base = 0;
		int count = 0;

		// For steps 4 to 10 a hidden item loads nothing; a shown one first gets the background
		// image, which steps 4 and 5, and step 9 in orange mode, replace.
		if (index > 0 && step < 0xB) {
			if (!containsItem(index)) {
				return;
			}

			itemImages[index] = GameCanvas.backgroundImage2;
		}

		switch (step) {
			case 0:
				return;
			case 1:
				SoundArchive.open("/3");
				GameCanvas.backgroundImage2 = SoundArchive.createImage(22);
				SoundArchive.close();
				SoundArchive.open("/2");
				SoundArchive.loadBank(7);
				SoundArchive.close();
				icons = new Image[8];
				itemImages = new Image[9];
				optionImages = new Image[3][];
				optionImages[0] = new Image[4];
				optionImages[1] = new Image[4];
				optionImages[2] = new Image[2];
				// Reopens /3 and leaves it open for the following steps; step 11 closes it.
				SoundArchive.open("/3");
				return;
			case 2:
				imageBase = 0;
				for (int idx = 0; idx < 8; ++idx) {
					icons[idx] = SoundArchive.createImage(idx);
				}

				return;
			case 3:
			case 4:
			case 5:
				itemImages[index] = SoundArchive.createImage(8 + index);
				return;
			case 6:
				// Steps 6 and 7 fall through to the shared loop; the step checks keep each step's
				// own set, first image and count, so step 7 loads images 14-16 into set 1.
				imageBase = 0xB;
				count = 3;
			case 7:
				if (step == 7) {
					base = 1;
					imageBase = 0xE;
					count = 3;
				}
			case 8:
				if (step == 8) {
					base = 2;
					imageBase = 0x11;
					count = 2;
				}

				int idx = 0;

				for (; idx < count; ++idx) {
					optionImages[base][idx] = SoundArchive.createImage(imageBase++);
				}

				if (step != 8) {
					// Sets 0 and 1 put icons[7] into slot 3, the slot of the bare-prefix key.
					optionImages[base][idx] = icons[7];
				}

				return;
			case 9:
				// Item 6 and the gift image come from images 19 and 20, in orange mode only.
				if (orangeMode) {
					imageBase = 0x13;
					itemImages[6] = SoundArchive.createImage(imageBase++);
					giftImage = SoundArchive.createImage(imageBase++);
					return;
				}

				return;
			case 10:
			default:
				return;
			case 11:
				SoundArchive.close();
				return;
		}
	}

	/**
	 * Drops loading references so they can be collected; with all set it also closes the archive,
	 * unloads bank 7 and clears the arrays and background. handleKey's state 3 calls it with true.
	 */
	private static void releaseImages(boolean all) {
		if (all) {
			SoundArchive.close();

			for (int i = 0; i < 8; ++i) {
				icons[i] = null;
			}

			icons = null;
		}

		for (int i = 0; i < 9; ++i) {
			itemImages[i] = null;
		}

		if (all) {
			itemImages = null;
		}

		if (all) {
			giftImage = null;
		}

		for (int i = 0; i < optionImages.length; ++i) {
			if (optionImages[i] != null) {
				for (int j = 0; j < optionImages[i].length; ++j) {
					optionImages[i][j] = null;
				}
			}
		}

		if (all) {
			optionImages = null;
		}

		if (all) {

			SoundArchive.unloadBank(7);
			GameCanvas.backgroundImage2 = null;
		}

		System.gc();
	}

	/**
	 * Advances the menu by one tick or key and returns true when the caller should leave it: when
	 * no item exists, or on the call after back set state 3. Codes in pairs such as 3 and 0x15
	 * share an action.
	 */
	public static boolean handleKey(int keyCode) {
		if (!menuActive) {
			return true;
		}

		dispatch: switch (state) {
			case 0:
				// Compares before incrementing: calls from -1 through 12 load steps 0 to 13, and
				// the call that finds 13 enters state 1 at cursor 0.
				if (stepCounter++ >= stepLimit) {
					state = 1;
					setCurrentItem();
				} else {
					loadStepImages(stepCounter);
				}

				break;
			case 1:

				// On the digit page codes 1 to 10 type digits 0 to 9, up to 19 digits; typing
				// hides the prompt box.
				if (currentItemId == 8 && keyCode >= 1 && keyCode <= 10) {
					showBox = false;
					if (inputText.length() < 19) {

						inputText = inputText + (keyCode - 1);
					}

					break;
				}

				switch (keyCode) {
					case 3:
					case 0x15:
						// Moves the selection up and scrolls when it leaves the top row; for item
						// 5 the box shows only while the chosen value is non-empty.
						if (optionMode && selectedOption > 0) {
							--selectedOption;

							if (selectedOption - scrollOffset < 0) {
								--scrollOffset;
							}

							showBox = currentItemId == 5 && optionValues[group][selectedOption] != null && optionValues[group][selectedOption].length() > 0;
						}

						break dispatch;
					case 5:
					case 0x17:
						if (itemCount <= 1) {
							break dispatch;
						}

						if (currentItemId == 8) {
							String text;

							if ((text = inputText).length() > 0) {
								text = text.substring(0, text.length() - 1);
							}

							inputText = text;
						} else {
							if (giftMode) {
								break dispatch;
							}

							// Wrapping from the first page lands on the last but never on item 8:
							// with items {0, 1, 7, 8}, cursor goes from 0 to 2.
							if (cursor-- == 0) {
								cursor = itemCount - 1;

								if (visibleItems[cursor] == 8) {
									cursor = itemCount - 2;
								}
							}
						}

						leftPressed = true;
						break;
					case 6:
					case 0x19:
						String url = itemUrls[currentItemId];

						if (optionMode) {
							url = optionValues[group][selectedOption];
						}

						if (currentItemId == 7 || giftMode) {
							boolean openUrl = false;

							// Empty input shows prompt 0x16 instead; in gift mode the link is item
							// 7's URL with the digits as letters, so 042 adds SMSF=AEC.
							if (currentItemId == 8) {
								if (inputText.trim().length() == 0) {
									inputText = "";
									boxLabel = 0x16;
									updateBoxLayout();
									showBox = true;
									break dispatch;
								}

								if (giftMode) {
									openUrl = true;
									url = itemUrls[7] + "&GIFT=yes&SMSF=" + digitsToLetters(inputText);
								}
							}

							// From item 7 the cursor moves to item 8 and gift mode is set first,
							// since setCurrentItem resets it only for item 7.
							if (!openUrl) {
								++cursor;

								if (currentItemId == 7) {
									giftMode = true;
								}

								setCurrentItem();
								break dispatch;
							}
						}

						if (url != null && url.length() > 0) {
							GameCanvas.exitMessage = url;
						}

						break dispatch;
					case 7:
					case 0x18:
						break;
					case 9:
					case 0x20:
						// Scrolls once the selection passes visibleRows, which paint computes.
						if (optionMode && selectedOption < groupSize - 1) {
							++selectedOption;

							if (selectedOption - scrollOffset >= visibleRows) {
								++scrollOffset;
							}

							showBox = currentItemId == 5 && optionValues[group][selectedOption] != null && optionValues[group][selectedOption].length() > 0;
						}

						break dispatch;
					case 0x1A:
						// From the digit page this returns to item 7, whose setCurrentItem clears
						// gift mode and input; otherwise the next call frees images and returns
						// true.
						if (giftMode) {
							--cursor;
							setCurrentItem();
						} else {
							state = 3;
						}

						break dispatch;
					default:
						break dispatch;
				}

				if (itemCount <= 1) {
					break;
				}

				if (keyCode == 7 || keyCode == 0x18) {
					if (giftMode) {
						break;
					}

					// Right from item 7 skips item 8: items {0, 1, 2, 7, 8}, cursor 3 becomes 4,
					// equal to itemCount - 1, so it wraps to 0.
					if (currentItemId == 7) {
						++cursor;
					}

					if (cursor++ == itemCount - 1) {
						cursor = 0;
					}

					rightPressed = true;
				}

				scrollOffset = 0;
				selectedOption = 0;
				setCurrentItem();
				break;
			case 3:
				releaseImages(true);
				return true;
		}

		return false;
	}

	/**
	 * Copies the page at cursor into the per-page fields and resets selection and scrolling. Items
	 * 3, 4 and 5 enter option mode with groups 0, 1 and 2; the box shows when the page has a link,
	 * or for item 5 when its first option does. It then picks the box text and lays the box out.
	 */
	private static void setCurrentItem() {
		currentItemId = visibleItems[cursor];
		drawFlags = 0;
		currentItem = currentItemId;
		selectedOption = 0;
		groupSize = 0;
		scrollOffset = 0;
		optionMode = false;
		showBox = itemUrls[currentItemId] != null && itemUrls[currentItemId].length() > 0;

		if (currentItemId == 3) {
			group = 0;
			optionMode = true;
		}

		if (currentItemId == 4) {
			group = 1;
			optionMode = true;
		}

		if (currentItemId == 5) {
			group = 2;
			optionMode = true;
			showBox = optionValues[group][0] != null && optionValues[group][0].length() > 0;
		}

		if (optionMode) {
			groupSize = optionCounts[group];
		}

		if (currentItemId == 7) {
			inputText = "";
			giftMode = false;
		}

		// Bit 0 marks a page with a box, options or digit entry; bit 1 is set on every page.
		if (showBox || optionMode || giftMode) {
			drawFlags |= 0x01;
		}

		drawFlags |= 0x02;
		boxLabel = 10;

		if (currentItemId < 3) {
			boxLabel = 11;
		} else if (currentItemId == 7) {
			boxLabel = 24;
		}

		updateBoxLayout();
	}

	// Maps each digit '0'..'9' to a letter 'A'..'J'
	private static String digitsToLetters(String digits) {
		char[] chars = new char[digits.length()];

		for (int i = 0; i < digits.length(); ++i) {
			// Subtracts '0' and adds 'A', so "042" becomes "AEC".
			chars[i] = (char) (65 + (digits.charAt(i) - 48));
		}

		return new String(chars);
	}

	private static void updateBoxLayout() {
		// drawBox resets boxHeight from the wrapped text before each call, so the box ends
		// one pixel taller than its text. Width 70 centred on x 64 gives boxX 29.
		++boxHeight;
		boxWidth = 70;
		boxX = 64 - boxWidth / 2;
		boxY = 64 - boxHeight / 2;

		// Pages 3 and up sit 2 pixels above the bottom: height 20 gives boxY 106; orange item 6
		// sits 62 up, at 46.
		if (currentItemId >= 3) {
			boxY = 128 - boxHeight - 2;
		}

		if (currentItemId == 6 && orangeMode) {
			boxY = 128 - boxHeight - 62;
		}
	}

	/**
	 * Draws the progress bar in state 0 or the current page in state 1; other states draw nothing
	 * after the clip.
	 */
	public static void paint(Graphics graphics) {
		graphics.setClip(0, 0, 128, 128);

		if (!menuActive) {
			return;
		}

		switch (state) {
			case 0:
				GameCanvas.drawProgressBar(118, stepLimit, stepCounter);
				break;
			case 1:
				graphics.setClip(0, 0, 128, 128);
				int textWidth = 0;
				int fillA = 0;
				int fillB = 250;
				int highlightColor = 0xFF0000;

				if (currentItemId >= 7) {
					fillA = 8388736;
					fillB = 0xFF0080;
				}

				if (currentItemId == 6 && orangeMode) {
					fillA = 0;
					fillB = 0;
				}

				drawGradient(graphics, 0, 0, 128, 128, fillA, fillB);

				if ((drawFlags & 0x1) != 0) {
					graphics.drawImage(icons[5], 2, 126, Graphics.BOTTOM | Graphics.LEFT);
				}

				if ((drawFlags & 0x2) != 0) {
					graphics.drawImage(icons[4], 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
				}

				int iconY = 2;
				int textY = 29;
				// Anchors are sums of MIDP Graphics constants: 17 is TOP|HCENTER, 3 is
				// HCENTER|VCENTER, 6 is VCENTER|LEFT.
				int textAnchor = 17;
				boolean hasIcon = itemImages[currentItemId] != null;
				boolean showText = true;

				// Items 0-2 put text below the icon: a 40-pixel image gives textY 64 + 25 + 3 - 2
				// = 90. These images come from loading steps 3 to 5.
				if (currentItemId < 3) {
					iconY = 10;
					textY = 64 + (10 + itemImages[currentItemId].getHeight()) / 2 + 3 - 2;
					textAnchor = 3;
				} else if (!optionMode && !giftMode) {
					textAnchor = 3;
					textY = 64;
				}

				if (currentItemId == 6) {
					if (orangeMode) {
						iconY = 10;
						graphics.drawImage(giftImage, 113, 113, Graphics.BOTTOM | Graphics.RIGHT);
						drawLabel(9, 20, 30, 88, 20);
						showText = false;
					} else {
						textY = 27;
						drawLabel(0x14, 64, 64, 128, 3);
					}
				}

				if (currentItemId == 7) {
					drawLabel(0x17, 64, 29, 128, 17);
				}

				if (currentItemId == 8) {
					graphics.setColor(16777200);
					graphics.drawRect(20, 80, 88, 20);
					drawBox(graphics);
					drawText(inputText, 64, 89, 128, 3);
					textWidth = GameCanvas.textStyle.getStringWidth(inputText);
				}

				if (optionMode) {
					// Row height fits two lines or the first kept image, plus 4, and set 2 adds 5.
					// Line height 10 and 16-pixel images give 24, so four rows start at (128 - 96)
					// / 2 + 29 / 2 = 30.
					int rowHeight = Math.max(2 * GameCanvas.textStyle.lineHeight, optionImages[group][optionIndexes[group][0]].getHeight()) + 4;

					if (group == 2) {
						rowHeight += 5;
					}

					visibleRows = Math.min(groupSize, 4);
					int firstRowY = (128 - visibleRows * rowHeight) / 2;

					if (visibleRows > 2) {
						firstRowY += textY / 2;
					}

					if (visibleRows < groupSize) {
						if (selectedOption > 0) {
							drawArrow(graphics, 64, firstRowY - 5 - 2, 10, 65535, true, false);
						}

						if (selectedOption < groupSize - 1) {
							drawArrow(graphics, 64, firstRowY + visibleRows * rowHeight + 5 + 2, 10, 65535, true, true);
						}
					}

					int rowY = firstRowY;

					// Each row maps through optionIndexes to its slot for the image and text id.
					for (int row = scrollOffset; row < scrollOffset + visibleRows; ++row) {
						int optionIndex = optionIndexes[group][row];
						int rowCenter = rowY + rowHeight / 2;
						graphics.drawImage(optionImages[group][optionIndex], 22, rowCenter, Graphics.VCENTER | Graphics.LEFT);
						drawLabel(optionIds[group][optionIndex], 22 + optionImages[group][optionIndex].getWidth() + 2, rowCenter, 128, 6);
						rowY = rowCenter + rowHeight / 2;
					}

					int selectedRow = selectedOption - scrollOffset;
					int highlightHeight = rowHeight - 2;
					int highlightY = firstRowY + rowHeight * selectedRow + 1;
					graphics.setColor(highlightColor);
					graphics.drawRect(21, highlightY, 86, highlightHeight);
				}

				if (hasIcon) {
					graphics.drawImage(itemImages[currentItemId], 64, iconY, Graphics.TOP | Graphics.HCENTER);
				}

				if (currentItemId != 6 || !orangeMode) {
					if (showText) {
						drawLabel(currentItem, 64, textY, 128, textAnchor);
					}
				}

				// Blinks in the second half of each second: the caret after the centred digits, or
				// the box.
				if (System.currentTimeMillis() % 1000L > 500L) {
					if (currentItemId == 8) {
						graphics.setColor(16777200);
						int cursorX = 64 + textWidth / 2 + 2;
						graphics.drawLine(cursorX, 83, cursorX, 97);
					} else {
						drawBox(graphics);
					}
				}

				if (itemCount <= 1) {
					return;
				}

				if (!giftMode) {
					// wobble swings between -2 and 3 every 500 ms: ms / 50 % 10 gives 0..9, minus
					// 5, absolute value 0..5, minus 2.
					int wobble = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 10 - 5) - 2;
					int leftIndex = 1;
					int rightIndex = 3;

					// A pressed arrow icon stays for a few paints; once animFrame passes 4 both
					// flags clear.
					if (leftPressed) {
						leftIndex = 0;
						++animFrame;
					}

					graphics.drawImage(icons[leftIndex], 2 + wobble, 64, Graphics.VCENTER | Graphics.LEFT);

					if (rightPressed) {
						rightIndex = 2;
						++animFrame;
					}

					graphics.drawImage(icons[rightIndex], 126 - wobble, 64, Graphics.VCENTER | Graphics.RIGHT);

					if (animFrame > 4) {
						leftPressed = false;
						rightPressed = false;
						animFrame = 0;
					}
				}

				break;
		}
	}

	/**
	 * Draws a white triangle with a smaller one in color inside, pointing up or down, or right or
	 * left when not vertical. An even size drops to odd: 10 becomes 9 with half-width 4.
	 */
	private static void drawArrow(Graphics graphics, int x, int y, int size, int color, boolean vertical, boolean down) {
		int dir = down ? -1 : 1;

		if (size % 2 == 0) {
			--size;
		}

		graphics.setColor(16777215);

		if (vertical) {
			graphics.fillTriangle(x, y, x - (size >> 1), y + dir * (size >> 1), x + (size >> 1), y + dir * (size >> 1));
		} else {
			graphics.fillTriangle(x, y, x - dir * (size >> 1), y - (size >> 1), x - dir * (size >> 1), y + (size >> 1));
		}

		graphics.setColor(color);

		if (vertical) {
			graphics.fillTriangle(x, y + dir, x - (size >> 1) + 2, y + dir * (size >> 1) - dir, x + (size >> 1) - 2, y + dir * (size >> 1) - dir);
		} else {
			graphics.fillTriangle(x - dir, y, x - dir * (size >> 1) + dir, y - (size >> 1) + 2, x - dir * (size >> 1) + dir, y + (size >> 1) - 2);
		}
	}

	/**
	 * Measures boxLabel's text wrapped to 70 pixels, lays the box out from that height and fills
	 * it behind the text.
	 */
	private static void drawBox(Graphics graphics) {
		if (showBox) {
			boxHeight = GameCanvas.textStyle.measureWrappedHeight(SoundArchive.getBankEntry(boxLabel), 70);
			updateBoxLayout();
			graphics.setColor(16711680);
			graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
			drawLabel(boxLabel, 64, boxY + 1, 70, 17);
		}
	}

	/**
	 * Fetches text id through SoundArchive.getBankEntry and draws it wrapped with palette 0.
	 */
	private static void drawLabel(int id, int x, int y, int width, int anchor) {

		GameCanvas.textStyle.currentPalette = 0;
		GameCanvas.textStyle.drawWrappedText(SoundArchive.getBankEntry(id), x, y, width, anchor);
	}

	/**
	 * Same as drawLabel but for a literal string such as the digit input.
	 */
	private static void drawText(String text, int x, int y, int width, int anchor) {

		GameCanvas.textStyle.currentPalette = 0;
		GameCanvas.textStyle.drawWrappedString(text, x, y, width, anchor);
	}
}

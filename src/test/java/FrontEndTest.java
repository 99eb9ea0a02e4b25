/*
 * Drives the running MIDlet with Phone key presses and reads, writes or calls GameCanvas statics
 * by reflection. It checks the main menu, help, the sound option, reset, about, the exit
 * confirmation and the saved profile, then helper rules such as key bits, text layout, PNG
 * assembly and mirroring. Every test shares one emulator started in start(), so state carries from
 * test to test. backToMenu then asserts screen 4 and menu 0, which makes each test walk its own
 * keys back there. Saves are checked by reading record 1 of the record store directly, polling
 * with Phone.until because the write lands some time after the key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The front end through the real MIDlet: menus, help, options, about, saving, and the rules
 * beneath them.
 */
public class FrontEndTest {

	/**
	 * Started once for the class, so every test runs against the same live game and inherits what
	 * earlier tests left in it.
	 */
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/** Each test leaves the main menu as it found it. */
	@After
	public void backToMenu() {
		// Screen 4 is the one Phone.start waits for; a test that ends elsewhere fails here instead
		// of silently breaking the next test.
		assertEquals(4, Phone.screen());
		assertEquals(0, Phone.get("menuId"));
	}

	/**
	 * Returns the game's own array, so writing an element here changes what the game shows and
	 * what it saves.
	 */
	static byte[][] menus() {
		return (byte[][]) Phone.get("menuItems");
	}

	@Test
	public void mainMenuCursorMovesAndWraps() {
		assertEquals(0, Phone.get("cursor"));
		Phone.press(Phone.UP);
		// UP from the first item wraps to index 4; '8' then moves like DOWN and '2' like UP.
		assertEquals(4, Phone.get("cursor"));
		Phone.press(Phone.DOWN, '8');
		assertEquals(1, Phone.get("cursor"));
		Phone.press('2');
		assertEquals(0, Phone.get("cursor"));
	}

	@Test
	public void helpTurnsPagesAndGoesBack() {
		// The second main item opens screen 7.
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(7, Phone.screen());
		int pages = (Integer) Phone.get("pageCount");
		assertTrue(pages >= 2);
		// Two presses more than there are pages show that paging stops: currentPage ends at
		// pageCount and does not wrap.
		for (int i = 0; i < pages + 2; ++i) {
			Phone.press('8');
		}
		assertEquals(pages, Phone.get("currentPage"));
		Phone.press(Phone.UP);
		assertEquals(pages - 1, Phone.get("currentPage"));
		// After leaving help, UP undoes the test's first DOWN so the cursor is on item 0 again.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.UP);
	}

	@Test
	public void soundTogglesAndIsSavedThenResetClearsProgress() throws Exception {
		// Progress 5 and an extra held entry are planted so the reset later in this test has
		// something to clear.
		Phone.set("progress", 5);
		menus()[5] = new byte[] { 0, 1, 5 };
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(1, Phone.get("menuId"));
		Phone.press(Phone.DOWN, Phone.FIRE);
		// The second entry of menu 1 toggles sound; its label index menuItems[1][1] reads 3 while
		// soundOn is false and 2 while it is true.
		assertEquals(3, menus()[1][1]);
		assertEquals(Boolean.FALSE, Phone.get("soundOn"));
		// Saving happens after the key is handled, so the stored record is polled: byte 1 follows
		// the sound flag and byte 0 keeps progress 5.
		Phone.until(() -> record()[1] == 0, 3000, "sound off saved");
		Phone.press(Phone.FIRE);
		assertEquals(2, menus()[1][1]);
		Phone.until(() -> record()[1] == 1, 3000, "sound on saved");
		assertEquals(5, record()[0]);

		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(3, Phone.get("menuId"));
		// Confirming menu 3 drops progress to 1, trims the held list to {0, 1} and leaves the
		// stage list with one entry.
		Phone.press(Phone.UP, Phone.FIRE);
		assertEquals(1, Phone.get("progress"));
		assertArrayEquals(new byte[] { 0, 1 }, menus()[5]);
		assertEquals(1, menus()[7].length);
		Phone.until(() -> record()[0] == 1, 3000, "reset saved");
		// The held list starts at byte 11, after the 11 leading bytes counted in the length check
		// of savedProfileShowsContinueAndKeepsSoundWhenStartedAgain.
		assertArrayEquals(new byte[] { 0, 1 }, Arrays.copyOfRange(record(), 11, 13));
	}

	@Test
	public void aboutShowsTheVersionFromTheDescriptor() {
		// UP twice from item 0 wraps to item 3, which opens screen 20.
		Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(20, Phone.screen());
		byte[] text = (byte[]) Phone.get("tempData");
		// tempData holds glyph indexes rather than chars, so each character of the descriptor's
		// version is mapped through indexOfChar before comparing the tail.
		String version = "1.0.0";
		for (int i = 0; i < version.length(); ++i) {
			assertEquals(glyph(version.charAt(i)), text[text.length - version.length() + i]);
		}
		Phone.press(Phone.LEFT_SOFT);
		// Two DOWNs wrap the cursor from 3 back to 0.
		Phone.press(Phone.DOWN, Phone.DOWN);
	}

	@Test
	public void exitNoReturnsToTheMenu() {
		Phone.press(Phone.UP, Phone.FIRE);
		assertEquals(2, Phone.get("menuId"));
		// FIRE alone answers the confirmation without the UP that ExitTest presses, and returns to
		// the menu with the cursor still on item 4.
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.get("cursor"));
		Phone.press(Phone.DOWN);
	}

	@Test
	public void savedProfileShowsContinueAndKeepsSoundWhenStartedAgain() throws Exception {
		Phone.set("soundOn", false);
		assertTrue((Boolean) Phone.call("saveGame", new Class<?>[0]));
		byte[] record = record();
		// The record is progress, sound, eight stat bytes, one further byte, then the held list.
		assertEquals(1 + 1 + 8 + 1 + menus()[5].length, record.length);
		Phone.set("soundOn", true);
		Phone.call("loadGame", new Class<?>[0]);
		// loadGame changes the first main menu item to 24 and restores the saved sound setting
		// over the true set just before.
		assertEquals(24, menus()[0][0]);
		assertEquals(Boolean.FALSE, Phone.get("soundOn"));
		assertEquals(3, menus()[1][1]);
		// Puts sound and these menu entries back so later tests see the starting labels.
		Phone.set("soundOn", true);
		menus()[1][1] = 2;
		menus()[4][4] = 2;
	}

	static byte[] record() {
		try {
			// Opens without creating, so this throws until the game has saved once.
			RecordStore store = RecordStore.openRecordStore("hitmanb_data", false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			return record;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static byte glyph(char ch) {
		// indexOfChar takes an int and returns an Integer; the casts narrow it to the byte that
		// text arrays hold.
		return (byte) (int) (Integer) Phone.call("indexOfChar", new Class<?>[] { int.class },
				(int) ch);
	}

	// -------------------------------------------------------------------------
	// Rules
	// -------------------------------------------------------------------------

	@Test
	public void keyMasksMapCodesToTheirBits() {
		Class<?>[] types = { int.class };
		// '2' (code 50) maps to bit 2, UP to bit 10, FIRE to bit 18, and an unmapped code to 0.
		assertEquals(4, Phone.call("keyBit", types, 50));
		assertEquals(1024, Phone.call("keyBit", types, -1));
		assertEquals(1 << 18, Phone.call("keyBit", types, -5));
		assertEquals(0, Phone.call("keyBit", types, 99));
	}

	@Test
	public void textLayoutKeepsLinesInWidthAndPagesAtSections() {
		byte[] text = (byte[]) Phone.get("textData");
		short[] offsets = (short[]) Phone.get("textOffsets");
		Class<?>[] types = { byte[].class, int.class, int.class, int.class, int.class };
		// Lays out the bytes between offsets 30 and 31 in a width of 210.
		Phone.call("setText", types, text, offsets[30], offsets[31], 210, 254);
		short[] lines = (short[]) Phone.get("lineStarts");
		for (int i = 0; i + 1 < lines.length; ++i) {
			// A line whose last byte is 255 has that byte left out of its measured width.
			int end = lines[i + 1] - ((text[lines[i + 1] - 1] & 255) == 255 ? 1 : 0);
			assertTrue((Integer) Phone.call("measureText", new Class<?>[] { byte[].class,
					int.class, int.class }, text, lines[i], end) <= 210);
		}
		// Three section markers: each starts a page, and findPage finds it.
		assertEquals(3, Phone.get("pageCount"));
		assertEquals(2, Phone.call("findPage", new Class<?>[] { int.class }, 2));
		// A word wider than the line is split where it overflows.
		byte[] word = new byte[60];
		java.util.Arrays.fill(word, glyph('W'));
		Phone.call("setText", types, word, 0, 60, 100, 254);
		// Sixty W glyphs at width 100 must break into more than three lines, with maxLineWidth
		// confirming none went over.
		assertTrue(((short[]) Phone.get("lineStarts")).length > 3);
		assertTrue("" + Phone.get("maxLineWidth"), (Integer) Phone.get("maxLineWidth") <= 100);
	}

	@Test
	public void pngIsAssembledFromSharedPiecesAndMirrored() throws Exception {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/t1.dat"));
		// Skips one byte, 16 more, then an int-prefixed block plus one byte to reach the image
		// header.
		stream.skipBytes(1 + 16);
		stream.skipBytes(stream.readInt() + 1);
		GameCanvas.readHeader(stream);
		byte[] png = GameCanvas.readPayload(stream);
		java.awt.image.BufferedImage decoded = javax.imageio.ImageIO.read(
				new java.io.ByteArrayInputStream(png));
		assertEquals(16, decoded.getWidth());
		// The assembled bytes decode with ImageIO; the colour at (5, 5) is the one StageTest
		// expects on the first stage's floor.
		assertEquals(0x505860, decoded.getRGB(5, 5) & 0xffffff);

		// The glyph 'L' mirrored: its left column goes right.
		stream = new DataInputStream(getClass().getResourceAsStream("/f.dat"));
		// The font file holds three bytes, a UTF string of characters, two bytes per character,
		// then one int-prefixed PNG per character; the loop stops after 'L'.
		stream.skipBytes(3);
		String chars = stream.readUTF();
		stream.skipBytes(2 * chars.length());
		byte[] glyph = null;
		for (int i = 0; i <= chars.indexOf('L'); ++i) {
			glyph = new byte[stream.readInt()];
			stream.readFully(glyph);
		}
		Image plain = Image.createImage(glyph, 0, glyph.length);
		Image mirrored = GameCanvas.mirrorImage(glyph);
		int width = plain.getWidth();
		int height = plain.getHeight();
		int[] left = new int[width * height];
		int[] right = new int[width * height];
		plain.getRGB(left, 0, width, 0, 0, width, height);
		mirrored.getRGB(right, 0, width, 0, 0, width, height);
		boolean differs = false;
		for (int i = 0; i < left.length; ++i) {
			// i - i % width + width - 1 - i % width is the same row at the mirrored column;
			// differs stops a symmetric glyph from passing unchecked.
			assertEquals(left[i], right[i - i % width + width - 1 - i % width]);
			differs |= left[i] != right[i];
		}
		assertTrue(differs);
	}

}

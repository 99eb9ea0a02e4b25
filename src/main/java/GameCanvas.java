/*
 * Runs a full-screen MIDP game. start() launches a worker thread that, about every 10 ms, calls
 * updateState to turn the held-key bitmask into changes of the shared static screen, menu and game
 * variables, then repaints so paint can draw the current screen into backBuffer and copy it to the
 * display in one call. Text is stored as byte arrays of glyph codes (textData, stageData,
 * tempData). setText lays them out into the shared lineStarts and pageBreaks, which drawPage,
 * findPage and the paging keys then read, so each setText replaces the layout made by the previous
 * one. The constructor must run first: it loads the font and startup assets. loadGame later reads
 * the save record and the main asset file, and enterStage pulls chapter and stage data on demand
 * through loadChapter and startStage. A small PNG builder rebuilds images from shared header
 * pieces and mirrors images, recomputing their CRC-32 and Adler-32 checksums; the world reports
 * back through onEvent.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas and main-loop driver.
 *
 * Game state is tracked by the {@code screen} variable; each frame's behaviour
 * is selected through a switch statement that calls the appropriate update and
 * paint routines.
 *
 * All rendering is performed in a single off-screen backing buffer and blitted
 * to the device display in one call.
 */
public final class GameCanvas extends Canvas implements Runnable {

	// -------------------------------------------------------------------------
	// Shared PNG header pieces and checksum tables
	// -------------------------------------------------------------------------

	private static final byte[] pngSignature = new byte[8];
	/**
	 * Sized by readHeader as 13 plus a 16-bit length read from the stream; readPayload copies it
	 * whole right after the first 33 bytes of every PNG it builds.
	 */
	private static byte[] paletteChunks;
	/**
	 * Twelve bytes copied unchanged to the end of every PNG that readPayload builds.
	 */
	private static final byte[] endChunk = new byte[12];
	/**
	 * Copied to offset 11 of each rebuilt PNG; readPayload then overwrites four of its bytes with
	 * per-image values and recomputes that chunk's checksum.
	 */
	private static final byte[] headerChunk = new byte[15];
	/**
	 * Written just before each image's data; these four bytes are the first ones the data checksum
	 * covers.
	 */
	private static final byte[] dataChunkType = new byte[4];
	/**
	 * Filled by initCrc; writeCrc builds the table on first use if crcReady is still false.
	 */
	private static int[] crcTable = new int[256];
	private static boolean crcReady = false;

	static SoundPlayer soundPlayer;

	// -------------------------------------------------------------------------
	// Keypad mapping parameters
	// -------------------------------------------------------------------------

	private static final int[] keyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56,
			57, -1, -2, -3, -4, -6, -7, 42, 35, -5 };
	/**
	 * Bitmask of held keys, where bit i is set while keyCodes[i] is down. updateState clears the
	 * whole mask after most actions, so one press acts once. The walking keys are not cleared, so
	 * holding one keeps the player moving each frame.
	 */
	private static int keyState = 0;

	// -------------------------------------------------------------------------
	// Glyph and metric tables
	// -------------------------------------------------------------------------

	private static int lineHeight;
	/**
	 * Half of the font's spacing byte; used as the width of a space, and when a word wraps it is
	 * subtracted along with the word.
	 */
	private static int spaceWidth;
	/**
	 * glyphs, glyphAdvance and glyphOffset are indexed by glyph code, which is the character's
	 * position in the font's character string.
	 */
	private static Image[] glyphs;
	private static byte[] glyphAdvance;
	private static byte[] glyphOffset;
	/**
	 * Sixteen buckets keyed by the low 4 bits of a character. Each bucket holds pairs (character,
	 * glyph code), so a lookup scans a single bucket; for example '0' (48) lands in bucket 0.
	 */
	private static int[][] glyphIndex = new int[16][];

	// -------------------------------------------------------------------------
	// Text-layout parameters
	// -------------------------------------------------------------------------

	private static int lineWidth;
	/**
	 * Page height limit used by computePages; set by setText and replaced by fitPageHeight.
	 */
	private static int pageHeight;
	/**
	 * Height of the tallest page found by computePages; fitPageHeight copies it into pageHeight.
	 */
	private static int maxHeight;
	/**
	 * Widest line found by the last layoutText call; drawPanel sizes its boxes from it.
	 */
	private static int maxLineWidth;
	/**
	 * Byte offset where each line starts, plus a final entry holding the text end, so line i spans
	 * lineStarts[i] to lineStarts[i + 1].
	 */
	private static short[] lineStarts;
	private static int currentPage;
	/**
	 * pageBreaks[p] is the index of the first line of page p + 1. The entry after the last break
	 * holds the line count, so drawPage stops there.
	 */
	private static int[] pageBreaks;
	/**
	 * Number of breaks found, so pages run from 0 to pageCount inclusive.
	 */
	private static int pageCount;

	private static HitmanA midlet;
	/**
	 * Checked by run's outer loop; stop sets it to end the thread.
	 */
	private static boolean stopFlag;
	private static Image headerImage;
	private static Image hudImage;
	/**
	 * Three colours read from the main asset file; onEvent picks one by GameState.vars[0] for the
	 * HUD indicator.
	 */
	private static final int[] hudColors = new int[3];
	private static Image badgeImage;
	private static Image overlayImage;
	private static Image titleImage;
	/**
	 * Indicator colour drawn by drawHud; startStage resets it to 0 and onEvent 253 changes it.
	 */
	private static int hudColor;
	private static final Image[] iconImages = new Image[6];
	/**
	 * Width and height pairs, one pair per icon, stored as bytes.
	 */
	private static final byte[] iconSizes = new byte[12];
	/**
	 * Inventory as it was when a briefing was confirmed; restored when a mission is abandoned or
	 * failed.
	 */
	private static byte[] savedItems;

	// -------------------------------------------------------------------------
	// HUD icon tables
	// -------------------------------------------------------------------------

	private static int iconIndex;
	private static int iconX;
	private static int iconY;
	private static int iconW;
	private static int iconH;
	/**
	 * Eight bytes per item for nine items. Byte 0 is the starting count; bytes 1 to 3 are copied
	 * into GameState.vars 10, 14 and 27; bytes 4 to 6 are hit chances for aim modes 2 to 4; byte 7
	 * is the icon index.
	 */
	private static final byte[] itemTable = new byte[72];
	/**
	 * Current count of each item; loadGame and the briefing confirm reset it from byte 0 of each
	 * itemTable row.
	 */
	private static final byte[] itemCounts = new byte[9];

	// -------------------------------------------------------------------------
	// Menu navigation parameters
	// -------------------------------------------------------------------------

	private static int firstStage;
	/**
	 * Text index that drawBackdrop centres as the screen title.
	 */
	private static int headerText;
	/**
	 * Selects which menuItems row screen 4 shows and how updateState reacts; cursor is the
	 * selected row within it.
	 */
	private static int menuId;
	private static int cursor;
	/**
	 * Each menu lists text indexes into textOffsets; menu 5 holds item ids instead and menu 7 the
	 * stage list.
	 */
	private static final byte[][] menuItems = new byte[9][];

	// -------------------------------------------------------------------------
	// Mission and stage parameters
	// -------------------------------------------------------------------------

	private static String language;
	/**
	 * Text i spans textOffsets[i] to textOffsets[i + 1] in textData.
	 */
	private static byte[] textData;
	private static short[] textOffsets;
	/**
	 * Loaded per chapter pair. Stage s has its briefing at stageOffsets[2s]..[2s+1] and its
	 * debrief at [2s+1]..[2s+2]; world messages start at index 8.
	 */
	private static byte[] stageData;
	private static short[] stageOffsets;
	/**
	 * Scratch text built by the about screen, the debrief and the scoring screen; drawPage reads
	 * it on screens 16, 17 and 20.
	 */
	private static byte[] tempData;
	/**
	 * Glyph code of '0'. Digits are drawn as glyph digitBase - d, so 3 is drawn as glyph digitBase
	 * - 3.
	 */
	private static int digitBase;

	public static byte[] tileFlags;
	/**
	 * Shared countdown. Splash screens count it down from 150. On the briefing, 0 means the last
	 * page was reached. In play it counts down from 10 after an alert change, and drawHud uses its
	 * parity to blink.
	 */
	private static int timer;
	/**
	 * tickerStart and tickerEnd bound the stageData message scrolling across the bottom bar;
	 * scrollPixels counts down 6 per frame and tickerWidth is its measured width.
	 */
	private static int tickerStart;
	private static int tickerEnd;
	private static int scrollPixels;
	private static int tickerWidth;
	private static final Image[] softKeyImages = new Image[4];
	private static final Image[] cornerImages = new Image[4];
	/**
	 * Only filled for even chapters, and loadChapter releases it right after World.loadTiles.
	 */
	public static int[] colourPairs;
	public static boolean pendingExit;
	/**
	 * Number of bytes at the end of the laid-out text that drawPage does not show yet; the run
	 * loop lowers it to reveal text.
	 */
	private static int hiddenBytes;
	private static boolean soundOn = true;
	/**
	 * Set once a save exists or the intro text has been shown; it decides what menu 0 entry 0 and
	 * the screen 17 confirm key do.
	 */
	private static boolean unlocked = false;
	/**
	 * Marks that the briefing was confirmed, which changes what screen 17 shows and how its keys
	 * behave.
	 */
	private static boolean finished = false;
	private static Actor activeActor;
	/**
	 * Absolute stage number while on menus, but stage within the chapter pair (0 to 3) during a
	 * mission; updateState converts it back after a mission ends.
	 */
	public static int stage;

	/**
	 * Starts at -1 so the first enterStage always loads chapter files.
	 */
	public static int chapter = -1;
	/**
	 * Number of unlocked stages; stays -1 until loadGame, and saveGame refuses to write while it
	 * is negative.
	 */
	public static int progress = -1;
	/**
	 * Lowest of the eight stage ratings; a change in it after all stages are unlocked shows an
	 * extra text.
	 */
	public static int minStat;

	// -------------------------------------------------------------------------
	// Per-stage ratings
	// -------------------------------------------------------------------------

	private static final byte[] stats = new byte[8];

	// -------------------------------------------------------------------------
	// Screen identifiers
	// -------------------------------------------------------------------------

	private static int screen;
	/**
	 * Screen to return to from the message and help screens 9 and 26.
	 */
	private static int prevScreen;
	/**
	 * Indexed by (chapter - 1) >> 1. onEvent treats event codes below the entry as ticker
	 * messages, so in chapter 3 codes 0 to 25 scroll.
	 */
	private static final int[] chapterBreaks = { 18, 26 };

	/**
	 * Sprite frame count returned when the main asset file is loaded; passed on when chapter
	 * sprites are added.
	 */
	private static int frameBase;
	private static int roomCount;
	/**
	 * Static screens repaint only while this is set; screen 4 redraws its backdrop only when it is
	 * set.
	 */
	private static boolean repaintNeeded = true;
	/**
	 * Set by hideNotify on the menu screen so the next menu paint restarts music and redraws
	 * everything.
	 */
	private static boolean pendingRedraw = false;

	private Thread thread = null;
	/**
	 * One 240x320 image for all drawing; paint draws into it and copies it to the display.
	 */
	public static Image backBuffer = null;
	public static Graphics backGraphics;
	/**
	 * Set when the app is hidden during the title screen, so loadGame skips the music and
	 * showNotify starts it later.
	 */
	public static boolean resumePending;
	public static boolean visible;

	// -------------------------------------------------------------------------
	// Resource reading and PNG assembly
	// -------------------------------------------------------------------------

	private static final byte[] readBlock(DataInputStream stream)
			throws IOException {
		// Each block is a 4-byte big-endian length followed by that many bytes; readFully throws
		// if the stream ends early.
		byte[] data = new byte[stream.readInt()];
		stream.readFully(data);
		return data;
	}

	protected static final Image readImage(DataInputStream stream)
			throws IOException {
		byte[] data = readBlock(stream);
		return Image.createImage(data, 0, data.length);
	}

	protected static final void readHeader(DataInputStream stream)
			throws IOException {
		// The pieces must be read in this order: fixed-size parts first, then an unsigned 16-bit
		// length N with N + 13 palette bytes, then the 12 end bytes.
		stream.readFully(pngSignature);
		stream.readFully(headerChunk);
		stream.readFully(dataChunkType);
		paletteChunks = new byte[13 + (stream.readShort() & 0xffff)];
		stream.readFully(paletteChunks);
		stream.readFully(endChunk);
	}

	// Rebuilds a complete PNG from the shared header pieces and the image data
	// that follows in the stream, recomputing the chunk checksums.
	protected static final byte[] readPayload(DataInputStream stream)
			throws IOException {
		// readHeader must run first, since paletteChunks is shared by every image built from the
		// same header pieces.
		int dataLength = stream.readShort() & 0xffff;
		// readHeader must have run before this, since paletteChunks is shared by every image built
		// from the same header pieces.
		int headerLength = paletteChunks.length;
		// The layout is an 8-byte signature plus 25 header bytes (33), the shared palette bytes,
		// the 8-byte data length and type, the data with its 4-byte CRC, and 12 end bytes. A
		// 20-byte palette block and 100 data bytes give 33 + 20 + 8 + 100 + 4 + 12 = 177.
		byte[] png = new byte[33 + headerLength + dataLength + 12 + 12];
		int pos = 33 + headerLength;
		// Skips the 4-byte length field, which is filled in further down, so the type lands at 33
		// + headerLength + 4.
		pos += 4;
		System.arraycopy(dataChunkType, 0, png, pos, 4);
		pos += 4;
		int total = 0;

		int read;
		// read can return fewer bytes than asked, so the loop repeats until dataLength bytes have
		// arrived or read reports the end of the stream.
		do {
			read = stream.read(png, pos, dataLength - total);
			total += read;
			pos += read;
		} while (total < dataLength && read >= 0);

		System.arraycopy(pngSignature, 0, png, 0, 8);
		System.arraycopy(headerChunk, 0, png, 11, 15);
		// Four per-image bytes go into the copied header chunk, after which its checksum is taken
		// over bytes 12 to 28 and stored at 29 to 32.
		png[18] = stream.readByte();
		png[19] = stream.readByte();
		png[22] = stream.readByte();
		png[23] = stream.readByte();
		writeCrc(png, 12, 17);
		System.arraycopy(paletteChunks, 0, png, 33, headerLength);
		pos = 33 + headerLength;
		// Back at the data chunk's length field; its first two bytes stay zero because the length
		// came from a 16-bit value.
		pos += 2;
		png[pos++] = (byte) (dataLength >> 8);
		png[pos++] = (byte) dataLength;
		// Covers the 4 type bytes copied from dataChunkType plus the data, and writes the checksum
		// right after the data.
		writeCrc(png, pos, dataLength + 4);
		// pos is at the type field, so the end chunk starts after 4 type bytes, the data and 4 CRC
		// bytes.
		System.arraycopy(endChunk, 0, png, pos + (8 + dataLength), 12);
		return png;
	}

	protected static final Image mirrorImage(byte[] source) {
		// Works on a copy so the caller's bytes can still make the unmirrored image, as loadGame
		// does for the corner images.
		byte[] copy = new byte[source.length];
		System.arraycopy(source, 0, copy, 0, copy.length);
		mirror(copy);
		return Image.createImage(copy, 0, copy.length);
	}

	// Mirrors the stored (uncompressed, one byte per pixel) image horizontally
	// and refreshes the zlib and chunk checksums.
	private static final void mirror(byte[] png) {
		// Searching starts at offset 8, past the signature. The width and height are the first 8
		// bytes after the found chunk's 8-byte length and type.
		int headerPos = findChunk(png, 1229472850, 8);
		headerPos += 8;
		int width = ((png[headerPos] & 255) << 24) + ((png[headerPos + 1] & 255) << 16)
				+ ((png[headerPos + 2] & 255) << 8) + (png[headerPos + 3] & 255);
		int height = ((png[headerPos + 4] & 255) << 24) + ((png[headerPos + 5] & 255) << 16)
				+ ((png[headerPos + 6] & 255) << 8) + (png[headerPos + 7] & 255);
		int dataPos = findChunk(png, 1229209940, 8);
		// Afterwards dataPos is the first row's leading byte and pixels start one byte later; each
		// row is that byte plus width pixel bytes, hence stride width + 1.
		dataPos += 15;
		int left = dataPos + 1;
		int right = left + width - 1;
		int stride = width + 1;
		int span = stride * height;
		// Swaps column c with column width - 1 - c in every row by walking down a column pair.
		// With width 5 it swaps 0 with 4 and 1 with 3, and leaves column 2 in place.
		int column = width >> 1;

		while (--column >= 0) {
			int row = height;
			while (--row >= 0) {
				byte swap = png[left];
				png[left] = png[right];
				png[right] = swap;
				left += stride;
				right += stride;
			}

			// Subtracting span undoes the height row strides and returns to the top row; then both
			// columns step one place inward.
			left -= span;
			right -= span;
			++left;
			--right;
		}

		// The chunk holds 7 bytes before the pixels and a 4-byte Adler sum after them, so the sum
		// covers chunkSize - 11 bytes and is written into the chunk's last 4 data bytes.
		int dataSize = chunkSize(png, 1229209940, 8);
		dataSize -= 11;
		writeAdler(png, dataPos, dataSize);
		// Steps back to the type field. The CRC then covers type plus all chunk data (11 +
		// dataSize + 4 = chunkSize + 4 bytes), and it must come after the Adler update because it
		// includes those bytes.
		dataPos -= 11;
		writeCrc(png, dataPos, 11 + dataSize + 4);
	}

	protected static final byte[] extractPalette(byte[] png, int start) {
		// Looks for the chunk with type code 1347179589 from start. If it is absent, chunkSize
		// returns -1 and the array allocation throws.
		byte[] palette = new byte[chunkSize(png, 1347179589, start)];
		System.arraycopy(png, findChunk(png, 1347179589, start) + 8, palette, 0, palette.length);
		return palette;
	}

	/**
	 * Overwrites the chunk data in place, so the palette must fit within the existing chunk; the
	 * CRC is then recomputed over the type and the full chunk size.
	 */
	protected static final void embedPalette(byte[] png, byte[] palette) {
		int pos = findChunk(png, 1347179589, 8);
		int size = chunkSize(png, 1347179589, 8);
		pos += 8;
		System.arraycopy(palette, 0, png, pos, palette.length);
		pos -= 4;
		writeCrc(png, pos, size + 4);
	}

	/**
	 * pos must point at a chunk's length field. The method jumps 12 + size bytes per chunk and
	 * returns the offset of the matching chunk's length field, or -1 if the end of the array is
	 * reached.
	 */
	private static final int findChunk(byte[] png, int type, int pos) {
		int found = 0;

		do {
			int size = ((png[pos] & 255) << 24) + ((png[pos + 1] & 255) << 16)
					+ ((png[pos + 2] & 255) << 8) + (png[pos + 3] & 255);
			int chunkType = ((png[pos + 4] & 255) << 24) + ((png[pos + 5] & 255) << 16)
					+ ((png[pos + 6] & 255) << 8) + (png[pos + 7] & 255);
			if (chunkType == type) {
				found = 1;
			} else {
				pos += 12 + size;
			}
		} while (found == 0 && pos < png.length);

		return pos < png.length ? pos : -1;
	}

	/**
	 * Uses the same chunk walk as findChunk but returns the matching chunk's data length, or -1.
	 */
	private static final int chunkSize(byte[] png, int type, int pos) {
		int found = 0;

		while (true) {
			int size = ((png[pos] & 255) << 24) + ((png[pos + 1] & 255) << 16)
					+ ((png[pos + 2] & 255) << 8) + (png[pos + 3] & 255);
			int chunkType = ((png[pos + 4] & 255) << 24) + ((png[pos + 5] & 255) << 16)
					+ ((png[pos + 6] & 255) << 8) + (png[pos + 7] & 255);
			if (chunkType == type) {
				found = 1;
			} else {
				pos += 12 + size;
			}

			if (found != 0 || pos >= png.length) {
				return pos < png.length ? size : -1;
			}
		}
	}

	/**
	 * Builds the 256-entry table for the reflected CRC-32 used by PNG: each entry is its index
	 * shifted through eight rounds, XORing in the polynomial whenever the low bit is set.
	 */
	private static final void initCrc() {
		int index = 256;

		while (--index >= 0) {
			long value = index;

			for (int bit = 0; bit < 8; ++bit) {
				if ((value & 1L) != 0L) {
					value = 3988292384L ^ value >> 1;
				} else {
					value >>= 1;
				}
			}

			crcTable[index] = (int) value;
		}

		crcReady = true;
	}

	/**
	 * Computes the checksum of length bytes from offset and writes it big-endian into the 4 bytes
	 * right after them, so the array needs room there. Longs keep the 32-bit value unsigned.
	 */
	private static final void writeCrc(byte[] data, int offset, int length) {
		long crc = 4294967295L;
		if (!crcReady) {
			initCrc();
		}

		for (int i = 0; i < length; ++i) {
			crc = crcTable[(int) ((crc ^ data[offset + i] & 255) & 255L)]
					& 4294967295L ^ crc >> 8;
		}

		long result = crc ^ 4294967295L;
		int end = offset + length;
		data[end] = (byte) (result >> 24);
		data[end + 1] = (byte) (result >> 16);
		data[end + 2] = (byte) (result >> 8);
		data[end + 3] = (byte) result;
	}

	/**
	 * Adler-32: low starts at 1, each byte is added to low, and low is added to high, both modulo
	 * 65521. Bytes {1, 2} give low 4 and high 6, written big-endian after the range as (6 << 16) +
	 * 4.
	 */
	private static final void writeAdler(byte[] data, int offset, int length) {
		int low = 1;
		int high = 0;

		for (int i = 0; i < length; ++i) {
			low = (low + (data[offset + i] & 255)) % 65521;
			high = (high + low) % 65521;
		}

		int sum = (high << 16) + low;
		int end = offset + length;
		data[end] = (byte) (sum >> 24);
		data[end + 1] = (byte) (sum >> 16);
		data[end + 2] = (byte) (sum >> 8);
		data[end + 3] = (byte) sum;
	}

	// -------------------------------------------------------------------------
	// Sound
	// -------------------------------------------------------------------------

	private static final void readTracks(DataInputStream stream) {
		// Reads a track count, then that many length-prefixed tracks into SoundPlayer.tracks. A
		// failure is printed and leaves any unread entries null.
		try {
			if (soundPlayer != null) {
				soundPlayer = new SoundPlayer();
			}
			int count;
			SoundPlayer.tracks = new byte[count = stream.readInt()][];
			for (int i = 0; i < count; ++i) {
				byte[] track = new byte[stream.readInt()];
				stream.readFully(track);
				SoundPlayer.tracks[i] = track;
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Here:::::")
					.append(e).toString());
		}
	}

	/**
	 * Does nothing while sound is off; the second argument is not used.
	 */
	protected static final void playSound(int track, int unused) {
		if (!soundOn) {
			return;
		}

		SoundPlayer.play(track);
	}

	private static final void stopAudio() {
		SoundPlayer.stop();
	}

	// -------------------------------------------------------------------------
	// Keypad input
	// -------------------------------------------------------------------------

	private static final int keyBit(int keyCode) {
		// Scans keyCodes from the end and returns 1 shifted by the match's position. Key code 50
		// sits at position 2 and gives 4; a code not in the table gives 0, and the key handlers
		// then ignore it.
		int index = keyCodes.length;

		do {
			if (--index < 0) {
				return 0;
			}
		} while (keyCode != keyCodes[index]);

		return 1 << index;
	}

	protected final void keyPressed(int keyCode) {
		int bit;
		if ((bit = keyBit(keyCode)) == 0) {
			return;
		}

		keyState |= bit;
	}

	protected final void keyReleased(int keyCode) {
		int bit;
		if ((bit = keyBit(keyCode)) == 0) {
			return;
		}

		keyState &= ~bit;
	}

	// -------------------------------------------------------------------------
	// Glyph layout engine — variable-width bitmap font rendering
	// -------------------------------------------------------------------------

	private static final void loadFont(String path) {
		// Font file layout: one skipped byte, a spacing byte, a line-height byte, a UTF string of
		// characters whose positions are the glyph codes, one advance byte and one vertical-offset
		// byte per glyph, then one length-prefixed image per glyph. Any error is swallowed and
		// leaves the font partly loaded.
		try {
			DataInputStream dataInputStream = new DataInputStream(
					midlet.getClass().getResourceAsStream(path));
			dataInputStream.read();
			byte spacing = dataInputStream.readByte();
			lineHeight = dataInputStream.readByte();
			spaceWidth = spacing >> 1;
			char[] chars = dataInputStream.readUTF().toCharArray();
			int count = chars.length;
			int[] bucketSizes = new int[16];

			int i;
			for (i = 0; i < count; ++i) {
				// The first pass only counts characters per bucket so each row can be sized at two
				// ints per character.
				++bucketSizes[chars[i] & 15];
			}

			i = 16;

			while (--i >= 0) {
				glyphIndex[i] = new int[bucketSizes[i] << 1];
			}

			// The counts are reset and reused as fill positions for the second pass.
			bucketSizes = new int[16];

			for (i = 0; i < count; ++i) {
				char ch;
				int bucket = (ch = chars[i]) & 15;
				int[] row = glyphIndex[bucket];
				int slot = bucketSizes[bucket];
				row[slot] = ch;
				row[slot + 1] = i;
				bucketSizes[bucket] += 2;
			}

			glyphAdvance = new byte[count];
			dataInputStream.readFully(glyphAdvance);
			glyphOffset = new byte[count];
			dataInputStream.readFully(glyphOffset);
			glyphs = new Image[count];

			for (i = 0; i < count; ++i) {
				byte[] image = new byte[dataInputStream.readInt()];
				dataInputStream.readFully(image);
				glyphs[i] = Image.createImage(image, 0, image.length);
			}

			dataInputStream.close();
		} catch (Exception exception) {
		}
	}

	// Splits text into lines no wider than maxWidth. Code 255 is a space,
	// 254 starts a two-byte control sequence ('n' new line, others force a break).
	private static final short[] layoutText(byte[] text, int start, int end, int maxWidth) {
		// breaks starts with room for 10 entries and grows by 5. Entry 0 is the first line's
		// start, and each later entry is one past the break position.
		short[] breaks = new short[10];
		int count = 0;
		int capacity = 10;
		int pos = start;
		int breakAt = start;
		int lineStart = start;
		int width = 0;
		int wordWidth = 0;
		maxLineWidth = 0;
		int done = 0;
		int newLine = 0;
		int forced = 0;
		// The dash's glyph code is handled like a space: it adds spaceWidth, ends the word, and
		// allows a line break after it.
		int dash = indexOfChar('-');

		while (done == 0) {
			step: {
				// The last line is closed at the end. If lineStart is already past the end because
				// a break was just taken on the final byte, there is nothing more to close.
				if (pos == end) {
					breakAt = pos;
					newLine = 1;
					done = 1;

					if (lineStart > pos) {
						break step;
					}
				} else {
					int code = text[pos] & 255;
					char ch = 32;
					if (code == 254) {
						++pos;
						// After 'n' (110) the line ends just past the code pair. Any other code
						// ends the line before the pair, so the pair opens the next line, where
						// drawPage and computePages read it.
						if ((char) text[pos] == 110) {
							newLine = 1;
							breakAt = pos;
							wordWidth = 0;
						} else {
							newLine = 1;
							forced = 1;
							breakAt = pos - 2;
							wordWidth = 0;
						}
					} else if (code != 255 && code != dash) {
						// A reverse lookup from glyph code back to character, done by scanning
						// every bucket because charWidth takes a character. An unknown code leaves
						// ch at 32 and is measured as a space.
						int bucket = 16;

						while (--bucket >= 0) {
							int[] row;
							for (int i = (row = glyphIndex[bucket]).length - 2; i >= 0; i -= 2) {
								if (code == row[i + 1]) {
									ch = (char) row[i];
									break;
								}
							}
						}

						int advance = charWidth(ch) + 1;
						wordWidth += advance;

						// On overflow the line breaks at the last space or dash, and width keeps
						// only the part before it. With width 205, a 30-pixel word, an 8-pixel
						// glyph, maxWidth 210 and spaceWidth 3, width reaches 213 and drops to 213
						// - 34 = 179.
						if ((width += advance) > maxWidth) {
							newLine = 1;
							width -= wordWidth + spaceWidth + 1;
						}
					} else {
						width += spaceWidth;
						breakAt = pos;
						wordWidth = 0;
					}
				}

				if (newLine != 0) {
					if (count >= capacity) {
						capacity += 5;
						short[] grown = new short[capacity];
						int i = breaks.length;

						while (--i >= 0) {
							grown[i] = breaks[i];
						}

						breaks = grown;
					}

					int empty;
					// If no break point lies after the line start, as with a word wider than the
					// line, the break is taken at the current byte and the next line restarts
					// there with width 0.
					if ((empty = breakAt <= lineStart ? 1 : 0) != 0) {
						breakAt = pos;
					}

					if (count == 0) {
						breaks[0] = (short) lineStart;
						++count;
					}

					breaks[count] = (short) (breakAt + 1);

					if (width > maxLineWidth) {
						maxLineWidth = width;
					}

					// A normal break skips the space or dash and carries the unfinished word's
					// width onto the next line; empty and forced breaks restart at breakAt with
					// zero width.
					if (empty == 0 && forced == 0) {
						lineStart = breakAt + 1;
						width = wordWidth;
					} else {
						lineStart = breakAt;
						width = 0;
					}

					newLine = 0;
					forced = 0;
					++count;
				}
			}

			++pos;
		}

		// The final entry was stored as end + 1, and pulling it back makes it the text end. If it
		// then equals the entry before, the last line is empty and is dropped.
		breaks[count - 1] = (short) (breaks[count - 1] - 1);

		if (count > 1 && breaks[count - 1] == breaks[count - 2]) {
			--count;
		}

		short[] result = new short[count];
		int i = count;

		while (--i >= 0) {
			result[i] = breaks[i];
		}

		return result;
	}

	/**
	 * Adds advance + 1 per glyph and spaceWidth per space, skipping two-byte control codes; the
	 * final -1 removes the gap after the last glyph. Glyphs with advances 5 and 6 measure 5 + 1 +
	 * 6 + 1 - 1 = 12, and an empty range gives -1.
	 */
	private static final int measureText(byte[] text, int start, int end) {
		int width = 0;

		for (int i = start; i < end; ++i) {
			int code;
			if ((code = text[i] & 255) == 255) {
				width += spaceWidth;
			} else if (code == 254) {
				++i;
			} else {
				width += glyphAdvance[code] + 1;
			}
		}

		return width - 1;
	}

	/**
	 * A character missing from the font measures 0.
	 */
	private static final int charWidth(char ch) {
		if (ch == 32) {
			return spaceWidth;
		} else {
			int index;
			return (index = indexOfChar(ch)) == -1 ? 0 : glyphAdvance[index];
		}
	}

	/**
	 * Returns the glyph code of a character, or -1 when the font lacks it.
	 */
	private static final int indexOfChar(int ch) {
		int index = -1;

		int[] row;
		for (int i = (row = glyphIndex[ch & 15]).length - 2; i >= 0; i -= 2) {
			if (row[i] == ch) {
				index = row[i + 1];
				break;
			}
		}

		return index;
	}

	private static final void drawTextRange(Graphics graphics, byte[] text, int start,
			int end, int x, int y) {
		// Spaces and control codes advance or skip without drawing. Anchor 20 places each glyph by
		// its top-left corner, shifted down by its offset byte.
		for (int i = start; i < end; ++i) {
			int code;
			if ((code = text[i] & 255) == 255) {
				x += spaceWidth;
			} else if (code == 254) {
				++i;
			} else {
				graphics.drawImage(glyphs[code], x, y + glyphOffset[code], 20);
				x += glyphAdvance[code] + 1;
			}
		}
	}

	private static final void drawGlyph(Graphics graphics, int glyph, int x, int y) {
		// Code 255 is the space code and has no image.
		if (glyph != 255) {
			graphics.drawImage(glyphs[glyph], x, y + glyphOffset[glyph], 20);
		}

	}

	/**
	 * Lays out and paginates into the shared lineStarts and pageBreaks, back at page 0. The height
	 * argument goes into pageHeight, the page-height limit. Every later setText, including
	 * those made while painting menus and panels, replaces this state.
	 */
	private static final void setText(byte[] text, int start, int end, int width, int height) {
		// Every layout restarts at page 0, so callers that need another page set currentPage
		// afterwards, as onEvent does for help sections.
		currentPage = 0;
		lineWidth = width;
		pageHeight = height;
		lineStarts = layoutText(text, start, end, lineWidth);
		computePages(text);
	}

	/**
	 * Only pageHeight changes, so the pages keep the split computePages made. The returned height
	 * lets callers size or centre the text.
	 */
	private static final int fitPageHeight() {
		return pageHeight = maxHeight;
	}

	/**
	 * Walks lines from the start to track page numbers and alignment, drawing only those on
	 * currentPage; limit hides everything past the end minus hiddenBytes, which is how text is
	 * revealed gradually.
	 */
	private static final void drawPage(Graphics graphics, byte[] text, int x, int y) {
		int align = 0;
		// Example: if the text ends at offset 100 and hiddenBytes is 40, bytes from offset 60 on
		// are not drawn.
		int limit = lineStarts[lineStarts.length - 1] - hiddenBytes;
		int line = 0;
		int page = 0;

		while (true) {
			// Lines before currentPage are still walked so that page counting and the centring
			// flag stay right; the first line after currentPage ends the call.
			if (line == pageBreaks[page]) {
				++page;
				if (page > currentPage) {
					return;
				}
			}

			int from = lineStarts[line];
			int to = lineStarts[line + 1];
			// A trailing space (255) is left off the line so it does not shift centred text.
			if ((text[to - 1] & 255) == 255) {
				--to;
			}

			char control = 0;
			// Lines opening with a control pair are drawn only for 'p' (112). An 'n' (110) line
			// adds a blank row on the current page, and a 'c' (99) line switches later lines to
			// centring; the two code bytes are skipped either way.
			if ((text[from] & 255) == 254) {
				if ((control = (char) text[from + 1]) == 110 && page == currentPage) {
					y += lineHeight;
				} else if (control == 99) {
					align = 1;
				} else if (control == 112) {
					control = 0;
				}

				from += 2;
			}

			if (control == 0 && page == currentPage) {
				// Reaching the hidden part stops drawing, and a line that crosses it is cut at
				// limit.
				if (from >= limit) {
					return;
				}

				if (to >= limit) {
					to = limit;
				}

				int width = measureText(text, from, to);
				switch (align) {
				case 1:
					// Centring example: lineWidth 210 and a 100-pixel line put the text at x + 105
					// - 50 = x + 55.
					drawTextRange(graphics, text, from, to, x + (lineWidth >> 1)
							- (width >> 1), y);
					break;
				case 2:
					drawTextRange(graphics, text, from, to, x
							+ lineWidth - measureText(text, from, to), y);
					break;
				default:
					drawTextRange(graphics, text, from, to, x, y);
				}

				y += lineHeight;
			}

			++line;
		}
	}

	private static final void computePages(byte[] text) {
		int lastLine = lineStarts.length - 1;
		// Room for 24 page breaks plus the final entry.
		pageBreaks = new int[25];
		int breakCount = 0;
		int pageFull = 0;
		maxHeight = 0;
		int height = 0;

		for (int line = 0; line < lastLine; ++line) {
			short from = lineStarts[line];
			short to = lineStarts[line + 1];
			char control = 0;
			// The length check keeps an empty line from being read as a control pair.
			if (to - from > 0 && (text[from] & 255) == 254) {
				control = (char) text[from + 1];
			}

			int lineSize = 0;
			if (control == 0) {
				if ((lineSize = lineHeight) + height > pageHeight) {
					pageFull = 1;
				}

				height += lineSize;
			} else if (control == 110) {
				height += lineHeight;
			} else if (control == 112) {
				lineSize = lineHeight;
				height += lineSize;
				pageFull = 1;
			}

			// maxHeight is taken before the reset, so it includes the line that triggered the
			// break; in the example above it becomes 264.
			if (pageFull != 0 || line == lastLine - 1) {
				if (height > maxHeight) {
					maxHeight = height;
				}
			}

			if (pageFull != 0) {
				pageBreaks[breakCount++] = line;
				height = lineSize;
				pageFull = 0;
			}
		}

		// The final entry holds the last line index, so drawPage and findPage stop there.
		pageCount = breakCount;
		pageBreaks[breakCount] = lastLine;
	}

	// -------------------------------------------------------------------------
	// Constructor — initialise the canvas and the startup assets
	// -------------------------------------------------------------------------

	protected GameCanvas(HitmanA owner) {
		midlet = owner;
		// Full-screen mode gives the whole 240x320 area that the drawing code assumes.
		setFullScreenMode(true);
		World.canvas = this;
		// Builds the CRC table up front, before any PNG is assembled.
		initCrc();

		try {
			backBuffer = Image.createImage(240, 320);
			// The font must be loaded before indexOfChar can find '0' for digitBase.
			loadFont("/f.dat");
			digitBase = indexOfChar('0');
			// Startup text file layout: a length-prefixed block of glyph codes, then a count and
			// that many 16-bit offsets.
			DataInputStream stream = new DataInputStream(this.getClass()
					.getResourceAsStream("/lm.dat"));
			textData = new byte[stream.readInt()];
			stream.readFully(textData);
			textOffsets = new short[stream.readInt()];

			for (int i = 0; i < textOffsets.length; ++i) {
				textOffsets[i] = stream.readShort();
			}

			stream.close();
			stream = new DataInputStream(this.getClass().getResourceAsStream("/s.dat"));
			// Holds the header image, then a strip of four soft-key icons stacked 21 pixels apart.
			headerImage = readImage(stream);
			Image strip = readImage(stream);

			for (int i = 4; --i >= 0;) {
				softKeyImages[i] = Image.createImage(21, 21);
				// Each 21x21 image is cut from the strip by drawing it shifted up by 21 * i, so i
				// = 2 draws at -42.
				softKeyImages[i].getGraphics().drawImage(strip, 0, -i * 21, 20);
			}

			stream.readInt();

			// Each menu is a count byte followed by that many text indexes into textOffsets.
			for (int i = 0; i < menuItems.length; ++i) {
				// Each menu is a count byte followed by that many text indexes into textOffsets.
				menuItems[i] = new byte[stream.read()];
				stream.readFully(menuItems[i]);
			}

			stream.readInt();
			firstStage = stream.read();
			stream.close();
			System.gc();
			// Lays out text 5 to 6 for screen 1 and starts its 150-frame countdown, which run then
			// drives.
			setText(textData, textOffsets[5], textOffsets[6], 240, 320);
			fitPageHeight();
			screen = 1;
			timer = 150;
		} catch (Exception e) {
		}
	}

	/**
	 * Loads /m<name>.dat; the name is kept because loadChapter builds its text path from it. Old
	 * data is dropped and collected first so old and new text are never both held.
	 */
	private static final void loadTexts(String name) {
		language = name;

		try {
			textData = null;
			textOffsets = null;
			System.gc();
			DataInputStream stream = new DataInputStream(midlet.getClass()
					.getResourceAsStream(new StringBuffer()
							.append("/m").append(language).append(".dat")
							.toString()));
			textData = new byte[stream.readInt()];
			stream.readFully(textData);
			textOffsets = new short[stream.readInt()];

			for (int i = 0; i < textOffsets.length; ++i) {
				textOffsets[i] = stream.readShort();
			}

			stream.close();
			System.gc();
		} catch (Exception e) {
		}
	}

	// -------------------------------------------------------------------------
	// Persistence
	// -------------------------------------------------------------------------

	protected static final boolean saveGame() {
		// Nothing is saved before loadGame has set progress.
		if (progress < 0) {
			return false;
		}
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("hitmanb_data", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).write(progress);
			out.writeBoolean(soundOn);
			out.write(stats, 0, 8);
			out.write(menuItems[5].length);
			out.write(menuItems[5], 0, menuItems[5].length);
			byte[] record = bytes.toByteArray();
			// The first save adds record 1, and later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}

			out.close();
			bytes.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}

			return false;
		}
	}

	/**
	 * cursor is the row picked in menu 7; adding firstStage gives the absolute stage. With
	 * firstStage 0, row 5 gives stage 5 % 4 = 1 of chapter 5 / 2 + 1 = 3, and stats index
	 * (3 - 1) / 2 * 4 + 1 = 5 leads back to it.
	 */
	private static final void enterStage() {
		prevScreen = 27;
		screen = 3;
		// Paints screen 3, the loading text, before the slow chapter load.
		World.canvas.refreshCanvas();
		stopAudio();
		cursor += firstStage;
		stage = cursor % 4;
		int newChapter;
		// Only a change of chapter reloads files; moving between stages of the same chapter keeps
		// them.
		if ((newChapter = cursor / 2 + 1) != chapter) {
			loadChapter(newChapter);
			chapter = newChapter;
		}

		World.canvas.refreshCanvas();
		startStage(stage);
		setText(stageData, stageOffsets[stage << 1],
				stageOffsets[(stage << 1) + 1], 210, 254);
		// Starting hiddenBytes at the text length hides the whole briefing; the run loop then
		// reveals it 2 bytes per frame.
		hiddenBytes = stageOffsets[(stage << 1) + 1] - stageOffsets[stage << 1];
		if (pageCount == 0) {
			timer = 0;
		}

		// vars 38 and 39 count the new stage's actors of type 3 and of types 9 or 28.
		GameState.vars[38] = 0;
		GameState.vars[39] = 0;
		int index = World.actors.length;

		while (--index >= 0) {
			int type;
			if ((type = World.actors[index].type) == 3) {
				++GameState.vars[38];
			} else if (type == 9 || type == 28) {
				++GameState.vars[39];
			}
		}

		finished = false;
		screen = 15;
		headerText = 23;
		if (newChapter == 4 && stage == 3) {
			++World.finaleCount;
		}

	}

	private static final void loadChapter(int chapterIndex) {
		try {
			// Every reference to the old chapter is dropped and collected before the new files are
			// read, so old and new data are never held together.
			stageData = null;
			stageOffsets = null;
			World.stageMap = null;
			World.actors = null;
			Actor.frameData = null;
			World.stageProps = null;
			World.stagePaths = null;
			World.stageEvents = null;
			World.stageRegions = null;
			tileFlags = null;
			System.gc();
			// Tile files are shared by chapter pairs: chapters 1 and 2 read /t1.dat, and chapters
			// 3 and 4 read /t2.dat.
			DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(
					new StringBuffer().append("/t").append(chapterIndex + 1 >> 1)
							.append(".dat").toString()));
			// Only even chapters keep the colour pairs, masked to 24 bits, for loadTiles; odd
			// chapters skip the same block to reach the data after it.
			if ((chapterIndex & 1) == 0) {
				colourPairs = new int[stream.read() << 1];

				for (int i = colourPairs.length; --i >= 0;) {
					colourPairs[i] = stream.readInt() & 16777215;
				}
			} else {
				int skip = stream.read() << 1;

				for (int i = skip; --i >= 0;) {
					stream.readInt();
				}
			}

			tileFlags = new byte[stream.readInt()];
			stream.readFully(tileFlags);
			World.loadTiles(stream, (chapterIndex & 1) == 0);
			stream.close();
			colourPairs = null;
			System.gc();
			// The language-specific stage text for the chapter pair; stage numbers 0 to 3 run
			// across both chapters of a pair, so both read the same file.
			stream = new DataInputStream(midlet.getClass().getResourceAsStream(
					new StringBuffer().append("/h").append(language)
							.append(chapterIndex + 1 >> 1).append(".dat").toString()));
			stageData = new byte[stream.readInt()];
			stream.readFully(stageData);
			stageOffsets = new short[stream.readInt()];

			for (int i = 0; i < stageOffsets.length; ++i) {
				stageOffsets[i] = stream.readShort();
			}

			stream.close();
			System.gc();
			// Chapter sprites come from /g<chapter>.dat and are loaded after the frameBase frames
			// from the main asset file.
			World.loadSprites(stream = new DataInputStream(midlet.getClass()
					.getResourceAsStream(
							new StringBuffer().append("/g").append(chapterIndex)
									.append(".dat").toString())), frameBase);
			stream.close();
			System.gc();
		} catch (Exception e) {
		}

	}

	private static final void loadGame() {
		try {
			// The main asset file is opened first but read only after the save record has been
			// handled.
			DataInputStream stream = new DataInputStream(midlet.getClass()
					.getResourceAsStream("/g.dat"));
			RecordStore store = null;

			try {
				// Record 1's size sizes the buffer. A missing store or record throws here and
				// falls through to the fresh-save path below.
				byte[] record = new byte[(store = RecordStore.openRecordStore("hitmanb_data",
						false)).getRecordSize(1)];
				ByteArrayInputStream recordBytes = new ByteArrayInputStream(record);
				DataInputStream recordIn = new DataInputStream(recordBytes);
				store.getRecord(1, record, 0);
				progress = recordIn.read();
				soundOn = recordIn.readBoolean();
				// minStat starts at 40 and takes the lowest of the eight ratings read.
				minStat = 40;

				for (int i = 0; i < 8; ++i) {
					stats[i] = recordIn.readByte();
					if (stats[i] < minStat) {
						minStat = stats[i];
					}
				}

				menuItems[5] = new byte[recordIn.read()];
				recordIn.readFully(menuItems[5]);
				// A save exists, so the game counts as started and menu 0 entry 0 shows text 24.
				unlocked = true;
				menuItems[0][0] = 24;
				recordIn.close();
				recordBytes.close();
			} catch (Exception e) {
				// With no usable save, the game starts with one unlocked stage and writes a fresh
				// record; if that write fails, screen 8 is shown instead of the menu.
				progress = 1;
				if (!saveGame()) {
					screen = 8;
				}
			}

			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}

			// The stage menu later opens on the last unlocked stage.
			stage = progress - 1;
			buildStageList();
			if (!soundOn) {
				// Sound entries show text 3 while sound is off and text 2 while it is on; the
				// toggles in updateState keep both menus in step.
				menuItems[1][1] = 3;
				menuItems[4][4] = 3;
			}

			GameState.vars[11] = 1;
			System.gc();
			readTracks(stream);
			hudImage = readImage(stream);

			int i = 3;
			while (--i >= 0) {
				hudColors[i] = stream.readInt() - 16777216;
			}

			badgeImage = readImage(stream);
			// Each corner is stored once, and the right-hand copies are mirrored from the same
			// bytes.
			byte[] upperCorner = readBlock(stream);
			cornerImages[0] = Image.createImage(upperCorner, 0, upperCorner.length);
			cornerImages[1] = mirrorImage(upperCorner);
			byte[] lowerCorner = readBlock(stream);
			cornerImages[2] = Image.createImage(lowerCorner, 0, lowerCorner.length);
			cornerImages[3] = mirrorImage(lowerCorner);
			World.loadMarkers(stream, stream.read());

			for (i = 0; i < 6; ++i) {
				iconImages[i] = readImage(stream);
				iconSizes[i << 1] = (byte) iconImages[i].getWidth();
				iconSizes[(i << 1) + 1] = (byte) iconImages[i]
						.getHeight();
			}

			stream.readInt();
			stream.readFully(itemTable);

			for (i = 9; --i >= 0;) {
				// Starting counts come from byte 0 of each item's eight-byte row.
				itemCounts[i] = itemTable[8 * i];
			}

			System.gc();
			frameBase = World.loadSprites(stream, 0);
			World.loadObjects(stream);
			World.loadRooms(stream);
			roomCount = World.rooms.length;
			stream.close();
			System.gc();
		} catch (Exception e) {
		}

		timer = -1;
		if (screen != 8) {
			menuId = 0;
			cursor = 0;
			screen = 4;
			// Music is skipped if the app was hidden during the title; showNotify starts it later.
			if (!resumePending) {
				playSound(0, 0);
			}
		}
	}

	private static final void refreshIcons() {
		// Copies the held item's (vars[11]) count and properties into GameState and centres its
		// icon on (132, 8). A 10x6 icon gives iconX 127 and iconY 5.
		byte item = GameState.vars[11];
		GameState.vars[12] = itemCounts[item];
		GameState.vars[10] = itemTable[item * 8 + 1];
		GameState.vars[14] = itemTable[item * 8 + 2];
		GameState.vars[27] = itemTable[item * 8 + 3];
		iconIndex = itemTable[item * 8 + 7];
		iconW = iconSizes[iconIndex << 1];
		iconH = iconSizes[(iconIndex << 1) + 1];
		iconX = 132 - (iconW >> 1);
		iconY = 8 - (iconH >> 1);
	}

	/**
	 * One entry per unlocked stage; entry i shows text firstStage + 65 + i.
	 */
	private static final void buildStageList() {
		menuItems[7] = new byte[progress];

		for (int i = progress; --i >= 0;) {
			menuItems[7][i] = (byte) (firstStage + i + 65);
		}

	}

	protected final void start() {
		// Only one loop thread runs at a time; stop clears the reference so a later start makes a
		// new one.
		if (this.thread == null) {
			this.thread = new Thread(this);
			stopFlag = false;
			this.thread.start();
		}
	}

	// -------------------------------------------------------------------------
	// Main loop — per-frame update and repaint, dispatched by screen state
	// -------------------------------------------------------------------------

	public final void run() {
		// The thread runs until stopFlag is set, and frames run only while the canvas is visible,
		// about one per 10 ms sleep.
		while (!stopFlag) {
			while (visible) {
				try {
					Thread.sleep(10L);
					updateState();
					// A case that continues skips the shared repaint at the bottom; a case that
					// breaks repaints every frame.
					switch (screen) {
					case 1:
					case 2:
						// Splash screens paint once when the 150-frame countdown starts, then
						// count down and move on when timer passes below 0.
						if (timer == 150) {
							this.repaint();
							this.serviceRepaints();
						}

						if (timer >= 0) {
							--timer;
							continue;
						}

						timer = 150;
						if (screen == 1) {
							setText(textData, textOffsets[6], textOffsets[7], 240, 320);
							fitPageHeight();
							screen = 2;
							continue;
						}

						// After the two startup texts, the default language texts load and the
						// logo sequence begins.
						loadTexts("");
						overlayImage = Image.createImage("/eidos.png");
						screen = 21;
						continue;
					case 3:
					case 4:
					case 9:
					case 10:
					case 11:
						break;
					case 5:
					case 13:
					case 28:
						// Gameplay screens count timer down, scroll the ticker 6 pixels per frame,
						// advance the world and repaint every frame.
						if (timer > 0) {
							--timer;
						}

						if (scrollPixels > 0) {
							scrollPixels -= 6;
						}

						World.update();
						this.repaint();
						this.serviceRepaints();
						continue;
					case 7:
					case 8:
					case 12:
					case 18:
					case 19:
					case 20:
					case 24:
					case 26:
					case 31:
						// Static screens repaint only when input has set repaintNeeded.
						if (repaintNeeded) {
							repaintNeeded = false;
							this.repaint();
							this.serviceRepaints();
						}
						continue;
					case 15:
					case 16:
					case 17:
						// Briefing and debrief text is revealed 2 bytes per frame, stopping at 0.
						if (hiddenBytes > 0) {
							hiddenBytes -= 2;
							if (hiddenBytes < 0) {
								hiddenBytes = 0;
							}
						}
						break;
					case 21:
					case 22:
					case 23:
						if (timer == 150) {
							this.repaint();
							this.serviceRepaints();
						}

						if (timer >= 0) {
							--timer;
							continue;
						}

						timer = 150;
						switch (screen) {
						case 21:
							overlayImage = Image.createImage("/io.png");
							screen = 22;
							continue;
						case 22:
							overlayImage = Image.createImage("/morpheme.png");
							screen = 23;
							continue;
						case 23:
							overlayImage = Image.createImage("/splash.png");
							titleImage = Image.createImage("/title.png");
							screen = 25;
							continue;
						default:
							continue;
						}
					case 25:
						if (timer == 150) {
							this.repaint();
							this.serviceRepaints();
						}

						if (timer >= 0) {
							--timer;
							continue;
						}

						// After the title, the images are released, the loading text (screen 32)
						// is shown, and loadGame runs on this thread.
						titleImage = null;
						overlayImage = null;
						System.gc();
						screen = 32;
						this.repaint();
						this.serviceRepaints();
						loadGame();
						continue;
					default:
						continue;
					}

					this.repaint();
					this.serviceRepaints();
				} catch (Exception e) {
				}
			}
		}

	}

	// -------------------------------------------------------------------------
	// Input handling per screen
	// -------------------------------------------------------------------------

	private static final void updateState() {
		switch (screen) {
		case 4:
			// Mask 1028 is bits 2 and 10, key codes 50 and -1, and moves up. Adding length - 1
			// wraps, so from row 0 of 5 rows the cursor goes to row 4.
			if ((keyState & 1028) != 0) {
				keyState = 0;
				cursor = (cursor + menuItems[menuId].length - 1)
						% menuItems[menuId].length;
			} else if ((keyState & 2304) != 0) {
				keyState = 0;
				cursor = (cursor + 1) % menuItems[menuId].length;
			} else if ((keyState & 278560) != 0) {
				keyState = 0;
				repaintNeeded = true;
				switch (menuId) {
				case 0:
					switch (cursor) {
					case 0:
						// On a first start the help text is shown once as an intro (screen 24),
						// and its confirm key then opens the stage list.
						if (!unlocked) {
							menuItems[0][0] = 24;
							setText(textData, textOffsets[30],
									textOffsets[31], 210, 254);
							screen = 24;
							headerText = 29;
						} else {
							cursor = stage;
							menuId = 7;
							headerText = 22;
						}
						break;
					case 1:
						setText(textData, textOffsets[30],
								textOffsets[31], 210, 254);
						screen = 7;
						headerText = 29;
						break;
					case 2:
						menuId = 1;
						headerText = 1;
						cursor = 0;
						break;
					case 3: {
						// The app version is appended to text 46 as glyph codes. A character the
						// font lacks gets -1, which is stored as byte 255 and so shows as a space.
						String version = midlet.getAppProperty("MIDlet-Version");
						int textLength = textOffsets[47] - textOffsets[46];
						int versionLength = version.length();
						tempData = new byte[textLength + versionLength];
						System.arraycopy(textData, textOffsets[46],
								tempData, 0, textLength);

						for (int i = 0; i < versionLength; ++i) {
							tempData[textLength + i] = (byte) indexOfChar(version
									.charAt(i));
						}

						setText(tempData, 0, textLength + versionLength, 210, 254);
						screen = 20;
						headerText = 45;
						break;
					}
					case 4:
						menuId = 2;
						headerText = 7;
						cursor = 1;
					}
					break;
				case 1:
					switch (cursor) {
					case 0:
						menuId = 0;
						cursor = 2;
						break;
					case 1:
						// The sound toggle updates both menus' entries and saves at once.
						soundOn = !soundOn;
						if (soundOn) {
							menuItems[1][1] = 2;
							menuItems[4][4] = 2;
							playSound(0, 0);
						} else {
							menuItems[1][1] = 3;
							menuItems[4][4] = 3;
							stopAudio();
						}

						saveGame();
						break;
					case 2:
						menuId = 3;
						headerText = 17;
						cursor = 1;
					}
					break;
				case 2:
					switch (cursor) {
					case 0:
						midlet.destroyApp(true);
						break;
					case 1:
						menuId = 0;
						cursor = 4;
					}
					break;
				case 3:
					switch (cursor) {
					case 0: {
						// A new game keeps one unlocked stage, clears all ratings, resets the
						// inventory to items 0 and 1, and saves.
						progress = 1;
						stage = 0;
						int i = 8;

						while (--i >= 0) {
							stats[i] = 0;
						}

						minStat = 0;
						buildStageList();
						unlocked = false;
						menuItems[0][0] = 0;
						menuItems[5] = new byte[] { 0, 1 };
						saveGame();
						screen = 4;
						menuId = 0;
						cursor = 0;
						break;
					}
					case 1:
						screen = 4;
						menuId = 1;
						headerText = 1;
						cursor = 2;
					}
					break;
				case 4:
					switch (cursor) {
					case 0: {
						menuId = 5;
						headerText = 8;
						// Places the cursor on the held item; if it is not in the list, the cursor
						// stays where it was.
						int i = menuItems[5].length;

						while (--i >= 0) {
							if (menuItems[5][i] == GameState.vars[11]) {
								cursor = i;
								break;
							}
						}
						break;
					}
					case 1:
						screen = 5;
						// Resumes play with the music chosen by GameState.vars[0].
						playSound(GameState.vars[0] + 1, 0);
						break;
					case 2:
						// Shows the current stage's debrief text.
						setText(stageData, stageOffsets[(stage << 1) + 1],
								stageOffsets[stage + 1 << 1], 210, 254);
						headerText = 28;
						screen = 17;
						break;
					case 3:
						setText(textData, textOffsets[30],
								textOffsets[31], 210, 254);
						screen = 7;
						headerText = 29;
						break;
					case 4:
						soundOn = !soundOn;
						if (soundOn) {
							menuItems[1][1] = 2;
							menuItems[4][4] = 2;
							playSound(GameState.vars[0] + 1, 0);
						} else {
							menuItems[1][1] = 3;
							menuItems[4][4] = 3;
							stopAudio();
						}

						saveGame();
						break;
					case 5:
						headerText = 16;
						menuId = 8;
						cursor = 1;
					}
					break;
				case 5:
					if (GameState.vars[11] != menuItems[5][cursor]) {
						// Before switching, the count of the item being put away goes back to
						// itemCounts so it survives.
						activeActor.perform(10);
						itemCounts[GameState.vars[11]] = GameState.vars[12];
						GameState.vars[11] = menuItems[5][cursor];
						refreshIcons();
					}

					screen = 5;
					headerText = 27;
					playSound(GameState.vars[0] + 1, 0);
					break;
				case 6:
					switch (cursor) {
					case 0:
						// The chosen letter selects /m<letter>.dat, and the logo sequence then
						// replays from screen 21.
						loadTexts("e");
						break;
					case 1:
						loadTexts("f");
						break;
					case 2:
						loadTexts("i");
						break;
					case 3:
						loadTexts("g");
						break;
					case 4:
						loadTexts("s");
					}

					try {
						overlayImage = Image.createImage("/eidos.png");
					} catch (Exception e) {
					}

					screen = 21;
					break;
				case 7:
					screen = 27;
					enterStage();
					break;
				case 8:
					switch (cursor) {
					case 0:
						// Abandoning a mission restores the inventory saved at the briefing and
						// turns stage back into an absolute number.
						menuItems[5] = savedItems;
						stage += (chapter - 1) / 2 * 4;
						finished = false;
						menuId = 0;
						cursor = 0;
						playSound(0, 0);
						break;
					case 1:
						headerText = 27;
						menuId = 4;
					}
				}
			} else if ((keyState & 32768) != 0) {
				// Mask 32768 is bit 15, key code -7, and backs out of the stage list, the pause
				// menu or the item list.
				keyState = 0;
				repaintNeeded = true;
				if (menuId == 7) {
					menuId = 0;
					cursor = 0;
				} else if (menuId == 4) {
					screen = 5;
					playSound(GameState.vars[0] + 1, 0);
				} else if (menuId == 5) {
					headerText = 27;
					cursor = 0;
					menuId = 4;
				}
			}
			break;
		case 5: {
			// Actor 0 receives all gameplay input.
			activeActor = World.actors[0];
			byte mode = GameState.vars[8];
			// Action keys are read only while World.controlState is not negative; the pause and
			// map keys below work regardless.
			if (World.controlState >= 0) {
				if (mode == 0) {
					if ((keyState & 262176) != 0) {
						keyState = 0;
						// With a count above 0 the held item is used (action 3, after clearing
						// vars[6]); otherwise action 1 runs.
						if (GameState.vars[12] > 0) {
							GameState.vars[6] = 0;
							activeActor.perform(3);
						} else {
							activeActor.perform(1);
						}
					} else if ((keyState & 65536) != 0) {
						keyState = 0;
						activeActor.perform(2);
						activeActor.perform(23);
					}

					// Movement is read only while the actor is idle. A direction that differs from
					// facing only turns the actor, and later frames walk. These masks are not
					// cleared, so a held key keeps walking.
					if (activeActor.action == 0) {
						if ((keyState & 1) != 0) {
							keyState = 0;
							activeActor.perform(12);
						} else if ((keyState & 1036) != 0) {
							if (activeActor.facing != 2) {
								activeActor.facing = 2;
								activeActor.turn();
							} else {
								activeActor.moving = 1;
								activeActor.walk(2);
							}
						} else if ((keyState & 8768) != 0) {
							if (activeActor.facing != 1) {
								activeActor.facing = 1;
								activeActor.turn();
							} else {
								activeActor.moving = 1;
								activeActor.walk(1);
							}
						} else if ((keyState & 2432) != 0) {
							if (activeActor.facing != 0) {
								activeActor.facing = 0;
								activeActor.turn();
							} else {
								activeActor.moving = 1;
								activeActor.walk(0);
							}
						} else if ((keyState & 4114) != 0) {
							if (activeActor.facing != 3) {
								activeActor.facing = 3;
								activeActor.turn();
							} else {
								activeActor.moving = 1;
								activeActor.walk(3);
							}
						}
					}
				} else if ((keyState & 262176) != 0) {
					keyState = 0;
					byte chance = 0;
					// Hit chance is 100 in mode 5 and, in modes 2 to 4, comes from bytes 4 to 6 of
					// the held item's row; mode 1 keeps 0. The roll is 0 to 99 and succeeds when
					// not above the chance, so 30 succeeds on 31 of 100 rolls and 0 on one.
					if (mode == 5) {
						chance = 100;
					} else if (mode > 1) {
						chance = itemTable[4 + GameState.vars[11] * 8 + mode - 2];
					}

					if (Math.abs((new Random()).nextInt() % 100) <= chance) {
						activeActor.perform(4);
					} else {
						activeActor.perform(9);
					}
				} else if ((keyState & 3332) != 0) {
					keyState = 0;
					activeActor.perform(11);
				} else if ((keyState & 32768) != 0) {
					keyState = 0;
					activeActor.perform(10);
				}
			}

			// Key code -6 (bit 14) pauses: music stops and the pause menu opens.
			if ((keyState & 16384) != 0) {
				keyState = 0;
				stopAudio();
				headerText = 27;
				menuId = 4;
				cursor = 0;
				repaintNeeded = true;
				screen = 4;
				return;
			}

			// Key code 35 (bit 17) opens the map screen 13.
			if ((keyState & 131072) != 0) {
				keyState = 0;
				screen = 13;
				return;
			}
			break;
		}
		case 7:
		case 9:
		case 15:
		case 16:
		case 17:
		case 19:
		case 20:
		case 24:
		case 26:
		case 31:
			if ((keyState & 2304) != 0) {
				keyState = 0;
				// On briefing and debrief screens, pageStart is the start of the next page. A
				// press while text is still revealing shows the rest of the current page, and the
				// page turns only once it is fully shown.
				if (screen == 15 || screen == 16 || screen == 17
						&& !finished) {
					int visibleEnd = lineStarts[lineStarts.length - 1] - hiddenBytes;
					short pageStart = lineStarts[pageBreaks[currentPage]];
					if (hiddenBytes > 0) {
						hiddenBytes = lineStarts[lineStarts.length - 1]
								- pageStart;
					}

					if (visibleEnd < pageStart) {
						return;
					}
				}

				if (currentPage < pageCount) {
					// In help text the page does not turn if findPage puts any section marker on
					// the next page, which keeps the view inside one section.
					if (screen == 26) {
						int line = lineStarts.length;

						while (--line >= 0) {
							if (findPage(line) == currentPage + 1) {
								return;
							}
						}
					}

					++currentPage;
					repaintNeeded = true;
				}

				// Reaching the last briefing page sets timer to 0, which enables the confirm key
				// and the confirm corner icon.
				if (screen == 15 && currentPage == pageCount) {
					timer = 0;
					return;
				}
				break;
			}

			if ((keyState & 1028) != 0) {
				keyState = 0;
				if (currentPage > 0) {
					if (screen == 26) {
						for (int line = 0; line < lineStarts.length; ++line) {
							if (findPage(line) == currentPage) {
								return;
							}
						}
					}

					--currentPage;
					repaintNeeded = true;
					return;
				}
				break;
			}

			if ((keyState & 16384) != 0) {
				keyState = 0;
				repaintNeeded = true;
				switch (screen) {
				case 7:
				case 20:
					screen = 4;
					headerText = 27;
					break;
				case 9:
				case 26:
					screen = prevScreen;
					break;
				case 15:
					// Confirming a briefing saves the inventory, resets item counts to their
					// starting values, selects item 1 and builds the debrief text. A stage already
					// rated also shows that rating after two 'n' pairs.
					if (timer == 0) {
						savedItems = menuItems[5];
						int item = 9;

						while (--item >= 0) {
							itemCounts[item] = itemTable[8 * item];
						}

						GameState.vars[11] = 1;
						refreshIcons();
						scrollPixels = 0;
						pendingExit = false;
						int textIndex = (stage << 1) + 1;
						int textLength = stageOffsets[textIndex + 1] - stageOffsets[textIndex];
						byte rating;
						// Ratings are stored as text indexes 37 to 40, or 0 for a stage never
						// rated; chapter 3 stage 1 uses index (3 - 1) / 2 * 4 + 1 = 5.
						if ((rating = stats[(chapter - 1) / 2 * 4 + stage]) > 0) {
							int ratingLength = textOffsets[rating + 1] - textOffsets[rating];
							tempData = new byte[textLength + 4 + ratingLength];
							System.arraycopy(stageData, stageOffsets[textIndex],
									tempData, 0, textLength);
							// Byte -2 is the 254 control prefix and 110 is 'n', so these four
							// bytes add two line breaks.
							tempData[textLength] = -2;
							tempData[textLength + 1] = 110;
							tempData[textLength + 2] = -2;
							tempData[textLength + 3] = 110;
							System.arraycopy(textData, textOffsets[rating],
									tempData, textLength + 4, ratingLength);
							setText(tempData, 0, textLength + 4 + ratingLength, 210, 254);
							hiddenBytes = textLength + 4 + ratingLength;
						} else {
							tempData = new byte[textLength];
							System.arraycopy(stageData, stageOffsets[textIndex],
									tempData, 0, textLength);
							setText(tempData, 0, textLength, 210, 254);
							hiddenBytes = textLength;
						}

						screen = 17;
						headerText = 28;
					}
					break;
				case 16:
					removeItem(5);
					// Once all 8 stages are unlocked, a change in the lowest nonzero rating shows
					// text 4 + minStat. Ratings that are all at least 38 give minStat 38 and text
					// 42.
					if (progress >= 8) {
						int previous = minStat;
						minStat = 44;
						int i = 8;

						while (--i >= 0) {
							if (stats[i] < minStat) {
								minStat = stats[i];
							}
						}

						if (minStat != previous && minStat != 0) {
							setText(textData, textOffsets[4 + minStat],
									textOffsets[4 + minStat + 1], 210, 254);
							screen = 19;
						} else {
							menuId = 0;
							cursor = 0;
							screen = 4;
						}
					} else {
						menuId = 0;
						cursor = 0;
						screen = 4;
					}

					hiddenBytes = 0;
					break;
				case 17:
					// Before play starts (finished false), confirm begins the mission, going
					// through screen 12 the first time ever. Once finished is set, screen 17
					// reached from the pause menu returns to that menu.
					if (!unlocked) {
						unlocked = true;
						screen = 12;
						timer = 10;
					} else if (!finished) {
						screen = 5;
						timer = 10;
					} else {
						screen = 4;
						headerText = 27;
					}

					finished = true;
					hiddenBytes = 0;
					break;
				case 19:
					menuId = 0;
					cursor = 0;
					screen = 4;
					break;
				case 24:
					cursor = stage;
					menuId = 7;
					headerText = 22;
					screen = 4;
					break;
				case 31:
					menuId = 0;
					cursor = 0;
					screen = 4;
					break;
				default:
					break;
				}
				return;
			}

			if ((keyState & 32768) != 0) {
				keyState = 0;
				repaintNeeded = true;
				switch (screen) {
				case 15:
					screen = 4;
					headerText = 22;
					playSound(0, 0);
					hiddenBytes = 0;
					break;
				case 17:
					// Going back from the debrief before play starts re-lays the briefing, fully
					// hidden again.
					if (!finished) {
						setText(stageData, stageOffsets[stage << 1],
								stageOffsets[(stage << 1) + 1], 210, 254);
						screen = 15;
						hiddenBytes = stageOffsets[(stage << 1) + 1]
								- stageOffsets[stage << 1];
						headerText = 23;
					}
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 10:
			if ((keyState & 16384) != 0) {
				keyState = 0;
				// Total length of the five fixed texts 32 to 36 that surround the four numbers.
				int fixedLength = textOffsets[33] - textOffsets[32]
						+ textOffsets[34] - textOffsets[33]
						+ textOffsets[35] - textOffsets[34]
						+ textOffsets[36] - textOffsets[35]
						+ textOffsets[37] - textOffsets[36];
				int rating;
				// The rating is 40 when vars[36] is 0, vars[43] is at least vars[35] and vars[37]
				// is 0. It is 39 for other cases with vars[36] at 0, 37 when vars[39] / vars[36]
				// is below 2, and 38 otherwise.
				if (GameState.vars[36] == 0) {
					if (GameState.vars[43] >= GameState.vars[35] && GameState.vars[37] == 0) {
						rating = 40;
					} else {
						rating = 39;
					}
				} else if (GameState.vars[36] > 0
						&& GameState.vars[39] / GameState.vars[36] < 2) {
					rating = 37;
				} else {
					rating = 38;
				}

				stats[(chapter - 1) / 2 * 4 + stage] = (byte) rating;
				short ratingStart = textOffsets[rating];
				short ratingEnd = textOffsets[rating + 1];
				int total = fixedLength + (ratingEnd - ratingStart);
				// Each of the four numbers takes one glyph below 10 and two otherwise.
				if (GameState.vars[36] < 10) {
					++total;
				} else {
					total += 2;
				}

				if (GameState.vars[35] < 10) {
					++total;
				} else {
					total += 2;
				}

				if (GameState.vars[43] < 10) {
					++total;
				} else {
					total += 2;
				}

				if (GameState.vars[37] < 10) {
					++total;
				} else {
					total += 2;
				}

				tempData = new byte[total];
				int partLength = textOffsets[33] - textOffsets[32];
				System.arraycopy(textData, textOffsets[32], tempData, 0,
						partLength);
				int pos = partLength;
				byte value;
				// Digits are written as digitBase - d, so 12 becomes glyphs digitBase - 1 and
				// digitBase - 2.
				if ((value = GameState.vars[36]) < 10) {
					tempData[pos++] = (byte) (digitBase - value);
				} else {
					tempData[pos++] = (byte) (digitBase - value / 10);
					tempData[pos++] = (byte) (digitBase - value % 10);
				}

				partLength = textOffsets[34] - textOffsets[33];
				System.arraycopy(textData, textOffsets[33], tempData, pos,
						partLength);
				pos += partLength;
				if ((value = GameState.vars[35]) < 10) {
					tempData[pos++] = (byte) (digitBase - value);
				} else {
					tempData[pos++] = (byte) (digitBase - value / 10);
					tempData[pos++] = (byte) (digitBase - value % 10);
				}

				partLength = textOffsets[35] - textOffsets[34];
				System.arraycopy(textData, textOffsets[34], tempData, pos,
						partLength);
				pos += partLength;
				if ((value = GameState.vars[43]) < 10) {
					tempData[pos++] = (byte) (digitBase - value);
				} else {
					tempData[pos++] = (byte) (digitBase - value / 10);
					tempData[pos++] = (byte) (digitBase - value % 10);
				}

				partLength = textOffsets[36] - textOffsets[35];
				System.arraycopy(textData, textOffsets[35], tempData, pos,
						partLength);
				pos += partLength;
				if ((value = GameState.vars[37]) < 10) {
					tempData[pos++] = (byte) (digitBase - value);
				} else {
					tempData[pos++] = (byte) (digitBase - value / 10);
					tempData[pos++] = (byte) (digitBase - value % 10);
				}

				partLength = textOffsets[37] - textOffsets[36];
				System.arraycopy(textData, textOffsets[36], tempData, pos,
						partLength);
				System.arraycopy(textData, ratingStart, tempData,
						pos + partLength, ratingEnd - ratingStart);
				hiddenBytes = total;
				setText(tempData, 0, total, 210, 254);
				// Turns the stage into an absolute number two past the finished stage. Finishing
				// chapter 3 stage 1 (absolute 5) gives 7, raises progress to 7 and leaves stage at
				// 6. Finishing absolute 7 gives 9, which leaves progress alone and sets stage back
				// to 7.
				stage += 2;
				stage = (chapter - 1) / 2 * 4 + stage;
				if (stage > progress && stage <= 8) {
					progress = stage;
					buildStageList();
				}

				if (stage <= 8) {
					--stage;
				} else {
					stage -= 2;
				}

				saveGame();
				screen = 16;
				repaintNeeded = true;
				playSound(0, 0);
				headerText = 31;
				return;
			}
			break;
		case 11:
			if ((keyState & 16384) != 0) {
				keyState = 0;
				// A failed mission restores the saved inventory and the absolute stage, then
				// returns to the main menu.
				menuItems[5] = savedItems;
				stage += (chapter - 1) / 2 * 4;
				menuId = 0;
				cursor = 0;
				screen = 4;
				playSound(0, 0);
				return;
			}
			break;
		case 12:
			if ((keyState & 16384) != 0) {
				keyState = 0;
				screen = 5;
			}
			break;
		case 13:
			// Mask 163872 is bits 5, 15 and 17, key codes 53, -7 and 35, and closes the map; key
			// code -6 opens the legend screen 18.
			if ((keyState & 163872) != 0) {
				keyState = 0;
				screen = 5;
				return;
			}

			if ((keyState & 16384) != 0) {
				keyState = 0;
				screen = 18;
				repaintNeeded = true;
				return;
			}
			break;
		case 18:
			if ((keyState & 16384) != 0) {
				keyState = 0;
				screen = 13;
				return;
			}
			break;
		default:
			break;
		}
	}

	protected final void stop() {
		// Only sets the flag; the thread ends at its next check of stopFlag.
		if (this.thread != null) {
			stopFlag = true;
			this.thread = null;
		}
	}

	// -------------------------------------------------------------------------
	// Rendering
	// -------------------------------------------------------------------------

	private static final void drawBackdrop(Graphics graphics) {
		graphics.setColor(-12824496);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 30, 240, 239);

		// Every 3 pixels, lines in the second colour cross the top and bottom 61-pixel bands, and
		// vertical lines cross the whole screen.
		for (int y = 0; y <= 60; y += 3) {
			graphics.fillRect(0, y, 240, 2);
			graphics.fillRect(0, 320 - y - 1, 240, 2);
		}

		for (int x = 239; x > 0; x -= 3) {
			graphics.fillRect(x, 0, 2, 320);
		}

		graphics.setColor(-16777216);
		graphics.fillRect(11, 13, 218, 273);
		graphics.setColor(-8219757);
		graphics.drawLine(12, 13, 227, 13);
		graphics.drawLine(13, 12, 20, 12);
		graphics.drawLine(226, 12, 219, 12);
		graphics.fillRect(12, 14, 2, 7);
		graphics.fillRect(226, 14, 2, 7);
		graphics.drawLine(12, 284, 227, 284);
		graphics.drawLine(13, 285, 20, 285);
		graphics.drawLine(226, 285, 219, 285);
		graphics.fillRect(12, 277, 2, 7);
		graphics.fillRect(226, 277, 2, 7);
		int from;
		int to;
		// The main menu shows the header image and text 26. Other screens centre headerText,
		// except screens 9, 19, 31 and menu 6, which show no title.
		if (screen == 4 && menuId == 0) {
			from = textOffsets[26];
			to = textOffsets[27];
			graphics.drawImage(headerImage, 80, 16, 20);
			drawTextRange(graphics, textData, from, to, 240
					- measureText(textData, from, to) >> 1, 25);
		} else if (screen != 9 && screen != 19 && screen != 31
				&& menuId != 6) {
			from = textOffsets[headerText];
			to = textOffsets[headerText + 1];
			drawTextRange(graphics, textData, from, to,
					240 - measureText(textData, from, to) + 1 >> 1,
					lineHeight);
		}

	}

	private static final void drawHud(Graphics graphics) {
		// The bar is 27 pixels wide at 9 per point of vars[1]; vars[1] = 2 fills 18 pixels and
		// clears the remaining 9.
		int barWidth = GameState.vars[1] * 9;
		graphics.setColor(-80639);
		graphics.fillRect(51, 5, barWidth, 8);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 306, 240, 14);
		graphics.fillRect(51 + barWidth, 5, 27 - barWidth, 8);
		graphics.setColor(-13153718);
		graphics.fillRect(21, 307, 219, 12);
		if (scrollPixels > 0) {
			// Scrolling starts with scrollPixels at tickerWidth + 198, putting the text at x 219.
			// It moves left 6 pixels a frame until x reaches 21 - tickerWidth.
			drawTextRange(graphics, stageData, tickerStart, tickerEnd, 21 - tickerWidth
					+ scrollPixels, 306);
		}

		// The HUD image is drawn over the ticker and the bar.
		graphics.drawImage(hudImage, 0, 0, 20);
		// While timer counts down after an alert change, the indicator blinks every other frame;
		// once timer rests at 0 it stays filled.
		if ((timer & 1) == 0) {
			graphics.setColor(hudColor);
			graphics.fillRect(16, 5, 10, 8);
		}

		graphics.setColor(-7691613);
		graphics.fillRect(iconX, iconY, iconW, iconH);
		graphics.drawImage(iconImages[iconIndex], iconX, iconY, 20);
		byte count;
		if ((count = GameState.vars[12]) <= 9) {
			drawGlyph(graphics, digitBase - count, 210, 3);
		} else {
			drawGlyph(graphics, digitBase - count / 10, 210 - spaceWidth - 2,
					3);
			drawGlyph(graphics, digitBase - count % 10, 210, 3);
		}
	}

	protected final void paint(Graphics graphics) {
		backGraphics = backBuffer.getGraphics();
		switch (screen) {
		case 1:
		case 2:
			backGraphics.setColor(-16777216);
			backGraphics.fillRect(0, 0, 240, 320);
			// Startup text is centred vertically using the page height that fitPageHeight set.
			drawPage(backGraphics, textData, 0, 320 - pageHeight >> 1);
			break;
		case 3:
			if (headerImage != null) {
				backGraphics.setColor(-16777216);
				backGraphics.fillRect(0, 0, 240, 320);
				backGraphics.drawImage(headerImage, 80, 16, 20);
				short from = textOffsets[5];
				short to = textOffsets[6];
				drawTextRange(backGraphics, textData, from, to,
						240 - measureText(textData, from, to) >> 1, 160);
			}
			break;
		case 4: {
			// After the app was hidden on a menu, the next paint restarts the music (except on the
			// pause menu) and redraws everything.
			if (pendingRedraw) {
				pendingRedraw = false;
				if (menuId != 4) {
					playSound(0, 0);
				}

				repaintNeeded = true;
			}

			int itemCount = menuItems[menuId].length;
			if (repaintNeeded) {
				drawBackdrop(backGraphics);
				repaintNeeded = false;
			}

			int first = 0;
			int rows;
			int top;
			if (menuId == 5) {
				// Item rows are two lines tall and other menus are 1.5 lines. With lineHeight 12,
				// menu 0 fits 239 / 18 = 13 rows, and 5 rows start at ((269 - 90) >> 1) + 30 =
				// 119.
				rows = Math.min(254 / (lineHeight << 1), itemCount);
				top = (254 - (lineHeight * rows << 1) >> 1) + 30;
				backGraphics.setColor(-16777216);
				backGraphics.fillRect(0, top - 2, 240, (rows * lineHeight << 1) + 3);
				backGraphics.setColor(-15064028);
				backGraphics.fillRect(15, top - 2, 210, (rows * lineHeight << 1) + 3);
			} else if (menuId == 0) {
				rows = Math.min(239 / (3 * lineHeight >> 1), itemCount);
				top = (269 - (3 * lineHeight * rows >> 1) >> 1) + 30;
				backGraphics.setColor(-15064028);
				backGraphics.fillRect(15, top - 2, 210, (rows * lineHeight * 3 >> 1) + 1);
			} else {
				rows = Math.min((269 - lineHeight) / (3 * lineHeight >> 1), itemCount);
				top = (254 - (3 * lineHeight * rows >> 1) >> 1) + 30;
				backGraphics.setColor(-15064028);
				backGraphics.fillRect(15, top, 210, (rows * lineHeight * 3 >> 1) - 4);
			}

			if (rows < itemCount) {
				backGraphics.setColor(-1);
				backGraphics.drawLine(120, 299, 120, 299);
				backGraphics.drawLine(119, 300, 121, 300);
				backGraphics.drawLine(118, 301, 122, 301);
				backGraphics.drawLine(118, 303, 122, 303);
				backGraphics.drawLine(119, 304, 121, 304);
				backGraphics.drawLine(120, 304, 120, 305);
				// The visible window is centred on the cursor and clamped to the list. With 10
				// items, 6 rows and the cursor on 8, first becomes 5 and is then clamped to 4.
				if ((first = cursor - (rows >> 1)) < 0) {
					first = 0;
				} else if (first + rows >= itemCount) {
					first = itemCount - rows;
				}
			}

			if (menuId == 5) {
				int row = rows;

				while (--row >= 0) {
					if (row + first == cursor) {
						backGraphics.setColor(-5898241);
					} else {
						backGraphics.setColor(-7691613);
					}

					byte item = menuItems[menuId][row + first];
					byte icon = itemTable[item * 8 + 7];
					byte width = iconSizes[icon << 1];
					byte height = iconSizes[(icon << 1) + 1];
					backGraphics.fillRect(34 - (width >> 1),
							top + (row * lineHeight << 1) + lineHeight - (height >> 1),
							width, height);
					backGraphics.drawImage(iconImages[icon], 34 - (width >> 1),
							top + (row * lineHeight << 1) + lineHeight
									- (height >> 1), 20);
					// Each item name is laid out 172 pixels wide and two lines high and centred on
					// its icon row; this replaces the shared text layout on every paint.
					setText(textData, textOffsets[56 + item],
							textOffsets[56 + item + 1], 172, lineHeight << 1);
					int textHeight = fitPageHeight();
					drawPage(backGraphics, textData, 53,
							top + (row * lineHeight << 1) + lineHeight - (textHeight >> 1));
				}
			} else {
				int row = rows;

				while (--row >= 0) {
					byte item = menuItems[menuId][row + first];
					short from = textOffsets[item];
					short to = textOffsets[item + 1];
					drawTextRange(backGraphics, textData, from, to,
							240 - measureText(textData, from, to) + 1 >> 1,
							top + (row * lineHeight * 3 >> 1));
				}
			}

			backGraphics.setColor(-10962246);
			int lineY;
			if (menuId == 5) {
				// The two selection lines frame the cursor row above and below.
				lineY = top + ((cursor - first) * lineHeight << 1);
				backGraphics.drawLine(16, lineY + (lineHeight << 1), 223, lineY + (lineHeight << 1));
			} else {
				lineY = top + ((cursor - first) * lineHeight * 3 >> 1);
				backGraphics.drawLine(16, lineY + lineHeight, 223, lineY + lineHeight);
			}

			backGraphics.drawLine(16, lineY, 223, lineY);
			if (menuId != 7 && menuId != 5 && menuId != 4) {
				drawCorners(backGraphics, 0, -1);
			} else {
				drawCorners(backGraphics, 0, 1);
			}
			break;
		}
		case 5: {
			World.paint(backGraphics);
			drawHud(backGraphics);
			byte mode;
			// The aim-mode squares light up in turn: mode 2 lights the first, and each higher mode
			// lights one more, up to all four at mode 5.
			if ((mode = GameState.vars[8]) > 0) {
				backGraphics.setColor(mode == 1 ? -11579569 : -5898241);
				backGraphics.fillRect(118, 146, 5, 5);
				backGraphics.setColor(mode < 3 ? -11579569 : -5898241);
				backGraphics.fillRect(130, 158, 5, 5);
				backGraphics.setColor(mode < 4 ? -11579569 : -5898241);
				backGraphics.fillRect(118, 170, 5, 5);
				backGraphics.setColor(mode < 5 ? -11579569 : -5898241);
				backGraphics.fillRect(106, 158, 5, 5);
				backGraphics.drawImage(badgeImage, 105, 145, 20);
				if (scrollPixels > 0) {
					drawCorners(backGraphics, 3, 1);
				} else {
					drawCorners(backGraphics, 2, 1);
				}
			} else if (scrollPixels > 0) {
				drawCorners(backGraphics, 3, -1);
			} else {
				drawCorners(backGraphics, 2, -1);
			}
			break;
		}
		case 7:
		case 9:
		case 15:
		case 16:
		case 17:
		case 19:
		case 20:
		case 24:
		case 26:
		case 31:
			drawBackdrop(backGraphics);
			backGraphics.setColor(-1);
			boolean showArrow;
			// The up and down arrows show when an earlier or later page exists; in help text they
			// follow the same section limit as the paging keys.
			if (currentPage > 0) {
				showArrow = true;
				if (screen == 26) {
					for (int line = 0; line < lineStarts.length; ++line) {
						if (findPage(line) == currentPage) {
							showArrow = false;
							break;
						}
					}
				}

				if (showArrow) {
					backGraphics.drawLine(120, 299, 120, 299);
					backGraphics.drawLine(119, 300, 121, 300);
					backGraphics.drawLine(118, 301, 122, 301);
				}
			}

			if (currentPage < pageCount) {
				showArrow = true;
				if (screen == 26) {
					int line = lineStarts.length;

					while (--line >= 0) {
						if (findPage(line) == currentPage + 1) {
							showArrow = false;
							break;
						}
					}
				}

				if (showArrow) {
					backGraphics.drawLine(118, 303, 122, 303);
					backGraphics.drawLine(119, 304, 121, 304);
					backGraphics.drawLine(120, 304, 120, 305);
				}
			}

			switch (screen) {
			case 7:
			case 19:
			case 24:
			case 26:
			case 31:
				drawPage(backGraphics, textData, 15, 30);
				drawCorners(backGraphics, 0, -1);
				break;
			case 9:
				drawPage(backGraphics, stageData, 15, 30);
				drawCorners(backGraphics, 0, -1);
				break;
			case 15:
				drawPage(backGraphics, stageData, 15, 30);
				// The confirm corner icon appears only after timer has reached 0, which happens on
				// the last briefing page.
				if (timer >= 0) {
					drawCorners(backGraphics, 0, 1);
				} else {
					drawCorners(backGraphics, -1, 1);
				}
				break;
			case 16:
			case 20:
				drawPage(backGraphics, tempData, 15, 30);
				drawCorners(backGraphics, 0, -1);
				break;
			case 17:
				if (finished) {
					drawPage(backGraphics, stageData, 15, 30);
					drawCorners(backGraphics, 0, -1);
				} else {
					drawPage(backGraphics, tempData, 15, 30);
					if (timer >= 0) {
						drawCorners(backGraphics, 0, 1);
					} else {
						drawCorners(backGraphics, -1, 1);
					}
				}
				break;
			default:
				break;
			}
			break;
		case 8:
			drawPage(backGraphics, textData, 15, 30);
			break;
		case 10:
		case 11:
			World.paint(backGraphics);
			drawHud(backGraphics);
			if (screen == 10) {
				// Panels are centred on x 120 with their top at y 160 (anchor 17), showing text 21
				// after success and 25 after failure.
				drawPanel(backGraphics, 21, 120, 160, 17);
			} else {
				drawPanel(backGraphics, 25, 120, 160, 17);
			}

			backGraphics.setColor(-13153718);
			backGraphics.fillRect(21, 307, 219, 12);
			drawCorners(backGraphics, 0, -1);
			break;
		case 12:
			World.paint(backGraphics);
			drawHud(backGraphics);
			// Anchor 20 pins a panel at its top-left, 24 at its top-right, 36 at its bottom-left
			// and 40 at its bottom-right, so the six panels hug the screen edges.
			drawPanel(backGraphics, 12, 0, 19, 20);
			drawPanel(backGraphics, 13, 0, 18 + lineHeight + 5, 20);
			drawPanel(backGraphics, 15, 240, 19, 24);
			drawPanel(backGraphics, 14, 240, 18 + lineHeight + 5, 24);
			drawPanel(backGraphics, 10, 0, 298, 36);
			drawPanel(backGraphics, 11, 240, 298, 40);
			drawCorners(backGraphics, 0, -1);
			break;
		case 13:
			World.paintMap(backGraphics);
			drawCorners(backGraphics, 2, 0);
			break;
		case 18: {
			// The first four legend images are skipped, and entry i pairs image 4 + i with text 49
			// + i.
			int entries = World.legendImages.length - 4;
			int widest = 0;

			for (int i = entries; --i >= 0;) {
				int width;
				if ((width = measureText(textData, textOffsets[49 + i],
						textOffsets[50 + i])) > widest) {
					widest = width;
				}
			}

			widest += 6;
			int left = 240 - widest >> 1;
			backGraphics.setColor(-16777216);
			backGraphics.fillRect(0, 0, 240, 320);
			int y = 320 - entries * lineHeight >> 1;

			for (int i = 0; i < entries; ++i) {
				backGraphics.drawImage(World.legendImages[4 + i], left,
						y + (lineHeight - 3 >> 1), 20);
				drawTextRange(backGraphics, textData, textOffsets[49 + i],
						textOffsets[50 + i], left + 6, y);
				y += lineHeight;
			}

			drawCorners(backGraphics, 0, -1);
			break;
		}
		case 21:
		case 22:
		case 23:
			backGraphics.setColor(-16777216);
			backGraphics.fillRect(0, 0, 240, 320);
			backGraphics.drawImage(overlayImage, 120, 160, 3);
			break;
		case 25: {
			backGraphics.setColor(-16777216);
			backGraphics.fillRect(0, 0, 240, 320);
			// The spare height is split into gaps that space the title, the splash image and text
			// 47 down the screen.
			int gap = 151 - lineHeight >> 2;
			short from = textOffsets[47];
			short to = textOffsets[48];
			backGraphics.drawImage(titleImage, 120, gap, 17);
			backGraphics.drawImage(overlayImage, 120, 38 + (gap << 1), 17);
			drawTextRange(backGraphics, textData, from, to, 240
					- measureText(textData, from, to) >> 1, 169 + gap * 3);
			break;
		}
		case 28: {
			World.paint(backGraphics);
			backGraphics.setColor(-12303292);
			backGraphics.fillRect(0, 0, 240, 21);
			backGraphics.fillRect(0, 299, 240, 21);
			backGraphics.setColor(-16777216);
			int y = 298;

			while (true) {
				y -= 4;
				if (y < 21) {
					break;
				}

				backGraphics.fillRect(0, y, 240, 1);
			}

			backGraphics.drawImage(cornerImages[0], 0, 21, 20);
			backGraphics.drawImage(cornerImages[1], 240, 21, 24);
			backGraphics.drawImage(cornerImages[2], 0, 299, 36);
			backGraphics.drawImage(cornerImages[3], 240, 299, 40);
			break;
		}
		case 32: {
			short from = textOffsets[5];
			short to = textOffsets[6];
			int width = measureText(textData, from, to);
			backGraphics.setColor(-16777216);
			backGraphics.fillRect((240 - width >> 1) - 2, 158, width + 4, lineHeight + 4);
			backGraphics.setColor(-1);
			backGraphics.drawRect((240 - width >> 1) - 2, 158, width + 3, lineHeight + 3);
			drawTextRange(backGraphics, textData, from, to,
					240 - width >> 1, 160);
			// Steps timer down through 3, 2, 1, 0 on each paint while loading.
			timer = (timer + 3) % 4;
			break;
		}
		default:
			break;
		}

		graphics.drawImage(backBuffer, 0, 0, 20);
	}

	// Draws a framed text box; anchor bits 1 (centre), 8 (right) and 32 (bottom)
	// adjust the position.
	private static final int drawPanel(Graphics graphics, int textIndex, int x, int y, int anchor) {
		// The text is laid out at full-screen size so maxLineWidth and the page height give the
		// box size.
		setText(textData, textOffsets[textIndex], textOffsets[textIndex + 1],
				240, 320);
		int textHeight = fitPageHeight();
		// Bit 1 shifts the box left by half its width plus 2, and bit 8 by its whole width plus 3;
		// bit 32 lifts it by its height plus 4.
		if ((anchor & 1) != 0) {
			x -= (maxLineWidth >> 1) + 1 + 1;
		} else if ((anchor & 8) != 0) {
			x -= maxLineWidth + 2 + 1;
		}

		if ((anchor & 32) != 0) {
			y -= textHeight + 2 + 2;
		}

		graphics.setColor(-16777216);
		graphics.fillRect(x, y, maxLineWidth + 2, textHeight + 2);
		graphics.setColor(-1);
		graphics.drawRect(x, y, maxLineWidth + 2, textHeight + 2);
		drawPage(graphics, textData, x + 1 + 1, y + 1);
		return textHeight;
	}

	/**
	 * Draws soft-key icons by index in the bottom corners; a negative index leaves that corner
	 * untouched.
	 */
	private static final void drawCorners(Graphics graphics, int left, int right) {
		graphics.setColor(-13153718);
		if (left >= 0) {
			graphics.fillRect(1, 300, 19, 19);
			graphics.drawImage(softKeyImages[left], 0, 299, 20);
		}

		if (right >= 0) {
			graphics.fillRect(220, 300, 19, 19);
			graphics.drawImage(softKeyImages[right], 219, 299, 20);
		}

	}

	// -------------------------------------------------------------------------
	// Inventory
	// -------------------------------------------------------------------------

	private static final void addItem(int item) {
		// Items already in the inventory are not added twice; new ones go to the end of the list.
		byte[] items = menuItems[5];
		int i = items.length;

		while (--i >= 0) {
			if (items[i] == item) {
				return;
			}
		}

		menuItems[5] = new byte[items.length + 1];
		System.arraycopy(items, 0, menuItems[5], 0, items.length);
		menuItems[5][items.length] = (byte) item;
	}

	/**
	 * Removing a listed item also switches the held item back to item 1 and refreshes the HUD
	 * icon.
	 */
	private static final void removeItem(int item) {
		byte[] items = menuItems[5];
		int i = items.length;

		while (--i >= 0) {
			if (items[i] == item) {
				menuItems[5] = new byte[items.length - 1];
				System.arraycopy(items, 0, menuItems[5], 0, i);
				System.arraycopy(items, i + 1, menuItems[5], i, items.length - 1 - i);
				GameState.vars[11] = 1;
				refreshIcons();
				break;
			}
		}

	}

	// Handles an event code raised by the game world.
	protected static final void onEvent(int event) {
		// Code 255 ends the mission as failed (screen 11) and 254 as completed (screen 10).
		if (event == 255) {
			World.status = 0;
			screen = 11;
			return;
		}

		if (event == 254) {
			screen = 10;
			return;
		}

		if (event == 253) {
			// Code 253 applies a new alert level from vars[0]. Level 2 counts up vars[37],
			// stopping at 99, and the sound plays only when the indicator colour changes.
			byte level = GameState.vars[0];
			int previousColor = hudColor;
			if (level == 2 && GameState.vars[37] < 99) {
				++GameState.vars[37];
			}

			hudColor = hudColors[level];
			timer = 10;
			if (hudColor != previousColor) {
				playSound(level + 1, 0);
			}

			if (level == 2) {
				GameState.vars[9] = 4;
			} else if (GameState.vars[20] == 0) {
				GameState.vars[9] = 3;
			} else {
				GameState.vars[9] = 2;
			}

			World.actors[0].perform(15);
			return;
		}

		// Code 252 toggles screen 28; leaving it sets pendingExit.
		if (event == 252) {
			if (screen == 28) {
				pendingExit = true;
				screen = 5;
				return;
			}

			screen = 28;
			return;
		}

		if (event == 244) {
			removeItem(5);
			return;
		}

		// Codes 245 to 251 add item 253 - event, so 251 adds item 2 and 245 adds item 8; code 244
		// removes item 5.
		if (event > 244) {
			addItem(251 - event + 2);
			return;
		}

		// In chapter 1, codes 0 to 17 are ticker messages from stageData index event + 8.
		if (event < chapterBreaks[chapter - 1 >> 1]) {
			short start = stageOffsets[event + 8];
			// A message that is already scrolling is not restarted.
			if (scrollPixels > 0 && start == tickerStart) {
				return;
			}

			tickerStart = start;
			tickerEnd = stageOffsets[event + 8 + 1];
			tickerWidth = measureText(stageData, tickerStart, tickerEnd);
			scrollPixels = tickerWidth + 240 - 42;
			return;
		}

		// Codes from the chapter's ticker limit up to 127 open message screen 9, which returns to
		// the current screen.
		if (event < 128) {
			keyState = 0;
			setText(stageData, stageOffsets[event + 8],
					stageOffsets[event + 8 + 1], 210, 254);
			prevScreen = screen;
			screen = 9;
			return;
		}

		// 128 and above open the help text at section event - 128.
		keyState = 0;
		setText(textData, textOffsets[30], textOffsets[31], 210, 254);
		// Codes 128 and above open the help text at section event - 128.
		currentPage = findPage(event - 128);
		prevScreen = screen;
		screen = 26;
		repaintNeeded = true;
		headerText = 29;
	}

	// Returns the page holding the given page-break marker of the help text.
	private static final int findPage(int marker) {
		// Reads textData through the current lineStarts, so it is valid only while help text is laid
		// out. If fewer 'p' lines exist than marker, the page of the last line is returned.
		if (marker == 0) {
			return 0;
		}

		int seen = 0;
		int page = 0;

		// Counts 'p' marker lines while tracking which page each line falls on.
		for (int line = 0; line < lineStarts.length - 1; ++line) {
			if (line == pageBreaks[page]) {
				++page;
			}

			short start = lineStarts[line];
			if ((textData[start] & 255) == 254 && (char) textData[start + 1] == 112
					&& ++seen == marker) {
				break;
			}
		}

		return page;
	}

	private final void refreshCanvas() {
		// Forces a full paint right away, which enterStage uses to show the loading screen before
		// blocking work.
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Starts the given stage of the current chapter.
	 *
	 * @param index
	 *        the stage index within the chapter
	 */
	private static final void startStage(int index) {
		stage = index;
		// The stage file is chosen by chapter, and stage % 2 picks one of its two halves.
		World.reset(roomCount);

		try {
			World.loadStage(new StringBuffer().append("/s").append(
					chapter).append(".dat").toString(), stage % 2);
		} catch (Exception e) {
		}

		// All rooms start in state 0 before the player is placed in room 0.
		int room = World.rooms.length;
		while (--room >= 0) {
			World.rooms[room].state = 0;
		}

		hudColor = 0;
		World.enterRoom(-1, World.rooms[0]);
		timer = -1;
		World.update();
		screen = 5;
		// vars[44] holds the actor count; the scans below record 1 + the highest index (above 2)
		// of an actor with one of the listed types, leaving vars[5] and vars[45] unchanged if none
		// matches.
		GameState.vars[44] = (byte) World.actors.length;

		int actor = World.actors.length;
		while (--actor > 2) {
			activeActor = World.actors[actor];
			if (activeActor.type == 3 || activeActor.type == 9
					|| activeActor.type == 13 || activeActor.type == 28
					|| activeActor.type == 25 || activeActor.type == 15) {
				GameState.vars[5] = (byte) (actor + 1);
				break;
			}
		}

		actor = World.actors.length;
		while (--actor > 2) {
			activeActor = World.actors[actor];
			if (activeActor.type == 3 || activeActor.type == 9
					|| activeActor.type == 13 || activeActor.type == 28
					|| activeActor.type == 25 || activeActor.type == 12
					|| activeActor.type == 15) {
				GameState.vars[45] = (byte) (actor + 1);
				break;
			}
		}

	}

	/**
	 * Losing the display clears held keys and stops audio. A running mission switches to the pause
	 * menu with the cursor on resume, and the menu music and redraw wait for the next paint.
	 */
	protected final void hideNotify() {
		keyState = 0;
		visible = false;
		stopAudio();
		if (screen == 5) {
			menuId = 4;
			cursor = 1;
			screen = 4;
		}

		if (screen == 4) {
			pendingRedraw = true;
		} else if (screen == 25) {
			resumePending = true;
		}

		repaintNeeded = true;
	}

	protected final void showNotify() {
		visible = true;
		// Music that was skipped because the app was hidden on the title starts once the main menu
		// is shown again.
		if (screen == 4 && resumePending) {
			playSound(0, 0);
			resumePending = false;
		}

	}

}

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Build-time generator of every resource the game reads: java DataGen.java <src/data> <classes>.
 *
 * Texts and the stage layout come from the readable files in src/data. Pictures are blank
 * placeholders, one plain rectangle of one colour each (a colour per kind); only the font is drawn,
 * from a JDK font. Every PNG is 8-bit palette with one stored zlib block.
 */
public final class DataGen {

	/** The font's characters; the digits run 9 to 0, so digit v is glyph index('0') - v. */
	static final String CHARS = "9876543210ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
			+ ".,:;!?'-()/%+&#*";

	static File source;
	static File target;

	public static void main(String[] args) throws IOException {
		// The first argument is the folder of readable sources, the second the output folder,
		// created if missing.
		source = new File(args[0]);
		target = new File(args[1]);
		target.mkdirs();
		font();
		texts("lm");
		texts("m");
		texts("h1");
		texts("h2");
		menus();
		Stage stage = new Stage(new File(source, "stage.txt"));
		shared(stage);
		for (int set = 1; set <= 2; ++set) {
			tiles(set);
		}
		for (int chapter = 1; chapter <= 4; ++chapter) {
			chapterSprites(chapter);
			Out file = new Out();
			for (int variant = 0; variant < 2; ++variant) {
				// Each s<chapter>.dat holds both variants, each after its int length;
				// World.loadStage skips the first by that length when it wants the second.
				byte[] one = stage.bytes(variant);
				file.writeInt(one.length);
				file.write(one);
			}
			write("s" + chapter + ".dat", file);
		}
		String[] names = { "eidos", "io", "morpheme", "splash", "title" };
		int[] colours = { 0x803030, 0x308030, 0x303080, 0x806020, 0x602080 };
		for (int i = 0; i < names.length; ++i) {
			// Only the title (index 4) is 200 x 40; the others are 120 x 80.
			Files.write(new File(target, names[i] + ".png").toPath(), rect(i == 4 ? 200 : 120,
					i == 4 ? 40 : 80, colours[i]));
		}
	}

	// -------------------------------------------------------------------------
	// Font and texts
	// -------------------------------------------------------------------------

	static void font() throws IOException {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
				.getFontMetrics(font);
		int height = metrics.getAscent() + metrics.getDescent();
		Out file = new Out();
		file.write(1);
		file.write(8);
		file.write(height + 1);
		file.writeUTF(CHARS);
		for (char ch : CHARS.toCharArray()) {
			// One byte a width, so only the low 8 bits of a width are kept.
			file.write(metrics.charWidth(ch));
		}
		// One zero byte a character.
		file.write(new byte[CHARS.length()]);
		for (char ch : CHARS.toCharArray()) {
			// A zero-width character still gets a 1-pixel-wide image, since BufferedImage rejects
			// a width of 0.
			int width = Math.max(1, metrics.charWidth(ch));
			BufferedImage glyph = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = glyph.createGraphics();
			g.setFont(font);
			g.drawString(String.valueOf(ch), 0, metrics.getAscent());
			byte[] pixels = new byte[width * height];
			for (int i = 0; i < pixels.length; ++i) {
				// Alpha above 100 becomes palette index 1 (white); the rest stays index 0, which
				// the tRNS chunk makes clear.
				pixels[i] = (byte) ((glyph.getRGB(i % width, i / width) >>> 24) > 100 ? 1 : 0);
			}
			block(file, png(width, height, new int[] { 0, 0xffffff }, true, pixels));
		}
		write("f.dat", file);
	}

	/**
	 * Glyph indexes: 255 a space, 254 then 'n', 'c' or 'p' for \n, \c and \p.
	 */
	static byte[] encode(String text) {
		// Drops spaces around \n, \c and \p, so "a \n b" becomes "a\nb".
		text = text.replaceAll(" *(\\\\[ncp]) *", "$1");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (ch == '\\') {
				// A backslash as the last character throws StringIndexOutOfBoundsException.
				ch = text.charAt(++i);
				// \s is an explicit space, the same 255 as ' '.
				if (ch == 's') {
					bytes.write(255);
				} else {
					// Any escaped character other than s takes this branch, not only n, c and p;
					// write keeps the character's low byte.
					bytes.write(254);
					bytes.write(ch);
				}
			} else if (ch == ' ') {
				bytes.write(255);
			} else if (CHARS.indexOf(ch) < 0) {
				// Any character outside CHARS stops the build rather than drawing a wrong glyph.
				throw new IllegalArgumentException("no glyph for '" + ch + "' in " + text);
			} else {
				// CHARS has 78 characters, so glyph indexes never reach the 254 and 255 markers.
				bytes.write(CHARS.indexOf(ch));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * name.txt to /name.dat: int length, the bytes, int count, the offsets as shorts.
	 */
	static void texts(String name) throws IOException {
		List<String> texts = new ArrayList<>();
		int index = -1;
		// A line "N text" sets text N; a line starting with a tab continues the last numbered text
		// after one space; every other line is ignored.
		for (String line : Files.readAllLines(new File(source, name + ".txt").toPath())) {
			if (line.startsWith("\t")) {
				// A tab line before any numbered line uses index -1 and throws.
				texts.set(index, texts.get(index) + " " + line.trim());
			} else if (!line.isEmpty() && Character.isDigit(line.charAt(0))) {
				String[] parts = line.split(" ", 2);
				index = Integer.parseInt(parts[0]);
				// Numbers that are skipped become empty texts, so text N always sits at index N.
				while (texts.size() <= index) {
					texts.add("");
				}
				texts.set(index, parts.length > 1 ? parts[1] : "");
			}
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// offsets[0] stays 0 and offsets[i + 1] is the end of text i, so text i spans offsets[i]
		// to offsets[i + 1].
		short[] offsets = new short[texts.size() + 1];
		for (int i = 0; i < texts.size(); ++i) {
			data.write(encode(texts.get(i)));
			// The cast keeps the low 16 bits; data past 32767 bytes gives negative shorts.
			offsets[i + 1] = (short) data.size();
		}
		Out file = new Out();
		block(file, data.toByteArray());
		file.writeInt(offsets.length);
		for (short offset : offsets) {
			file.writeShort(offset);
		}
		write(name + ".dat", file);
	}

	// -------------------------------------------------------------------------
	// Menus, HUD, items and the shared parts
	// -------------------------------------------------------------------------

	static final byte[][] MENUS = { { 0, 19, 1, 20, 7 }, { 4, 2, 17 }, { 6, 9 }, { 6, 9 },
			{ 8, 18, 23, 19, 2, 16 }, { 0, 1 }, {}, {}, { 6, 9 } };

	static void menus() throws IOException {
		Out file = new Out();
		block(file, rect(80, 20, 0x404860));
		// Four 21 x 21 soft-key images stacked: select, back, pause, pause while a message runs.
		int[] keys = { 0x30a030, 0xa03030, 0x3060c0, 0xc0a030 };
		// Four 21 x 21 squares stacked: 21 wide, 84 high.
		byte[] strip = new byte[21 * 84];
		for (int i = 0; i < strip.length; ++i) {
			// Pixel i lies in square i / 441, which is also its palette index, so square k is
			// keys[k].
			strip[i] = (byte) (i / (21 * 21));
		}
		block(file, png(21, 84, keys, false, strip));
		file.writeInt(0);
		for (byte[] menu : MENUS) {
			// Each menu is a length byte, then its entries.
			file.write(menu.length);
			file.write(menu);
		}
		file.writeInt(0);
		file.write(0);
		write("s.dat", file);
	}

	/** Per item: start count, range, noise (tiles), close-quarters flag, hit chance at aim levels 2 to 4, icon. */
	static final byte[] ITEMS = {
			3, 0, 0, 1, 0, 0, 0, 0, // wire
			9, 6, 5, 0, 40, 60, 80, 1, // pistol
			5, 15, 9, 0, 50, 70, 90, 2, // rifle
			5, 0, 0, 1, 0, 0, 0, 3, // knife
			20, 5, 7, 0, 30, 50, 70, 1, // machine pistol
			0, 0, 0, 0, 0, 0, 0, 4, // key card
			1, 0, 0, 1, 0, 0, 0, 5, // poison
			6, 6, 1, 0, 50, 70, 90, 1, // silenced pistol
			4, 3, 9, 0, 60, 80, 95, 2, // shotgun
	};

	/** Per actor type: role (0 none, 1 guard, 2 civilian, 3 target), sight range in tiles. */
	static final byte[] TYPES = { 0, 0, 1, 5, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0 };

	static void shared(Stage stage) throws IOException {
		Out file = new Out();
		file.writeInt(4);
		for (int track = 0; track < 4; ++track) {
			block(file, midi(track));
		}
		// The HUD strip, clear where GameCanvas draws the health bar beneath it.
		block(file, holed(240, 18, 0x303840, 51, 5, 27, 8));
		// Read into hudColors from the last: alarm, suspicious, then calm.
		file.writeInt(0xe02020);
		file.writeInt(0xe0c020);
		file.writeInt(0x000000);
		// The aim badge: a frame that leaves the four aim marks inside it visible.
		block(file, holed(31, 31, 0xe0e0e0, 1, 1, 29, 29));
		block(file, rect(24, 12, 0x505050));
		block(file, rect(24, 12, 0x505050));
		// Legend markers, 3 pixels high: the player by facing, guard, target, civilian, prop, exit.
		int[] markers = { 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xff4040, 0xffd040, 0x40c0ff,
				0x40ff40, 0xff40ff };
		file.write(markers.length);
		for (int colour : markers) {
			block(file, rect(3, 3, colour));
		}
		int[] icons = { 0xa0a0a0, 0x606060, 0x806040, 0xc0c0c0, 0x40a0e0, 0x40c040 };
		for (int colour : icons) {
			block(file, rect(14, 10, colour));
		}
		// This is the byte count, 72 (9 items of 8 bytes), not the item count.
		file.writeInt(ITEMS.length);
		file.write(ITEMS);
		// Shared frames: the player's 8 (a facing's standing and walking frame), then the prop.
		sprites(file, new int[] { 0xf0f0f0, 0xe0a040 }, new int[] { 8, 1 }, new byte[0]);
		// The type count, 10; World.loadObjects reads a role byte and a sight byte for each.
		file.write(TYPES.length / 2);
		file.write(TYPES);
		// World.loadRooms reads exactly four bytes a room, so each room line in stage.txt needs x,
		// y, width and height in tiles.
		file.write(stage.rooms.size());
		for (int[] room : stage.rooms) {
			for (int value : room) {
				file.write(value);
			}
		}
		write("g.dat", file);
	}

	/**
	 * /g<chapter>.dat: frames for guard, target and civilian, from index 9, and the frame table.
	 */
	static void chapterSprites(int chapter) throws IOException {
		Out file = new Out();
		byte[] table = new byte[TYPES.length / 2];
		// Types 1, 3 and 9 are the guard, target and civilian in TYPES; 8 frames each gives 9 to
		// 16, 17 to 24 and 25 to 32. Type 0, the player, keeps frame 0.
		table[1] = 9;
		table[3] = 17;
		table[9] = 25;
		// The shade lands in the blue byte only: chapter 4 turns 0xc02020 into 0xc02060, with no
		// carry.
		int shade = chapter * 0x10;
		sprites(file, new int[] { 0xc02020 + shade, 0x2020c0 + shade, 0x20a020 + shade },
				new int[] { 8, 8, 8 }, table);
		write("g" + chapter + ".dat", file);
	}

	/**
	 * Frame count, the shared header, one payload a frame (16 x 16, counts[k] frames of colour k),
	 * then the frame table.
	 */
	static void sprites(DataOutputStream file, int[] colours, int[] counts, byte[] table)
			throws IOException {
		List<byte[]> frames = new ArrayList<>();
		for (int k = 0; k < colours.length; ++k) {
			for (int i = 0; i < counts[k]; ++i) {
				frames.add(fill(16, 16, colours, k));
			}
		}
		// One byte, so a group holds at most 255 frames.
		file.write(frames.size());
		group(file, frames);
		file.writeInt(table.length);
		file.write(table);
	}

	/**
	 * /t<set>.dat: colour pairs for the recoloured chapter, the tile flags, the tiles (floor, wall,
	 * exit floor, desk).
	 */
	static void tiles(int set) throws IOException {
		Out file = new Out();
		int[] colours = set == 1 ? new int[] { 0x505860, 0x202840, 0x307030, 0x705030 }
				: new int[] { 0x605040, 0x402010, 0x307030, 0x303070 };
		// GameCanvas reads the table from its end: the last pair first, its second colour first.
		file.write(2);
		// Read that way, set 1 maps floor 0x505860 to 0x405848 and wall 0x202840 to 0x183020.
		file.writeInt(set == 1 ? 0x183020 : 0x381808);
		file.writeInt(colours[1]);
		file.writeInt(set == 1 ? 0x405848 : 0x684838);
		file.writeInt(colours[0]);
		// Tile flags, nonzero meaning solid in World.solid: the wall and the desk block, the floor
		// and exit floor don't.
		block(file, new byte[] { 0, 1, 0, 1 });
		file.write(4);
		List<byte[]> tiles = new ArrayList<>();
		for (int k = 0; k < 4; ++k) {
			tiles.add(fill(16, 16, colours, k));
		}
		group(file, tiles);
		write("t" + set + ".dat", file);
	}

	// -------------------------------------------------------------------------
	// The stage layout
	// -------------------------------------------------------------------------

	static final class Stage {
		List<String> rows = new ArrayList<>();
		List<int[]> rooms = new ArrayList<>();
		List<int[]> actors = new ArrayList<>();
		List<int[]> paths = new ArrayList<>();
		List<int[]> props = new ArrayList<>();
		List<int[]> regions = new ArrayList<>();
		int[] start;

		Stage(File source) throws IOException {
			for (String line : Files.readAllLines(source.toPath())) {
				// Map rows are matched before the comment rule, so a row such as "####" isn't
				// skipped as a comment.
				if (!line.isEmpty() && line.matches("[#.ET]+")) {
					rows.add(line);
					continue;
				}
				// Other lines starting with '#' are comments.
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] words = line.split(" +");
				int[] values = new int[words.length - 1];
				for (int i = 1; i < words.length; ++i) {
					values[i - 1] = Integer.parseInt(words[i]);
				}
				// Unknown keywords are ignored; a second "start" replaces the first.
				switch (words[0]) {
				case "room" -> rooms.add(values);
				case "start" -> start = values;
				case "actor" -> actors.add(values);
				case "path" -> paths.add(values);
				case "prop" -> props.add(values);
				case "region" -> regions.add(values);
				default -> {
				}
				}
			}
		}

		/**
		 * The second variant walks the guards' paths the other way round.
		 */
		byte[] bytes(int variant) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The width comes from the first row, so every row must be as long as the first or the
			// map bytes misalign.
			bytes.write(rows.get(0).length());
			bytes.write(rows.size());
			for (String row : rows) {
				for (char ch : row.toCharArray()) {
					// Tile ids: '.' 0 floor, '#' 1 wall, 'E' 2 exit floor, 'T' 3 desk, the order
					// of the tiles in t<set>.dat.
					bytes.write(".#ET".indexOf(ch));
				}
			}
			// The start is x, y in tiles, then facing; World.loadStage reads three bytes.
			write(bytes, start);
			bytes.write(actors.size());
			for (int[] actor : actors) {
				// Actor lines give type, x, y, facing and path index, 255 meaning none.
				write(bytes, actor);
			}
			bytes.write(paths.size());
			for (int[] path : paths) {
				// A path needs an even count of values; an odd one indexes past its end.
				bytes.write(path.length / 2);
				for (int i = 0; i < path.length; i += 2) {
					// The second variant keeps the first waypoint and reverses the rest: three
					// waypoints give the order 0, 2, 1.
					int at = variant == 0 ? i : (path.length - i) % path.length;
					bytes.write(path[at]);
					bytes.write(path[at + 1]);
				}
			}
			bytes.write(props.size());
			// Prop lines give x, y, sprite frame and event; region lines give x, y, width, height
			// and event.
			for (int[] prop : props) {
				write(bytes, prop);
			}
			bytes.write(regions.size());
			for (int[] region : regions) {
				write(bytes, region);
			}
			return bytes.toByteArray();
		}

		static void write(ByteArrayOutputStream bytes, int[] values) {
			for (int value : values) {
				bytes.write(value);
			}
		}
	}

	// -------------------------------------------------------------------------
	// PNG and MIDI
	// -------------------------------------------------------------------------

	static byte[] rect(int width, int height, int colour) throws IOException {
		return fill(width, height, new int[] { colour }, 0);
	}

	/**
	 * A rectangle of one colour, clear inside the given hole.
	 */
	static byte[] holed(int width, int height, int colour, int x, int y, int holeWidth,
			int holeHeight) throws IOException {
		byte[] pixels = new byte[width * height];
		for (int i = 0; i < pixels.length; ++i) {
			int dx = i % width - x;
			int dy = i / width - y;
			pixels[i] = (byte) (dx >= 0 && dx < holeWidth && dy >= 0 && dy < holeHeight ? 0 : 1);
		}
		return png(width, height, new int[] { 0, colour }, true, pixels);
	}

	static byte[] fill(int width, int height, int[] palette, int index) throws IOException {
		byte[] pixels = new byte[width * height];
		java.util.Arrays.fill(pixels, (byte) index);
		return png(width, height, palette, false, pixels);
	}

	/**
	 * An 8-bit palette PNG, its data one stored zlib block; with transparent, index 0 is clear.
	 */
	static byte[] png(int width, int height, int[] palette, boolean transparent, byte[] pixels)
			throws IOException {
		Out png = new Out();
		// The PNG file signature.
		png.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		Out header = new Out();
		header.writeInt(width);
		header.writeInt(height);
		// Bit depth 8, colour type 3 (palette), then default compression, filter and no interlace.
		header.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(png, "IHDR", header);
		Out colours = new Out();
		for (int colour : palette) {
			// write keeps the low byte, so the shifts give red, green and blue.
			colours.write(colour >> 16);
			colours.write(colour >> 8);
			colours.write(colour);
		}
		chunk(png, "PLTE", colours);
		if (transparent) {
			Out alpha = new Out();
			// One tRNS entry: index 0 fully clear, every later index opaque.
			alpha.write(0);
			chunk(png, "tRNS", alpha);
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; ++y) {
			// Filter type 0 (none) before each row.
			raw.write(0);
			raw.write(pixels, y * width, width);
		}
		Out zlib = new Out();
		// zlib header 0x78 0x01, then 1: the final block, stored uncompressed.
		zlib.write(new byte[] { 120, 1, 1 });
		// LEN and its complement NLEN, low byte first; a stored block holds at most 65535 bytes,
		// and the largest image here, 200 x 40, needs 40 x 201 = 8040.
		zlib.write(raw.size());
		zlib.write(raw.size() >> 8);
		zlib.write(~raw.size());
		zlib.write(~raw.size() >> 8);
		raw.writeTo(zlib);
		Adler32 adler = new Adler32();
		adler.update(raw.toByteArray());
		// Adler-32 of the uncompressed data, high byte first, ends the zlib stream.
		zlib.writeInt((int) adler.getValue());
		chunk(png, "IDAT", zlib);
		chunk(png, "IEND", new Out());
		return png.bytes();
	}

	static void chunk(Out png, String type, Out data) throws IOException {
		// ISO-8859-1 maps every byte to one character and back unchanged, so the CRC covers the
		// type and data bytes as PNG requires.
		byte[] body = (type + new String(data.bytes(), "ISO-8859-1")).getBytes("ISO-8859-1");
		CRC32 crc = new CRC32();
		crc.update(body);
		// The length counts the data only, not the 4-byte type.
		png.writeInt(body.length - 4);
		png.write(body);
		png.writeInt((int) crc.getValue());
	}

	/**
	 * PNGs of one size and palette in GameCanvas.readHeader / readPayload form: the pieces they
	 * share once, then each one's data and the low bytes of its width and height.
	 */
	static void group(DataOutputStream file, List<byte[]> pngs) throws IOException {
		byte[] first = pngs.get(0);
		int idat = idat(first);
		// The signature, then IHDR from the last byte of its length through its colour type.
		file.write(first, 0, 8);
		file.write(first, 11, 15);
		file.write(first, idat + 4, 4);
		file.writeShort(idat - 33 - 13);
		file.write(first, 33, idat - 33);
		// The last 12 bytes are the IEND chunk, the same in every PNG.
		file.write(first, first.length - 12, 12);
		for (byte[] png : pngs) {
			idat = idat(png);
			// What is left after IEND, the IDAT length, type and CRC, and all before IDAT: the
			// IDAT data alone.
			int length = png.length - 12 - 12 - idat;
			file.writeShort(length);
			file.write(png, idat + 8, length);
			// Bytes 18, 19 and 22, 23 are the low halves of the IHDR width and height.
			file.write(new byte[] { png[18], png[19], png[22], png[23] });
		}
	}

	static int idat(byte[] png) {
		// The offset of the IDAT chunk's length field, 4 bytes before its type.
		return new String(png, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("IDAT") - 4;
	}

	/**
	 * A format 0 MIDI file: a short phrase, a different one per track, for the player to loop.
	 */
	static byte[] midi(int track) throws IOException {
		int[][] phrases = { { 60, 64, 67, 72, 67, 64 }, { 48, 50, 48, 53 }, { 52, 55, 52, 58 },
				{ 57, 57, 60, 57, 62, 57 } };
		ByteArrayOutputStream events = new ByteArrayOutputStream();
		// Program change on channel 0 at delta 0.
		events.write(new byte[] { 0, (byte) 0xc0, (byte) (track == 0 ? 0 : 48) });
		// At 96 ticks a quarter note, 48 is an eighth and 24 a sixteenth; both fit the one-byte
		// delta written below, which only works below 128.
		int length = track == 3 ? 24 : 48;
		for (int note : phrases[track]) {
			// Note on at velocity 80, then note off after length ticks.
			events.write(new byte[] { 0, (byte) 0x90, (byte) note, 80, (byte) length,
					(byte) 0x80, (byte) note, 0 });
		}
		// The end-of-track meta event.
		events.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		Out file = new Out();
		file.writeBytes("MThd");
		file.writeInt(6);
		// Format 0, one track, 96 ticks a quarter note.
		file.writeShort(0);
		file.writeShort(1);
		file.writeShort(96);
		file.writeBytes("MTrk");
		file.writeInt(events.size());
		events.writeTo(file);
		return file.bytes();
	}

	// -------------------------------------------------------------------------
	// Output
	// -------------------------------------------------------------------------

	static void block(DataOutputStream file, byte[] data) throws IOException {
		file.writeInt(data.length);
		file.write(data);
	}

	/**
	 * A data stream into memory.
	 */
	static final class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	static void write(String name, Out file) throws IOException {
		Files.write(new File(target, name).toPath(), file.bytes());
	}

}

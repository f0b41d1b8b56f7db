// Stand-in for the PSD reader library (psd.*, an Android fork of java-psd-library) that the
// editor's PSD import calls and that is not served here: reads a PSD file (8 or 16 bits per
// channel, RGB or grayscale) into its layer tree, with the pixels of each layer; a file without layers
// gives one layer of its merged image.
package psd.model;

import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import psd.parser.PsdInputStream;
import psd.parser.layer.LayerParser;

public class Psd implements LayersContainer<Layer> {

	private static final int RAW = 0, RLE = 1, ZIP = 2, ZIP_PREDICTION = 3, MODE_GRAYSCALE = 1, MODE_RGB = 3;

	private final int width, height, mode, bytesPerSample;
	private final List<Layer> layers = new ArrayList<>();
	private final ProgressEvents events;

	public Psd(File file, ProgressEvents events) throws IOException {
		this.events = events;
		try (PsdInputStream in = new PsdInputStream(new FileInputStream(file))) {
			if (!"8BPS".equals(in.readString(4)) || in.readUnsignedShort() != 1)
				throw new IOException("Not a PSD file (or a large document PSB, which is not read)");
			in.skipBytes(6);
			int channels = in.readUnsignedShort();
			height = in.readInt();
			width = in.readInt();
			int depth = in.readUnsignedShort();
			mode = in.readUnsignedShort();
			if (depth != 8 && depth != 16 || mode != MODE_RGB && mode != MODE_GRAYSCALE)
				throw new IOException("Only 8 and 16 bit RGB and grayscale PSD files are read (depth " + depth + ", mode " + mode + ")");
			bytesPerSample = depth / 8;
			in.skipTo((in.readInt() & 0xffffffffL) + in.getPos()); // color mode data
			in.skipTo((in.readInt() & 0xffffffffL) + in.getPos()); // image resources

			List<Layer> records = new ArrayList<>();
			long layerAndMaskEnd = (in.readInt() & 0xffffffffL) + in.getPos();
			if (layerAndMaskEnd > in.getPos() && in.readInt() != 0) {
				int count = Math.abs(in.readShort()); // negative: the first alpha channel is the merged transparency
				for (int i = 0; i < count; i++) {
					LayerParser parser = new LayerParser();
					Layer layer = createLayer(parser);
					parser.parse(in);
					records.add(layer);
				}
				BEFragment.ProgressStep step = events.onStartProgress("Reading PSD layers", count);
				try {
					for (int i = 0; i < count; i++) {
						_readLayerPixels(in, records.get(i));
						if (events.onProgress(step, i + 1))
							throw new BEProgressInterruptedError();
					}
				} finally {
					events.onEndProgress(step);
				}
			}
			in.skipTo(layerAndMaskEnd);

			if (records.isEmpty())
				layers.add(_readMergedImage(in, channels));
			else
				_buildTree(records);
		}
	}

	/** hook for a subclass to register its parsers on the layer's parser before the record is read */
	protected Layer createLayer(LayerParser parser) {
		return new Layer(parser);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public int getLayersCount() {
		return layers.size();
	}

	@Override
	public Layer getLayer(int index) {
		return layers.get(index);
	}

	/** records go bottom up: a divider opens a group, whose header record comes after its layers */
	private void _buildTree(List<Layer> records) {
		Deque<List<Layer>> parents = new ArrayDeque<>();
		List<Layer> current = layers;
		for (Layer layer : records) {
			int section = layer.record.sectionType;
			if (section == LayerParser.SECTION_BOUNDING_DIVIDER) {
				parents.push(current);
				current = new ArrayList<>();
			} else if ((section == LayerParser.SECTION_OPEN_FOLDER || section == LayerParser.SECTION_CLOSED_FOLDER) && !parents.isEmpty()) {
				layer.layers.addAll(current);
				current = parents.pop();
				current.add(layer);
			} else
				current.add(layer);
		}
		while (!parents.isEmpty()) { // a group left open: its layers go to the parent
			List<Layer> parent = parents.pop();
			parent.addAll(current);
			current = parent;
		}
	}

	private void _readLayerPixels(PsdInputStream in, Layer layer) throws IOException {
		LayerParser r = layer.record;
		int w = r.right - r.left, h = r.bottom - r.top;
		byte[][] planes = new byte[4][]; // color channels, then transparency
		for (int c = 0; c < r.channelIds.length; c++) {
			long end = in.getPos() + r.channelLengths[c];
			int id = r.channelIds[c];
			// user masks (ids below -1) have bounds of their own and are not read
			if (w > 0 && h > 0 && id >= -1 && id < 3 && r.channelLengths[c] >= 2) {
				int compression = in.readUnsignedShort();
				if (compression == RLE)
					in.skipBytes(2 * h); // byte counts of the rows
				planes[id < 0 ? 3 : id] = _readPlane(in, compression, w, h, r.channelLengths[c] - 2);
			}
			in.skipTo(end);
		}
		if (w > 0 && h > 0)
			layer.image = new BufferedImage(w, h, _toArgb(planes, w * h), events);
	}

	private Layer _readMergedImage(PsdInputStream in, int channels) throws IOException {
		int compression = in.readUnsignedShort();
		if (compression == RLE)
			in.skipBytes(2 * height * channels);
		byte[][] planes = new byte[4][];
		for (int c = 0; c < (mode == MODE_RGB ? 3 : 1); c++)
			planes[c] = _readPlane(in, compression, width, height, 0);
		LayerParser parser = new LayerParser();
		parser.right = width;
		parser.bottom = height;
		Layer layer = createLayer(parser);
		layer.image = new BufferedImage(width, height, _toArgb(planes, width * height), events);
		return layer;
	}

	/** the channel's samples, cut to 8 bits */
	private byte[] _readPlane(PsdInputStream in, int compression, int w, int h, long length) throws IOException {
		w *= bytesPerSample;
		byte[] plane = new byte[w * h];
		if (compression == RAW)
			in.readFully(plane);
		else if (compression == RLE) {
			// PackBits: n >= 0 copies n+1 bytes, n < 0 repeats the next byte 1-n times (-128: nothing)
			for (int i = 0; i < plane.length; ) {
				int n = in.readByte();
				if (n >= 0) {
					in.readFully(plane, i, n + 1);
					i += n + 1;
				} else if (n != -128) {
					Arrays.fill(plane, i, i + 1 - n, in.readByte());
					i += 1 - n;
				}
			}
		} else if (compression == ZIP || compression == ZIP_PREDICTION) {
			byte[] zipped = new byte[(int) length];
			in.readFully(zipped);
			Inflater inflater = new Inflater();
			inflater.setInput(zipped);
			try {
				inflater.inflate(plane);
			} catch (DataFormatException e) {
				throw new IOException("Invalid zipped PSD channel", e);
			} finally {
				inflater.end();
			}
			if (compression == ZIP_PREDICTION) // each sample was stored as the difference to its left neighbour
				for (int y = 0; y < h; y++)
					for (int x = y * w + bytesPerSample; x < (y + 1) * w; x += bytesPerSample)
						if (bytesPerSample == 1)
							plane[x] += plane[x - 1];
						else {
							int v = ((plane[x] & 0xff) << 8 | plane[x + 1] & 0xff) + ((plane[x - 2] & 0xff) << 8 | plane[x - 1] & 0xff);
							plane[x] = (byte) (v >> 8);
							plane[x + 1] = (byte) v;
						}
		} else
			throw new IOException("Unknown PSD channel compression: " + compression);
		if (bytesPerSample == 1)
			return plane;
		byte[] high = new byte[plane.length / 2]; // big-endian: the high byte comes first
		for (int i = 0; i < high.length; i++)
			high[i] = plane[2 * i];
		return high;
	}

	private int[] _toArgb(byte[][] planes, int size) {
		byte[] r = planes[0], g = mode == MODE_GRAYSCALE ? r : planes[1], b = mode == MODE_GRAYSCALE ? r : planes[2], a = planes[3];
		int[] argb = new int[size];
		for (int i = 0; i < size; i++)
			argb[i] = (a != null ? a[i] & 0xff : 0xff) << 24 | (r != null ? r[i] & 0xff : 0) << 16
					| (g != null ? g[i] & 0xff : 0) << 8 | (b != null ? b[i] & 0xff : 0);
		return argb;
	}
}

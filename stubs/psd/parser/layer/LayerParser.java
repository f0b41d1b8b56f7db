// Stand-in for the PSD reader library (psd.*, an Android fork of java-psd-library) that the
// editor's PSD import calls and that is not served here: reads one layer record of the "layer
// info" section (bounds, channels, blend mode, opacity, flags, section divider) and passes the
// additional information blocks to the parsers registered for their keys.
package psd.parser.layer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import psd.parser.BlendMode;
import psd.parser.PsdInputStream;

public class LayerParser {

	/** section divider types: a group's header, and the marker below its layers */
	public static final int SECTION_OPEN_FOLDER = 1, SECTION_CLOSED_FOLDER = 2, SECTION_BOUNDING_DIVIDER = 3;

	public int top, left, bottom, right;
	public int[] channelIds = new int[0];
	public long[] channelLengths = new long[0];
	public BlendMode blendMode = BlendMode.NORMAL;
	public int opacity = 255, flags, sectionType;

	private final Map<String, LayerAdditionalInformationParser> additionalParsers = new HashMap<>();

	public void putAdditionalInformationParser(String key, LayerAdditionalInformationParser parser) {
		additionalParsers.put(key, parser);
	}

	public void parse(PsdInputStream in) throws IOException {
		top = in.readInt();
		left = in.readInt();
		bottom = in.readInt();
		right = in.readInt();
		int channels = in.readUnsignedShort();
		channelIds = new int[channels];
		channelLengths = new long[channels];
		for (int i = 0; i < channels; i++) {
			channelIds[i] = in.readShort();
			channelLengths[i] = in.readInt() & 0xffffffffL;
		}
		if (!"8BIM".equals(in.readString(4)))
			throw new IOException("Invalid PSD layer blend mode signature");
		blendMode = BlendMode.getByKey(in.readString(4));
		opacity = in.readUnsignedByte();
		in.readUnsignedByte(); // clipping
		flags = in.readUnsignedByte();
		in.readUnsignedByte(); // filler
		long extraEnd = (in.readInt() & 0xffffffffL) + in.getPos();
		in.skipTo((in.readInt() & 0xffffffffL) + in.getPos()); // layer mask data
		in.skipTo((in.readInt() & 0xffffffffL) + in.getPos()); // blending ranges
		int nameLength = in.readUnsignedByte();
		in.skipBytes(((nameLength + 4) & ~3) - 1); // name, padded to 4
		while (in.getPos() + 12 <= extraEnd) {
			String signature = in.readString(4);
			if (!signature.equals("8BIM") && !signature.equals("8B64"))
				break;
			String key = in.readString(4);
			int size = in.readInt();
			long end = in.getPos() + size;
			LayerAdditionalInformationParser parser = additionalParsers.get(key);
			if (parser != null)
				parser.parse(in, key, size);
			else if (key.equals("lsct") || key.equals("lsdk"))
				sectionType = in.readInt();
			in.skipTo(end);
		}
		in.skipTo(extraEnd);
	}
}

// Stand-in for the PSD reader library (psd.*, an Android fork of java-psd-library) that the
// editor's PSD import calls and that is not served here: reads a text layer's "TySh" block (its
// transform and its text descriptor) for a handler.
package psd.parser.layer.additional;

import java.io.IOException;

import psd.parser.PsdInputStream;
import psd.parser.layer.LayerAdditionalInformationParser;
import psd.parser.object.PsdDescriptor;

public class LayerTypeToolParser implements LayerAdditionalInformationParser {

	private final LayerTypeToolHandler handler;

	public LayerTypeToolParser(LayerTypeToolHandler handler) {
		this.handler = handler;
	}

	@Override
	public void parse(PsdInputStream in, String key, int size) throws IOException {
		in.readShort(); // type tool version
		handler.typeToolTransformParsed(new Matrix(in.readDouble(), in.readDouble(), in.readDouble(),
				in.readDouble(), in.readDouble(), in.readDouble()));
		in.readShort(); // text version
		int descriptorVersion = in.readInt();
		handler.typeToolDescriptorParsed(descriptorVersion, new PsdDescriptor(in));
		// the warp descriptor and the bounds follow; the layer parser skips them
	}
}

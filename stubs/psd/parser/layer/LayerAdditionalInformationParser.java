// Stand-in for the PSD reader library (psd.*, an Android fork of java-psd-library) that the
// editor's PSD import calls and that is not served here: a reader of one kind of "additional
// layer information" block, registered by its key on a LayerParser.
package psd.parser.layer;

import java.io.IOException;

import psd.parser.PsdInputStream;

public interface LayerAdditionalInformationParser {
	/** reads the block's data (size bytes); the layer parser goes on at the block's end */
	void parse(PsdInputStream stream, String key, int size) throws IOException;
}

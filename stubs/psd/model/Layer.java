// Stand-in for the PSD reader library (psd.*, an Android fork of java-psd-library) that the
// editor's PSD import calls and that is not served here: one layer of a PSD file (a group holds
// its layers), with its pixels as the editor's BufferedImage.
package psd.model;

import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.util.ArrayList;
import java.util.List;

import psd.parser.BlendMode;
import psd.parser.layer.LayerParser;

public class Layer implements LayersContainer<Layer> {

	final LayerParser record;
	BufferedImage image;
	final List<Layer> layers = new ArrayList<>();

	public Layer(LayerParser parser) {
		record = parser;
	}

	public boolean isVisible() {
		return (record.flags & 2) == 0;
	}

	/** opacity, 0-255 */
	public int getAlpha() {
		return record.opacity;
	}

	public BlendMode getBlendMode() {
		return record.blendMode;
	}

	public int getX() {
		return record.left;
	}

	public int getY() {
		return record.top;
	}

	/** the pixels; null for a group or an empty layer */
	public BufferedImage getImage() {
		return image;
	}

	@Override
	public int getLayersCount() {
		return layers.size();
	}

	@Override
	public Layer getLayer(int index) {
		return layers.get(index);
	}
}

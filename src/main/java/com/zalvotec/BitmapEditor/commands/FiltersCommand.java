/*
 * Builds an image filter from a filter name plus a list of loosely typed settings, then applies it
 * to the document's target layers, either as a live preview or for real. The constructor keeps
 * params[0] as the name. getFilter matches that name and either builds a settings-free filter
 * itself or calls a per-filter builder, which reads settings from slot 1 onward through asInt,
 * asFloat and asBoolean. Each filter built is new and receives doc.worker. Settings are parsed
 * when a filter is built, not in the constructor, so a malformed slot surfaces as an exception out
 * of getFilter or execute.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.filters.image.BlockFilter;
import com.zalvotec.BitmapEditor.filters.image.BoxBlurFilter;
import com.zalvotec.BitmapEditor.filters.image.BriConSatFilter;
import com.zalvotec.BitmapEditor.filters.image.BrushedMetalFilter;
import com.zalvotec.BitmapEditor.filters.image.BumpFilter;
import com.zalvotec.BitmapEditor.filters.image.CausticsFilter;
import com.zalvotec.BitmapEditor.filters.image.ChannelMixFilter;
import com.zalvotec.BitmapEditor.filters.image.CheckFilter;
import com.zalvotec.BitmapEditor.filters.image.ChromaKeyFilter;
import com.zalvotec.BitmapEditor.filters.image.ChromeFilter;
import com.zalvotec.BitmapEditor.filters.image.ColorHalftoneFilter;
import com.zalvotec.BitmapEditor.filters.image.ContourFilter;
import com.zalvotec.BitmapEditor.filters.image.CrystallizeFilter;
import com.zalvotec.BitmapEditor.filters.image.CurlFilter;
import com.zalvotec.BitmapEditor.filters.image.DespeckleFilter;
import com.zalvotec.BitmapEditor.filters.image.DiffuseFilter;
import com.zalvotec.BitmapEditor.filters.image.DiffusionFilter;
import com.zalvotec.BitmapEditor.filters.image.DilateFilter;
import com.zalvotec.BitmapEditor.filters.image.DissolveFilter;
import com.zalvotec.BitmapEditor.filters.image.DoGFilter;
import com.zalvotec.BitmapEditor.filters.image.EmbossFilter;
import com.zalvotec.BitmapEditor.filters.image.ErodeAlphaFilter;
import com.zalvotec.BitmapEditor.filters.image.ErodeFilter;
import com.zalvotec.BitmapEditor.filters.image.ExposureFilter;
import com.zalvotec.BitmapEditor.filters.image.FBMFilter;
import com.zalvotec.BitmapEditor.filters.image.FadeFilter;
import com.zalvotec.BitmapEditor.filters.image.FeedbackFilter;
import com.zalvotec.BitmapEditor.filters.image.FlareFilter;
import com.zalvotec.BitmapEditor.filters.image.FourColorFilter;
import com.zalvotec.BitmapEditor.filters.image.GainFilter;
import com.zalvotec.BitmapEditor.filters.image.GammaFilter;
import com.zalvotec.BitmapEditor.filters.image.GaussianFilter;
import com.zalvotec.BitmapEditor.filters.image.GlintFilter;
import com.zalvotec.BitmapEditor.filters.image.GlowFilter;
import com.zalvotec.BitmapEditor.filters.image.GradientFilter;
import com.zalvotec.BitmapEditor.filters.image.GrayscaleFilter;
import com.zalvotec.BitmapEditor.filters.image.HSBAdjustFilter;
import com.zalvotec.BitmapEditor.filters.image.HighPassFilter;
import com.zalvotec.BitmapEditor.filters.image.InvertAlphaFilter;
import com.zalvotec.BitmapEditor.filters.image.InvertFilter;
import com.zalvotec.BitmapEditor.filters.image.KaleidoscopeFilter;
import com.zalvotec.BitmapEditor.filters.image.LaplaceFilter;
import com.zalvotec.BitmapEditor.filters.image.LevelsFilter;
import com.zalvotec.BitmapEditor.filters.image.LifeFilter;
import com.zalvotec.BitmapEditor.filters.image.LightFilter;
import com.zalvotec.BitmapEditor.filters.image.LookupFilter;
import com.zalvotec.BitmapEditor.filters.image.MapColorsFilter;
import com.zalvotec.BitmapEditor.filters.image.MarbleFilter;
import com.zalvotec.BitmapEditor.filters.image.MarbleTexFilter;
import com.zalvotec.BitmapEditor.filters.image.MaskFilter;
import com.zalvotec.BitmapEditor.filters.image.MaximumFilter;
import com.zalvotec.BitmapEditor.filters.image.MinimumFilter;
import com.zalvotec.BitmapEditor.filters.image.MotionBlurFilter;
import com.zalvotec.BitmapEditor.filters.image.NoiseFilter;
import com.zalvotec.BitmapEditor.filters.image.OffsetFilter;
import com.zalvotec.BitmapEditor.filters.image.OilFilter;
import com.zalvotec.BitmapEditor.filters.image.OpacityFilter;
import com.zalvotec.BitmapEditor.filters.image.OutlineFilter;
import com.zalvotec.BitmapEditor.filters.image.PerspectiveFilter;
import com.zalvotec.BitmapEditor.filters.image.PinchFilter;
import com.zalvotec.BitmapEditor.filters.image.PlasmaFilter;
import com.zalvotec.BitmapEditor.filters.image.PointillizeFilter;
import com.zalvotec.BitmapEditor.filters.image.PolarFilter;
import com.zalvotec.BitmapEditor.filters.image.PosterizeFilter;
import com.zalvotec.BitmapEditor.filters.image.PremultiplyFilter;
import com.zalvotec.BitmapEditor.filters.image.QuantizeFilter;
import com.zalvotec.BitmapEditor.filters.image.QuiltFilter;
import com.zalvotec.BitmapEditor.filters.image.RGBAdjustFilter;
import com.zalvotec.BitmapEditor.filters.image.RaysFilter;
import com.zalvotec.BitmapEditor.filters.image.ReduceNoiseFilter;
import com.zalvotec.BitmapEditor.filters.image.RescaleFilter;
import com.zalvotec.BitmapEditor.filters.image.RippleFilter;
import com.zalvotec.BitmapEditor.filters.image.ScratchFilter;
import com.zalvotec.BitmapEditor.filters.image.SepiaFilter;
import com.zalvotec.BitmapEditor.filters.image.ShadowFilter;
import com.zalvotec.BitmapEditor.filters.image.ShapeFilter;
import com.zalvotec.BitmapEditor.filters.image.SharpenFilter;
import com.zalvotec.BitmapEditor.filters.image.ShatterFilter;
import com.zalvotec.BitmapEditor.filters.image.ShearFilter;
import com.zalvotec.BitmapEditor.filters.image.ShineFilter;
import com.zalvotec.BitmapEditor.filters.image.SkeletonFilter;
import com.zalvotec.BitmapEditor.filters.image.SmartBlurFilter;
import com.zalvotec.BitmapEditor.filters.image.SmearFilter;
import com.zalvotec.BitmapEditor.filters.image.SparkleFilter;
import com.zalvotec.BitmapEditor.filters.image.SphereFilter;
import com.zalvotec.BitmapEditor.filters.image.StampFilter;
import com.zalvotec.BitmapEditor.filters.image.SwimFilter;
import com.zalvotec.BitmapEditor.filters.image.TextureFilter;
import com.zalvotec.BitmapEditor.filters.image.ThresholdFilter;
import com.zalvotec.BitmapEditor.filters.image.TileImageFilter;
import com.zalvotec.BitmapEditor.filters.image.TritoneFilter;
import com.zalvotec.BitmapEditor.filters.image.TwirlFilter;
import com.zalvotec.BitmapEditor.filters.image.UnpremultiplyFilter;
import com.zalvotec.BitmapEditor.filters.image.UnsharpFilter;
import com.zalvotec.BitmapEditor.filters.image.WaterFilter;
import com.zalvotec.BitmapEditor.filters.image.WeaveFilter;
import com.zalvotec.BitmapEditor.filters.image.WoodFilter;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;

import java.io.IOException;

/**
 * A command registered under NAME. Each instance carries one filter name and its settings in the
 * inherited params array, and each execute call builds a fresh filter from them.
 */
public class FiltersCommand extends AbstractCommand
{
/**
 * Command name handed to the base class; it is distinct from pFilterName, which picks the effect.
 */
public static final String	NAME		= "filter";
/**
 * Filter name taken from slot 0, set once in the constructor and matched case-sensitively by
 * getFilter.
 */
protected String			pFilterName;
public FiltersCommand(BEDocument doc, Object... params)
{
	super(doc, NAME, params);
	// Slot 0 must be a String. An empty params array throws ArrayIndexOutOfBoundsException, and
	// any other type throws ClassCastException. A null slot is stored as is and only fails later,
	// when getFilter calls equals on it.
	pFilterName = (String) params[0];
}

@Override
public void execute(boolean preview, Object... params) throws IOException
{
	// getFilter constructs a new filter on every call, so all settings are parsed again each time
	// execute runs, and a parse failure aborts before any layer is touched.
	BufferedImageOp filter = getFilter();
	// An unknown name stops the command here, so neither branch below ever sees a null filter.
	if (filter == null)
		throw new IllegalArgumentException("Filter name not found: " + pFilterName);

	// Preview never calls applyFilter on a layer; it only attaches the filter to, or detaches it
	// from, each layer's rendering.
	if (preview)
	{
		for (BELayer layer : getTargetLayers())
		{
			// Only the FAST rendering of each layer takes the filter. Layers for which the
			// document returns no such rendering are skipped silently.
			BEPainter.FilterableRendering rendering = doc.getLayerVisRendering(layer, BELayer.RenderType.FAST);
			if (rendering != null)
			{
				// The preview shows only while effects_preview is set and at least one of the two
				// filter ids differs from -1. For example, effects_preview true, chosen id -1 and
				// selected id 3 gives on. Otherwise setFilter(null) takes the filter off, so the
				// same call both shows and clears a preview.
				boolean on = doc.frag.effects_preview && (doc.frag.chosen_details_filter_id != -1 || doc.frag.selected_filter_id != -1);
				rendering.setFilter(on ? filter : null);
			}
		}
	}
	else
	{
		// Every target layer has recycleBuffers called before any layer gets applyFilter.
		// getTargetLayers is asked once per loop, so both loops rely on it returning the same
		// layers.
		for (BELayer layer : getTargetLayers())
			layer.recycleBuffers();

		// The one filter instance built above is applied to each layer in turn.
		for (BELayer layer : getTargetLayers())
			layer.applyFilter(filter);
	}
}

/**
 * Resolves pFilterName to a new filter, or returns null when no name matches, which execute turns
 * into an IllegalArgumentException.
 */
public BufferedImageOp getFilter()
{
	// Names are tested top to bottom with case-sensitive equals, and the first match wins, so
	// "blur" yields null. Filters that take no settings, such as Despeckle, Invert or Life, are
	// built inline with only doc.worker. Some names differ from the class they build: "Correct"
	// gives BriConSatFilter, "Blur" gives BoxBlurFilter, and both "Median" and "ReduceNoise" give
	// ReduceNoiseFilter. A null name throws NullPointerException at the first test.
	return  pFilterName.equals("Correct") ? getBriConSatFilter() :
			pFilterName.equals("Sharpen") ? getSharpenFilter() :
			pFilterName.equals("Grayscale") ? getGrayscaleFilter() :
			pFilterName.equals("Sepia") ? getSepiaFilter() :
			pFilterName.equals("Blur") ? getBoxBlurFilter() :
			pFilterName.equals("Bump") ? getBumpFilter() :
			pFilterName.equals("Caustics") ? getCausticsFilter() :
			pFilterName.equals("Block") ? getBlockFilter() :
			pFilterName.equals("BrushedMetal") ? getBrushedMetalFilter() :
			pFilterName.equals("Crystallize") ? getCrystallizeFilter() :
			pFilterName.equals("ChannelMix") ? getChannelMixFilter() :
			pFilterName.equals("Check") ? getCheckFilter() :
			pFilterName.equals("ChromaKey") ? getChromaKeyFilter() :
			pFilterName.equals("Chrome") ? getChromeFilter() :
			pFilterName.equals("ColorHalftone") ? getColorHalftoneFilter() :
			pFilterName.equals("Contour") ? getContourFilter() :
			pFilterName.equals("Diffuse") ? getDiffuseFilter() :
			pFilterName.equals("Despeckle") ? new DespeckleFilter(doc.worker) :
			pFilterName.equals("Curl") ? getCurlFilter() :
			pFilterName.equals("Diffusion") ? getDiffusionFilter() :
			pFilterName.equals("Dilate") ? getDilateFilter() :
			pFilterName.equals("Dissolve") ? getDissolveFilter() :
			pFilterName.equals("DoG") ? getDoGFilter() :
			pFilterName.equals("Emboss") ? getEmbossFilter() :
			pFilterName.equals("ErodeAlpha") ? getErodeAlphaFilter() :
			pFilterName.equals("Erode") ? getErodeFilter() :
			pFilterName.equals("Exposure") ? getExposureFilter() :
			pFilterName.equals("Fade") ? getFadeFilter() :
			pFilterName.equals("FBM") ? getFBMFilter() :
			pFilterName.equals("Feedback") ? getFeedbackFilter() :
			pFilterName.equals("Flare") ? getFlareFilter() :
			pFilterName.equals("FourColor") ? getFourColorFilter() :
			pFilterName.equals("Gain") ? getGainFilter() :
			pFilterName.equals("Gamma") ? getGammaFilter() :
			pFilterName.equals("Gaussian") ? getGaussianFilter() :
			pFilterName.equals("Glint") ? getGlintFilter() :
			pFilterName.equals("Glow") ? getGlowFilter() :
			pFilterName.equals("Gradient") ? getGradientFilter() :
			pFilterName.equals("HighPass") ? getHighPassFilter() :
			pFilterName.equals("HSBAdjust") ? getHSBAdjustFilter() :
			pFilterName.equals("InvertAlpha") ? new InvertAlphaFilter(doc.worker) :
			pFilterName.equals("Invert") ? new InvertFilter(doc.worker) :
			pFilterName.equals("Kaleidoscope") ? getKaleidoscopeFilter() :
			pFilterName.equals("Laplace") ? getLaplaceFilter() :
			pFilterName.equals("Levels") ? getLevelsFilter() :
			pFilterName.equals("Life") ? new LifeFilter(doc.worker) :
			pFilterName.equals("Light") ? getLightFilter() :
			pFilterName.equals("Lookup") ? getLookupFilter() :
			pFilterName.equals("MapColors") ? getMapColorsFilter() :
			pFilterName.equals("Marble") ? getMarbleFilter() :
			pFilterName.equals("MarbleTex") ? getMarbleTexFilter() :
			pFilterName.equals("Mask") ? getMaskFilter() :
			pFilterName.equals("Maximum") ? new MaximumFilter(doc.worker) :
			pFilterName.equals("Median") ? new ReduceNoiseFilter(doc.worker) :
			pFilterName.equals("Minimum") ? new MinimumFilter(doc.worker) :
			pFilterName.equals("MotionBlur") ? getMotionBlurFilter() :
			pFilterName.equals("Noise") ? getNoiseFilter() :
			pFilterName.equals("Offset") ? getOffsetFilter() :
			pFilterName.equals("Oil") ? getOilFilter() :
			pFilterName.equals("Opacity") ? getOpacityFilter() :
			pFilterName.equals("Outline") ? new OutlineFilter(doc.worker) :
			pFilterName.equals("Perspective") ? getPerspectiveFilter() :
			pFilterName.equals("Pinch") ? getPinchFilter() :
			pFilterName.equals("Plasma") ? getPlasmaFilter() :
			pFilterName.equals("Pointillize") ? getPointillizeFilter() :
			pFilterName.equals("Polar") ? getPolarFilter() :
			pFilterName.equals("Posterize") ? getPosterizeFilter() :
			pFilterName.equals("Premultiply") ? new PremultiplyFilter(doc.worker) :
			pFilterName.equals("Quantize") ? getQuantizeFilter() :
			pFilterName.equals("Quilt") ? getQuiltFilter() :
			pFilterName.equals("Rays") ? getRaysFilter() :
			pFilterName.equals("ReduceNoise") ? new ReduceNoiseFilter(doc.worker) :
			pFilterName.equals("Rescale") ? getRescaleFilter() :
			pFilterName.equals("RGBAdjust") ? getRGBAdjustFilter() :
			pFilterName.equals("Ripple") ? getRippleFilter() :
			pFilterName.equals("Scratch") ? getScratchFilter() :
			pFilterName.equals("Shadow") ? getShadowFilter() :
			pFilterName.equals("Skeleton") ? new SkeletonFilter(doc.worker) :
			pFilterName.equals("Unpremultiply") ? new UnpremultiplyFilter(doc.worker) :
			pFilterName.equals("Wood") ? getWoodFilter() :
			pFilterName.equals("Threshold") ? getThresholdFilter() :
			pFilterName.equals("SmartBlur") ? getSmartBlurFilter() :
			pFilterName.equals("Shatter") ? getShatterFilter() :
			pFilterName.equals("Texture") ? getTextureFilter() :
			pFilterName.equals("Smear") ? getSmearFilter() :
			pFilterName.equals("Sphere") ? getSphereFilter() :
			pFilterName.equals("Sparkle") ? getSparkleFilter() :
			pFilterName.equals("Unsharp") ? getUnsharpFilter() :
			pFilterName.equals("Twirl") ? getTwirlFilter() :
			pFilterName.equals("Shine") ? getShineFilter() :
			pFilterName.equals("Weave") ? getWeaveFilter() :
			pFilterName.equals("Stamp") ? getStampFilter() :
			pFilterName.equals("Water") ? getWaterFilter() :
			pFilterName.equals("Swim") ? getSwimFilter() :
			pFilterName.equals("TileImage") ? getTileImageFilter() :
			pFilterName.equals("Tritone") ? getTritoneFilter() :
			pFilterName.equals("Shear") ? getShearFilter() :
			pFilterName.equals("Shape") ? getShapeFilter() :
										null;
}

/**
 * Slot 1 is the amount, so "0.5" becomes 0.5f. A non-numeric slot throws NumberFormatException out
 * through getFilter.
 */
SharpenFilter getSharpenFilter()
{
	float amount = asFloat(1);
	return new SharpenFilter(amount, doc.worker);
}

/**
 * Slot 1 is read as an int, so "2.4" becomes 2 through asInt's float fallback.
 */
GrayscaleFilter getGrayscaleFilter()
{
	int composition = asInt(1);
	return new GrayscaleFilter(composition, doc.worker);
}

/**
 * The toning value is an int; a fractional string is rounded, not rejected.
 */
SepiaFilter getSepiaFilter()
{
	int toning = asInt(1);
	return new SepiaFilter(toning, doc.worker);
}

/**
 * Slots 1 to 3 hold brightness, contrast and saturation in that order. The boxed Float values
 * unbox at the call, so the order in params must match the constructor's.
 */
BriConSatFilter getBriConSatFilter()
{
	Float brightness = asFloat(1);
	Float contrast = asFloat(2);
	Float saturation = asFloat(3);
	return new BriConSatFilter(brightness, contrast, saturation, doc.worker);
}

/**
 * Slots 1 and 2 give the horizontal and vertical radius and slot 3 the iteration count. Slot 4
 * turns premultiplyAlpha on only for "1" or a case-insensitive "true".
 */
BoxBlurFilter getBoxBlurFilter()
{
	Float hRadius = asFloat(1);
	Float vRadius = asFloat(2);
	int iterations = asInt(3);
	boolean premultiplyAlpha = asBoolean(4);
	return new BoxBlurFilter(hRadius, vRadius, iterations, premultiplyAlpha, doc.worker);
}
BumpFilter getBumpFilter()
{
	float amount = asFloat(1);
	return new BumpFilter(amount, doc.worker);
}
CausticsFilter getCausticsFilter()
{
	float scale = asFloat(1);
	// The angle is passed on as read, with no Math.toRadians, unlike the builders further down
	// that convert degrees.
	float angle = asFloat(2);
	int brightness = asInt(3);
	float amount = asFloat(4);
	float turbulence = asFloat(5);
	float dispersion = asFloat(6);
	float time = asFloat(7);
	int samples = asInt(8);
	int bgColor = asInt(9);
	// This overwrites the parsed slot 9, so the filter always gets this constant background. Slot
	// 9 must still hold a number, or asInt throws first.
	bgColor = 0xff799FFF;
	return new CausticsFilter(scale, angle, brightness, amount, turbulence, dispersion, time, samples, bgColor, doc.worker);
}
/**
 * Slot 1 is the block size in whole units; "8.6" rounds to 9.
 */
BlockFilter getBlockFilter()
{
	int blockSize = asInt(1);
	return new BlockFilter(blockSize, doc.worker);
}
BrushedMetalFilter getBrushedMetalFilter()
{
	// Colors go through asInt, so they must be given as signed ints. An unsigned form such as
	// "4294967295" overflows parseInt and falls back to float, where Math.round clamps it to
	// Integer.MAX_VALUE.
	int color = asInt(1);
	int radius = asInt(2);
	float amount = asFloat(3);
	boolean monochrome = asBoolean(4);
	float shine = asFloat(5);
	return new BrushedMetalFilter(color, radius, amount, monochrome, shine, doc.worker);
}
/**
 * Slot 1 is the edge thickness, slot 2 a fade flag and slot 3 the edge color as a signed int.
 */
CrystallizeFilter getCrystallizeFilter()
{
	float edgeThickness = asFloat(1);
	boolean fadeEdges = asBoolean(2);
	int edgeColor = asInt(3);
	return new CrystallizeFilter(edgeThickness, fadeEdges, edgeColor, doc.worker);
}
/**
 * Six int slots are passed in read order; slots 4 to 6 are the amounts fed into red, green and
 * blue.
 */
ChannelMixFilter getChannelMixFilter()
{
	int blueGreen = asInt(1);
	int redBlue = asInt(2);
	int greenRed = asInt(3);
	int intoR = asInt(4);
	int intoG = asInt(5);
	int intoB = asInt(6);
	return new ChannelMixFilter(blueGreen, redBlue, greenRed, intoR, intoG, intoB, doc.worker);
}
/**
 * Two colors, two scales and a fuzziness come first. The angle in slot 6 goes through without
 * degree conversion.
 */
CheckFilter getCheckFilter()
{
	int foreground = asInt(1);
	int background = asInt(2);
	int xScale = asInt(3);
	int yScale = asInt(4);
	int fuzziness = asInt(5);
	float angle = asFloat(6);
	return new CheckFilter(foreground, background, xScale, yScale, fuzziness, angle, doc.worker);
}
/**
 * Three tolerances are followed by the key color in slot 4.
 */
ChromaKeyFilter getChromaKeyFilter()
{
	float hTolerance = asFloat(1);
	float sTolerance = asFloat(2);
	float bTolerance = asFloat(3);
	int color = asInt(4);
	return new ChromaKeyFilter(hTolerance, sTolerance, bTolerance, color, doc.worker);
}
/**
 * Slot 1 is the amount and slot 2 the exposure, both passed through unchanged.
 */
ChromeFilter getChromeFilter()
{
	float amount = asFloat(1);
	float exposure = asFloat(2);
	return new ChromeFilter(amount, exposure, doc.worker);
}
ColorHalftoneFilter getColorHalftoneFilter()
{
	float dotRadius = asFloat(1);
	float cyanScreenAngle = asFloat(2);
	float magentaScreenAngle = asFloat(3);
	// The (int) cast truncates the yellow angle toward zero before it widens back to float, so
	// "45.7" becomes 45.0 and "-10.5" becomes -10.0. The cyan and magenta angles keep their
	// fractions.
	float yellowScreenAngle = (int) asFloat(4);
	return new ColorHalftoneFilter(dotRadius, cyanScreenAngle, magentaScreenAngle, yellowScreenAngle, doc.worker);
}
/**
 * Slot 1 is the number of levels as a float, followed by scale, offset and the contour color as a
 * signed int.
 */
ContourFilter getContourFilter()
{
	float levels = asFloat(1);
	float scale = asFloat(2);
	float offset = asFloat(3);
	int contourColor = asInt(4);
	return new ContourFilter(levels, scale, offset, contourColor, doc.worker);
}
DiffuseFilter getDiffuseFilter()
{
	float scale = asFloat(1);
	return new DiffuseFilter(scale, doc.worker);
}
/**
 * The angle in slot 2 is in degrees and is converted, so "90" becomes about 1.5708. The transition
 * and radius go through unchanged.
 */
CurlFilter getCurlFilter()
{
	float transition = asFloat(1);
	float angle = asFloat(2);
	float radius = asFloat(3);
	return new CurlFilter(transition, (float) Math.toRadians(angle), radius, doc.worker);
}
/**
 * The two flags come first and the level count third; each flag is true only for "1" or "true".
 */
DiffusionFilter getDiffusionFilter()
{
	boolean serpentine = asBoolean(1);
	boolean colorDither = asBoolean(2);
	int levels = asInt(3);
	return new DiffusionFilter(serpentine, colorDither, levels, doc.worker);
}
/**
 * Slot 1 is the threshold as an int.
 */
DilateFilter getDilateFilter()
{
	int threshold = asInt(1);
	return new DilateFilter(threshold, doc.worker);
}
/**
 * Density and softness come from slots 1 and 2 as floats.
 */
DissolveFilter getDissolveFilter()
{
	float density = asFloat(1);
	float softness = asFloat(2);
	return new DissolveFilter(density, softness, doc.worker);
}
/**
 * Two radii are followed by two flags; normalize and invert each switch on only for "1" or a
 * case-insensitive "true".
 */
DoGFilter getDoGFilter()
{
	float radius1 = asFloat(1);
	float radius2 = asFloat(2);
	boolean normalize = asBoolean(3);
	boolean invert = asBoolean(4);
	return new DoGFilter(radius1, radius2, normalize, invert, doc.worker);
}
/**
 * Azimuth and elevation are passed on without Math.toRadians, unlike the builders that convert
 * degrees. The emboss flag comes from slot 4.
 */
EmbossFilter getEmbossFilter()
{
	float azimuth = asFloat(1);
	float elevation = asFloat(2);
	float bumpHeight = asFloat(3);
	boolean emboss = asBoolean(4);
	return new EmbossFilter(azimuth, elevation, bumpHeight, emboss, doc.worker);
}
ErodeAlphaFilter getErodeAlphaFilter()
{
	// The threshold comes from slot 2 and the softness from slot 3; this builder does not read
	// slot 1.
	float threshold = asFloat(2);
	float softness = asFloat(3);
	return new ErodeAlphaFilter(threshold, softness, doc.worker);
}
/**
 * Slot 1 is the threshold as an int, as in getDilateFilter.
 */
ErodeFilter getErodeFilter()
{
	int threshold = asInt(1);
	return new ErodeFilter(threshold, doc.worker);
}
ExposureFilter getExposureFilter()
{
	float exposure = asFloat(1);
	return new ExposureFilter(exposure, doc.worker);
}
FadeFilter getFadeFilter()
{
	// The angle in slot 1 is in degrees and is converted before use. Sides is an int, and the
	// invert flag comes from slot 5.
	float angle = asFloat(1);
	int sides = asInt(2);
	float fadeStart = asFloat(3);
	float fadeWidth = asFloat(4);
	boolean invert = asBoolean(5);
	return new FadeFilter((float) Math.toRadians(angle), sides, fadeStart, fadeWidth, invert, doc.worker);
}
FBMFilter getFBMFilter()
{
	// Nine slots are read. Only the angle in slot 6 is converted to radians, and octaves stays a
	// float, so "3.5" remains 3.5.
	int basisType = asInt(1);
	float amount = asFloat(2);
	int operation = asInt(3);
	float scale = asFloat(4);
	float stretch = asFloat(5);
	float angle = asFloat(6);
	float octaves = asFloat(7);
	float lacunarity = asFloat(8);
	float bias = asFloat(9);
	return new FBMFilter(basisType, amount, operation, scale, stretch, (float) Math.toRadians(angle), octaves, lacunarity, bias, doc.worker);
}
FeedbackFilter getFeedbackFilter()
{
	float distance = asFloat(1);
	float angle = asFloat(2);
	float rotation = asFloat(3);
	float zoom = asFloat(4);
	float startAlpha = asFloat(5);
	float endAlpha = asFloat(6);
	float centreX = asFloat(7);
	float centreY = asFloat(8);
	int iterations = asInt(9);
	// Both angle and rotation go through Math.toRadians. The two alpha values and the centre
	// coordinates pass unchanged, and iterations is an int from slot 9.
	return new FeedbackFilter(distance, (float) Math.toRadians(angle), (float) Math.toRadians(rotation), zoom, startAlpha, endAlpha, centreX, centreY, iterations, doc.worker);
}
FlareFilter getFlareFilter()
{
	// Slot 1 is a signed int color; slots 2 to 8 are floats in constructor order, with the centre
	// in slots 6 and 7.
	int color = asInt(1);
	float ringWidth = asFloat(2);
	float baseAmount = asFloat(3);
	float ringAmount = asFloat(4);
	float rayAmount = asFloat(5);
	float centreX = asFloat(6);
	float centreY = asFloat(7);
	float radius = asFloat(8);
	return new FlareFilter(color, ringWidth, baseAmount, ringAmount, rayAmount, centreX, centreY, radius, doc.worker);
}
FourColorFilter getFourColorFilter()
{
	// The corner colors come in NW, NE, SW, SE order from slots 1 to 4, followed by an operation
	// code in slot 5.
	int colorNW = asInt(1);
	int colorNE = asInt(2);
	int colorSW = asInt(3);
	int colorSE = asInt(4);
	int operation = asInt(5);
	return new FourColorFilter(colorNW, colorNE, colorSW, colorSE, operation, doc.worker);
}
GainFilter getGainFilter()
{
	// Gain and bias come from slots 1 and 2 as floats.
	float gain = asFloat(1);
	float bias = asFloat(2);
	return new GainFilter(gain, bias, doc.worker);
}
GammaFilter getGammaFilter()
{
	// Separate gammas for red, green and blue come from slots 1 to 3.
	float rGamma = asFloat(1);
	float gGamma = asFloat(2);
	float bGamma = asFloat(3);
	return new GammaFilter(rGamma, gGamma, bGamma, doc.worker);
}
GaussianFilter getGaussianFilter()
{
	// Slot 1 is the blur radius as a float.
	float radius = asFloat(1);
	return new GaussianFilter(radius, doc.worker);
}
GlintFilter getGlintFilter()
{
	// The length is an int and the rest are floats, with the glint-only flag in slot 5.
	float threshold = asFloat(1);
	float amount = asFloat(2);
	int length = asInt(3);
	float blur = asFloat(4);
	boolean glintOnly = asBoolean(5);
	return new GlintFilter(threshold, amount, length, blur, glintOnly, doc.worker);
}
GlowFilter getGlowFilter()
{
	// Slot 1 is the glow amount.
	float amount = asFloat(1);
	return new GlowFilter(amount, doc.worker);
}
GradientFilter getGradientFilter()
{
	int color1 = asInt(1);
	int color2 = asInt(2);
	int type = asInt(3);
	// The angle is read through asInt, so "30.6" rounds to 31 degrees before conversion to about
	// 0.541 radians. The start point comes from slots 7 and 8.
	int angle = asInt(4);
	boolean repeat = asBoolean(5);
	int interpolation = asInt(6);
	float x1 = asFloat(7);
	float y1 = asFloat(8);
	int paintMode = asInt(9);
	return new GradientFilter(color1, color2, type, (float) Math.toRadians(angle), repeat, interpolation, x1, y1, paintMode, doc.worker);
}
HSBAdjustFilter getHSBAdjustFilter()
{
	// The hue, saturation and brightness factors come from slots 1 to 3 in that order.
	float hFactor = asFloat(1);
	float sFactor = asFloat(2);
	float bFactor = asFloat(3);
	return new HSBAdjustFilter(hFactor, sFactor, bFactor, doc.worker);
}
HighPassFilter getHighPassFilter()
{
	// Slot 1 is the radius as a float.
	float radius = asFloat(1);
	return new HighPassFilter(radius, doc.worker);
}
KaleidoscopeFilter getKaleidoscopeFilter()
{
	int sides = asInt(1);
	float angle = asFloat(2);
	float angle2 = asFloat(3);
	float centreX = asFloat(4);
	float centreY = asFloat(5);
	float radius = asFloat(6);
	// Both angles are converted from degrees. The sides count is an int from slot 1, and the
	// centre and radius pass unchanged.
	return new KaleidoscopeFilter(sides, (float) Math.toRadians(angle), (float) Math.toRadians(angle2), centreX, centreY, radius, doc.worker);
}
LaplaceFilter getLaplaceFilter()
{
	// Slot 1 is the contrast and slot 2 the invert flag.
	float contrast = asFloat(1);
	boolean invert = asBoolean(2);
	return new LaplaceFilter(contrast, invert, doc.worker);
}
LevelsFilter getLevelsFilter()
{
	// Input low and high come first, then output low and high, all floats.
	float lowLevel = asFloat(1);
	float highLevel = asFloat(2);
	float lowOutputLevel = asFloat(3);
	float highOutputLevel = asFloat(4);
	return new LevelsFilter(lowLevel, highLevel, lowOutputLevel, highOutputLevel, doc.worker);
}
LightFilter getLightFilter()
{
	// Slots 3, 5, 6 and 7 are ints; the bump shape and the color and bump sources are codes that
	// pass straight through.
	float bumpHeight = asFloat(1);
	float bumpSoftness = asFloat(2);
	int bumpShape = asInt(3);
	float viewDistance = asFloat(4);
	int colorSource = asInt(5);
	int bumpSource = asInt(6);
	int diffuseColor = asInt(7);
	return new LightFilter(bumpHeight, bumpSoftness, bumpShape, viewDistance, colorSource, bumpSource, diffuseColor, doc.worker);
}
LookupFilter getLookupFilter()
{
	int colorsToUse = asInt(1);
	// All six color entries are filled from slots 2 to 7 whatever colorsToUse holds, so each of
	// those slots must parse. The type comes from slot 8 but is passed before the array.
	int[] colors = {asInt(2), asInt(3), asInt(4), asInt(5), asInt(6), asInt(7)};
	int type = asInt(8);
	return new LookupFilter(colorsToUse, type, colors, doc.worker);
}
MapColorsFilter getMapColorsFilter()
{
	// The old and new colors are signed ints from slots 1 and 2.
	int oldColor = asInt(1);
	int newColor = asInt(2);
	return new MapColorsFilter(oldColor, newColor, doc.worker);
}
MarbleFilter getMarbleFilter()
{
	// Four floats from slots 1 to 4 are passed in the order read.
	float xScale = asFloat(1);
	float yScale = asFloat(2);
	float amount = asFloat(3);
	float turbulence = asFloat(4);
	return new MarbleFilter(xScale, yScale, amount, turbulence, doc.worker);
}
MarbleTexFilter getMarbleTexFilter()
{
	float scale = asFloat(1);
	float stretch = asFloat(2);
	// The angle is read as an int, so it is rounded to whole degrees before conversion.
	int angle = asInt(3);
	float turbulence = asFloat(4);
	float turbulenceFactor = asFloat(5);
	return new MarbleTexFilter(scale, stretch, (float) Math.toRadians(angle), turbulence, turbulenceFactor, doc.worker);
}
MaskFilter getMaskFilter()
{
	// Slot 1 is a single int mask value.
	int mask = asInt(1);
	return new MaskFilter(mask, doc.worker);
}
MotionBlurFilter getMotionBlurFilter()
{
	float distance = asFloat(1);
	float angle = asFloat(2);
	float rotation = asFloat(3);
	float zoom = asFloat(4);
	boolean wrapEdges = asBoolean(5);
	boolean premultiplyAlpha = asBoolean(6);
	// Only the angle is converted to radians; rotation and zoom go through as read. Slots 5 and 6
	// hold the wrap and premultiply flags.
	return new MotionBlurFilter(distance, (float) Math.toRadians(angle), rotation, zoom, wrapEdges, premultiplyAlpha, doc.worker);
}
NoiseFilter getNoiseFilter()
{
	// The amount and distribution are ints, the monochrome flag comes from slot 3 and the density
	// is a float from slot 4.
	int amount = asInt(1);
	int distribution = asInt(2);
	boolean monochrome = asBoolean(3);
	float density = asFloat(4);
	return new NoiseFilter(amount, distribution, monochrome, density, doc.worker);
}
OffsetFilter getOffsetFilter()
{
	// The offsets are floats; slot 3 turns wrapping on only for "1" or "true".
	float xOffset = asFloat(1);
	float yOffset = asFloat(2);
	boolean wrap = asBoolean(3);
	return new OffsetFilter(xOffset, yOffset, wrap, doc.worker);
}
OilFilter getOilFilter()
{
	// The range and the level count are both ints.
	int range = asInt(1);
	int levels = asInt(2);
	return new OilFilter(range, levels, doc.worker);
}
OpacityFilter getOpacityFilter()
{
	// Slot 1 is an int opacity and slot 2 an operation code.
	int opacity = asInt(1);
	int operation = asInt(2);
	return new OpacityFilter(opacity, operation, doc.worker);
}
PerspectiveFilter getPerspectiveFilter()
{
	// Eight slots give four corner points as x,y pairs: slots 1 and 2 for the first corner through
	// slots 7 and 8 for the last.
	float x0 = asFloat(1);
	float y0 = asFloat(2);
	float x1 = asFloat(3);
	float y1 = asFloat(4);
	float x2 = asFloat(5);
	float y2 = asFloat(6);
	float x3 = asFloat(7);
	float y3 = asFloat(8);
	return new PerspectiveFilter(x0, y0, x1, y1, x2, y2, x3, y3, doc.worker);
}
PinchFilter getPinchFilter()
{
	// The angle is converted from degrees. The centre, radius and amount pass unchanged.
	float angle = asFloat(1);
	float centreX = asFloat(2);
	float centreY = asFloat(3);
	float radius = asFloat(4);
	float amount = asFloat(5);
	return new PinchFilter((float) Math.toRadians(angle), centreX, centreY, radius, amount, doc.worker);
}
PlasmaFilter getPlasmaFilter()
{
	float turbulence = asFloat(1);
	float scaling = asFloat(2);
	boolean useColormap = asBoolean(3);
	boolean useImageColors = asBoolean(4);
	// The seed is read as an int, so the same slot value always gives the filter the same seed.
	int seed = asInt(5);
	int operation = asInt(6);
	return new PlasmaFilter(turbulence, scaling, useColormap, useImageColors, seed, operation, doc.worker);
}
PointillizeFilter getPointillizeFilter()
{
	float dotScale = asFloat(1);
	float edgeThickness = asFloat(2);
	boolean fadeEdges = asBoolean(3);
	int edgeColor = asInt(4);
	float fuzziness = asFloat(5);
	return new PointillizeFilter(dotScale, edgeThickness, fadeEdges, edgeColor, fuzziness, doc.worker);
}
PolarFilter getPolarFilter()
{
	// Slot 1 is a type code passed straight through.
	int type = asInt(1);
	return new PolarFilter(type, doc.worker);
}
PosterizeFilter getPosterizeFilter()
{
	// Slot 1 is the number of levels as an int.
	int numLevels = asInt(1);
	return new PosterizeFilter(numLevels, doc.worker);
}
QuantizeFilter getQuantizeFilter()
{
	// The color count comes first, followed by dither and serpentine flags.
	int numColors = asInt(1);
	boolean dither = asBoolean(2);
	boolean serpentine = asBoolean(3);
	return new QuantizeFilter(numColors, dither, serpentine, doc.worker);
}
QuiltFilter getQuiltFilter()
{
	int iterations = asInt(1);
	float a = asFloat(2);
	float b = asFloat(3);
	float c = asFloat(4);
	float d = asFloat(5);
	int k = asInt(6);
	int operation = asInt(7);
	// Seven slots pass straight through in read order, with k and the operation code read as ints.
	return new QuiltFilter(iterations, a,b,c,d,k,operation, doc.worker);
}
RaysFilter getRaysFilter()
{
	// Three floats are followed by the rays-only flag in slot 4.
	float opacity = asFloat(1);
	float threshold = asFloat(2);
	float strength = asFloat(3);
	boolean raysOnly = asBoolean(4);
	return new RaysFilter(opacity, threshold, strength, raysOnly, doc.worker);
}
RescaleFilter getRescaleFilter()
{
	// Slot 1 is the scale factor as a float.
	float scale = asFloat(1);
	return new RescaleFilter(scale, doc.worker);
}
RGBAdjustFilter getRGBAdjustFilter()
{
	// The red, green and blue adjustments come from slots 1 to 3.
	float r = asFloat(1);
	float g = asFloat(2);
	float b = asFloat(3);
	return new RGBAdjustFilter(r, g, b, doc.worker);
}
RippleFilter getRippleFilter()
{
	// The wave type is an int code, followed by the amplitude and wavelength for x, then for y.
	int waveType = asInt(1);
	float xAmplitude = asFloat(2);
	float xWavelength = asFloat(3);
	float yAmplitude = asFloat(4);
	float yWavelength = asFloat(5);
	return new RippleFilter(waveType, xAmplitude, xWavelength, yAmplitude, yWavelength, doc.worker);
}
ScratchFilter getScratchFilter()
{
	float angle = asFloat(1);
	float angleVariation = asFloat(2);
	int count = asInt(3);
	float length = asFloat(4);
	int color = asInt(5);
	int seed = asInt(6);
	float opacity = asFloat(7);
	int operation = asInt(8);
	// Only the main angle is converted to radians; angleVariation passes as read. The color and
	// seed are ints, and the operation code comes from slot 8.
	return new ScratchFilter((float) Math.toRadians(angle), angleVariation, count, length, color, seed, opacity, operation, doc.worker);
}
ShadowFilter getShadowFilter()
{
	// Floats for radius, offsets and opacity come first, then a signed int color and two flags in
	// slots 6 and 7.
	float radius = asFloat(1);
	float xOffset = asFloat(2);
	float yOffset = asFloat(3);
	float opacity = asFloat(4);
	int shadowColor = asInt(5);
	boolean shadowOnly = asBoolean(6);
	boolean addMargins = asBoolean(7);
	return new ShadowFilter(radius, xOffset, yOffset, opacity, shadowColor, shadowOnly, addMargins, doc.worker);
}
WoodFilter getWoodFilter()
{
	float rings = asFloat(1);
	float scale = asFloat(2);
	float stretch = asFloat(3);
	// The angle is read through asInt and then widened to float, so "12.5" rounds to 13 and
	// becomes about 0.2269 radians below.
	float angle = asInt(4);
	float turbulence = asFloat(5);
	float fibres = asFloat(6);
	int operation = asInt(7);
	int startColor = asInt(8);
	int endColor = asInt(9);
	return new WoodFilter(rings, scale, stretch, (float) Math.toRadians(angle), turbulence, fibres, operation, startColor, endColor, doc.worker);
}
ThresholdFilter getThresholdFilter()
{
	// A float threshold is followed by light and dark colors as signed ints.
	float threshold = asFloat(1);
	int lightColor = asInt(2);
	int darkColor = asInt(3);
	return new ThresholdFilter(threshold, lightColor, darkColor, doc.worker);
}
SmartBlurFilter getSmartBlurFilter()
{
	int threshold = asInt(1);
	int radius = asInt(2);
	// The single radius from slot 2 fills both radius arguments of the constructor.
	return new SmartBlurFilter(threshold, radius, radius, doc.worker);
}
ShatterFilter getShatterFilter()
{
	// None of these values is converted; rotation goes through as read, unlike in
	// getFeedbackFilter. The iterations and tile values are ints.
	float transition = asFloat(1);
	float distance = asFloat(2);
	float rotation = asFloat(3);
	float zoom = asFloat(4);
	float startAlpha = asFloat(5);
	float endAlpha = asFloat(6);
	int iterations = asInt(7);
	int tile = asInt(8);
	return new ShatterFilter(transition, distance, rotation, zoom, startAlpha, endAlpha, iterations, tile, doc.worker);
}
TextureFilter getTextureFilter()
{
	float amount = asFloat(1);
	int operation = asInt(2);
	float scale = asFloat(3);
	float stretch = asFloat(4);
	float angle = asFloat(5);
	float turbulence = asFloat(6);
	int startColor = asInt(7);
	int endColor = asInt(8);
	// Only the angle in slot 5 is converted. The start and end colors come from slots 7 and 8 as
	// signed ints.
	return new TextureFilter(amount, operation, scale, stretch, (float) Math.toRadians(angle), turbulence, startColor, endColor, doc.worker);
}
SmearFilter getSmearFilter()
{
	int shape = asInt(1);
	int distance = asInt(2);
	float density = asFloat(3);
	int angle = asInt(4);
	float mix = asFloat(5);
	boolean background = asBoolean(6);
	// The angle is read as an int, so it is rounded to whole degrees before conversion. Slot 6 is
	// the background flag.
	return new SmearFilter(shape, distance, density, (float) Math.toRadians(angle), mix, background, doc.worker);
}
SphereFilter getSphereFilter()
{
	// The refraction index, radius and centre come from slots 1 to 4 as floats.
	float refractionIndex = asFloat(1);
	float radius = asFloat(2);
	float centreX = asFloat(3);
	float centreY = asFloat(4);
	return new SphereFilter(refractionIndex, radius, centreX, centreY, doc.worker);
}
SparkleFilter getSparkleFilter()
{
	// The color, randomness, amount and ray count are ints from slots 1 to 4; the centre and
	// radius are floats.
	int color = asInt(1);
	int randomness = asInt(2);
	int amount = asInt(3);
	int rays = asInt(4);
	float centerX = asFloat(5);
	float centerY = asFloat(6);
	float radius = asFloat(7);
	return new SparkleFilter(color, randomness, amount, rays, centerX, centerY, radius, doc.worker);
}
UnsharpFilter getUnsharpFilter()
{
	// An int threshold comes first, then the float amount.
	int threshold = asInt(1);
	float amount = asFloat(2);
	return new UnsharpFilter(threshold, amount, doc.worker);
}
TwirlFilter getTwirlFilter()
{
	int angle = asInt(1);
	float centreX = asFloat(2);
	float centreY = asFloat(3);
	float radius = asFloat(4);
	// The angle is an int in degrees, so "45" becomes about 0.785 radians. The centre and radius
	// pass unchanged.
	return new TwirlFilter((float) Math.toRadians(angle), centreX, centreY, radius, doc.worker);
}
ShineFilter getShineFilter()
{
	int angle = asInt(1);
	float distance = asFloat(2);
	float radius = asFloat(3);
	float bevel = asFloat(4);
	int shineColor = asInt(5);
	boolean shadowOnly = asBoolean(6);
	float brightness = asFloat(7);
	// The int angle from slot 1 is passed without Math.toRadians, unlike in getTwirlFilter and
	// getShearFilter.
	return new ShineFilter(angle, distance, radius, bevel, shineColor, shadowOnly, brightness, doc.worker);
}
WeaveFilter getWeaveFilter()
{
	// Four float sizes are followed by three flags in slots 5 to 7 and two colors in slots 8 and
	// 9.
	float xGap = asFloat(1);
	float yGap = asFloat(2);
	float xWidth = asFloat(3);
	float yWidth = asFloat(4);
	boolean useImageColors = asBoolean(5);
	boolean roundThreads = asBoolean(6);
	boolean shadeCrossings = asBoolean(7);
	int startColor = asInt(8);
	int endColor = asInt(9);
	return new WeaveFilter(xGap, yGap, xWidth, yWidth, useImageColors, roundThreads, shadeCrossings, startColor, endColor, doc.worker);
}
StampFilter getStampFilter()
{
	// Threshold, radius and softness come first, then the light and dark colors.
	float threshold = asFloat(1);
	float radius = asFloat(2);
	float softness = asFloat(3);
	int lightColor = asInt(4);
	int darkColor = asInt(5);
	return new StampFilter(threshold, radius, softness, lightColor, darkColor, doc.worker);
}
WaterFilter getWaterFilter()
{
	// Wavelength, amplitude and phase come first, then the centre and radius, all floats.
	float wavelength = asFloat(1);
	float amplitude = asFloat(2);
	float phase = asFloat(3);
	float centreX = asFloat(4);
	float centreY = asFloat(5);
	float radius = asFloat(6);
	return new WaterFilter(wavelength, amplitude, phase, centreX, centreY, radius, doc.worker);
}
SwimFilter getSwimFilter()
{
	float amount = asFloat(1);
	float scale = asFloat(2);
	float stretch = asFloat(3);
	// The angle is read as an int and converted below. The time value comes from slot 6.
	int angle = asInt(4);
	float turbulence = asFloat(5);
	float time = asFloat(6);
	return new SwimFilter(amount, scale, stretch, (float) Math.toRadians(angle), turbulence, time, doc.worker);
}
TileImageFilter getTileImageFilter()
{
	// The width and height are ints from slots 1 and 2.
	int width = asInt(1);
	int height = asInt(2);
	return new TileImageFilter(width, height, doc.worker);
}
TritoneFilter getTritoneFilter()
{
	// The three colors, for shadows, midtones and highlights, are signed ints.
	int shadowColor = asInt(1);
	int midColor = asInt(2);
	int highColor = asInt(3);
	return new TritoneFilter(shadowColor, midColor, highColor, doc.worker);
}
ShearFilter getShearFilter()
{
	int xangle = asInt(1);
	int yangle = asInt(2);
	// Both angles are whole degrees read through asInt and each is converted separately.
	return new ShearFilter((float) Math.toRadians(xangle), (float) Math.toRadians(yangle), doc.worker);
}
ShapeFilter getShapeFilter()
{
	// A float factor comes first, then flags in slots 2, 4 and 5 and an int type code in slot 3.
	float factor = asFloat(1);
	boolean useAlpha = asBoolean(2);
	int type = asInt(3);
	boolean invert = asBoolean(4);
	boolean merge = asBoolean(5);
	return new ShapeFilter(factor, useAlpha, type, invert, merge, doc.worker);
}




////////////////////// UTILITIES //////////////////////


protected int asInt(int paramId)
{
	int parseInt;
	try
	{
		// The string form of the stored slot is parsed, so Integer, Float and String entries all
		// work. parseInt rejects decimals, surrounding spaces and values outside the int range,
		// and those cases fall through to the catch.
		parseInt = Integer.parseInt(String.valueOf(params[paramId]));
	}
	catch (NumberFormatException e)
	{
		// The fallback parses the slot as a float and rounds half up, so "2.5" gives 3, "-2.5"
		// gives -2, and " 7 " gives 7 because parseFloat trims spaces. Values beyond the int range
		// clamp to Integer.MAX_VALUE or MIN_VALUE. If this parse fails too, its
		// NumberFormatException leaves the method.
		parseInt = Math.round(asFloat(paramId));
	}
	return parseInt;
}

protected float asFloat(int paramId)
{
	// Float.parseFloat also accepts "NaN", "Infinity" and exponent forms such as "1e2". A null
	// slot becomes the string "null" and throws NumberFormatException, and an index past the end
	// throws ArrayIndexOutOfBoundsException.
	return Float.parseFloat(String.valueOf(params[paramId]));
}
protected boolean asBoolean(int paramId)
{
	String str = String.valueOf(params[paramId]);
	// Only "1" or a case-insensitive "true" gives true. "0", "yes" and a null slot, read as
	// "null", all give false. Apart from an index past the end, no input throws.
	return str.equals("1") ? true : Boolean.parseBoolean(str) ;
}
}

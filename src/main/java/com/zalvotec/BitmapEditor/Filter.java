/*
 * Builds a fixed catalogue of image filters for a bitmap editor. Each Filter carries an
 * identifier, a localized title, an icon key, codes for type, category and speed, a list of
 * FilterProperty controls and a table of named presets. getFilters creates a fresh list on every
 * call by running one static add method per filter in a set order, and each add method fills in
 * one Filter and appends it. getCategories lazily builds one shared array whose positions match
 * the CAT_ constants, so a filter's category value can index it directly. The instance methods at
 * the end read the preset table, where slot 0 of a row is its title and the remaining slots hold
 * one value per property, in property order.
 */
package com.zalvotec.BitmapEditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.solvelin.appsupport.helper.DH;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * One filter's description plus the static factory that builds all of them. Instances are plain
 * data with public mutable fields: the add methods assign title, properties, presets and sometimes
 * advanced after construction, and the preset helpers below read presets and name.
 */
public class Filter {
    /**
     * Type codes kept in the type field. Both constructors end in the six-argument one, which
     * assigns the caller's value, so TYPE_DEFAULT as the field's initial value is always replaced
     * by whatever the add method passes.
     */
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_NOZOOM = 2;
    public static final int TYPE_FITALL = 3;

    /**
     * Speed codes kept in the speed field, chosen per filter by each add method; SPEED_INSTANT is
     * used by light-weight filters such as Correct and Opacity, SPEED_SLOW by filters such as
     * Shine, Rays and Feedback.
     */
    public static final int SPEED_FAST = 1;
	public static final int SPEED_SLOW = 2;
    public static final int SPEED_INSTANT = 3;
	
	/**
	 * Index 0 selects the first row of presets, which getDefaultPresetParams returns. The order of
	 * rows inside each add method therefore decides each filter's default, for example "Colorful"
	 * for Correct and "Soft" for Gaussian.
	 */
	public static final int DEFAULT_PRESET_ID = 0;

    /**
     * Category codes 0 to 7 double as positions in the array getCategories builds; its trailing
     * index comments must stay in step with these values, and CAT_DEFAULT at 7 lands on the entry
     * whose title comes from R.string.Other.
     */
    public static final int CAT_COLORS = 0;
    public static final int CAT_LIGHT = 1;
    public static final int CAT_FOCUS = 2;
    public static final int CAT_DRAWING = 3;
    public static final int CAT_MATERIAL = 4;
    public static final int CAT_DEFORM = 5;
    public static final int CAT_ALPHA = 6;
    public static final int CAT_DEFAULT = 7;


    /**
     * Cache for getCategories: null until the first call, then kept for the lifetime of the loaded
     * class. Since it is public and not final, other code can also replace or clear it, which
     * forces the next getCategories call to rebuild the array.
     */
    public static FilterCategory[] categories;
	/**
	 * Returns the cached array, building it on first use with strings fetched through ctx; later
	 * calls ignore their ctx entirely. So the titles stay in the language of the first caller's
	 * Context: getCategories(b)[CAT_LIGHT].title is the fcat_Light text resolved during the
	 * earlier call with context a.
	 */
	public static FilterCategory[] getCategories(Context ctx) {
		if (categories == null) {
			// Array order is the contract with the CAT_ constants: entry n must describe the
			// category whose constant equals n, so inserting an entry in the middle would shift
			// every later filter into the wrong group.
			categories = new FilterCategory[] {
					new FilterCategory(ctx.getString(R.string.fcat_Colors), R.drawable.ic_palette_black_24dp), // 0
					new FilterCategory(ctx.getString(R.string.fcat_Light), R.drawable.ic_wb_incandescent_black_24dp), // 1
					new FilterCategory(ctx.getString(R.string.fcat_Focus), R.drawable.ic_filter_center_focus_black_24dp), // 2
					new FilterCategory(ctx.getString(R.string.fcat_Drawing), R.drawable.ic_format_paint_black_24dp), // 3
					new FilterCategory(ctx.getString(R.string.fcat_Material), R.drawable.ic_texture_black_24dp), // 4
					new FilterCategory(ctx.getString(R.string.fcat_Deform), R.drawable.ic_panorama_vertical_black_24dp), // 5
					new FilterCategory(ctx.getString(R.string.fcat_Alpha), R.drawable.ic_gradient_black_24dp), // 6
					new FilterCategory(ctx.getString(R.string.Other), R.drawable.ic_more_horiz_black_24dp) // 7
			};
		}
		return categories;
	}

	/**
	 * Holder pairing a display title with an icon id; both fields are public and assignable, and
	 * instances are created only inside getCategories in the shown code.
	 */
	public static class FilterCategory {

		public String title;
		public int iconResId;

		public FilterCategory(String title, int iconResId ) {
			this.title = title;this.iconResId = iconResId;
		}

		/**
		 * Returning the title means any code that renders the object as text, such as a list that
		 * calls toString, shows the category name instead of the default object description.
		 */
		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Creates a new list and new Filter objects on each call, nothing is cached, unlike
	 * getCategories. The order of the calls below is the order of the returned list, so filters
	 * appear grouped by category. Each add method files its filter under the category it is given,
	 * so moving a filter into another group only means changing the argument here.
	 */
	public static ArrayList<Filter> getFilters(Context ctx) {
		// Resources is fetched once and passed to every add method, which only uses it to resolve
		// the filter's title string.
		Resources r = ctx.getResources();
		ArrayList<Filter> list = new ArrayList<>();
		addCorrect(list, CAT_COLORS, r);
		addFourColor(list, CAT_COLORS, r);
		addRGBAdjust(list, CAT_COLORS, r);
		addGrayscale(list, CAT_COLORS, r);
		addHSBAdjust(list, CAT_COLORS, r);
		addLookup(list, CAT_COLORS, r);
		addChannelMix(list, CAT_COLORS, r);
		addSepia(list, CAT_COLORS, r);
		addTritone(list, CAT_COLORS, r);
		// addInvert is the first filter built without an explicit hue; it and every later call in
		// this method draw a hue from the shared Random, so inserting, removing or reordering one
		// of these calls shifts the colours of every filter that follows it.
		addInvert(list, CAT_COLORS, r);
		// Light-related filters start here; their category argument is CAT_LIGHT, position 1 in
		// the categories array.
		addExposure(list, CAT_LIGHT, r);
		addShadow(list, CAT_LIGHT, r);
		addFlare(list, CAT_LIGHT, r);
		addLevels(list, CAT_LIGHT, r);
		addLight(list, CAT_LIGHT, r);
		addGamma(list, CAT_LIGHT, r);
		addShine(list, CAT_LIGHT, r);
		addRescale(list, CAT_LIGHT, r);
		addSparkle(list, CAT_LIGHT, r);
		addGlow(list, CAT_LIGHT, r);
		addStamp(list, CAT_LIGHT, r);
		addGlint(list, CAT_LIGHT, r);
		addRays(list, CAT_LIGHT, r);
		// Focus filters, CAT_FOCUS, position 2 in the categories array.
		addSharpen(list, CAT_FOCUS, r);
		addDespeckle(list, CAT_FOCUS, r);
		addSmartBlur(list, CAT_FOCUS, r);
		addUnsharp(list, CAT_FOCUS, r);
		addReduceNoise(list, CAT_FOCUS, r);
		addFeedback(list, CAT_FOCUS, r);
		addGaussian(list, CAT_FOCUS, r);
		addBlur(list, CAT_FOCUS, r);
		addMotionBlur(list, CAT_FOCUS, r);
		// Drawing filters, CAT_DRAWING, position 3 in the categories array.
		addLaplace(list, CAT_DRAWING, r);
		addScratch(list, CAT_DRAWING, r);
		addDiffusion(list, CAT_DRAWING, r);
		addEmboss(list, CAT_DRAWING, r);
		addBump(list, CAT_DRAWING, r);
		addThreshold(list, CAT_DRAWING, r);
		addMask(list, CAT_DRAWING, r);
		addOil(list, CAT_DRAWING, r);
		addChrome(list, CAT_DRAWING, r);
		addGain(list, CAT_DRAWING, r);
		addQuantize(list, CAT_DRAWING, r);
		addDiffuse(list, CAT_DRAWING, r);
		addDoG(list, CAT_DRAWING, r);
		addPosterize(list, CAT_DRAWING, r);
		addSmear(list, CAT_DRAWING, r);
		addHighPass(list, CAT_DRAWING, r);
		// Material and texture filters, CAT_MATERIAL, position 4 in the categories array.
		addQuilt(list, CAT_MATERIAL, r);
		addGradient(list, CAT_MATERIAL, r);
		addPlasma(list, CAT_MATERIAL, r);
		addWeave(list, CAT_MATERIAL, r);
		addWood(list, CAT_MATERIAL, r);
		addMarbleTex(list, CAT_MATERIAL, r);
		addNoise(list, CAT_MATERIAL, r);
		addTexture(list, CAT_MATERIAL, r);
		addColorHalftone(list, CAT_MATERIAL, r);
		addPointillize(list, CAT_MATERIAL, r);
		addBlock(list, CAT_MATERIAL, r);
		addFBM(list, CAT_MATERIAL, r);
		addWater(list, CAT_MATERIAL, r);
		addCrystallize(list, CAT_MATERIAL, r);
		addMarble(list, CAT_MATERIAL, r);
		// Geometric deformations, CAT_DEFORM, position 5 in the categories array.
		addPerspective(list, CAT_DEFORM, r);
		addPolar(list, CAT_DEFORM, r);
		addCurl(list, CAT_DEFORM, r);
		addKaleidoscope(list, CAT_DEFORM, r);
		addPinch(list, CAT_DEFORM, r);
		addShear(list, CAT_DEFORM, r);
		addTwirl(list, CAT_DEFORM, r);
		addOffset(list, CAT_DEFORM, r);
		addSwim(list, CAT_DEFORM, r);
		addSphere(list, CAT_DEFORM, r);
		addRipple(list, CAT_DEFORM, r);
		addTileImage(list, CAT_DEFORM, r);
		// Alpha-channel filters, CAT_ALPHA, position 6 in the categories array.
		addOpacity(list, CAT_ALPHA, r);
		addFade(list, CAT_ALPHA, r);
		addChromaKey(list, CAT_ALPHA, r);
		addErodeAlpha(list, CAT_ALPHA, r);
		addDissolve(list, CAT_ALPHA, r);
		addPremultiply(list, CAT_ALPHA, r);
		addUnpremultiply(list, CAT_ALPHA, r);
		addInvertAlpha(list, CAT_ALPHA, r);
		// Everything else goes to CAT_DEFAULT, position 7, the category whose title comes from
		// R.string.Other.
		addDilate(list, CAT_DEFAULT, r);
		addShape(list, CAT_DEFAULT, r);
		addErode(list, CAT_DEFAULT, r);
		addContour(list, CAT_DEFAULT, r);
		addLife(list, CAT_DEFAULT, r);
		addMapColors(list, CAT_DEFAULT, r);
		addOutline(list, CAT_DEFAULT, r);
		addMaximum(list, CAT_DEFAULT, r);
		addMedian(list, CAT_DEFAULT, r);
		addMinimum(list, CAT_DEFAULT, r);
		addSkeleton(list, CAT_DEFAULT, r);
		return list;
	}
	
	
	public String name = ""; // just a unique identifier, title can change
	/**
	 * Assigned by each add method from Resources, so it follows the device language; getTitle
	 * falls back to name while it is still null.
	 */
	public String title; // title displayed on screen
    /**
     * Key for the filter's icon; each add method here passes the lower-case form of name, for
     * example "FourColor" gives "fourcolor" and "DoG" gives "dog".
     */
    public String icon = "";
	public int type = TYPE_DEFAULT;
	/**
	 * Stays false unless an add method sets it; filters such as Invert, Shadow, Polar and the
	 * alpha helpers set it to true.
	 */
	public boolean advanced = false;
	/**
	 * Starts as an empty array rather than null, so loops over it work for filters without
	 * controls; filters such as Invert still assign their own empty array. The position of each
	 * entry is the slot its value takes in every preset row, shifted by one for the title.
	 */
	public FilterProperty[] properties = new FilterProperty[0];
	/**
	 * Null until an add method assigns it; every add method here assigns at least one row. Each
	 * row holds a title followed by one value per entry of properties, so a filter with three
	 * properties has rows of length four, and Invert, with none, has rows of length one.
	 */
	public Object[][] presets = null;
	/**
	 * Overwritten by the constructor with the caller's category, so CAT_DEFAULT here is only the
	 * value before that assignment.
	 */
	public int category = CAT_DEFAULT;
	public int speed = SPEED_FAST;
    /**
     * Both constructors end in the six-argument one, which reassigns color from the hue, so this
     * parsed value is replaced during construction.
     */
    public int color = Color.parseColor("#009688");

	/**
	 * Chains to the six-argument form with a hue drawn from the shared Random. nextFloat returns a
	 * value in [0,1), so 360 times it, truncated by the int cast, gives 0 to 359; a draw of 0.5f,
	 * for example, yields hue 180.
	 */
	public Filter(String name, String icon, int type, int category, int speed) {
		this(name, icon, type, category, speed, (int) (360 * rnd.nextFloat()));
	}
	/**
	 * The fixed seed 3 makes the sequence of hues repeat from one app start to the next. The
	 * generator is static and never reseeded, so a second getFilters call in the same process
	 * continues the sequence and gives the same filters different colours than the first call did.
	 * Static fields are initialized when the class loads, before any constructor runs, so its
	 * position below the constructor does not matter.
	 */
	private static Random rnd = new Random(3);

    /**
     * Stores the arguments unchanged and sets color from the DH.getColorForHSI call with the hue
     * and fixed 0.7f and 0.6f arguments; hues arrive either as explicit values such as 90 or 330
     * from the colour filters, or as the random 0 to 359 value from the five-argument constructor.
     */
    public Filter(String name, String icon, int type, int category, int speed, int hue) {
		this.name = name;
        this.icon = icon;
		this.type = type;
		this.category = category;
		this.speed = speed;
        this.color = DH.getColorForHSI(hue, 0.7f, 0.6f);
	}

	
	/**
	 * Comma-separated option names shared by every operation or paint-mode LIST property. Presets
	 * store the zero-based position as an Integer, as the Grayscale presets show, so counting from
	 * Replace at 0 gives 21 names ending with Alpha to gray at 20: FourColor's value 10 selects
	 * Value, Gradient's 14 selects Overlay and Scratch's 19 selects Alpha. Reordering or inserting
	 * a name here changes what every stored preset number selects.
	 */
	protected static final String PIXEL_OPERATION_LIST = "Replace,Normal,Min,Max,Add,Substract,Difference,Multiply,Hue,Saturation,Value,Color,Screen,Average,Overlay,Clear,Exchange,Dissolve,Destination in,Alpha,Alpha to gray";
	
	
	/**
	 * Registers the brightness, contrast and saturation filter with a fixed hue of 90 and
	 * SPEED_INSTANT. All three controls are PERC in [0;2] with 1 meaning unchanged per the inline
	 * notes, so every preset value reads as a factor against 1.00: "Vivid" raises all three by
	 * half, "Pale" halves saturation, "Very Bright" doubles brightness.
	 */
	protected static void addCorrect(List<Filter> list, int category, Resources r) {
		// The explicit hue argument bypasses the shared Random, so this filter's colour never
		// depends on construction order.
		Filter f = new Filter("Correct", "correct", TYPE_DEFAULT, category, SPEED_INSTANT, 90);
		f.title = r.getString(R.string.filterCorrect);
		// Array order here fixes the slot order in each preset row below: brightness in slot 1,
		// contrast in slot 2, saturation in slot 3.
		f.properties = new FilterProperty[] {
				new FilterProperty("brightness", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_wb_sunny_black_24dp), // 0=dark,1=unchanged,2=double bright
				new FilterProperty("contrast", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_brightness_6_black_24dp), // 0=gray,1=unchanged,2=super contrast
				new FilterProperty("saturation", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_palette_black_24dp) // 0=grayscale, 1=unchanged, 2=super saturation
		};
		// Numeric preset values are stored as decimal strings, not numbers; "Colorful", the first
		// row, is what getDefaultPresetParams returns for this filter.
		f.presets = new Object[][]{
			new Object[] {
				"Colorful", // Title
				"1.00", "1.00", "1.75", 
			},
			new Object[] {
				"Brighter",
				"1.25", "1.00", "1.00", 
			},
			new Object[] {
				"Contrasted",
				"1.00", "1.50", "1.00", 
			},
			new Object[] {
				"Vivid",
				"1.50", "1.50", "1.50", 
			},
			new Object[] {
				"Blush",
				"1.00", "1.00", "1.25", 
			},
			new Object[] {
				"More Contrast",
				"1.00", "1.25", "1.00", 
			},
			new Object[] {
				"Deep Contrast",
				"1.00", "2.00", "1.00", 
			},
			new Object[] {
				"Pale",
				"1.00", "1.00", "0.50", 
			},
			new Object[] {
				"Very Bright",
				"2.00", "1.00", "1.00", 
			},
			new Object[] {
				"Less Contrast",
				"1.00", "0.75", "1.00", 
			},
		};
		// The filter only becomes visible to getFilters once appended; the list passed in is the
		// same one getFilters returns.
		list.add(f);
	}
	
	/**
	 * Registers a filter with four corner colours and a blend operation, fixed hue 330. The fifth
	 * control is a LIST over PIXEL_OPERATION_LIST, so preset rows end with an Integer position
	 * rather than a string: 10 selects Value, 12 selects Screen, 4 selects Add and 9 selects
	 * Saturation.
	 */
	protected static void addFourColor(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("FourColor", "fourcolor", TYPE_DEFAULT, category, SPEED_FAST, 330);
		f.title = r.getString(R.string.filterFourColor);
		f.properties = new FilterProperty[] {
				new FilterProperty("color NW", FilterProperty.Type.COLOR, R.drawable.ic_area_nw_black_24dp),
				new FilterProperty("color NE", FilterProperty.Type.COLOR, R.drawable.ic_area_ne_black_24dp), 
				new FilterProperty("color SW", FilterProperty.Type.COLOR, R.drawable.ic_area_sw_black_24dp),
				new FilterProperty("color SE", FilterProperty.Type.COLOR, R.drawable.ic_area_se_black_24dp), 
				new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp)
		};
		// Colour slots hold signed decimal strings in NW, NE, SW, SE order, while the last slot is
		// an Integer; getPresetParamAsString still turns both into text, giving "10" for the
		// operation of "Blue Sunset".
		f.presets = new Object[][]{
				new Object[] {
					"Blue Sunset",
					"-16776961", "-65536", "-65536", "-16776961", 10
				},
				new Object[] {
					"Crown",
					"-65536", "-256", "-65281", "-16711936", 10
				},
				new Object[] {
						"Disco",
						"-1", "-65536", "-256", "-1", 10
					},
				new Object[] {
						"Blue Sky",
						"-16776961", "-1", "-1", "-16776961", 12
					},
				new Object[] {
						"Classic Red", // Title
						"-1", "-1", "-65536", "-2048", 10
					},
				new Object[] {
						"Colorful Paint",
						"-16711936", "-256", "-65536", "-65281", 4
					},
				new Object[] {
						"Sunrise",
						"-19968", "-4007", "-65536", "-8978432", 12
					},
				new Object[] {
						"Green Soda",
						"-1", "-16711936", "-16711936", "-16777216", 10
					},
				new Object[] {
						"Ruby",
						"-65536", "-65281", "-256", "-65536", 9
					},
				new Object[] {
						"Pinky",
						"-1", "-65281", "-65281", "-1", 4
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers per-channel adjustment with fixed hue 210 and SPEED_INSTANT. Each control is PERC
	 * in [-1;1] and carries a sixth argument that tints its control, parsed from a hex string. The
	 * presets only push channels upward, for example "Orange" uses red 0.50, green 0.32 and blue
	 * 0.00, and "Blue" lifts only the third slot.
	 */
	protected static void addRGBAdjust(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("RGBAdjust", "rgbadjust", TYPE_DEFAULT, category, SPEED_INSTANT, 210);
		f.title = r.getString(R.string.filterRGBAdjust);
		f.properties = new FilterProperty[] {
				new FilterProperty("red", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#F44336")), // red
				new FilterProperty("green", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#4CAF50")), // green 
				new FilterProperty("blue", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#2196F3")) // blue
		};
		// Rows are title, red, green, blue; "Blue", the first row, becomes the default.
		f.presets = new Object[][]{
				new Object[] {
					"Blue",
					"0.00", "0.00", "0.50", 
				},
				new Object[] {
					"Blue-Violet",
					"0.27", "0.08", "0.44", 
				},
				new Object[] {
						"Yellow",
						"0.50", "0.50", "0.00", 
					},
				new Object[] {
						"Reddish",
						"0.50", "0.00", "0.00", 
					},
				new Object[] {
						"Pink",
						"0.50", "0.20", "0.35", 
					},
				new Object[] {
						"Orange",
						"0.50", "0.32", "0.00", 
					},
				new Object[] {
						"Green",
						"0.00", "0.50", "0.00", 
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers the grayscale conversion with fixed hue 60 and a single LIST control naming six
	 * ways to derive gray. The preset values confirm that LIST values are zero-based positions:
	 * "From Red" stores 3, the fourth name, and "From Blue" stores 5, the last. The row titled
	 * "Average" stores 0, which the list calls Equal.
	 */
	protected static void addGrayscale(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Grayscale", "grayscale", TYPE_DEFAULT, category, SPEED_FAST, 60);
		f.title = r.getString(R.string.filterGrayscale);
		f.properties = new FilterProperty[] {
				new FilterProperty("composition", FilterProperty.Type.LIST, "Equal,Intensity,Ntsc Luma,From Red,From Green,From Blue", R.drawable.ic_invert_colors_black_24dp)  // 0=Equal, 1=Intensity, 2=Ntsc Luma, 3=red, 4=green, 5=blue
		};
		f.presets = new Object[][]{
				new Object[] {
					"From Red",
					3,   
				},
				new Object[] {
					"Intensity",
					1,   
				},
				new Object[] {
						"Average",
						0,  
					},
				new Object[] {
						"From Green",
						4,  
					},
				new Object[] {
						"Ntsc Luma",
						2,  
					},
				new Object[] {
						"From Blue",
						5,  
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers hue, saturation and brightness shifting with fixed hue 261 and SPEED_INSTANT. Hue
	 * runs 0 to 1, saturation and brightness -1 to 1 with 0 meaning unchanged per the inline
	 * notes. Rows titled "Face" move only the hue, while the matching "Spray" rows also set
	 * saturation to 0.80, so "Red Face" is 0.87, 0, 0 and "Red Spray" is 0.87, 0.80, 0.
	 */
	protected static void addHSBAdjust(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("HSBAdjust", "hsbadjust", TYPE_DEFAULT, category, SPEED_INSTANT, 261);
		f.title = r.getString(R.string.filterHSBAdjust);
		f.properties = new FilterProperty[] {
				new FilterProperty("hue", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brush_black_24dp), // 0=red, 0.25=green, 0.50=blue
				new FilterProperty("saturation", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_palette_black_24dp), // -1=grayscale, 0=unchanged, 1=super saturation
				new FilterProperty("brightness", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_wb_sunny_black_24dp) // -1=totally dark, 0=unchanged, 1=totally bright
		};
		// Twenty rows; "Violet Face", the first, is the default, and "Saturate" and "Brighten" are
		// the only rows that leave hue at 0.00.
		f.presets = new Object[][]{
				new Object[] {
						"Violet Face",
						"0.65", "0.00", "0.00",
					},
				new Object[] {
						"Yellow Face",
						"0.05", "0.00", "0.00",
					},
				new Object[] {
						"Turquoise Face",
						"0.37", "0.00", "0.00",
					},
				new Object[] {
						"Green Spray",
						"0.25", "0.80", "0.00",
					},
				new Object[] {
						"Green Face",
						"0.25", "0.00", "0.00",
					},
				new Object[] {
						"Chartreuse Face",
						"0.15", "0.00", "0.00",
					},
				new Object[] {
						"Red Face",
						"0.87", "0.00", "0.00",
					},
				new Object[] {
						"Pink Face",
						"0.75", "0.00", "0.00",
					},
				new Object[] {
						"Red Spray",
						"0.87", "0.80", "0.00",
					},
				new Object[] {
						"Turquoise Spray",
						"0.37", "0.80", "0.00",
					},
				new Object[] {
						"Blue Face",
						"0.50", "0.00", "0.00",
					},
				new Object[] {
						"Yellow Spray",
						"0.05", "0.80", "0.00",
					},
				new Object[] {
						"Orange Face",
						"0.95", "0.00", "0.00",
					},
				new Object[] {
						"Chartreuse Spray",
						"0.15", "0.80", "0.00",
					},
				new Object[] {
						"Violet Spray",
						"0.65", "0.80", "0.00",
					},
				new Object[] {
						"Saturate",
						"0.00", "0.40", "0.00",
					},
				new Object[] {
						"Pink Spray",
						"0.75", "0.80", "0.00",
					},
				new Object[] {
						"Blue Spray",
						"0.50", "0.80", "0.00",
					},
				new Object[] {
						"Brighten",
						"0.00", "0.00", "0.10",
					},
				new Object[] {
						"Orange Spray",
						"0.95", "0.80", "0.00",
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers a colour lookup with fixed hue 180 and eight controls: a count of colours in
	 * [2;6], six colour slots and a LIST of interpolation modes. Every preset still fills all six
	 * colour slots so rows stay nine long (title plus eight values), even when the count in slot 1
	 * is only "2" as in "Negative"; "Mud" is the row that sets the count to 6 and supplies six
	 * distinct colours.
	 */
	protected static void addLookup(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Lookup", "lookup", TYPE_DEFAULT, category, SPEED_FAST, 180);
		f.title = r.getString(R.string.filterLookup);
		f.properties = new FilterProperty[] {
				new FilterProperty("colors to use", FilterProperty.Type.INT, 2, 6), // 2-6
				new FilterProperty("color 1", FilterProperty.Type.COLOR, R.drawable.ic_no_1_black_24dp), 
				new FilterProperty("color 2", FilterProperty.Type.COLOR, R.drawable.ic_no_2_black_24dp), 
				new FilterProperty("color 3", FilterProperty.Type.COLOR, R.drawable.ic_no_3_black_24dp), 
				new FilterProperty("color 4", FilterProperty.Type.COLOR, R.drawable.ic_no_4_black_24dp), 
				new FilterProperty("color 5", FilterProperty.Type.COLOR, R.drawable.ic_no_5_black_24dp), 
				new FilterProperty("color 6", FilterProperty.Type.COLOR, R.drawable.ic_no_6_black_24dp), 
				new FilterProperty("type", FilterProperty.Type.LIST, "RGB,Hue CW,Hue CCW")  // 0=rgb, 1=hue clockwise, 2=hue counter-clockwise
		};
		// The count is a string while the final type is an Integer position: 1 selects "Hue CW"
		// and 0 selects "RGB" in the list "RGB,Hue CW,Hue CCW".
		f.presets = new Object[][]{
				new Object[] {
					"Negative",
					"2", "-1", "-16777216", "-16776961", "-16711936", "-65281", "-16711681", 1, 
				},
				new Object[] {
						"Rainbow",
						"2", "-65536", "-65536", "-16776961", "-16711936", "-65281", "-16711681", 1, 
					},
				new Object[] {
						"Phoenix",
						"3", "-30720", "-256", "-65536", "-16711936", "-65281", "-16711681", 0, 
				},
				new Object[] {
						"Water",
						"3", "-16777216", "-16733185", "-1", "-16711936", "-65281", "-16711681", 0, 
					},
				new Object[] {
						"Rainbow Cloud",
						"3", "-16777216", "-65536", "-1", "-16711936", "-65281", "-16711681", 1, 
					},
				new Object[] {
						"Mud",
						"6", "-12299158", "-5679016", "-1390178", "-2272098", "-3046358", "-1", 0, 
				},
				new Object[] {
						"Graffiti Cloud",
						"3", "-9883648", "-1", "-1", "-16711936", "-65281", "-16711681", 1, 
					},
				new Object[] {
						"Matrix",
						"3", "-15899366", "-16711936", "-3866690", "-1", "-65281", "-16711681", 0, 
					},
				new Object[] {
						"Earth",
						"3", "-1", "-6919389", "-1", "-16711936", "-65281", "-16711681", 0, 
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers a channel mixer with fixed hue 60 and SPEED_INSTANT: six INT controls in [0;255],
	 * each tinted by a parsed hex colour. Row slots follow the property order blue-green,
	 * red-blue, green-red, into red, into green, into blue, so "Green Mix" sets only into red to
	 * 255 and "Violet Skin" sets all six to 255.
	 */
	protected static void addChannelMix(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("ChannelMix", "channelmix", TYPE_DEFAULT, category, SPEED_INSTANT, 60);
		f.title = r.getString(R.string.filterChannelMix);
		f.properties = new FilterProperty[] {
				new FilterProperty("blue-green", FilterProperty.Type.INT, 0, 255, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#00BCD4")), // blue-green
				new FilterProperty("red-blue", FilterProperty.Type.INT, 0, 255,  R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#9C27B0")), // red-blue
				new FilterProperty("green-red", FilterProperty.Type.INT, 0, 255, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#FFEB3B")), // green-red
				new FilterProperty("into red", FilterProperty.Type.INT, 0, 255,  R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#F44336")), // into red
				new FilterProperty("into green", FilterProperty.Type.INT, 0, 255,  R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#4CAF50")), // into green
				new FilterProperty("into blue", FilterProperty.Type.INT, 0, 255,  R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#2196F3")) // into blue
		};
		f.presets = new Object[][]{
				new Object[] {
						"Yellow Mix",
						"0", "0", "0", "0", "255", "0"
					},
				new Object[] {
						"Redish",
						"0", "98", "255", "56", "10", "107"
					},
				new Object[] {
						"Red Vintage",
						"0", "255", "0", "0", "255", "0"
					},
				new Object[] {
						"Blush",
						"255", "200", "100", "128", "145", "25"
					},
				new Object[] {
						"Violet Skin",
						"255", "255", "255", "255", "255", "255"
					},
				new Object[] {
						"Green Vintage",
						"255", "0", "0", "255", "0", "0"
					},
				new Object[] {
						"Vintage Mix",
						"255", "255", "0", "255", "255", "0"
					},
				new Object[] {
						"Lipserve",
						"0", "255", "255", "170", "50", "50"
					},
				new Object[] {
						"Violet Vintage",
						"0", "0", "255", "0", "0", "255"
					},
				new Object[] {
						"Green Mix",
						"0", "0", "0", "255", "0", "0"
					},
				new Object[] {
						"Dinky",
						"107", "255", "255", "90", "30", "210"
					},
				new Object[] {
						"Vintage",
						"171", "209", "127", "151", "255", "39"
					},
			};
		list.add(f);
	}
	
	/**
	 * Registers sepia toning with fixed hue 40 and one LIST control with four names. The rows
	 * store positions into that list: "Soft" uses 3, "Blue Majored" 2, "Top" 0 for "Top Sepia",
	 * "Green Majored" 1. "Soft" is listed first, so it is the default.
	 */
	protected static void addSepia(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Sepia", "sepia", TYPE_DEFAULT, category, SPEED_FAST, 40);
		f.title = r.getString(R.string.filterSepia);
		f.properties = new FilterProperty[] {
				new FilterProperty("toning", FilterProperty.Type.LIST, "Top Sepia,Green Majored,Blue Majored,Soft")
		};
		f.presets = new Object[][]{
				new Object[] {
					"Soft",
					3,   
				},
				new Object[] {
						"Blue Majored",
						2,   
					},
				new Object[] {
						"Top",
						0,   
					},
				new Object[] {
						"Green Majored",
						1,   
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers a three-colour mapping with fixed hue 20; preset rows give dark, medium and light
	 * colours in that order as signed decimal strings. "X-Ray" and "Techno Red" reuse the same
	 * value for dark and light and change only the middle slot.
	 */
	protected static void addTritone(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Tritone", "tritone", TYPE_DEFAULT, category, SPEED_FAST, 20);
		f.title = r.getString(R.string.filterTritone);
		f.properties = new FilterProperty[] {
				new FilterProperty("dark", FilterProperty.Type.COLOR, R.drawable.ic_brightness_7_black_24dp), 
				new FilterProperty("medium", FilterProperty.Type.COLOR, R.drawable.ic_brightness_4_black_24dp), 
				new FilterProperty("light", FilterProperty.Type.COLOR, R.drawable.ic_brightness_5_black_24dp),
		};
		f.presets = new Object[][]{
				new Object[] {
					"Warm",
					"-16777216", "-1533665", "-1",  
				},
				new Object[] {
						"Techno Red",
						"-16777216", "-65536", "-16777216",  
					},
				new Object[] {
						"Halo",
						"-16777216", "-86", "-1",  
					},
				new Object[] {
						"X-Ray",
						"-16777216", "-1", "-16777216",  
					},
				new Object[] {
						"Y-Ray",
						"-3414030", "-5714464", "-16513785",  
					},
				new Object[] {
						"Z-Ray",
						"-1", "-3873548", "-1",  
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers colour inversion with no controls, flagged advanced, and is the first filter to
	 * draw a random hue. Its only preset holds just a title, so getPresetParams(0) returns the
	 * one-element array {"Invert"}.
	 */
	protected static void addInvert(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Invert", "invert", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterInvert);
		f.advanced = true;
		f.properties = new FilterProperty[] {
		};
		f.presets = new Object[][] {
				new Object[] {
					"Invert",
				},
		};
		list.add(f);
	}
	
	/**
	 * Registers an exposure control, a single PERC in [0;10]; the presets spread from 1.5 ("Low")
	 * to 10.0 ("Extreme"), which sits at the top of the range. "Light" at 3.0 is listed first and
	 * is the default.
	 */
	protected static void addExposure(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Exposure", "exposure", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterExposure);
		f.properties = new FilterProperty[] {
				new FilterProperty("exposure", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_brightness_6_black_24dp) // exposure [0;10]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Light", 
					"3.0",  
				},
				new Object[] {
						"Medium", 
						"4.0",  
					},
				new Object[] {
						"Low",
						"1.5",   
					},
				new Object[] {
						"High", 
						"7.0",  
					},
				new Object[] {
						"Extreme", 
						"10.0",  
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers a drop shadow with seven controls: a radius in [0;10] pixels, x and y offsets in
	 * [-20;20], an opacity, a colour and two booleans. The single preset "Light" uses radius 5,
	 * offsets 5 and 5, opacity 0.8, shadow only false and add margins true; booleans are stored as
	 * Boolean objects, not strings.
	 */
	protected static void addShadow(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Shadow", "shadow", TYPE_DEFAULT, category, SPEED_INSTANT);
		f.title = r.getString(R.string.filterShadow);
		f.advanced = true;
		f.properties = new FilterProperty[] {
				new FilterProperty("radius", FilterProperty.Type.PIXELS, 0, 10, R.drawable.ic_size_black_24dp), 
				new FilterProperty("x offset", FilterProperty.Type.PIXELS, -20,20, R.drawable.ic_swap_horiz_black_24dp), 
				new FilterProperty("y offset", FilterProperty.Type.PIXELS, -20, 20, R.drawable.ic_swap_vert_black_24dp), 
				new FilterProperty("opacity", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_visibility_black_24dp), 
				new FilterProperty("shadow color", FilterProperty.Type.COLOR), 
				new FilterProperty("shadow only", FilterProperty.Type.BOOL, R.drawable.ic_corner_black_24dp),
				new FilterProperty("add margins", FilterProperty.Type.BOOL, R.drawable.ic_autocrop_black_24dp)
		};
		f.presets = new Object[][]{
				new Object[] {
					"Light",
					"5", "5", "5", "0.8", "-16777216", false, true
				},
		};
		list.add(f);
	}
	
	/**
	 * Registers a lens flare with eight controls, including a ring width limited to [0;0.1] and a
	 * centre given as fractions of the image in [0;1]. The "Star" rows keep colour, ring and base
	 * values and move the centre: "Star Right" uses 0.75, 0.50, "Star Left" 0.25, 0.50, "Star BR"
	 * 0.75, 0.75, "Star TL" 0.25, 0.25.
	 */
	protected static void addFlare(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Flare", "flare", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterFlare);
		f.properties = new FilterProperty[] {
				new FilterProperty("color", FilterProperty.Type.COLOR),
				new FilterProperty("ring width", FilterProperty.Type.PERC, 0, 0.1, R.drawable.ic_brightness_5_black_24dp), // [0;0.1]
				new FilterProperty("base amount", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_size_black_24dp), // [0;20]
				new FilterProperty("ring amount", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp), // [0;1]
				new FilterProperty("ray amount", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_wb_sunny_black_24dp), // [0;20]
				new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp), // [0;1]
				new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp), // [0;1]
				new FilterProperty("radius", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp) // [0;1]
		};
		f.presets = new Object[][]{
				new Object[] {
					"Star",
					"-1", "0.00", "2", "0.0", "6", "0.75", "0.25", "1.00"
				},
				new Object[] {
						"Sun Glare",
						"-256", "0.04", "10", "0.2", "15", "0.75", "0.25", "0.30"
					},
				new Object[] {
						"Star Glare",
						"-1", "0.02", "2", "0.2", "15", "0.75", "0.25", "0.50"
					},
				new Object[] {
						"Warm Glow",
						"-296", "0.05", "2", "0.2", "8", "0.75", "0.25", "0.50"
					},
				new Object[] {
						"Firefly",
						"-296", "0.01", "1", "0.1", "8", "0.25", "0.25", "0.10"
					},
				new Object[] {
						"Orb",
						"-7484935", "0.03", "20", "0.4", "6", "0.75", "0.25", "0.12"
					},
				new Object[] {
						"Star Right",
						"-1", "0.00", "2", "0.0", "4", "0.75", "0.50", "1.00"
					},
				new Object[] {
						"Star BR",
						"-1", "0.00", "2", "0.0", "5", "0.75", "0.75", "1.00"
					},
				new Object[] {
						"Star TL",
						"-1", "0.00", "2", "0.0", "7", "0.25", "0.25", "1.00"
					},
				new Object[] {
						"Star Left",
						"-1", "0.00", "2", "0.0", "4", "0.25", "0.50", "1.00"
					},
				new Object[] {
						"Star BL",
						"-1", "0.00", "2", "0.0", "5", "0.25", "0.75", "1.00"
					},
		};
		list.add(f);
	}
	
	
	
	/**
	 * Registers a levels adjustment: four PERC controls in [0;1] where 0 is black and 1 is white,
	 * per the note on the array. Rows give low in, high in, low out, high out; "White Wash" keeps
	 * the output span 0 to 1 while lowering high in to 0.3, and "Shade" raises low out to 0.6.
	 */
	protected static void addLevels(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Levels", "levels", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterLevels);
		f.properties = new FilterProperty[] { // 0=black;1=white
				new FilterProperty("low in", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_7_black_24dp), // [0;1]
				new FilterProperty("high in", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp), // [0;1]
				new FilterProperty("low out", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_7_black_24dp), // [0;1]
				new FilterProperty("high out", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp) // [0;1]
		};
		f.presets = new Object[][]{
				new Object[] {
					"Shade",
					"0.65", "1.0", "0.6", "1",
				},
				new Object[] {
						"Darken",
						"0.70", "1.0", "0.6", "1",
					},
				new Object[] {
						"Amplify",
						"0.20", "0.8", "0.0", "1",
				},
				new Object[] {
						"Intensify",
						"0.40", "0.7", "0.0", "1",
				},
				new Object[] {
						"White Wash",
						"0.00", "0.3", "0.0", "1",
				},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers lighting with TYPE_NOZOOM and seven controls mixing PERC ranges, three LIST
	 * controls and a colour. LIST slots in the rows are Integer positions: "Aged" uses bump shape
	 * 2, Triangle per the inline note, and "Thick Drawing" uses 4, Gain. Every row sets view
	 * distance to 10000, half the 20000 maximum.
	 */
	protected static void addLight(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Light", "light", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterLight);
		f.properties = new FilterProperty[] {
				new FilterProperty("bump height", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_size_black_24dp), // bump height [0;10]
				new FilterProperty("bump softness", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_blur_black_24dp), // bump softness [0;20]
				new FilterProperty("bump shape", FilterProperty.Type.LIST, "Smooth,Halfway,Triangle,Circle down,Gain", R.drawable.ic_brush_black_24dp), // 0=smooth, 1=halfway, 2=triangle, 3=circle down, 4=gain
				new FilterProperty("view distance", FilterProperty.Type.PERC, 0, 20000, R.drawable.ic_visibility_black_24dp), // view distance [0;20000]
				new FilterProperty("color source", FilterProperty.Type.LIST, "From image,Constant", R.drawable.ic_corner_black_24dp), // 0=image, 1=constant color
				new FilterProperty("bump source", FilterProperty.Type.LIST, "From image,From image alpha,From map,From bevel"), // 0=image, 1=image alpha, 2=map, 3=bevel
				new FilterProperty("diffuse color", FilterProperty.Type.COLOR, 0, 0)
		};
		// Slot order is bump height, bump softness, bump shape, view distance, colour source, bump
		// source, diffuse colour; the rows set colour source to 1, Constant, from "Stone" on.
		f.presets = new Object[][]{
				new Object[] {
					"Aged",
					"2", "4", 2, "10000", 0, 0, "-1" 
				},
				new Object[] {
						"Highlight",
						"1", "0", 0, "10000", 0, 0, "-65536" 
					},
				new Object[] {
						"Light Draw",
						"2", "0", 0, "10000", 0, 0, "-1" 
					},
				new Object[] {
						"Bloom",
						"3", "20", 0, "10000", 0, 0, "-65536"
					},
				new Object[] {
						"Stone",
						"4", "0", 0, "10000", 1, 0, "-7959151"
					},
				new Object[] {
						"Thick Drawing",
						"8", "6", 4, "10000", 1, 0, "-1"
					},
				new Object[] {
						"Cloth",
						"2", "8", 3, "10000", 1, 0, "-7959151"
					},
				 new Object[] {
						"Light Drawing",
						 "2", "0", 4, "10000", 1, 0, "-1"
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers per-channel gamma: three PERC controls in [0;2], each tinted with a channel
	 * colour. Rows give red, green, blue gammas in that order, so "Winter" is 0.6, 1.4, 2.0 and
	 * "Summer" reverses the trend with 1.2, 0.6, 0.5.
	 */
	protected static void addGamma(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Gamma", "gamma", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterGamma);
		f.properties = new FilterProperty[] {
				new FilterProperty("red gamma", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#F44336")),  // RED
				new FilterProperty("green gamma", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#4CAF50")), // GREEN
				new FilterProperty("blue gamma", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_swap_vertical_circle_black_24dp, Color.parseColor("#2196F3")) // BLUE
		};
		f.presets = new Object[][]{
				new Object[] {
					"Warm",
					"2.0", "1.5", "1.0", 
				},
				new Object[] {
					"Summer",
					"1.2", "0.6", "0.5", 
				},
				new Object[] {
						"Winter",
						"0.6", "1.4", "2.0", 
					},
				new Object[] {
						"Spring",
						"2.0", "2.0", "1.0", 
					},
				new Object[] {
						"Autumn",
						"1.2", "0.8", "1.3", 
					},
				new Object[] {
						"Hot",
						"1.5", "0.6", "0.9", 
					},
				 new Object[] {
						"Cold",
						"0.6", "1.5", "1.5", 
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers a shine effect with TYPE_NOZOOM and SPEED_SLOW: an angle in degrees, distance and
	 * radius in [0;20], a bevel, a colour, a boolean and a brightness. The sole preset "Glow" uses
	 * angle 315, distance 5, radius 5, bevel 0.5, shadow only false and brightness 0.2.
	 */
	protected static void addShine(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Shine", "shine", TYPE_NOZOOM, category, SPEED_SLOW);
		f.title = r.getString(R.string.filterShine);
		f.properties = new FilterProperty[] {
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360), // angle [0;360]
				new FilterProperty("distance", FilterProperty.Type.PERC, 0, 20), // distance [0;20]
				new FilterProperty("radius", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_size_black_24dp), // radius [0;20]
				new FilterProperty("bevel", FilterProperty.Type.PERC, 0, 1), // bevel [0;1]
				new FilterProperty("shine color", FilterProperty.Type.COLOR),
				new FilterProperty("shadow only", FilterProperty.Type.BOOL, R.drawable.ic_corner_black_24dp), // shadow only
				new FilterProperty("brightness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp),
		};
		f.presets = new Object[][]{
				new Object[] {
					"Glow",
					"315", "5", "5", "0.5", "-1", false, "0.2",
				},
		};
		list.add(f);
	}
	
	/**
	 * Registers a rescale with a single factor in [0;10]; "Darken" at 0.75 is the only row below
	 * 1, and the rest climb from 1.50 to 6.00.
	 */
	protected static void addRescale(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Rescale", "rescale", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterRescale);
		f.properties = new FilterProperty[] {
				new FilterProperty("scale", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_wb_sunny_black_24dp)
		};
		f.presets = new Object[][]{
				new Object[] {
					"Lighten",
					"1.50", 
				},
				new Object[] {
					"Darken",
					"0.75", 
				},
				new Object[] {
						"Brighten",
						"2.00", 
					},
				new Object[] {
						"Very Bright",
						"3.00", 
					},
				new Object[] {
						"Extremely Bright",
						"6.00", 
				},
		};
		list.add(f);
	}
	
	/**
	 * Registers a sparkle burst with seven controls: a colour, two INT values in [0;100], a ray
	 * count in [1;200], a centre as fractions and a radius in [0.01;2]. Every row puts the centre
	 * at 0.75, 0.25, and "Burst" uses 200 rays, the maximum.
	 */
	protected static void addSparkle(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Sparkle", "sparkle", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterSparkle);
		f.properties = new FilterProperty[] {
				new FilterProperty("color", FilterProperty.Type.COLOR), 
				new FilterProperty("randomness", FilterProperty.Type.INT, 0, 100), // [0;100]
				new FilterProperty("amount", FilterProperty.Type.INT, 0, 100, R.drawable.ic_brightness_5_black_24dp), // [0;100]
				new FilterProperty("rays", FilterProperty.Type.INT, 1, 200, R.drawable.ic_wb_sunny_black_24dp), // [1;200]
				new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp), // [0;1]
				new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp), // [0;1]
				new FilterProperty("radius", FilterProperty.Type.PERC, 0.01, 2, R.drawable.ic_size_black_24dp), // [0.01;2]
		};
		f.presets = new Object[][]{
				new Object[] {
						"Aura",
						"-1", "0", "95", "75" , "0.75" , "0.25", "0.04"
					},
				new Object[] {
					"Spark",
					"-1", "25", "50", "50", "0.75" , "0.25", "0.20"
				},
				new Object[] {
						"Petals",
						"-1085", "40", "30", "35", "0.75" , "0.25", "0.30"
					},
				new Object[] {
						"Burst",
						"-1", "25", "35", "200", "0.75" , "0.25", "0.25"
					},
				new Object[] {
						"Shine" ,
						"-1", "15", "60", "75", "0.75" , "0.25", "0.40"
				},
		};
		list.add(f);
	}

	
	/**
	 * Registers a glow with a single amount in [0;2]; the presets run 0.06, 0.12, 0.25, 0.50 and
	 * 1.00, each roughly double the previous one.
	 */
	protected static void addGlow(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Glow", "glow", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterGlow);
		f.properties = new FilterProperty[] {
				new FilterProperty("amount", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_brightness_5_black_24dp) // glow [0;2]
		};
		f.presets = new Object[][]{
				new Object[] {
					"Low",
					"0.06", 
				},
				new Object[] {
						"Medium",
						"0.12", 
					},
				new Object[] {
						"High",
						"0.25", 
					},
				new Object[] {
						"Very High",
						"0.50", 
				},
				new Object[] {
						"Extreme",
						"1.00",
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers a stamp effect with threshold, radius in [0;20], softness and light and dark
	 * colours. Rows list those values in that order; "Time-Worn" uses radius 20, the maximum, and
	 * "Retro" the minimum radius 0.
	 */
	protected static void addStamp(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Stamp", "stamp", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterStamp);
		f.properties = new FilterProperty[] {
				new FilterProperty("threshold", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_4_black_24dp), // threshold [0;1]
				new FilterProperty("radius", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_size_black_24dp), // radius [0;20]
				new FilterProperty("softness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_blur_black_24dp), // softness [0;1]
				new FilterProperty("light color", FilterProperty.Type.COLOR, R.drawable.ic_brightness_5_black_24dp),
				new FilterProperty("dark color", FilterProperty.Type.COLOR, R.drawable.ic_brightness_7_black_24dp),
		};
		f.presets = new Object[][]{
				new Object[] {
					"Retro",
					"0.50", "0", "0.50", "-1", "-16777216"
				},
				new Object[] {
						"Old Timey",
						"0.30", "3", "1.00", "-4341049", "-10854315"
					},
				new Object[] {
						"History",
						"0.60", "10", "0.20", "-2105377", "-12237499"
					},
				new Object[] {
						"Old Stamp",
						"0.50", "5", "0.50", "-1", "-9217712"
					},
				new Object[] {
						"Time-Worn",
						"0.45", "20", "0.35", "-1", "-16777216"
					},
				new Object[] {
						"Vintage",
						"0.50", "15", "0.50", "-1", "-5536649"
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers glints with threshold and amount in [0;1], an INT length in [0;10], a blur in
	 * [0;5] pixels and a glint-only flag. Every row keeps glint only false; "Light" uses length
	 * 10, the maximum, and "Sketch" uses blur 5, also the maximum.
	 */
	protected static void addGlint(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Glint", "glint", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterGlint);
		f.properties = new FilterProperty[] {
				new FilterProperty("threshold", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_4_black_24dp), // threshold [0;1]
				new FilterProperty("amount", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_size_black_24dp), // amount [0;1]
				new FilterProperty("length", FilterProperty.Type.INT, 0, 10, R.drawable.ic_wb_sunny_black_24dp), // [0;10]
				new FilterProperty("blur", FilterProperty.Type.PIXELS, 0, 5, R.drawable.ic_blur_black_24dp), // [0;5]
				new FilterProperty("glint only", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp)
		};
		f.presets = new Object[][]{
				new Object[] {
					"Cartoony", // Title
					"0.30", "0.10", "1", "0" , false
				},
				new Object[] {
						"Sketch", // Title
						"0.30", "0.10", "2", "5", false
				},
				new Object[] {
						"Vintage", // Title
						"0.25", "0.08", "1", "0" , false
				},
				new Object[] {
						"Bloom", // Title
						"0.40", "0.02", "3", "4" , false
				},
				new Object[] {
						"Skit", // Title
						"0.50", "0.08", "1", "0" , false
				},
				new Object[] {
						"Light", // Title
						"0.60", "0.10", "10", "0" , false
				},
				new Object[] {
						"Brighten", // Title
						"0.50", "0.10", "2", "1" , false
				},
			};
		list.add(f);
	}
	
	/**
	 * Registers light rays with TYPE_NOZOOM and SPEED_SLOW; four controls without icons and a
	 * single preset with opacity 1, threshold 0.3, strength 0.5 and rays only false.
	 */
	protected static void addRays(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Rays", "rays", TYPE_NOZOOM, category, SPEED_SLOW);
		f.title = r.getString(R.string.filterRays);
		f.properties = new FilterProperty[] {
				new FilterProperty("opacity", FilterProperty.Type.PERC, 0, 1), // [0;1]
				new FilterProperty("threshold", FilterProperty.Type.PERC, 0, 1), // [0;1]
				new FilterProperty("strength", FilterProperty.Type.PERC, 0, 1), // [0;1]
				new FilterProperty("rays only", FilterProperty.Type.BOOL),
		};
		f.presets = new Object[][] {
				new Object[] {
					"Rays",
					"1", "0.3", "0.5", false,
				},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers sharpening with TYPE_NOZOOM and a single amount in [0;20]; the presets go 0.4,
	 * 0.8, 1.5, 3, 6, each about double the last.
	 */
	protected static void addSharpen(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Sharpen", "sharpen", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterSharpen);
		f.properties = new FilterProperty[] {
				new FilterProperty("amount", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_camera_black_24dp) // amount [0;20]
		};
		f.presets = new Object[][]{
				new Object[] {
					"Weak",
					"0.4", 
				},
				new Object[] {
						"Soft",
						"0.8", 
					},
				new Object[] {
						"Medium",
						"1.5", 
					},
				new Object[] {
						"Strong",
						"3", 
					},
				new Object[] {
						"Extreme",
						"6", 
				},
		};
		list.add(f);
	}
	
	/**
	 * Registers despeckle with no controls; advanced is set after properties, which is harmless
	 * because the fields do not depend on each other. The only preset holds just its title.
	 */
	protected static void addDespeckle(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Despeckle", "despeckle", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterDespeckle);
		f.properties = new FilterProperty[] {
		};
		f.advanced = true;
		f.presets = new Object[][] {
				new Object[] {
					"Despeckle"
				},
		};
		list.add(f);
	}
	
	/*
	  	Analyzes the pixels in a defined radius around each pixel
	*/
	protected static void addSmartBlur(List<Filter> list, int category, Resources r) {
		// Threshold is an INT in [1;20] and radius a pixel count in [1;20]. Rows give threshold
		// then radius: "Remove Blemishes" pairs threshold 5 with the largest radius 20, "Soften"
		// reverses that with 20 and 5, and "Strong" puts both at 20.
		Filter f = new Filter("SmartBlur", "smartblur", TYPE_DEFAULT, category, SPEED_SLOW);
		f.title = r.getString(R.string.filterSmartBlur);
		f.properties = new FilterProperty[] {
				new FilterProperty("threshold", FilterProperty.Type.INT, 1, 20), // threshold [1;20]
				new FilterProperty("radius", FilterProperty.Type.PIXELS, 1, 20), // radius [1;20]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Remove Spots",
					"10", "5",
				},
				new Object[] {
						"Remove Blemishes",
						"5", "20",
					},
				new Object[] {
						"Soften",
						"20", "5",
					},
				new Object[] {
						"Strong",
						"20", "20",
				},
		};
		list.add(f);
	}
	

	/**
	 * Registers unsharp masking with TYPE_NOZOOM: an INT threshold in [0;30] and an amount of type
	 * GEOM_PERC in [0.1;10]. "Sharp Light" uses threshold 30, the maximum, and "Drawing" uses
	 * amount 10.0, the maximum.
	 */
	protected static void addUnsharp(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Unsharp", "unsharp", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterUnsharp);
		f.properties = new FilterProperty[] {
				new FilterProperty("threshold", FilterProperty.Type.INT, 0, 30, R.drawable.ic_corner_black_24dp), // threshold [0;30]
				new FilterProperty("amount", FilterProperty.Type.GEOM_PERC, 0.1, 10, R.drawable.ic_camera_black_24dp), // geometric [0.1;10]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Sharp Light",
					"30", "1.0", 
				},
				new Object[] {
						"Dark Detail",
						"0",  "1.0", 
					},
				new Object[] {
						"Detail",
						"1",  "0.5", 
					},
				new Object[] {
						"Drawing",
						 "0",  "10.0", 
					},
				new Object[] {
						"Outline",
						 "0",  "2.0", 
					},
		};
		list.add(f);
	}
	

	/**
	 * Registers noise reduction with no controls and a title-only preset; unlike Despeckle it
	 * leaves advanced false.
	 */
	protected static void addReduceNoise(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("ReduceNoise", "reducenoise", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterReduceNoise);
		f.properties = new FilterProperty[] {
		};
		f.presets = new Object[][] {
				new Object[] {
					"Reduce Noise",
				},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers a repeated-copy feedback effect with TYPE_FITALL and SPEED_SLOW and nine controls:
	 * a distance in [-50;50], two angles, a zoom limited to [0;0.5], start and end alpha, a centre
	 * and an INT iteration count in [0;10]. Every row fades from start alpha 1 to end alpha 0;
	 * "Fast Zoom" uses zoom 0.40 with 3 iterations, "Tipsy" only 0.04 with 2.
	 */
	protected static void addFeedback(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Feedback", "feedback", TYPE_FITALL, category, SPEED_SLOW);
		f.title = r.getString(R.string.filterFeedback);
		f.properties = new FilterProperty[] {
				new FilterProperty("distance", FilterProperty.Type.PERC, -50, 50), // [-50;50]
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_replay_black_24dp), // angle [0;360]
				new FilterProperty("rotation", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_rotate_left_black_24dp), // rotation [0;360]
				new FilterProperty("zoom", FilterProperty.Type.PERC, 0, 0.5f, R.drawable.ic_size_black_24dp), // zoom [0;0.5]
				new FilterProperty("start alpha", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_visibility_black_24dp), // alpha start [0;1]
				new FilterProperty("end alpha", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_visibility_black_24dp), // alpha end [0;1]
				new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp), // [0;1]
				new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp), // [0;1]
				new FilterProperty("iterations", FilterProperty.Type.INT, 0, 10, R.drawable.ic_blur_black_24dp), // [0;10]
		};
		// Slot order is distance, angle, rotation, zoom, start alpha, end alpha, centre X, centre
		// Y, iterations; only "Drunk" moves the centre, to 1.0, 0.0.
		f.presets = new Object[][] {
				new Object[] {
					"Tipsy", // Title
					"0", "0", "0", "0.04", "1", "0", "0.5", "0.5", "2",
				},
				new Object[] {
						"Drunk", // Title
						"20", "20", "20", "0.08", "1", "0", "1.0", "0.0", "2",
					},
				new Object[] {
						"Fast Zoom", // Title
						"0", "20", "0", "0.40", "1", "0", "0.5", "0.5", "3",
					},
				new Object[] {
						"Front Motion", // Title
						"0", "0", "0", "0.20", "1", "0", "0.5", "0.5", "2",
					},
				new Object[] {
						"Side Zoom", // Title
						"40", "10", "0", "0.40", "1", "0", "0.5", "0.5", "3",
					},
				new Object[] {
						"Side Motion", // Title
						"40", "10", "0", "0.04", "1", "0", "0.5", "0.5", "3",
					},
		};
		list.add(f);
	}
	
	
	  /**
	   * Registers a gaussian blur with radius in [1;20] pixels. The rows are not sorted by
	   * strength: Soft 4, Medium 6, Maximum 20, Strong 12, Very Strong 16, and "Soft" is the
	   * default only because it comes first.
	   */
	  protected static void addGaussian(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Gaussian", "gaussian", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterGaussian);
		f.properties = new FilterProperty[] {
				new FilterProperty("radius", FilterProperty.Type.PIXELS, 1, 20), // radius [1;20]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Soft",
					"4", 
				},
				new Object[] {
						"Medium",
						"6", 
					},
				new Object[] {
						"Maximum",
						"20", 
					},
				new Object[] {
						"Strong",
						"12", 
					},
				new Object[] {
						"Very Strong",
						"16", 
				},
		};
		list.add(f);
	}
	
	  /**
	   * Registers a box blur with separate x and y radii in [0;10], an iteration count in [0;5]
	   * and a premultiply flag set true in every row. "Fast Fall" blurs only vertically (x 0, y
	   * 10) and "Fast Run" only horizontally (x 10, y 0).
	   */
	  protected static void addBlur(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Blur", "blur", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterBlur);
		f.properties = new FilterProperty[] {
				new FilterProperty("x radius", FilterProperty.Type.PIXELS, 0, 10, R.drawable.ic_swap_horiz_black_24dp), // [0;10]
				new FilterProperty("y radius", FilterProperty.Type.PIXELS, 0, 10, R.drawable.ic_swap_vert_black_24dp), // [0;10]
				new FilterProperty("iterations", FilterProperty.Type.INT, 0, 5, R.drawable.ic_camera_black_24dp), // [0;5]
				new FilterProperty("premultiply alpha", FilterProperty.Type.BOOL),
		};
		f.presets = new Object[][] {
				new Object[] {
					"Smooth",
					"2", "2", "5", true,
				},
				new Object[] {
						"Fog",
						"10", "10", "5", true,
					},
				new Object[] {
						"Dull",
						"3", "3", "2", true,
					},
				new Object[] {
						"Fast Fall",
						"0", "10", "5", true,
					},
				new Object[] {
						"Fast Run",
						"10", "0", "5", true,
				},
		};
		list.add(f);
	}
	
	  /**
	   * Registers motion blur with TYPE_NOZOOM and SPEED_SLOW; the single preset uses distance 5,
	   * angle and rotation 0, zoom 0.1, wrap edges false and premultiply true.
	   */
	  protected static void addMotionBlur(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("MotionBlur", "motionblur", TYPE_NOZOOM, category, SPEED_SLOW);
		f.title = r.getString(R.string.filterMotionBlur);
		f.properties = new FilterProperty[] {
				new FilterProperty("distance", FilterProperty.Type.PERC, 0, 20), // [0;20]
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360), // angle [0;360]
				new FilterProperty("rotation", FilterProperty.Type.ANGLE, 0, 360), // rotation [0;360]
				new FilterProperty("zoom", FilterProperty.Type.PERC, 0, 5), // zoom [0;5]
				new FilterProperty("wrap edges", FilterProperty.Type.BOOL),
				new FilterProperty("premultiply alpha", FilterProperty.Type.BOOL),
		};
		f.presets = new Object[][] {
				new Object[] {
					"Motion Blur",
					"5",	"0",	"0",  "0.1", false, true,
				},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers a Laplace edge filter with contrast in [0;20] and an invert flag; "Dark Strong" is
	 * the only row with invert false, and the others range from contrast 2 to 20.
	 */
	protected static void addLaplace(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Laplace", "laplace", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterLaplace);
		f.properties = new FilterProperty[] {
				new FilterProperty("contrast", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_size_black_24dp), // [0;20]
				new FilterProperty("invert", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp), 
		};
		f.presets = new Object[][] {
				new Object[] {
					"Medium",
					"10", true ,
				},
				new Object[] {
						"Strong",
						"15", true ,
				    },
				new Object[] {
							"Very Strong",
							"20", true ,
			    },
				new Object[] {
								"Light",
								"5", true ,
				},
					new Object[] {
										"Very Light",
										"2", true ,
					},
						new Object[] {
											"Dark Strong",
											"16", false ,
						},
		};
		list.add(f);
	}
	
    /**
     * Registers a scratch overlay with eight controls: angle, angle variation, a count in
     * [1;10000], length, colour, seed, opacity and an operation from PIXEL_OPERATION_LIST. Every
     * row uses seed 0, so a given row always asks for the same seed. "Spiderweb" uses count 10000,
     * the maximum, with operation 19, Alpha, and "Horizontal" uses 16, Exchange.
     */
    protected static void addScratch(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Scratch", "scratch", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterScratch);
		f.properties = new FilterProperty[] {
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_replay_black_24dp), // angle [0;360]
				new FilterProperty("angle variation", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_rotate_left_black_24dp), // [0;1]
				new FilterProperty("count", FilterProperty.Type.INT, 1, 10000, R.drawable.ic_grain_black_24dp), // count [1;10000]
				new FilterProperty("length", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_size_black_24dp), // length [0;1]
				new FilterProperty("color", FilterProperty.Type.COLOR),
				new FilterProperty("seed", FilterProperty.Type.INT, 0, 1000), // seed [0;1000]
				new FilterProperty("opacity", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_visibility_black_24dp), // opacity [0;1]
				new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp),
		};
		// Rows vary count and length to size the confetti: "Small Confetty" 500 and 0.02,
		// "Confetty" 1000 and 0.10, "Large Confetty" 2000 and 0.20.
		f.presets = new Object[][] {
				new Object[] {
					"Confetty",
					"0",  "1.0", "1000" , "0.10" , "-65536", "0","1.0", 2,
				},
				new Object[] {
						"Small Confetty",
						"0",  "1.0", "500" , "0.02" , "-65536", "0","1.0", 2,
					},
				new Object[] {
						"Large Confetty",
						"0",  "1.0", "2000" , "0.20" , "-65536", "0","1.0", 2,
				},
				new Object[] {
						"Blue Confetty",
						"0",  "1.0", "1000" , "0.10" , "-16776961" , "0","1.0", 2,
				},
				new Object[] {
						"Green Confetty",
						"0",  "1.0", "1000" , "0.10" , "-16742400" , "0","1.0", 2,
				},
				new Object[] {
						"Scratches",
						"90",  "0.1", "100" , "0.30" , "-65536" , "0","1.0", 13,
				},
				new Object[] {
						"Cobweb",
						"90",  "0.1", "100" , "1.00" , "-12303292" , "0","0.7", 5,
				},
				new Object[] {
						"Horizontal",
						"0",  "0.1", "100" , "0.30" , "-7062505" , "0","1.0", 16,  
				},
				new Object[] {
						"Lines",
						"90",  "0.1", "100" , "0.30" , "-7829368" , "0","1.0", 1,
				},
				new Object[] {
						"Spiderweb",
						"0",  "1.0", "10000" , "0.10" , "-1" , "0","1.0", 19,
				},
		};
	    list.add(f);
    }
    
    
	/**
	 * Registers error-diffusion dithering: two booleans, serpentine and colour dither, then levels
	 * in [2;20]. Rows start with the two Boolean values, so "Giffy" is false, true, "3" and "Old
	 * Dither" is true, false, "3".
	 */
	protected static void addDiffusion(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Diffusion", "diffusion", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterDiffusion);
		f.properties = new FilterProperty[] {
				new FilterProperty("serpentine", FilterProperty.Type.BOOL, R.drawable.ic_brush_black_24dp), // alternates left-right scanning direction
				new FilterProperty("color dither", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp), // dither colors and not gray scale
				new FilterProperty("levels", FilterProperty.Type.INT, 2, 20), // [2;20]
		};
		f.presets = new Object[][] {
				new Object[] {
						"Soft Giffy", // Title
						false, true, "6",
					},
				new Object[] {
						"Soft Dither", // Title
						true, false, "6",
					},
				new Object[] {
						"Scatter", // Title
						true, true, "8",
					},
				new Object[] {
						"Disperse", // Title
						true, true, "12",
					},
				new Object[] {
						"Giffy", // Title
						false, true, "3",
					},
				new Object[] {
						"Old Dither", // Title
						true, false, "3",
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers embossing with TYPE_NOZOOM: azimuth and elevation in degrees, a height in [0;10]
	 * and an emboss flag. Every row uses azimuth 135; the rows differ in elevation from 0 ("Dark
	 * Drawing") to 135 ("Inset") and in height from 5.0 to 10.0.
	 */
	protected static void addEmboss(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Emboss", "emboss", TYPE_NOZOOM,category, SPEED_FAST);
		f.title = r.getString(R.string.filterEmboss);
		f.properties = new FilterProperty[] {
				new FilterProperty("azimuth", FilterProperty.Type.ANGLE, 0, 360), // azimuth [0;360]
				new FilterProperty("elevation", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_brightness_4_black_24dp), // elevation [0;360]
				new FilterProperty("height", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_size_black_24dp), // height [0;10]
				new FilterProperty("emboss", FilterProperty.Type.BOOL, R.drawable.ic_palette_black_24dp), // emboss
		};
		f.presets = new Object[][] {
				new Object[] {
					"Hard Overdraw", // Title
					"135", "45", "10.0", true,
				},
				new Object[] {
						"Stamp", // Title
						"135", "45", "5.0", false,
					},
				new Object[] {
						"Drawing", // Title
						"135", "90", "5.0", false,
					},
				new Object[] {
						"Colored Emboss", // Title
						"135", "35", "5.0", true,
					},
				new Object[] {
						"Dark Drawing", // Title
						"135", "0", "7.5", false,
					},
				new Object[] {
						"Overdraw", // Title
						"135", "45", "5.0", true,
					},
				new Object[] {
						"Inset", // Title
						"135", "135", "5.0", false,
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers a bump filter with a single amount of type GEOM_PERC in [0.1;50]; "Ghost" sits at
	 * the 50 maximum and "Light" at 0.5.
	 */
	protected static void addBump(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Bump", "bump", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterBump);
		f.properties = new FilterProperty[] {
				new FilterProperty("amount", FilterProperty.Type.GEOM_PERC, 0.1, 50, R.drawable.ic_corner_black_24dp), // amount [0.1;50]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Drawing",
					"10.0",
				},
				new Object[] {
						"Light",
						"0.5",
					},
				new Object[] {
						"Outline",
						"2.0",
					},
				new Object[] {
						"Soft",
						"1.0",
					},
				new Object[] {
						"Ghost",
						"50.0",
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers a two-colour threshold with a level in [0;1] and light and dark colours. Rows give
	 * threshold, light colour, dark colour; "Medium", "Light" and "Heavy" share the same two
	 * colours and differ only in threshold, 0.50, 0.25 and 0.75.
	 */
	protected static void addThreshold(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Threshold", "threshold", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterThreshold);
		f.properties = new FilterProperty[] {
				new FilterProperty("threshold", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_6_black_24dp), // threshold [0;1]
				new FilterProperty("light color", FilterProperty.Type.COLOR), // light color
				new FilterProperty("dark color", FilterProperty.Type.COLOR), // dark color
		};
		f.presets = new Object[][] {
				new Object[] {
					"Noir Rouge",
					"0.40", "-65536" , "-16777216",
				},
				new Object[] {
						"Medium",
						"0.50", "-1", "-16777216",
					},
				new Object[] {
						"Postmodernism",
						"0.50", "-256", "-2874918",
					},
				new Object[] {
						"Dark Rouge",
						"0.25", "-65536", "-16777216",
					},
				new Object[] {
						"Light Rouge",
						"0.65", "-65536", "-16777216",
					},
				new Object[] {
						"Impressionism",
						"0.40", "-1", "-1474432",
					},
				new Object[] {
						"Light",
						"0.25", "-1", "-16777216",
				},
				new Object[] {
						"Ether",
						"0.50", "-13421773", "-1444609",
				},
				new Object[] {
						"Heavy",
						"0.75", "-1", "-16777216",
				},
				new Object[] {
						"Old",
						"0.60", "-1565", "-10605806",
				},

		};
		list.add(f);
	}
	
	/**
	 * Registers a colour mask with a single colour control; each preset row supplies just that
	 * colour as a signed decimal string.
	 */
	protected static void addMask(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Mask", "mask", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterMask);
		f.properties = new FilterProperty[] {
				new FilterProperty("mask", FilterProperty.Type.COLOR), // mask
		};
		f.presets = new Object[][] {
				new Object[] {
					"Midday Sun",
					"-256"
				},
				new Object[] {
						"Warm",
						"-1381730"
					},
				new Object[] {
						"Tropics",
						"-3409415"
					},
				
				new Object[] {
						"Sapphire",
						"-7829368"
					},
				new Object[] {
						"Bloody Mary",
						"-3253168"
					},
				new Object[] {
						"Vintage Mary",
						"-3253168"
					},
				new Object[] {
						"Gloomy",
						"-7829368"
					},
		};
		list.add(f);
	}
	

	/**
	 * Registers an oil-paint effect with TYPE_NOZOOM: a range in [0;10] and levels in [1;256]. The
	 * rows combine ranges 1, 3, 6 and 10 with levels 3 or 200, so "Thickest" is 10 and 200 while
	 * "Thickest Soft" is 10 and 3.
	 */
	protected static void addOil(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Oil", "oil", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterOil);
		f.properties = new FilterProperty[] {
				new FilterProperty("range", FilterProperty.Type.INT, 0, 10, R.drawable.ic_size_black_24dp), // range [0;10]
				new FilterProperty("levels", FilterProperty.Type.INT, 1, 256, R.drawable.ic_blur_black_24dp), // levels [1;256]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Thickest Soft",
					"10",  "3",
				},
				new Object[] {
						"Soft",
						"1",  "3",
				},
				new Object[] {
						"Hard",
						"3",  "200",
				},
			    new Object[] {
						"Oily",
						"3",  "3",
				},
				new Object[] {
						"Thick",
						"6",  "200",
				},
				new Object[] {
						"Thicker Soft",
						"6",  "3",
				},
				new Object[] {
						"Thickest",
						"10",  "200",
				},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers a chrome effect with amount in [0;1] and exposure in [0;20]; "Outline" puts both
	 * at their maxima, 1.0 and 20, and "Platinum" is the lightest at 0.3 and 1.
	 */
	protected static void addChrome(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Chrome", "chrome", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterChrome);
		f.properties = new FilterProperty[] {
				new FilterProperty("amount", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_6_black_24dp), // amount [0;1]
				new FilterProperty("exposure", FilterProperty.Type.PERC, 0, 20, R.drawable.ic_wb_sunny_black_24dp), // exposure [0;20]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Strong",
					"0.8", "6"
				},
				new Object[] {
						"Soft",
						"0.6", "6"
					},
				new Object[] {
						"Stone",
						"0.7", "5"
					},
				new Object[] {
						"Outline",
						"1.0", "20"
					},
				new Object[] {
						"Platinum",
						"0.3", "1"
					},
				new Object[] {
						"Weak",
						"0.5", "6"
					},
		};
		list.add(f);
	}

	/**
	 * Registers gain and bias, both in [0;1]; rows give gain then bias, so "Stamp" is 0.01 and
	 * 0.50 and "Depths" is 0.90 and 0.10.
	 */
	protected static void addGain(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Gain", "gain", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterGain);
		f.properties = new FilterProperty[] {
				new FilterProperty("gain", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_6_black_24dp), // gain [0;1]
				new FilterProperty("bias", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_wb_sunny_black_24dp), // bias [0;1]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Darken",
					"0.05", "0.05",
				},
				new Object[] {
						"Somber",
						"0.80", "0.20",
					},
				new Object[] {
						"Light Shadow",
						"0.50", "0.25",
					},
				new Object[] {
						"Stamp",
						"0.01", "0.50",
					},
				new Object[] {
						"Depths",
						"0.90", "0.10",
					},
		};
		
		list.add(f);
	}
	
	
	/**
	 * Registers colour quantization with a colour count in [0;256] and dither and serpentine
	 * flags. "True Color" is the only row with dither true and serpentine false, at 2 colours; the
	 * others disable dither and range from 0 to 130 colours.
	 */
	protected static void addQuantize(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Quantize", "quantize", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterQuantize);
		f.properties = new FilterProperty[] {
				new FilterProperty("number of colors", FilterProperty.Type.INT, 0, 256), // number of colors [0;256]
				new FilterProperty("dither", FilterProperty.Type.BOOL, R.drawable.ic_blur_black_24dp), // dither
				new FilterProperty("serpentine", FilterProperty.Type.BOOL, R.drawable.ic_blur_circular_black_24dp),
		};
		f.presets = new Object[][] {
				new Object[] {
					"Worn",
					"80", false, true
				},
				new Object[] {
						"True Color",
						"2", true, false
					},
				new Object[] {
						"Shabby",
						"130", false, true
					},
				new Object[] {
						"Epoch",
						"30", false, true
					},
				new Object[] {
						"Classic",
						"0", false, true
					},
				new Object[] {
						"Hard Giffy",
						"0", false, true
					},
		};
		list.add(f);
	}
	
	
	 /**
	  * Registers pixel diffusion with TYPE_NOZOOM and one scale in [0;10]; the rows step 4, 6, 8,
	  * 10, with "Very Strong" at the maximum.
	  */
	 protected static void addDiffuse(List<Filter> list, int category, Resources r) {
			Filter f = new Filter("Diffuse", "diffuse", TYPE_NOZOOM, category, SPEED_FAST);
			f.title = r.getString(R.string.filterDiffuse);
			f.properties = new FilterProperty[] {
					new FilterProperty("scale", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_camera_black_24dp), // scale [0;10]
			};
			f.presets = new Object[][] {
					new Object[] {
						"Soft",
						"4"
					},
					new Object[] {
							"Medium",
							"6"
						},
					new Object[] {
							"Strong",
							"8"
						},
					new Object[] {
							"Very Strong",
							"10"
						},
			};
		list.add(f);
	}
		
	
	/**
	 * Registers difference-of-gaussians edges with TYPE_NOZOOM and SPEED_SLOW: two radii in [0;10]
	 * and normalize and invert flags, both true in every row. Radius 1 stays at 0.1, 0.3 or 1.0
	 * while radius 2 steps through 0.10, 0.25, 0.50 and 1.00.
	 */
	protected static void addDoG(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("DoG", "dog", TYPE_NOZOOM, category, SPEED_SLOW);
		f.title = r.getString(R.string.filterDoG);
		f.properties = new FilterProperty[] {
				new FilterProperty("radius 1", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_edit_black_24dp), // radius 1 [0;10]
				new FilterProperty("radius 2", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_edit_black_24dp), // radius 2 [0;10]
				new FilterProperty("normalize", FilterProperty.Type.BOOL), // normalize
				new FilterProperty("invert", FilterProperty.Type.BOOL,  R.drawable.ic_invert_colors_black_24dp),
		};
		f.presets = new Object[][] {
				new Object[] {
					"Soft Thin",
					"0.1", "0.10", true, true
				},
				new Object[] {
						"Soft Medium",
						"0.1", "0.25", true, true
					},
				new Object[] {
						"Soft Strong",
						"0.1", "0.50", true, true
					},
				new Object[] {
						"Soft Max",
						"0.1", "1.00", true, true
					},
				new Object[] {
						"Medium Thin",
						"0.3", "0.10", true, true
					},
				new Object[] {
						"Medium Medium",
						"0.3", "0.25", true, true
					},
				new Object[] {
						"Medium Max",
						"0.3", "1.00", true, true
					},
				new Object[] {
						"Thick Max",
						"1.0", "1.00", true, true
					},
		};
		list.add(f);
	}
		
	
	/**
	 * Registers posterization with an INT level count in [1;20]; the rows run 2, 4, 6, 8, 10 from
	 * "Very Limited" to "Very Free".
	 */
	protected static void addPosterize(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Posterize", "posterize", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterPosterize);
		f.properties = new FilterProperty[] {
				new FilterProperty("number of levels", FilterProperty.Type.INT, 1, 20, R.drawable.ic_palette_black_24dp), // number of levels [1;20]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Very Limited",
					"2"
				},
				new Object[] {
							"Limited",
							"4"
					},
				new Object[] {
							"Medium",
							"6"
					},
				new Object[] {
							"Free",
							"8"
					},
				new Object[] {
							"Very Free",
							"10"
					},
		};
		list.add(f);
	}
		
	
	/**
	 * Registers smearing with TYPE_NOZOOM and six controls starting with a LIST of shapes. The
	 * first slot of each row is an Integer position into "Crosses,Lines,Circles,Squares": "Tears"
	 * uses 2, Circles, "Spikes" 0, Crosses, "Magnetize" 3, Squares, and "Cross Wind" 1, Lines,
	 * which is also the only row with a non-zero angle, 45.
	 */
	protected static void addSmear(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Smear", "smear", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterSmear);
		f.properties = new FilterProperty[] {
				new FilterProperty("shape", FilterProperty.Type.LIST, "Crosses,Lines,Circles,Squares", R.drawable.ic_brush_black_24dp), // 0 1 2 3
				new FilterProperty("distance", FilterProperty.Type.PIXELS, 1, 30, R.drawable.ic_size_black_24dp), // [1;30]
				new FilterProperty("density", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_grain_black_24dp), // [0;1]
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360), // [0;360]
				new FilterProperty("mix", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_6_black_24dp),
				new FilterProperty("background", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp),
		};
		f.presets = new Object[][] { // shape   distance   density   angle   mix   background
				new Object[] {
					"Tears",
					2, "6", "0.10", "0", "0.5", true
				},
				new Object[] {
						"Spikes",
						0, "20", "0.35", "0", "0.6", true
					},
				new Object[] {
						"Smudge",
						2, "10", "0.01", "0", "0.5", false
					},
				new Object[] {
						"Magnetize",
						3, "15", "0.25", "0", "0.7", true
					},
				new Object[] {
						"Cross Wind",
						1, "20", "0.30", "45", "0.4", false
					},
				new Object[] {
						"Confetty",
						2, "20", "0.10", "0", "0.5", false
					},
				new Object[] {
						"Raindrops",
						2, "20", "0.01", "0", "0.3", false
					},
				new Object[] {
						"Distort",
						1, "15", "0.20", "0", "0.7", true
					},
				new Object[] {
						"Squares Smear",
						3, "6", "0.10", "0", "0.5", false
					},
				new Object[] {
						"Digitize",
						3, "20", "0.01", "0", "0.6", false
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers a high-pass filter with a radius in [1;50] pixels; the rows span 2 ("Very Soft")
	 * to 50 ("Very Strong"), with "Normal" at 10 listed first as the default.
	 */
	protected static void addHighPass(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("HighPass", "highpass", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterHighPass);
		f.properties = new FilterProperty[] {
				new FilterProperty("radius", FilterProperty.Type.PIXELS, 1, 50, R.drawable.ic_corner_black_24dp) // [1;50]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Normal",
					"10"
				},
				new Object[] {
						"Soft",
						"5"
					},
				new Object[] {
						"Strong",
						"20"
					},
				new Object[] {
						"Very Soft",
						"2"
					},
				new Object[] {
						"Very Strong",
						"50"
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers a quilt pattern with TYPE_FITALL: an iteration count of type GEOM_PERC in
	 * [1;1000000], four coefficients a to d in [-1;1], an INT k in [-10;10] and an operation. The
	 * coefficient strings carry explicit signs such as "+0.86". "Waves" uses 1000000 iterations,
	 * the maximum, and "Urban" is the only row with k 1.
	 */
	protected static void addQuilt(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Quilt", "quilt", TYPE_FITALL, category, SPEED_FAST);
		f.title = r.getString(R.string.filterQuilt);
		f.properties = new FilterProperty[] {
				new FilterProperty("iterations", FilterProperty.Type.GEOM_PERC, 1, 1000000),
				new FilterProperty("a", FilterProperty.Type.PERC,-1, 1),
				new FilterProperty("b", FilterProperty.Type.PERC,-1, 1),
				new FilterProperty("c", FilterProperty.Type.PERC, -1, 1),
				new FilterProperty("d", FilterProperty.Type.PERC, -1, 1),
				new FilterProperty("k", FilterProperty.Type.INT, -10, 10),
				new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp),
		};
		// The last slot selects from PIXEL_OPERATION_LIST: 4 is Add for most rows, while "Sim"
		// uses 8, Hue, "Overlay" 12, Screen, and "Frame" 5, Substract.
		f.presets = new Object[][] {
				new Object[] {
					"Courtains",
					"10000", "-0.50", "+0.86", "+0.10", "+0.00", "0", 4,
				},
				new Object[] {
					"Waves",
					"1000000", "-0.16", "+0.86", "+0.10", "+0.00", "0", 4
				},
				new Object[] {
				"Aura",
				"65000", "+0.38",	"+0.00",  "+0.10", "+0.00", "0", 4,
				},
					new Object[] {
							"Old",
							"45000", "-0.50",	"-1.00",  "+0.10",  "+0.00", "0", 4
						},
					new Object[] {
							"Old Picture",
							"65000", "+0.50",	"-1.00",  "+0.10",  "+0.00", "0", 4
						},
					new Object[] {
							"Tender",
							"10000", "+0.50",	"-0.50",  "+0.50",  "+1.00", "0", 4
						},
					new Object[] {
							"Sim",
							"12000", "+0.50",	"-0.50",  "-0.50",  "+0.50", "0", 8
						},
					new Object[] {
							"Overlay",
							"12000", "+0.20",	"-0.80",  "+0.60",  "-0.10", "0", 12
					},
					new Object[] {
							"Frame",
							"10000", "-0.80",	"+0.00",  "+0.00",  "+0.00", "0", 5
					},
					new Object[] {
							"Urban",
							"10000", "-0.10",	"+0.50",  "+0.50",  "-1.00", "1", 4
				},
		};
		
		list.add(f);
	}
	
	
	/**
	 * Registers a gradient overlay with TYPE_FITALL and SPEED_INSTANT: two colours, a LIST shape,
	 * an angle, a repeat flag, a LIST interpolation, a start point and a paint mode. "Old Photo"
	 * uses shape 2, Radial, with paint mode 2, Min, while the other rows paint with 14, Overlay;
	 * "Vintage" uses shape 4, Biconical, and interpolation 3, Smooth.
	 */
	protected static void addGradient(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Gradient", "gradient", TYPE_FITALL, category, SPEED_INSTANT);
		f.title = r.getString(R.string.filterGradient);
		f.properties = new FilterProperty[] {
				new FilterProperty("color 1", FilterProperty.Type.COLOR), 
				new FilterProperty("color 2", FilterProperty.Type.COLOR), 
				new FilterProperty("type", FilterProperty.Type.LIST, "Linear,Bilinear,Radial,Conical,Biconical,Square"),
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360), // angle
				new FilterProperty("repeat", FilterProperty.Type.BOOL, R.drawable.ic_repeat_black_24dp), // repeat
				new FilterProperty("interpolation", FilterProperty.Type.LIST, "Linear,Circle up,Circle down,Smooth"),
				new FilterProperty("start x", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp),  
				new FilterProperty("start y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp), 
				new FilterProperty("paint mode", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp),
		};
		f.presets = new Object[][] {
				new Object[] {
					"Old Photo",
					"-1", "-11652342", 2, "90", false, 0, "0.50",  "0.50", 2, 
				},
				new Object[] {
					"Worn",
					"-1", "-16777216", 0, "90", false, 0, "0.00",  "0.00", 14, 
				},
				new Object[] {
					"Light",
					"-1", "-16777216", 2, "90", false, 0, "0.75",  "0.25", 14, 
				},
				new Object[] {
					"Vintage",
					"-1260432", "-15922941", 4, "45", false, 3, "0.50",  "0.75", 14, 
				},
				new Object[] {
					"Horizon",
					"-16777216", "-1", 1, "90", false, 0, "0.00",  "0.00", 14, 
				},
		};
		list.add(f);
	}
	
	/**
	 * Registers plasma with TYPE_NOZOOM and SPEED_SLOW: turbulence in [0;10], scaling in [1;10],
	 * two flags, a seed in [0;1000] and an operation. Every row uses seed 567 except "Colorize",
	 * which uses 789; the operation ends each row, with 8 Hue, 11 Color, 16 Exchange, 9 Saturation
	 * or 10 Value.
	 */
	protected static void addPlasma(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Plasma", "plasma", TYPE_NOZOOM, category, SPEED_SLOW);
		f.title = r.getString(R.string.filterPlasma);
		f.properties = new FilterProperty[] {
				new FilterProperty("turbulence", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_leak_add_black_24dp), // turbulence [0;10]
				new FilterProperty("scaling", FilterProperty.Type.PERC, 1, 10, R.drawable.ic_size_black_24dp), // scaling [1;10]
				new FilterProperty("use color map", FilterProperty.Type.BOOL, 10, R.drawable.ic_palette_black_24dp), // use color map [yes, no]
				new FilterProperty("use image colors", FilterProperty.Type.BOOL, 10, R.drawable.ic_colorize_black_24dp), // use image colors [yes, no]
				new FilterProperty("seed", FilterProperty.Type.INT, 0, 1000), // seed
				new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp), // operation
		};
		f.presets = new Object[][] {
				new Object[] {
					"Turbulent", // Title
					"10", "1", false, false, "567", 8, 
				},
				new Object[] {
					"Rainbow", // Title
					"1", "1", false, false, "567" , 8, 
				},
				new Object[] {
					"Colorize", // Title
					"5", "1", false, false, "789", 8
				},
				new Object[] {
					"Rainbow Splash", // Title
					"10", "10", false, true, "567" , 11, 
				},
				new Object[] {
					"Radiation", // Title
					"3", "10", false, true, "567" , 16, 
				},
				new Object[] {
					"Smudge", // Title
					"10", "10", false, true, "567" , 9, 
				},
				new Object[] {
					"Irradiation", // Title
					"10", "10", false, true, "567" , 10, 
				},
		};
		list.add(f);
	}
	
	/**
	 * Registers a woven pattern with gaps and widths in [0;500] pixels, three flags and start and
	 * end colours. "Huge" uses thread widths 300 with image colours, and "Grid" uses gaps of 96,
	 * widths of 48, all three flags false and the same value for both colours.
	 */
	protected static void addWeave(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Weave", "weave", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterWeave);
		f.properties = new FilterProperty[] {
				new FilterProperty("x gap", FilterProperty.Type.PIXELS, 0, 500, R.drawable.ic_swap_horiz_black_24dp), // x gap
				new FilterProperty("y gap", FilterProperty.Type.PIXELS, 0, 500, R.drawable.ic_swap_vert_black_24dp), // y gap
				new FilterProperty("x width", FilterProperty.Type.PIXELS, 0, 500, R.drawable.ic_swap_horiz_black_24dp), // x width
				new FilterProperty("y width", FilterProperty.Type.PIXELS, 0, 500, R.drawable.ic_swap_vert_black_24dp), // y width
				new FilterProperty("use image colors", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp), // use image colors
				new FilterProperty("round threads", FilterProperty.Type.BOOL, R.drawable.ic_corner_black_24dp), // round threads
				new FilterProperty("shade crossings", FilterProperty.Type.BOOL, R.drawable.ic_corner_black_24dp), // shade crossings
				new FilterProperty("start color", FilterProperty.Type.COLOR), // start color
				new FilterProperty("end color", FilterProperty.Type.COLOR), // end color
		};
		// Slot order is x gap, y gap, x width, y width, use image colours, round threads, shade
		// crossings, start colour, end colour; only the two "Weaved" rows turn use image colours
		// off.
		f.presets = new Object[][] {
				new Object[] {
					"Weaved Wool",
					"48", "48", "48", "48", false, true, true, "-16", "-1045",
				},
				new Object[] {
						"Huge",
						"50", "50", "300", "300", true, false, true, "-1", "-16777216",
					},
				new Object[] {
					"Large",
					"24", "24", "64", "64", true, false, true, "-32640", "-8355585",
				},
				new Object[] {
						"Knit",
						"8", "8", "20", "20", true, false, true, "-32640", "-8355585",
					},
			    new Object[] {
						"Medium",
						"12", "12", "32", "32", true, false, true, "-32640", "-8355585",
					},
				new Object[] {
						"Large Spaced",
						"64", "64", "64", "64", true, false, true, "-32640", "-8355585",
					},
				new Object[] {
						"Weaved Wood",
						"48", "48", "48", "48", false, false, true, "-265280", "-1189998",
					},
			    new Object[] {
						"Grid",
						"96", "96", "48", "48", false, false, false, "-1", "-1",
					},
	   };
		list.add(f);
	}
	
	/**
	 * Registers a wood texture with nine controls: rings, a scale in [0;500], a stretch of type
	 * GEOM_PERC in [0.05;20], an angle, a turbulence in [-1;5], fibres, an operation and two
	 * colours. "Psychedelic" and "Liquid" differ only in operation, 14 Overlay versus 13 Average,
	 * and "Myst" uses 3, Max.
	 */
	protected static void addWood(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Wood", "wood", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterWood);
		f.properties = new FilterProperty[] {
				new FilterProperty("rings", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_grain_black_24dp), // rings [0;1]
				new FilterProperty("scale", FilterProperty.Type.PERC, 0, 500, R.drawable.ic_size_black_24dp), // scale [0;500]
				new FilterProperty("stretch", FilterProperty.Type.GEOM_PERC, 0.05f, 20), // stretch [0.05;20]
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360), // angle
				new FilterProperty("turbulence", FilterProperty.Type.PERC, -1, 5, R.drawable.ic_leak_add_black_24dp), // turbulence [-1;5]
				new FilterProperty("fibres", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_grain_black_24dp), // fibres [0;1]
				new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp), // operation
				new FilterProperty("start color", FilterProperty.Type.COLOR), // start color
				new FilterProperty("end color", FilterProperty.Type.COLOR), // end color
		};
		f.presets = new Object[][] {
				new Object[] {
					"Woody",
					"0.50",  "200" , "10", "90", "0", "0.5", 13, "-1719148", "-6784175",
				},
				new Object[] {
						"Myst",
						"0.16",  "350" , "7", "80", "0", "0.0", 3, "-1427832833", "-16777216",
					},
				new Object[] {
						"Trunk",
						"0.30",  "500" , "2", "90", "0", "0.5", 13, "-1719148", "-6784175",
				    },
				new Object[] {
						"Plasma",
						"0.10",  "250" , "1", "90", "0", "0.5", 14, "-594551", "-2005981",
				    },
				new Object[] {
					"Psychedelic",
					"0.10",  "250" , "1", "90", "0", "0.5", 14, "-1719148", "-6784175",
				},
				new Object[] {
						"Liquid",
						"0.10",  "250" , "1", "90", "0", "0.5", 13, "-1719148", "-6784175",
					},
			};
			list.add(f);
	}
	
	/**
	 * Registers a marble texture with scale in [0;128], stretch of type GEOM_PERC in [0.1;10],
	 * angle, turbulence in [0;5] and a turbulence factor in [0;1]. "Large Turbulent" is the only
	 * row that turns the angle to 90 and raises the factor to 1.0.
	 */
	protected static void addMarbleTex(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("MarbleTex", "marbletex", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterMarbleTex);
		f.properties = new FilterProperty[] {
				new FilterProperty("scale", FilterProperty.Type.PERC, 0, 128, R.drawable.ic_size_black_24dp), // scale [0;128]
				new FilterProperty("stretch", FilterProperty.Type.GEOM_PERC, 0.1f, 10, R.drawable.ic_format_line_spacing_black_24dp),
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360), // angle
				new FilterProperty("turbulence", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_leak_add_black_24dp), // turbulence [0;5]
				new FilterProperty("turbulence factor", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_looks_black_24dp), // [0;1]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Turbulent",
					"80",  "1" , "0", "5", "0.3",   
				},
				new Object[] {
						"Bumpy",
						"32", "1" , "0", "1", "0.5",   
				    },
				new Object[] {
						"Wall",
						"128", "1" , "0", "5", "0.3",   
					},
					new Object[] {
						"Large Turbulent",
						"128", "1" , "90", "5", "1.0",   
					},
				new Object[] {
						"Mozaic",
						"25", "1" , "0", "5", "0.3",   
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers noise with TYPE_NOZOOM: an INT amount in [0;100], a LIST distribution, a
	 * monochrome flag and a density. The three snow rows share amount 100, distribution 0
	 * (Gaussian) and monochrome true and differ only in density, 0.15, 0.45 and 0.75.
	 */
	protected static void addNoise(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Noise", "noise", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterNoise);
		f.properties = new FilterProperty[] {
				new FilterProperty("amount", FilterProperty.Type.INT, 0, 100, R.drawable.ic_grain_black_24dp), // amount [0;100]
				new FilterProperty("distribution", FilterProperty.Type.LIST, "Gaussian,Uniform"), // 0, 1
				new FilterProperty("monochrome", FilterProperty.Type.BOOL, R.drawable.ic_palette_black_24dp), // monochrome
				new FilterProperty("density", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_grain_black_24dp),
		};
		f.presets = new Object[][] {
			new Object[] {
				"Medium Snow",
				"100",  0  , true, "0.45",  
			},
			new Object[] {
					"Gaussian",
					"50",  0  , false, "1.00",  
			 },
			new Object[] {
					"Light Snow",
					"100",  0  , true, "0.15",  
		    },
			new Object[] {
					"Noisy",
					"25",  1  , false, "1.00",  
				},
			new Object[] {
					"Extreme",
					"100",  1  , false, "1.00",  
			    },
			new Object[] {
					"Heavy",
					"75",  1  , false, "1.00",  
			    },
			new Object[] {
					"Medium",
				"50",  1  , false, "1.00",  
			    },
			new Object[] {
					"Heavy Snow",
					"100",  0  , true, "0.75",  
			    },
		};
		list.add(f);
	}
	

	 /**
	  * Registers a texture overlay whose operation comes second, after an INT amount in [0;10],
	  * followed by scale, stretch, angle, turbulence and two colours. "Fog" blends with 13,
	  * Average, "Heat Vision" with 8, Hue, and the snow rows with 3, Max, or 4, Add.
	  */
	 protected static void addTexture(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Texture", "texture", TYPE_DEFAULT, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterTexture);
		 f.properties = new FilterProperty[] {
				 new FilterProperty("amount", FilterProperty.Type.INT, 0, 10, R.drawable.ic_grain_black_24dp), // amount [0;10]
				 new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp), // operation
				 new FilterProperty("scale", FilterProperty.Type.PERC, 0, 128, R.drawable.ic_size_black_24dp), // scale [0;128]
				 new FilterProperty("stretch", FilterProperty.Type.GEOM_PERC, 0.1f, 10),
				 new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360), // angle
				 new FilterProperty("turbulence", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_blur_black_24dp), // turbulence [0;10]
				 new FilterProperty("start color", FilterProperty.Type.COLOR), // start color
				 new FilterProperty("end color", FilterProperty.Type.COLOR), // end color
		 };
		 f.presets = new Object[][] {
			 new Object[] {
				 "Light Snow",
				"3", 3  , "13", "1.0", "0", "1", "-1", "-16777216",
			 },
			 new Object[] {
					 "Heavy Snow",
				"3", 4  , "18", "1.0", "0", "1", "-1", "-16777216",
			  },
			 new Object[] {
					 "Myst",
					"1", 3  , "128", "0.2", "0", "1", "-16777216", "-1",
			   },
			 new Object[] {
					 "Fog",
					"1", 13  , "32", "1.0", "0", "1", "-1", "-16777216",
			  },
			 new Object[] {
					 "Aura Vision",
					"2", 11 , "32", "1.0", "0", "1", "-1895147", "-1",
			  },
			 new Object[] {
					 "Ghost Myst",
					"2", 12 , "128", "3.0", "0", "1", "-16777216", "-4129025",
			  },
			 new Object[] {
					 "Heat Vision",
					"1", 8 , "12", "1.0", "0", "1", "-65536", "-16777216",
			  },
		};
		list.add(f);
	}
	 
	 /**
	  * Registers a colour halftone with a dot radius in [0;10] and three screen angles, each
	  * control tinted by its own parsed colour. Every row uses angles 108, 162 and 90 and changes
	  * only the dot radius, from 2 ("Tiny Dots") to 10 ("Huge Dots").
	  */
	 protected static void addColorHalftone(List<Filter> list, int category, Resources r) {
			Filter f = new Filter("ColorHalftone", "colorhalftone", TYPE_NOZOOM, category, SPEED_FAST);
			f.title = r.getString(R.string.filterColorHalftone);
			f.properties = new FilterProperty[] {
					new FilterProperty("dot radius", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_size_black_24dp), // dot radius [0;10]
					new FilterProperty("cyan angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_replay_black_24dp, Color.parseColor("#00BCD4")), // cyan angle [0;360]
					new FilterProperty("magenta angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_replay_black_24dp, Color.parseColor("#9C27B0")), // magenta angle [0;360]
					new FilterProperty("yellow angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_replay_black_24dp, Color.parseColor("#FFEB3B")), // yellow angle [0;360]
			};
			f.presets = new Object[][] {
				new Object[] {
					"Large Dots",
					"7",  "108", "162", "90",
				},
				new Object[] {
						"Tiny Dots",
						"2",  "108", "162", "90",
				 },
				new Object[] {
						"Small Dots",
						"3",  "108", "162", "90",
				},
				new Object[] {
						"Huge Dots",
						"10",  "108", "162", "90",
				},
				new Object[] {
						"Medium Dots",
						"4",  "108", "162", "90",
				},
			};
			list.add(f);
		}
	
	/**
	 * Registers pointillism with a dot scale in [1;100] pixels, an edge thickness, a fade flag, an
	 * edge colour and a fuzziness. Rows use dot scales 16, 32 or 64; "Fuzzy Hive" is the only row
	 * with a different edge colour from the others.
	 */
	protected static void addPointillize(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Pointillize", "pointillize", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterPointillize);
		f.properties = new FilterProperty[] {
				new FilterProperty("dot scale", FilterProperty.Type.PIXELS, 1, 100, R.drawable.ic_size_black_24dp), // dot scale [1;100]
				new FilterProperty("edge thickness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_blur_circular_black_24dp), // [0;1]
				new FilterProperty("fade edges", FilterProperty.Type.BOOL, R.drawable.ic_corner_black_24dp), // fade edges
				new FilterProperty("edge color", FilterProperty.Type.COLOR, R.drawable.ic_corner_black_24dp), // edge color
				new FilterProperty("fuzziness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_format_line_spacing_black_24dp), // [0;1]
		};
		f.presets = new Object[][] {
			new Object[] {
				"Splashy",
				"32",  "0.0", true, "-16777216", "1.0",
			},
			new Object[] {
					"Speckled",
					"16",  "0.4", true, "-16777216", "1.0",
			 },
			new Object[] {
					"Splattered",
					"64",  "0.2", true, "-16777216", "1.0",
			},
			new Object[] {
					"Spotty",
					"32",  "0.4", false, "-16777216", "0.1",
			},
			new Object[] {
					"Small Dots",
					"16",  "0.2", false, "-16777216", "0.1",
		    },
			new Object[] {
					"Fuzzy Hive",
					"32",  "0.0", false, "-1", "1.0",
			},
			new Object[] {
					"Large Dots",
					"64",  "0.5", false, "-16777216", "0.1",
		    },
		};
		list.add(f);
	}


	/**
	 * Registers pixel blocks with a block size in [2;200] pixels; rows run 100, 50, 20, 10, 5 from
	 * "Huge" to "Tiny".
	 */
	protected static void addBlock(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Block", "block", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterBlock);
		f.properties = new FilterProperty[] {
				new FilterProperty("block size", FilterProperty.Type.PIXELS, 2, 200, R.drawable.ic_size_black_24dp), // block size [2;200]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Huge",
					"100",
				},
				new Object[] {
						"Large",
						"50",
					},
				new Object[] {
						"Medium",
						"20",
					},
				new Object[] {
						"Small",
						"10",
					},
				new Object[] {
						"Tiny",
						"5",
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers fractal noise with nine controls: basis type in [0;4], amount in [0;5], an
	 * operation, scale in [0;200], stretch of type GEOM_PERC in [0.2;5], angle, octaves in [0;5],
	 * lacunarity in [0;4] and bias in [0;2]. The operation is the third slot: "Thought" uses 6,
	 * Difference, "Latticed Glow" 4, Add, and "Camouflage Material" 14, Overlay, with bias 1.8.
	 */
	protected static void addFBM(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("FBM", "fbm", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterFBM);
		f.properties = new FilterProperty[] {
				new FilterProperty("basis type", FilterProperty.Type.PERC, 0, 4, R.drawable.ic_leak_add_black_24dp), // basis type [0;4]
				new FilterProperty("amount", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_brightness_4_black_24dp), // amount [0;5]
				new FilterProperty("operation", FilterProperty.Type.LIST, PIXEL_OPERATION_LIST, R.drawable.ic_invert_colors_black_24dp), // operation
				new FilterProperty("scale", FilterProperty.Type.PERC, 0, 200, R.drawable.ic_size_black_24dp), // scale [0;200]
				new FilterProperty("stretch", FilterProperty.Type.GEOM_PERC, 0.2f, 5), // stretch
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360), // angle
				new FilterProperty("octaves", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_size_black_24dp), // octaves [0;5]
				new FilterProperty("lacunarity", FilterProperty.Type.PERC, 0, 4, R.drawable.ic_size_black_24dp), // lacunarity [0;4]
				new FilterProperty("bias", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_brightness_6_black_24dp), // bias [0;2]
		}; 
		f.presets = new Object[][] {
				new Object[] {
					"Thought",
					"0",  "0.90", 6, "40", "1", "0", "4.00", "0.4",  "0.8",
				},
				new Object[] {
						"Dark Clouds",
						"0",  "2.00", 2, "40", "1", "0", "4.00", "0.4",  "0.5",
				    },
				new Object[] {
						"Spotted",
						"0",  "2.00", 2, "40", "1", "0", "4.00", "2.0",  "0.5",
					},
				new Object[] {
						"Latticed Glow",
						"0",  "0.75", 4, "40", "1", "0", "4.00", "0.6",  "0.3",
					},
				new Object[] {
						"High Octave",
						"0",  "2.00", 2, "40", "1", "0", "0.05", "2.0",  "0.5",
					},
				new Object[] {
						"More Flakes",
						"0",  "1.00", 2, "40", "1", "0", "4.00", "2.0",  "0.5",
					},
				new Object[] {
						"Camouflage Material",
						"0",  "1.00", 14, "40", "1", "0", "4.00", "0.5",  "1.8",
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers water ripples with a wavelength in [1;300] pixels, amplitude in [0;50], phase in
	 * [0;5], a centre and a radius in [0;2500] pixels. The "Up Ripple" rows put centre Y at 1.0
	 * with radius 800, while "Ripples" and "Splash" keep the centre at 0.5, 0.5 with radius 2000.
	 */
	protected static void addWater(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Water", "water", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterWater);
		f.properties = new FilterProperty[] {
				new FilterProperty("wavelength", FilterProperty.Type.PIXELS, 1, 300, R.drawable.ic_looks_black_24dp), // wavelength [1;300]
				new FilterProperty("amplitude", FilterProperty.Type.PERC, 0, 50, R.drawable.ic_leak_add_black_24dp), // amplitude [0;50]
				new FilterProperty("phase", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_exposure_black_24dp), // phase [0;5]
				new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp), // [0;1]
				new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp), // [0;1]
				new FilterProperty("radius", FilterProperty.Type.PIXELS, 0, 2500, R.drawable.ic_size_black_24dp), // [0;2500]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Ripples",
					"40",	"1.0",	"0.0", "0.5", "0.5", "2000",   
				},
				new Object[] {
						"Strong Up Ripple",
						"120",	"10.0",	"0.0", "0.5", "1.0", "800",   
					},
				new Object[] {
						"Splash",
						"30",	"10.0",	"0.0", "0.5", "0.5", "2000",   
					},
				new Object[] {
						"Gentle Up Ripple",
						"3",	"1.5",	"0.0", "0.5", "1.0", "800",   
					},
				new Object[] {
						"Large",
						"120",	"10.0",	"0.0", "0.5", "0.5", "800",   
					},
				new Object[] {
						"Distort",
						"240",	"4.0",	"0.0", "0.5", "0.5", "800",   
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers crystallization with TYPE_NOZOOM: edge thickness in [0;1], a fade flag and an edge
	 * colour. "Hexagons" uses the thinnest edge, 0.01, with fading on, while "8 Bit" uses 1.00,
	 * also with fading on.
	 */
	protected static void addCrystallize(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Crystallize", "crystallize", TYPE_NOZOOM, category, SPEED_FAST);
		f.title = r.getString(R.string.filterCrystallize);
		f.properties = new FilterProperty[] {
				new FilterProperty("edge thickness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_size_black_24dp), // edge thickness [0;1]
				new FilterProperty("fade edges", FilterProperty.Type.BOOL, R.drawable.ic_blur_black_24dp), // fade edges
				new FilterProperty("edge color", FilterProperty.Type.COLOR), // edge color
		};
		f.presets = new Object[][] {
			new Object[] {
				"Wax Wall",
				"0.40", false, "-16777216",
			},
			new Object[] {
					"Black Comb",
					"0.90", false, "-16777216",
			    },
			new Object[] {
					"8 Bit",
					"1.00", true, "-16777216",
			 },
			new Object[] {
					"Hexagons",
					"0.01", true, "-16777216",
			 },
			new Object[] {
					"Honey Comb",
					"0.90", false, "-5991909",
			 },
		};
		list.add(f);
	}
	

	/**
	 * Registers marbling displacement with x and y scales in [0;50] pixels, amount in [0;10] and
	 * turbulence in [0;10]. Every row uses amount 1; "Rippled" is the only row that raises
	 * turbulence, to 10, the maximum.
	 */
	protected static void addMarble(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Marble", "marble", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterMarble);
		f.properties = new FilterProperty[] {
				new FilterProperty("x scale", FilterProperty.Type.PIXELS, 0, 50, R.drawable.ic_swap_horiz_black_24dp), // x scale [0;50]
			    new FilterProperty("y scale", FilterProperty.Type.PIXELS, 0, 50, R.drawable.ic_swap_vert_black_24dp), // y scale [0;50]
			    new FilterProperty("amount", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_exposure_black_24dp), // amount [0;10]
			    new FilterProperty("turbulence", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_leak_add_black_24dp), // turbulence [0;10]
		};
		f.presets = new Object[][] {
			new Object[] {
				"Larger",
				"30",	"30",   "1", "1", 
			},
			new Object[] {
					"Ruffled",
					"10",	"10",   "1", "1", 
			 },
			new Object[] {
					"Huge",
					"50",	"30",  "1", "1", 
			},
			new Object[] {
					"Rippled",
					"50",	"50",  "1", "10", 
			 },
			new Object[] {
					"Medium",
					"18",	"30",  "1", "1", 
			},
			new Object[] {
					"Small",
					"5",	"30",  "1", "1", 
			},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers a perspective warp with eight PERC coordinates, x and y for the TL, TR, BR and BL
	 * corners in that order. The ranges centre on each corner's usual place, 0 for left and top, 1
	 * for right and bottom. "Incline Left" moves TL-y down to 0.2 and BL-y up to 0.8, squeezing
	 * the left edge, while the other six values stay at 0 or 1.
	 */
	protected static void addPerspective(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Perspective", "perspective", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterPerspective);
		f.properties = new FilterProperty[] {
				new FilterProperty("TL-x", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_area_nw_black_24dp), // top left
				new FilterProperty("TL-y", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_area_nw_black_24dp),
				new FilterProperty("TR-x", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_area_ne_black_24dp), // top right
				new FilterProperty("TR-y", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_area_ne_black_24dp),
				new FilterProperty("BR-x", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_area_se_black_24dp), // bottom right
				new FilterProperty("BR-y", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_area_se_black_24dp),
				new FilterProperty("BL-x", FilterProperty.Type.PERC, -1, 1, R.drawable.ic_area_sw_black_24dp), // bottom left
				new FilterProperty("BL-y", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_area_sw_black_24dp),
		};
		f.presets = new Object[][] {
				new Object[] {
					"Incline Left",
					"0.0", "0.2", "1.0" , "0.0" , "1.0", "1.0", "0.0", "0.8"
				},
				new Object[] {
						"Incline Top-Right",
						"0.0", "0.0", "0.8" , "0.2" , "1.0", "1.0", "0.0", "1.0"
					},
				new Object[] {
						"Incline Top",
						"0.2", "0.0", "0.8" , "0.0" , "1.0", "1.0", "0.0", "1.0"
					},
				new Object[] {
						"Postcard",
						"0.3", "0.2", "1.0" , "0.0" , "0.8", "1.0", "0.0", "0.8"
					},
				new Object[] {
						"Wall",
						"0.0", "0.0", "1.0" , "0.6" , "1.0", "0.8", "0.0", "1.0"
					},
				new Object[] {
						"Incline Right",
						"0.0", "0.0", "1.0" , "0.2" , "1.0", "0.8", "0.0", "1.0"
					},
				new Object[] {
						"Incline Bottom",
						"0.0", "0.0", "1.0" , "0.0" , "0.8", "1.0", "0.2", "1.0"
					},
					
		};
		list.add(f);
	}
	
	
	/**
	 * Registers polar mapping with one LIST of three modes; the presets cover the modes in list
	 * order with positions 0, 1 and 2, one row each.
	 */
	protected static void addPolar(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Polar", "polar", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterPolar);
		f.advanced = true;
		f.properties = new FilterProperty[] {
				new FilterProperty("type", FilterProperty.Type.LIST, "Rectangular to polar,Polar to rectangular,Invert in a circle")
		};
		f.presets = new Object[][] {
				new Object[] {
						"To Polar",
						0, 
					},
				new Object[] {
						"From Polar",
						1, 
					},
				new Object[] {
						"Circle Inverted",
						2, 
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers a page curl with transition in [0;1], an angle and a radius in [0;500]. The four
	 * corner rows share transition 0.2 and radius 100, with angles 66, 156, 246 and 336, each 90
	 * degrees from the next.
	 */
	protected static void addCurl(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Curl", "curl", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterCurl);
		f.properties = new FilterProperty[] {
				new FilterProperty("transition", FilterProperty.Type.PERC, 0, 1), // [0;1]
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360),
				new FilterProperty("radius", FilterProperty.Type.PERC, 0, 500, R.drawable.ic_brightness_5_black_24dp), // [0;500]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Bottom Left",
					"0.2",	"336", "100", 
				},
				new Object[] {
						"Bottom Right",
						"0.2",	"246", "100", 
				},
				new Object[] {
						"Top Right",
						"0.2",	"156", "100", 
				},
				new Object[] {
						"Top Left",
						"0.2",	"66", "100", 
					},
				new Object[] {
						"Pinch Left",
						"0.5",	"190", "50", 
					},
				new Object[] {
						"Pinch Right",
						"0.5",	"336", "50", 
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers a kaleidoscope with an INT side count, two angles, a centre and a radius in [0;2].
	 * Rows give sides first, so "Trifecta" uses 3 sides and "Cross" 4 with angles 45 and 135; most
	 * rows keep the centre at 0.5, 0.5.
	 */
	protected static void addKaleidoscope(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Kaleidoscope", "kaleidoscope", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterKaleidoscope);
		f.properties = new FilterProperty[] {
				new FilterProperty("sides", FilterProperty.Type.INT, 0, 10, R.drawable.ic_data_usage_black_24dp), // [0;10]
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_leak_add_black_24dp), // [0;360]
				new FilterProperty("angle2", FilterProperty.Type.ANGLE, 0, 360), // [0;360]
				new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp), // [0;1]
				new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp), // [0;1]
				new FilterProperty("radius", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_size_black_24dp), // [0;2]
		};
		f.presets = new Object[][] {
				new Object[] {
						"Dynamic",
						"6",  "60", "120", "0.5", "0.5", "0.5",
					},
				new Object[] {
						"Star",
						"5",  "0", "180", "0.5", "0.5", "2.0",
					},
				new Object[] {
						"Cross",
						"4",  "45", "135", "0.5", "0.5", "1.0",
					},
				new Object[] {
						"Psychedelic",
						"10",  "0", "0", "0.5", "0.5", "0.5",
					},
				new Object[] {
						"Chain",
						"8",  "160", "0", "0.5", "0.5", "1.5",
					},
				new Object[] {
						"Glass",
						"7",  "75", "165", "0.5", "0.5", "1.2",
					},
				new Object[] {
						"Trifecta",
						"3",  "0", "0", "0.5", "0.5", "0.5",
					},
				new Object[] {
						"Mid Dunes",
						"8",  "0", "270", "0.5", "1.0", "1.6",
					},
				new Object[] {
						"Late Rise",
						"5",  "180", "120", "0.5", "0.0", "0.8",
					},
				new Object[] {
						"Flipper",
						"12",  "90", "180", "1.0", "1.0", "0.5",
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers a pinch with an angle, a centre, a radius in [0;2] and an amount in [0;1]. "Swirl"
	 * turns by 180 and "Black Hole" by 360, while "Melt" moves the centre down to Y 1.0 with
	 * radius 1.5.
	 */
	protected static void addPinch(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Pinch", "pinch", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterPinch);
		f.properties = new FilterProperty[] {
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360), // [0;360]
				new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp), // [0;1]
				new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp), // [0;1]
				new FilterProperty("radius", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_size_black_24dp), // [0;2]
				new FilterProperty("amount", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_panorama_vertical_black_24dp),  // [0;1]
		};
		f.presets = new Object[][] {
				new Object[] {
						"Strong",
						"0",  "0.5", "0.5", "1.0", "0.5",
					},
				new Object[] {
						"Melt",
						"0",  "0.5", "1.0", "1.5", "0.7",
					},
				new Object[] {
						"Medium",
						"0",  "0.5", "0.5", "0.5", "0.5",
					},
				new Object[] {
						"Swirl",
						"180",  "0.5", "0.5", "0.5", "1.0",
					},
				new Object[] {
						"Bowtie",
						"0",  "0.5", "0.5", "1.5", "0.6",
					},
				new Object[] {
						"Black Hole",
						"360",  "0.5", "0.5", "1.2", "0.3",
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers a shear with x and y angles in [0;360]. The presets use 20 and 340, which sits 20
	 * degrees short of a full turn: "Right" shears x by 20, "Left" by 340, and "Shrink" combines
	 * 340 and 350.
	 */
	protected static void addShear(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Shear", "shear", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterShear);
		f.properties = new FilterProperty[] {
				new FilterProperty("x angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_swap_horiz_black_24dp), // [0;360]
				new FilterProperty("y angle", FilterProperty.Type.ANGLE, 0, 360, R.drawable.ic_swap_vert_black_24dp), // [0;360]
		};
		f.presets = new Object[][] {
				new Object[] {
						"Bottom",
						"0",  "20", 
					},
				new Object[] {
						"Right",
						"20",  "0", 
					},
				new Object[] {
						"Top",
						"0",  "340", 
					},
				new Object[] {
						"Left",
						"340",  "0", 
					},
				new Object[] {
						"Shrink",
						"340",  "350", 
					},
		};
		list.add(f);
	}
	
	/**
	 * Registers a twirl with an angle up to 1440 degrees, four full turns, plus a centre and a
	 * radius in [0.01;2]. "Lollipop" uses the full 1440 with radius 0.4, and "Splash" is the only
	 * row to move the centre, to Y 0.0.
	 */
	protected static void addTwirl(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Twirl", "twirl", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterTwirl);
		f.properties = new FilterProperty[] {
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 1440), // [0;1440]
				new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp), // [0;1]
				new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp), // [0;1]
				new FilterProperty("radius", FilterProperty.Type.PERC, 0.01, 2, R.drawable.ic_size_black_24dp), // [0.01;2]
		};
		f.presets = new Object[][] {
				new Object[] {
						"Lollipop",
						"1440",  "0.5", "0.5", "0.4",
					},
				new Object[] {
						"Splash",
						"120",  "0.5", "0.0", "1.0",
					},
				new Object[] {
						"Revolve",
						"360",  "0.5", "0.5", "0.5",
					},
				new Object[] {
						"Whirl",
						"360",  "0.5", "0.5", "0.5",
					},
				new Object[] {
						"Flag",
						"75",  "0.5", "0.5", "1.0",
					},
				new Object[] {
						"Black Hole",
						"280",  "0.5", "0.5", "1.0",
					},
					
			};
		list.add(f);
	}
	

	 /**
	  * Registers an offset with x and y fractions in [0;1] and a wrap flag; the titles name the
	  * fraction used, so "Swap X 3/4" stores 0.75 and "Swap Corners" moves both axes by 0.50, all
	  * with wrap true.
	  */
	 protected static void addOffset(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Offset", "offset", TYPE_DEFAULT, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterOffset);
		 f.properties = new FilterProperty[] {
				 new FilterProperty("x offset", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp), // [0;1]
				 new FilterProperty("y offset", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp), // [0;1]
				 new FilterProperty("wrap", FilterProperty.Type.BOOL, R.drawable.ic_repeat_black_24dp), // wrap
		 };
		 f.presets = new Object[][] { // x y wrap
				 new Object[] {
						 "Swap X 1/2",
						 "0.50",  "0.00", true,
					 },
				 new Object[] {
						 "Swap X 3/4",
						 "0.75",  "0.00", true,
					 },
				 new Object[] {
						 "Swap Corners",
						 "0.50",  "0.50", true,
					},
				 new Object[] {
						 "Swap Y 1/2",
						 "0.00",  "0.50", true,
				},  
				 new Object[] {
						 "Swap Y 3/4",
						 "0.00",  "0.75", true,
				},  
		 };
		 list.add(f);
	 }
	

	 /**
	  * Registers a swim distortion with amount, scale in [0.01;1], stretch of type GEOM_PERC in
	  * [0.1;10], angle, turbulence in [0;10] and time in [0;1]. Every row keeps angle 0,
	  * turbulence 1 and time 0; "Drape" raises stretch to 10, the maximum.
	  */
	 protected static void addSwim(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Swim", "swim", TYPE_DEFAULT, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterSwim);
		 f.properties = new FilterProperty[] {
				 new FilterProperty("amount", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_panorama_vertical_black_24dp), // amount [0;1]
				 new FilterProperty("scale", FilterProperty.Type.PERC, 0.01, 1, R.drawable.ic_size_black_24dp), // scale [0.01;1]
				 new FilterProperty("stretch", FilterProperty.Type.GEOM_PERC, 0.1f, 10), // stretch
				 new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360), // angle
				 new FilterProperty("turbulence", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_leak_add_black_24dp), // turbulence [0;10]
				 new FilterProperty("time", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_exposure_black_24dp), // time [0;1]
		 };
		 f.presets = new Object[][] { 
				 new Object[] {
					 "Ripples",
					 "0.1",	"0.30",  "1" ,"0", "1", "0"
				 },
				 new Object[] {
						 "Distort",
						 "0.3",	"0.30",  "1" ,"0", "1", "0"
					 },
				 new Object[] {
						 "Splatter",
						 "1.0",	"0.25",  "1" ,"0", "1", "0"
					 },
				 new Object[] {
						 "Flag",
						 "0.1",	"0.50",  "1" ,"0", "1", "0"
					 },
				 new Object[] {
						 "Drape",
						 "0.5",	"0.25",  "10" ,"0", "1", "0"
					 },
		 };
		 list.add(f);
	 }
	 
	 
	 /**
	  * Registers a sphere lens with a refraction index in [0;3], a radius in [0;2] and a centre.
	  * "Inverse" lowers the index to 0.6, below the 2.0 to 2.5 used by the others, and "Globe"
	  * moves the centre to Y 1.0.
	  */
	 protected static void addSphere(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Sphere", "sphere", TYPE_DEFAULT, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterSphere);
		 f.properties = new FilterProperty[] {
				 new FilterProperty("refraction index", FilterProperty.Type.PERC, 0, 3, R.drawable.ic_panorama_vertical_black_24dp), // [0;3]
				 new FilterProperty("radius", FilterProperty.Type.PERC, 0, 2, R.drawable.ic_size_black_24dp), // radius [0;2]
				 new FilterProperty("centre X", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_horiz_black_24dp), // [0;1]
				 new FilterProperty("centre Y", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_swap_vert_black_24dp), // [0;1]
		 };
		 f.presets = new Object[][] {
				 new Object[] {
					 "Globe",
					 "2.0",	"0.4", "0.5", "1.0",
				 },
				 new Object[] {
						 "Sphere",
						 "2.5",	"0.4", "0.5", "0.5",
					 },
				 new Object[] {
						 "Inverse",
						 "0.6",	"0.4", "0.5", "0.5",
					 },
				 new Object[] {
						 "Small",
						 "2.5",	"0.2", "0.5", "0.5",
					 },
				 new Object[] {
						 "Large",
						 "2.5",	"0.6", "0.5", "0.5",
					 },
		 };
		 list.add(f);
		
	 }
	 
	// accepts percentage values
	protected static void addRipple(List<Filter> list, int category, Resources r) {
		// Registers a ripple warp with a LIST wave type followed by x and y amplitudes in [0;1]
		// and wavelengths in [0.01;1]. "Ondulate" sets y amplitude to 0.00 so only the x slot
		// moves, and "Melt" uses wave type 3, Noise.
		Filter f = new Filter("Ripple", "ripple", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterRipple);
		f.properties = new FilterProperty[] {
				new FilterProperty("wave type", FilterProperty.Type.LIST, "Sine,Sawtooth,Triangle,Noise"), // 0=sine, 1=sawtooth, 2=triangle, 3=noise
				new FilterProperty("x amplitude", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_panorama_vertical_black_24dp),  // [0;1]
				new FilterProperty("x wave length", FilterProperty.Type.PERC, 0.01, 1, R.drawable.ic_format_line_spacing_black_24dp),  // [0.01;1]
				new FilterProperty("y amplitude", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_panorama_vertical_black_24dp),  // [0;1]
				new FilterProperty("y wave length", FilterProperty.Type.PERC, 0.01, 1, R.drawable.ic_format_line_spacing_black_24dp), // [0.01;1]
		};
		f.presets = new Object[][] {
				new Object[] {
					"Ondulate",
					0,  "0.10", "0.03", "0.00",  "0.03",
				},
				new Object[] {
						"Wave",
						0,  "0.40", "0.10", "0.15",  "0.15",
					},
				new Object[] {
						"Saw",
						2,  "0.30", "0.35", "0.00",  "0.03",
					},
				new Object[] {
						"Melt",
						3,  "0.40", "0.10", "0.15",  "0.15",
					},
				new Object[] {
						"Tremble",
						0,  "0.01", "0.03", "0.00",  "0.03",
					},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers tiling with TYPE_NOZOOM and width and height in [0;3000] pixels; flagged advanced,
	 * with one preset at 100 by 100.
	 */
	protected static void addTileImage(List<Filter> list, int category, Resources r) {
			Filter f = new Filter("TileImage", "tileimage", TYPE_NOZOOM, category, SPEED_FAST);
			f.title = r.getString(R.string.filterTileImage);
			f.advanced = true;
			f.properties = new FilterProperty[] {
					new FilterProperty("width", FilterProperty.Type.PIXELS, 0, 3000, R.drawable.ic_swap_horiz_black_24dp),
					new FilterProperty("height", FilterProperty.Type.PIXELS, 0, 3000, R.drawable.ic_swap_vert_black_24dp),
			};
		
		f.presets = new Object[][]{
			new Object[] {
				"Small",
				"100", "100"
			},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers an opacity change with SPEED_INSTANT: an amount in [0;255] and a LIST mode of
	 * Reset, Decrease or Increase. The titles give the amount as a share of 255, so "Opacity 75%"
	 * stores 192 (192/255 ≈ 0.75) and "Opacity 50%" stores 128; "Reset Opacity" is the only row
	 * with mode 0.
	 */
	protected static void addOpacity(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Opacity", "opacity", TYPE_DEFAULT, category, SPEED_INSTANT);
		f.title = r.getString(R.string.filterOpacity);
		f.properties = new FilterProperty[] {
				new FilterProperty("opacity", FilterProperty.Type.PERC, 0, 255, R.drawable.ic_visibility_black_24dp), // [0;255]
				new FilterProperty("type", FilterProperty.Type.LIST, "Reset,Decrease,Increase"),   // 0=reset, 1=decrease, 2=increase
		};
		f.presets = new Object[][]{
				new Object[] {
					"Opacity 75%",
					"192", 1
				},
				new Object[] {
					"Opacity 30%",
					"77", 1
				},
				new Object[] {
					"Opacity 20%",
					"26", 1
				},
				new Object[] {
					"Opacity 10%",
					"13", 1
				},
				new Object[] {
					"Opacity 50%",
					"128", 1
				},
				new Object[] {
					"Reset Opacity",
					"128", 0
				},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers an alpha fade with an angle, an INT side count in [1;2], a fade start, a fade
	 * width and an invert flag. Rows come in pairs that differ only in invert: "Fade Right" and
	 * "Fade Left", and "Cut Corner" and "Leave Corner" at 45 degrees with start 0.80 and width
	 * 0.20, which together reach 1.0.
	 */
	protected static void addFade(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("Fade", "fade", TYPE_DEFAULT, category, SPEED_INSTANT);
		f.title = r.getString(R.string.filterFade);
		f.properties = new FilterProperty[] {
				new FilterProperty("angle", FilterProperty.Type.ANGLE, 0, 360), // [0;360]
				new FilterProperty("sides", FilterProperty.Type.INT, 1, 2, R.drawable.ic_code_black_24dp), // [1;2]
				new FilterProperty("fade start", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_keyboard_arrow_left_black_24dp),  // [0;1]
				new FilterProperty("fade width", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_keyboard_arrow_right_black_24dp),  // [0;1]
				new FilterProperty("invert", FilterProperty.Type.BOOL, R.drawable.ic_flip_black_24dp),
		};
		f.presets = new Object[][]{
			new Object[] {
				"Fade Right",
				"0", "1", "0.00", "1.00", true      
			},
			new Object[] {
				"Cut Corner",
				"45", "1", "0.80", "0.20", true
			},
			new Object[] {
				"Fade Left",
				"0", "1", "0.00", "1.00", false
			},
			new Object[] {
				"Leave Corner",
				"45", "1", "0.80", "0.20", false
			},
			new Object[] {
				"Fade Corner",
				"0", "2", "0.00", "1.00", true
			},
		};
		list.add(f);
	}
	
	
  /**
   * Registers chroma keying with hue, saturation and brightness in [0;1] and a key colour. The
   * three "Chrome Key" rows share 0.5 for all three values and differ only in the colour slot,
   * while "Crop Faces" raises hue and saturation to 1.0.
   */
  protected static void addChromaKey(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("ChromaKey", "chromakey", TYPE_DEFAULT, category, SPEED_INSTANT);
		f.title = r.getString(R.string.filterChromaKey);
		f.properties = new FilterProperty[] {
				new FilterProperty("hue", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brush_black_24dp), // [0;1]
				new FilterProperty("saturation", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_palette_black_24dp), // [0;1]
				new FilterProperty("brightness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_brightness_5_black_24dp),  // [0;1]
				new FilterProperty("color", FilterProperty.Type.COLOR),
		};
		f.presets = new Object[][]{
			new Object[] {
				"Chrome Key (White)",
				"0.5", "0.5", "0.5", "-1"
			},
			new Object[] {
					"Crop Faces",
					"1.0", "1.0", "0.5", "-11989747"
			},
		    new Object[] {
					"Chrome Key (Blue)",
						"0.5", "0.5", "0.5", "-16776961"
			},
			new Object[] {
					"Chrome Key (Green)",
					"0.5", "0.5", "0.5", "-16711936"
			},
		};
		list.add(f);
	}
	
	
	/**
	 * Registers alpha erosion, flagged advanced, with a radius in [0;100] pixels, a threshold and
	 * a softness; the rows keep threshold 0.5 and softness 1.0 and step the radius 0, 3, 5.
	 */
	protected static void addErodeAlpha(List<Filter> list, int category, Resources r) {
		Filter f = new Filter("ErodeAlpha", "erodealpha", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterErodeAlpha);
		f.advanced = true;
		f.properties = new FilterProperty[] {
				new FilterProperty("radius", FilterProperty.Type.PIXELS, 0, 100, R.drawable.ic_size_black_24dp), // [0;100]
				new FilterProperty("threshold", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_leak_add_black_24dp), // [0;1]
				new FilterProperty("softness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_blur_black_24dp), // [0;1]
		};
		f.presets = new Object[][]{
			new Object[] {
				"Medium",
				"0", "0.5", "1.0"
			},
			new Object[] {
					"Stronger",
					"3", "0.5", "1.0"
			},
			new Object[] {
					"Very Strong",
					"5", "0.5", "1.0"
			},
		};
		list.add(f);
	}
	
	
    /**
     * Registers a dissolve with density and softness in [0;1]; "Erase" and "Soft" use softness
     * 1.0, while the first three rows keep it at 0.0 and vary density from 0.25 to 0.50.
     */
    protected static void addDissolve(List<Filter> list, int category, Resources r) {
    		Filter f = new Filter("Dissolve", "dissolve", TYPE_DEFAULT, category, SPEED_FAST);
		f.title = r.getString(R.string.filterDissolve);
		f.properties = new FilterProperty[] {
				new FilterProperty("density", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_grain_black_24dp), // [0;1]
				new FilterProperty("softness", FilterProperty.Type.PERC, 0, 1, R.drawable.ic_blur_black_24dp), // [0;1]
		};
		f.presets = new Object[][]{
			new Object[] {
				"Medium",
				"0.50", "0.0",
			},
			new Object[] {
					"Strong",
					"0.30", "0.0",
				},
			new Object[] {
					"Disolve",
					"0.25", "0.0",
				},
				new Object[] {
						"Erase",
						"0.40", "1.0",
					},
				new Object[] {
						"Soft",
						"0.50", "1.0",
					},
		};
		list.add(f);
	}


	 /**
	  * Registers alpha premultiplication with no controls, flagged advanced; getPresetParams(0)
	  * yields {"Premultiply"}.
	  */
	 protected static void addPremultiply(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Premultiply", "premultiply", TYPE_DEFAULT, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterPremultiply);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
		 };
		 f.presets = new Object[][]{
				 new Object[] {
						 "Premultiply",
					 },
			 };
		 list.add(f);
	 }
	 
	 /**
	  * Registers the reverse of Premultiply, likewise without controls, flagged advanced, with a
	  * title-only preset.
	  */
	 protected static void addUnpremultiply(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Unpremultiply", "unpremultiply", TYPE_DEFAULT, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterUnpremultiply);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
		 };
		 f.presets = new Object[][]{
				 new Object[] {
						 "Unpremultiply",
					 },
			 };
		 list.add(f);
	 }
	
	 
	 /**
	  * Registers alpha inversion with no controls, flagged advanced, with a title-only preset.
	  */
	 protected static void addInvertAlpha(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("InvertAlpha", "invertalpha", TYPE_DEFAULT, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterInvertAlpha);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
		 };
		 f.presets = new Object[][]{
				 new Object[] {
						 "Invert Alpha",
					 },
			 };
		 list.add(f);
	 }
	 
	 
	 /**
	  * Registers dilation with TYPE_FITALL and SPEED_SLOW, flagged advanced, with an INT threshold
	  * in [1;10]; the single preset uses 8.
	  */
	 protected static void addDilate(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Dilate", "dilate", TYPE_FITALL, category, SPEED_SLOW);
		 f.title = r.getString(R.string.filterDilate);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
				 new FilterProperty("threshold", FilterProperty.Type.INT, 1, 10), // [1;10]
		 };
		 f.presets = new Object[][]{
				 new Object[] {
					 "Medium",
					"8",
				 },
			 };
		 list.add(f);
	 }
	 

	 /**
	  * Registers a shape filter with a factor in [0;5], a use-alpha flag, a LIST type, an invert
	  * flag and a merge flag. Rows put the type position third: "Bump" uses 1, Circle up,
	  * "Outline" 0, Linear, "Border" 2, Circle down, and "Ghost" 3, Smooth, with merge false.
	  */
	 protected static void addShape(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Shape", "shape", TYPE_NOZOOM, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterShape);
		 f.properties = new FilterProperty[] {
				 new FilterProperty("factor", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_corner_black_24dp), // [0;5]
				 new FilterProperty("use alpha", FilterProperty.Type.BOOL, 0, 1, R.drawable.ic_invert_colors_black_24dp), // 0 or 1
				 new FilterProperty("type", FilterProperty.Type.LIST, "Linear,Circle up,Circle down,Smooth"), // 0, 1, 2, 3
				 new FilterProperty("invert", FilterProperty.Type.BOOL, R.drawable.ic_invert_colors_black_24dp), // 0 or 1
				 new FilterProperty("merge", FilterProperty.Type.BOOL, R.drawable.ic_photo_black_24dp), 
		 };
		 f.presets = new Object[][]{
				 new Object[] {
					 "Bump",
					"0.4", true , 1 , false, true 
				 },
				 new Object[] {
						 "Outline",
						"2.0", true , 0, false, true
				},
				 new Object[] {
						 "Border",
						"1.0", true , 2 , false, true
				 },
				 new Object[] {
						 "Ghost",
						"2.0", false , 3, false, false
				},
			 };
		 list.add(f);
	 }
	 
	 
	 /**
	  * Registers erosion with TYPE_FITALL, flagged advanced, with an INT threshold in [1;10]; rows
	  * step 2, 4, 7, 10 from "Soft" to "Extreme".
	  */
	 protected static void addErode(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Erode", "erode", TYPE_FITALL, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterErode);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
				 new FilterProperty("threshold", FilterProperty.Type.INT, 1, 10), // [1;10]
		 };
		 f.presets = new Object[][]{
				 new Object[] {
					 "Soft",
					"2",
				 },
				 new Object[] {
						 "Medium",
						"4",
				 },
				 new Object[] {
						 "Strong",
						"7",
				 },
				 new Object[] {
						 "Extreme",
						"10",
				 },
			 };
		 list.add(f);
	 }
	 
	 
	 /**
	  * Registers contour lines with levels in [0;10], scale in [0;5], offset in [-10;10] and a
	  * line colour. Every row keeps offset 0 and the same colour, trading levels against scale:
	  * "Strong" is 10.0 and 0.5, "Weak" 2.5 and 3.0.
	  */
	 protected static void addContour(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Contour", "contour", TYPE_NOZOOM, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterContour);
		 f.properties = new FilterProperty[] {
				 new FilterProperty("levels", FilterProperty.Type.PERC, 0, 10, R.drawable.ic_edit_black_24dp),  // [0;10]
				 new FilterProperty("scale", FilterProperty.Type.PERC, 0, 5, R.drawable.ic_grain_black_24dp), // [0;5]
				 new FilterProperty("offset", FilterProperty.Type.PERC, -10, 10, R.drawable.ic_looks_black_24dp), // [-10;10]
				 new FilterProperty("contour color", FilterProperty.Type.COLOR),
		 };
		 f.presets = new Object[][]{  // levels, scale, offset, color
				 new Object[] {
					 "Strong",
					"10.0", "0.5", "0", "-16777216",   
				 },
				 new Object[] {
						 "Weak",
						"2.5", "3.0", "0", "-16777216",   
				 },
				 new Object[] {
						 "Medium",
						"5.0", "1.0", "0", "-16777216",   
				}, 
			 };
		 list.add(f);
	 }

	 /**
	  * Registers a Life filter with TYPE_FITALL, flagged advanced, with no controls and a
	  * title-only preset.
	  */
	 protected static void addLife(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Life", "life", TYPE_FITALL, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterLife);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
		 };
		 f.presets = new Object[][]{
				 new Object[] {
						 "Life",
					 },
			 };
		 list.add(f);
	 }


	 /**
	  * Registers colour replacement, flagged advanced, with an old and a new colour; the single
	  * row supplies both as signed decimal strings.
	  */
	 protected static void addMapColors(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("MapColors", "mapcolors", TYPE_DEFAULT, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterMapColors);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
				 new FilterProperty("old color", FilterProperty.Type.COLOR),
				 new FilterProperty("new color", FilterProperty.Type.COLOR),
		 };
		 f.presets = new Object[][]{
				 new Object[] {
						 "Map Colors",
						"-16777216", "-16711936",
				}, 
			 };
		 list.add(f);
	 }


	 /**
	  * Registers outlining with TYPE_NOZOOM, flagged advanced, with no controls and a title-only
	  * preset.
	  */
	 protected static void addOutline(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Outline", "outline", TYPE_NOZOOM, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterOutline);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
		 };
		 f.presets = new Object[][]{
				 new Object[] {
						 "Outline",
					 },
			 };
		 list.add(f);
	 
	 }


	 /**
	  * Registers a maximum filter with TYPE_NOZOOM, flagged advanced, with no controls and a
	  * title-only preset.
	  */
	 protected static void addMaximum(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Maximum", "maximum", TYPE_NOZOOM, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterMaximum);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
		 };
		 f.presets = new Object[][]{ 
				 new Object[] {
						 "Maximum",
					},
			 };
		 list.add(f);
	 }


	 /**
	  * Registers a median filter with TYPE_NOZOOM, flagged advanced, with no controls and a
	  * title-only preset.
	  */
	 protected static void addMedian(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Median", "median", TYPE_NOZOOM, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterMedian);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
		 };
		 f.presets = new Object[][]{ 
				 new Object[] {
						 "Median",
					},
			 };
		 list.add(f);
	 }


	 /**
	  * Registers a minimum filter with TYPE_NOZOOM, flagged advanced, with no controls and a
	  * title-only preset.
	  */
	 protected static void addMinimum(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Minimum", "minimum", TYPE_NOZOOM, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterMinimum);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
		 };
		 f.presets = new Object[][]{ 
				 new Object[] {
						 "Minimum",
					},
			 };
		 list.add(f);
	 }
	 
	 
	 /**
	  * Registers skeletonization with TYPE_NOZOOM, flagged advanced, with no controls and a
	  * title-only preset; it is the last filter getFilters appends.
	  */
	 protected static void addSkeleton(List<Filter> list, int category, Resources r) {
		 Filter f = new Filter("Skeleton", "skeleton", TYPE_NOZOOM, category, SPEED_FAST);
		 f.title = r.getString(R.string.filterSkeleton);
		 f.advanced = true;
		 f.properties = new FilterProperty[] {
		 };
		 f.presets = new Object[][]{ 
				 new Object[] {
						 "Skeleton",
					},
			 };
		 list.add(f);
	 }


	/**
	 * Every add method sets title, so the name fallback only matters for a Filter built by other
	 * means.
	 */
	public String getTitle() {
		return title != null ? title : name;
	}

	/**
	 * Combines the identifier with the preset title, using the identifier again when the id is
	 * negative: for Correct, preset 0 gives "Correct/Colorful" and -1 gives "Correct/Correct". An
	 * id past the last row throws ArrayIndexOutOfBoundsException from getPresetTitle.
	 */
	public String getPresetLogName(int presetId) {
		return name + "/" + (presetId >= 0 ? getPresetTitle(presetId) : name);
	}

	/**
	 * Indexes presets with no fallback, so a negative id throws ArrayIndexOutOfBoundsException;
	 * getPresetLogName checks the sign before calling it.
	 */
	public String getPresetTitle(int presetId) {
		return getPresetTitle(presets[presetId]);
	}

	/**
	 * Slot 0 of every row here is the title string; given an array from getPresetParams instead,
	 * this returns the filter name that was written into that slot.
	 */
	public String getPresetTitle(Object[] preset) {
		return String.valueOf(preset[0]);
	}

	/**
	 * Returns a copy of the first row with its title replaced by the name, for example
	 * {"Gaussian", "4"} for the Gaussian filter.
	 */
	public Object[] getDefaultPresetParams() {
		return getPresetParams(DEFAULT_PRESET_ID);
	}

	// a negative id falls back to the first preset
	public Object[] getPresetParams(int presetId) {
		// An id past the last row throws ArrayIndexOutOfBoundsException; -1 on Sepia selects its
		// first row and returns {"Sepia", 3}.
		return getPresetParams(presets[presetId < 0 ? 0 : presetId]);
	}

	// the title slot is replaced by the filter name
	public Object[] getPresetParams(Object[] preset) {
		// Object[].clone makes a new array holding the same elements, so overwriting slot 0 below
		// leaves the stored row and its title untouched; the elements themselves are Strings,
		// Integers and Booleans, which cannot be changed in place.
		Object[] params = preset.clone();
		// Slot 0 switches from display title to identifier: the "Colorful" row of Correct becomes
		// {"Correct", "1.00", "1.00", "1.75"}.
		params[0] = name;
		return params;
	}

	/**
	 * paramId is a zero-based property index, and the +1 skips the title slot. The empty-string
	 * concatenation turns any stored type into text, so Smear preset 0, param 0 yields "2" from an
	 * Integer and Shadow preset 0, param 5 yields "false" from a Boolean. A negative presetId
	 * falls back to row 0, as in getPresetParams.
	 */
	public String getPresetParamAsString(int presetId, int paramId) {
		Object[] preset = presets[presetId < 0 ? 0 : presetId];
		return "" + preset[paramId + 1];
	}

	/**
	 * Locale.ENGLISH fixes the formatting rules so the text does not vary with the device locale,
	 * though the title inside it is still the localized one: a filter titled Sepia prints as
	 * "{Filter Sepia}".
	 */
	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "{Filter %s}", getTitle());
	}
}

package cz.calnora;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SmileyParser is a Singleton class that parses a string and replaces
 * emoticons in it with the corresponding smiley icons.
 */
public class SmileyParser 
{
    /**
     * Stays null until init() is called.
     */
    private static SmileyParser sInstance;
    
    
    /** The R.arrays id for smiley texts. */
    public static final int DEFAULT_SMILEY_TEXTS = R.array.default_smiley_texts;
    
    
    public static final int DEFAULT_SMILEY_NAMES = R.array.default_smiley_names;
    
    
    /** Standard Smileys. */
    public final static String [] mSmileyTexts = {
    	":-)", ";-)", ":-(", ":-o", ":-D", ":-P", ":@", ":-S", ":$", "B-)",
    	":'(", ":-*", ">:)", "0:)", ":-/", ":|", ":-B", "<3", "@-}--", "X(", 
    	":-#", ":*)", "-:)", ":O", ":-$", "o_O", ":-!"
    };

    
    /** The R ids for smiley drawables. */
    public static final int[] DEFAULT_SMILEY_RES_IDS = {
    	Smileys.getSmileyResource(Smileys.HAPPY), 
    	Smileys.getSmileyResource(Smileys.WINK),				//2
        Smileys.getSmileyResource(Smileys.SAD),      			//3
        Smileys.getSmileyResource(Smileys.SURPRISE),  			//4
        Smileys.getSmileyResource(Smileys.VERY_HAPPY),			//5
        Smileys.getSmileyResource(Smileys.TOUGUE_OUT),			//6
        Smileys.getSmileyResource(Smileys.ANGRY),				//7
        Smileys.getSmileyResource(Smileys.SQUIGGLE_MOUTH),		//8
        Smileys.getSmileyResource(Smileys.EMBARASSED),  		//9
        Smileys.getSmileyResource(Smileys.SUNGLASSES),			//10
        Smileys.getSmileyResource(Smileys.CRYING_FACE),			//11
        Smileys.getSmileyResource(Smileys.KISS),				//12
        Smileys.getSmileyResource(Smileys.DEVIOUS),  			//13
        Smileys.getSmileyResource(Smileys.INNOCENT),			//14
        Smileys.getSmileyResource(Smileys.SKEPTICAL),			//15
        Smileys.getSmileyResource(Smileys.INDIFFERENT),			//16
        Smileys.getSmileyResource(Smileys.NERD),				//17
        Smileys.getSmileyResource(Smileys.LOVE),				//18
        Smileys.getSmileyResource(Smileys.ROSE),				//19
        Smileys.getSmileyResource(Smileys.DEAD),				//20
        Smileys.getSmileyResource(Smileys.SECRET),				//21
        Smileys.getSmileyResource(Smileys.DRUNK),				//22
        Smileys.getSmileyResource(Smileys.MOHAWK),				//23
        Smileys.getSmileyResource(Smileys.YELLING),				//24
        Smileys.getSmileyResource(Smileys.MONEY_MOUTH),			//25
        Smileys.getSmileyResource(Smileys.WTF),					//26
        Smileys.getSmileyResource(Smileys.FOOT_IN_MOUTH)		//27
    };

    
    /** Smiley type to R ids hash map. */
    private final HashMap<String, Integer> mSmileyToRes;

    
    /** The compiled pattern for matching smiley text */
    private final Pattern mPattern;

    
    /** The context module param used to get drawable id for smileys */
    private final Context mContext;
    
    
    /** Number of smileys found by the last call of addSmileySpans. */
    public static int count=0;
    
    
    /**
     * Returns the instance of the SmileyParser.
     * 
     * @return Instance of SmileyParser.
     */
    public static SmileyParser getInstance() 
    {
		// Returns null if init() has not run yet.
		return sInstance;        
    }
    
    
    /**
     * Instantiates and initializes the Singleton instance.
     */
    public static void init(Context context) 
    {
		// Each call builds a new instance. Callers still holding the previous one keep using it.
		sInstance = new SmileyParser(context);
    }

    
    /**
     * Creates the text to smiley hash mapping table. Also compiles the 
     * pattern for the smiley matcher.
     * @param context The context for retreiving the drawable.
     */    
    private SmileyParser(Context context) 
    {
    	mContext = context;
        // Both builders read mSmileyTexts, so the map keys and the pattern alternatives always
        // cover the same texts.
        mSmileyToRes = buildSmileyToRes();
        mPattern = buildPattern();
        
    }

    /**
     * Builds the hashtable we use for mapping the string version
     * of a smiley (e.g. ":-)") to a resource ID for the icon version.
     */
    private HashMap<String, Integer> buildSmileyToRes() 
    {
        // mSmileyTexts and DEFAULT_SMILEY_RES_IDS are parallel arrays of 27 entries each. The text
        // at index i maps to the icon at index i, so adding a smiley means appending to both at
        // the same position.
        HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>(mSmileyTexts.length);
        
        for (int i = 0; i < mSmileyTexts.length; i++) 
        {
            // A duplicate text would keep only the icon of its last occurrence.
            smileyToRes.put(mSmileyTexts[i], DEFAULT_SMILEY_RES_IDS [i]);
        }
        return smileyToRes;
    }
    
    /**
     * Builds the regular expression we use to find smileys in
     * {@link #addSmileySpans}.
     * 
     * @return the regular expression
     */
    private Pattern buildPattern() 
    {
        // This is only an initial capacity. The builder grows as needed.
        StringBuilder patternString = new StringBuilder(mSmileyTexts.length * 3);
        patternString.append('(');
        for (String name: mSmileyTexts) 
        {
            // Many smiley texts contain regex metacharacters such as ")", "*", "$" or "|". Quoting
            // makes each one match literally.
            patternString.append(Pattern.quote(name));
            patternString.append('|');
        }
        // Turns the trailing "|" into the closing parenthesis. For example, {":-)", ";-)"} yields
        // "(\Q:-)\E|\Q;-)\E)". This relies on at least one entry; with none, the "(" itself would
        // be replaced.
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        // At any position, the first alternative in array order that matches wins. Reordering
        // entries changes the result wherever one text is a prefix of another.
        return Pattern.compile(patternString.toString());
    }
    
    /**
     * Parses the given text and fills it with appropriate smiley spans.
     * 
     * @param text containing smiley texts to format
     * @return The given text with smiley spans.
     */
    public CharSequence addSmileySpans(CharSequence text) 
    {
        // The builder is a copy of text, so match offsets in text are valid span offsets in the
        // builder.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        
        // count is static and shared by every caller. It holds only the tally of the latest call.
        count = 0;
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) 
        {
        	count++;
            // Every match is one of the map keys, so get() never returns null here and unboxing
            // cannot fail.
            int resId = mSmileyToRes.get(matcher.group());
            // Exclusive on both ends, so text inserted at either edge does not extend the image
            // span.
            builder.setSpan( new ImageSpan(mContext, resId), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            
        }
        return builder;    
    }

    /**
     * Index constants plus the drawable table they select from. DEFAULT_SMILEY_RES_IDS is filled
     * from here when the outer class is initialized.
     */
    static class Smileys 
    {
	     // the indexes must match the order of sIconIds
        static public int HAPPY=0;
        static public int WINK=1;
        static public int SAD=2;
        static public int SURPRISE=3;
        static public int VERY_HAPPY=4;
        static public int TOUGUE_OUT=5;
        static public int ANGRY=6;
        static public int SQUIGGLE_MOUTH=7;
        static public int EMBARASSED=8;
        static public int SUNGLASSES=9;
        static public int CRYING_FACE=10;
        static public int KISS=11;
        static public int DEVIOUS=12;
        static public int INNOCENT=13;
        static public int SKEPTICAL=14;
        static public int INDIFFERENT=15;
        static public int NERD=16;
        static public int LOVE=17;
        static public int ROSE=18;
        static public int DEAD=19;
        static public int SECRET=20;
        static public int DRUNK=21;
        static public int MOHAWK=22;
        static public int YELLING=23;
        static public int MONEY_MOUTH=24;
        static public int WTF=25;
        static public int FOOT_IN_MOUTH=26;
 
	    /**
	     * which must be between 0 and 26, or the array access throws.
	     */
	    public static int getSmileyResource(int which) 
	    {
            return sIconIds[which];
        }
    
        static private final int[] sIconIds = 
        {
            R.drawable.conv_smiley_happy,
            R.drawable.conv_smiley_wink,
            R.drawable.conv_smiley_sad,
            R.drawable.conv_smiley_surprise,
            R.drawable.conv_smiley_very_happy,
            R.drawable.conv_smiley_tougue_out,
            R.drawable.conv_smiley_angry,
            R.drawable.conv_smiley_squiggle_mouth,
            R.drawable.conv_smiley_embarassed,
            R.drawable.conv_smiley_sunglasses,
            R.drawable.conv_smiley_crying_face,
            R.drawable.conv_smiley_kiss,
            R.drawable.conv_smiley_devious,
            R.drawable.conv_smiley_innocent,
            R.drawable.conv_smiley_skeptical,
            R.drawable.conv_smiley_indifferent,
            R.drawable.conv_smiley_nerd,
            R.drawable.conv_smiley_love,
            R.drawable.conv_smiley_rose,
            R.drawable.conv_smiley_dead,
            R.drawable.conv_smiley_secret,
            R.drawable.conv_smiley_drunk,
            R.drawable.conv_smiley_mohawk,
            R.drawable.conv_smiley_yelling,
            R.drawable.conv_smiley_money_mouth,
            R.drawable.conv_smiley_wtf,
            R.drawable.conv_smiley_foot_in_mouth,
        };
    }
}

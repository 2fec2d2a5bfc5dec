/*
 * Reads a color state list from XML: the public method moves the parser to the root tag, checks
 * that it is a selector and hands the parser on to the private overload, which reads each direct
 * item child into a state spec and a color. The AttributeSet made at the start stays tied to the
 * parser, so at each item it yields that item's attributes. Both arrays start with room for 20
 * entries and grow through d as items are added. They are then cut to the item count and passed
 * together to ColorStateList, whose lookup picks the first matching spec, so item order in the XML
 * decides precedence.
 */
package android.support.v7.c.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import com.vk.vkgrabber.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class a {
    public static ColorStateList a(Resources resources, XmlPullParser xmlPullParser, Resources.Theme theme) throws IOException, XmlPullParserException {
        AttributeSet asAttributeSet = Xml.asAttributeSet(xmlPullParser);
        int next;
        // Skips to the first start tag. Reaching the end of the document first means the input has
        // none.
        do {
            next = xmlPullParser.next();
            if (next == XmlPullParser.START_TAG) {
                break;
            }
        } while (next != XmlPullParser.END_DOCUMENT);
        if (next != XmlPullParser.START_TAG) {
            // Input with no element at all, such as an empty document, ends here.
            throw new XmlPullParserException("No start tag found");
        }
        String name = xmlPullParser.getName();
        if (name.equals("selector")) {
            return a(resources, xmlPullParser, asAttributeSet, theme);
        }
        // Any other root tag, such as a bare item, is rejected with the parser position in the
        // message.
        throw new XmlPullParserException(xmlPullParser.getPositionDescription() + ": invalid color state list tag " + name);
    }

    private static ColorStateList a(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
        TypedArray typedArray;
        int depth;
        // Depth of the selector's direct children: a selector at depth 1 gives 2 here.
        int innerDepth = xmlPullParser.getDepth() + 1;
        int[][] stateSpecs = new int[20][];
        int[] colors = new int[20];
        int count = 0;
        while (true) {
            int next = xmlPullParser.next();
            if (next == XmlPullParser.END_DOCUMENT) {
                break;
            }
            depth = xmlPullParser.getDepth();
            // An end tag above item depth closes the selector. Tags nested inside an item are
            // skipped by the depth check below.
            if (depth < innerDepth) {
                if (next == XmlPullParser.END_TAG) {
                    break;
                }
            }
            if (next == XmlPullParser.START_TAG && depth <= innerDepth) {
                // Direct children with other names are passed over without error.
                if (xmlPullParser.getName().equals("item")) {
                    int[] itemAttrs = android.support.v7.appcompat.R.styleable.ColorStateListItem;
                    if (theme == null) {
                        // With a theme, attribute values that refer to theme attributes resolve;
                        // obtainAttributes alone does not resolve them.
                        typedArray = resources.obtainAttributes(attributeSet, itemAttrs);
                    } else {
                        typedArray = theme.obtainStyledAttributes(attributeSet, itemAttrs, 0, 0);
                    }
                    // Magenta is the color used when an item has no color attribute.
                    int color = typedArray.getColor(android.support.v7.appcompat.R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
                    float alphaMod = 1.0f;
                    int alphaAttr;
                    // If both android:alpha and alpha are present, android:alpha wins. Without either, alphaMod stays 1.0
                    // and the alpha is kept.
                    if (typedArray.hasValue(android.support.v7.appcompat.R.styleable.ColorStateListItem_android_alpha)) {
                        alphaAttr = android.support.v7.appcompat.R.styleable.ColorStateListItem_android_alpha;
                        alphaMod = typedArray.getFloat(alphaAttr, 1.0f);
                    } else if (typedArray.hasValue(android.support.v7.appcompat.R.styleable.ColorStateListItem_alpha)) {
                        alphaAttr = android.support.v7.appcompat.R.styleable.ColorStateListItem_alpha;
                        alphaMod = typedArray.getFloat(alphaAttr, 1.0f);
                    }
                    // Recycled only after every read, since a recycled TypedArray must not be used
                    // again.
                    typedArray.recycle();
                    int attributeCount = attributeSet.getAttributeCount();
                    // Each attribute yields at most one state, so the attribute count bounds the
                    // buffer.
                    int[] stateBuffer = new int[attributeCount];
                    int stateCount = 0;
                    for (int index = 0; index < attributeCount; index++) {
                        int attributeNameResource = attributeSet.getAttributeNameResource(index);
                        // Every attribute other than color and alpha is a state; false states are stored negated.
                        if (!(attributeNameResource == android.R.attr.color || attributeNameResource == android.R.attr.alpha || attributeNameResource == R.attr.alpha)) {
                            int nextCount = stateCount + 1;
                            if (!attributeSet.getAttributeBooleanValue(index, false)) {
                                attributeNameResource = -attributeNameResource;
                            }
                            stateBuffer[stateCount] = attributeNameResource;
                            stateCount = nextCount;
                        }
                    }
                    // Cuts the buffer to the states found; an item with only a color gets an empty
                    // spec, which matches any state.
                    int[] stateSpec = StateSet.trimStateSet(stateBuffer, stateCount);
                    // The item's own alpha is scaled, not replaced: 0x80FF0000 (alpha 128) with
                    // alphaMod 0.5 gives round(64.0) = 64, so 0x40FF0000 is stored.
                    colors = d.a(colors, count, ColorUtils.setAlphaComponent(color, Math.round(((float) Color.alpha(color)) * alphaMod)));
                    // d grows the array with its own component type, so the cast back to int[][]
                    // holds.
                    stateSpecs = (int[][]) d.a(stateSpecs, count, stateSpec);
                    count++;
                }
            }
        }
        // A selector with no items yields an empty ColorStateList.
        int[] finalColors = new int[count];
        int[][] finalStateSpecs = new int[count][];
        System.arraycopy(colors, 0, finalColors, 0, count);
        System.arraycopy(stateSpecs, 0, finalStateSpecs, 0, count);
        return new ColorStateList(finalStateSpecs, finalColors);
    }
}

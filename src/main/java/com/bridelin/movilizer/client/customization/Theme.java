/*
 * Holds 18 theme colors and four gradients and converts them to and from a byte array. The
 * constructor either parses such an array or, when it is null or empty, builds the values from
 * resolver keys with built-in fallbacks. toBytes writes the layout the constructor reads, eighteen
 * big-endian ints followed by the four RangeValue records in order, so the two must change
 * together. Colors are plain ints stored without checks. Gradients are RangeValue objects returned
 * by reference, so callers edit them in place.
 */
package com.bridelin.movilizer.client.customization;

import com.bridelin.movilizer.client.app.StringResolver;
import com.bridelin.movilizer.client.common.ProtocolException;
import com.bridelin.movilizer.client.data.RangeValue;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.ColorUtils;
import com.bridelin.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Theme {

    /**
     * Index n is read and written by getColorN and setColorN; the named getters further down read
     * slots 4, 5, 6, 9, 10 and 13.
     */
    private final int[] colors;
    /**
     * All four entries are set by the constructor, either from the data or through loadGradient,
     * and toBytes writes each one through RangeValue.write.
     */
    private final RangeValue[] gradients;
    /**
     * Used only while building defaults; a theme read from bytes never consults it.
     */
    private final StringResolver settings;

    public Theme(final byte[] data, final StringResolver settings) {
        colors = new int[18];
        gradients = new RangeValue[4];
        this.settings = settings;
        if (ArrayUtils.isEmpty(data)) {
            // no stored theme: built-in defaults, each one overridable through the resolver
            loadColor((byte) 0, 0xFFFF00);
            loadColor((byte) 1, 0xFF0000);
            loadColor((byte) 2, 0xFFFFFF);
            loadColor((byte) 3, 0x333333);
            loadColor((byte) 4, 0x858585);
            loadColor((byte) 5, 0xD4D4D4);
            loadColor((byte) 6, 0xD4D4D4);
            loadColor((byte) 7, 0xFFFFFF);
            loadColor((byte) 8, 0x333333);
            loadColor((byte) 9, 0xFC9200);
            loadColor((byte) 10, 0xD4D4D4);
            loadColor((byte) 11, 0xA4DE52);
            loadColor((byte) 12, 0x858585);
            loadColor((byte) 13, 0xD4D4D4);
            loadColor((byte) 14, 0x333333);
            loadColor((byte) 15, 0xD4D4D4);
            loadColor((byte) 16, 0x333333);
            loadColor((byte) 17, 0xDF3D04);
            loadGradient((byte) 0, 0xFFC446, 0xFC9200, (byte) 2);
            loadGradient((byte) 1, 0xFFFFFF, 0xFFFFFF, (byte) 0);
            loadGradient((byte) 2, 0xA8DF59, 0x78CF00, (byte) 2);
            loadGradient((byte) 3, 0xEFEFEF, 0xEFEFEF, (byte) 0);
        } else {
            try {
                final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                final DataInputStream in = new DataInputStream(bais);
                // The read order, 18 ints then 4 RangeValues, must match toBytes. Data too short
                // for it makes DataInputStream throw, which is rethrown as ProtocolException 415;
                // bytes past the last gradient are ignored.
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = in.readInt();
                }
                for (int i = 0; i < gradients.length; i++) {
                    gradients[i] = new RangeValue(in);
                }
            } catch (final Exception e) {
                throw new ProtocolException((short) 415, this, e);
            }
        }
    }

    /**
     * Looks up the key color-<code>, for example color-3, and parses it with the built-in value as
     * fallback. code is also the array index, so it must stay below 18.
     */
    private void loadColor(byte code, int defaultVal) {
        final String colorStr = settings.translate("color-" + code, null);
        final int color = ColorUtils.parseColor(colorStr, defaultVal);
        colors[code] = color;
    }

    /**
     * Reads gradient-<code>-start, -end and -orientation. Each color stays -1 unless its text is
     * non-blank and parses. If both colors end up -1, the whole default triple is used. Otherwise
     * the parsed pair is kept even when one side is still -1, and the orientation is parsed only
     * when both colors are valid, else it is 0. For example, a valid start with a blank end gives
     * RangeValue(start, -1, 0). A non-numeric orientation makes Byte.parseByte throw
     * NumberFormatException out of the constructor.
     */
    private void loadGradient(final byte code, final int defaultStart, final int defaultEnd, final byte defaultOrientation) {
        final String startStr = settings.translate("gradient-" + code + "-start", null);
        final String endStr = settings.translate("gradient-" + code + "-end", null);
        final String orientationStr = settings.translate("gradient-" + code + "-orientation", null);
        int start = -1;
        if (!StringUtils.isBlank(startStr)) {
            start = ColorUtils.parseColor(startStr, -1);
        }
        int end = -1;
        if (!StringUtils.isBlank(endStr)) {
            end = ColorUtils.parseColor(endStr, -1);
        }
        byte orientation = 0;
        if (!StringUtils.isBlank(orientationStr) && start != -1 && end != -1) {
            orientation = Byte.parseByte(orientationStr);
        }
        if (start == -1 && end == -1) {
            gradients[code] = new RangeValue(defaultStart, defaultEnd, defaultOrientation);
        } else {
            gradients[code] = new RangeValue(start, end, orientation);
        }
    }

    public RangeValue getGradient2() {
        return gradients[2];
    }

    public RangeValue getGradient3() {
        return gradients[3];
    }

    /**
     * No range check, here or in the other setters: any int is stored and later written by toBytes
     * as is.
     */
    public void setColor0(final int color) {
        colors[0] = color;
    }

    /**
     * The result is 72 bytes of colors (18 ints of 4 bytes each) followed by whatever each
     * RangeValue.write emits. Any exception is rethrown as ProtocolException 415.
     */
    public byte[] toBytes() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(baos);
            for (int i = 0; i < colors.length; i++) {
                out.writeInt(colors[i]);
            }
            for (int i = 0; i < gradients.length; i++) {
                gradients[i].write(out);
            }
            return baos.toByteArray();
        } catch (final Exception e) {
            throw new ProtocolException((short) 415, this, e);
        }
    }

    public int getColor0() {
        return colors[0];
    }

    public void setColor1(final int color) {
        colors[1] = color;
    }

    public int getColor1() {
        return colors[1];
    }

    public void setColor2(final int color) {
        colors[2] = color;
    }

    public int getColor2() {
        return colors[2];
    }

    public void setColor3(final int color) {
        colors[3] = color;
    }

    public int getColor3() {
        return colors[3];
    }

    public void setColor4(final int color) {
        colors[4] = color;
    }

    public int getColor4() {
        return colors[4];
    }

    public void setColor5(final int color) {
        colors[5] = color;
    }

    public int getColor5() {
        return colors[5];
    }

    public void setColor6(final int color) {
        colors[6] = color;
    }

    public int getColor6() {
        return colors[6];
    }

    public void setColor7(final int color) {
        colors[7] = color;
    }

    public int getColor7() {
        return colors[7];
    }

    public void setColor8(final int color) {
        colors[8] = color;
    }

    public int getColor8() {
        return colors[8];
    }

    public void setColor9(final int color) {
        colors[9] = color;
    }

    public int getColor9() {
        return colors[9];
    }

    public void setColor10(final int color) {
        colors[10] = color;
    }

    public int getColor10() {
        return colors[10];
    }

    public void setColor11(final int color) {
        colors[11] = color;
    }

    public int getColor11() {
        return colors[11];
    }

    public void setColor12(final int color) {
        colors[12] = color;
    }

    public int getColor12() {
        return colors[12];
    }

    public void setColor13(final int color) {
        colors[13] = color;
    }

    public int getColor13() {
        return colors[13];
    }

    public void setColor14(final int color) {
        colors[14] = color;
    }

    public int getColor14() {
        return colors[14];
    }

    public void setColor15(final int color) {
        colors[15] = color;
    }

    public int getColor15() {
        return colors[15];
    }

    public void setColor16(final int color) {
        colors[16] = color;
    }

    public int getColor16() {
        return colors[16];
    }

    public void setColor17(final int color) {
        colors[17] = color;
    }

    public int getColor17() {
        return colors[17];
    }

    public int getGradient1Offset() {
        return gradients[1].blend();
    }

    public int getGradient1Length() {
        return gradients[1].blend();
    }

    /**
     * Reads slot 6, the same value as getColor6 and setColor6; getTextColor and getBorderColor
     * likewise read slots 5 and 4.
     */
    public int getAccentColor() {
        return colors[6];
    }

    public int getTextColor() {
        return colors[5];
    }

    public int getBorderColor() {
        return colors[4];
    }

    /**
     * Index 9, the same slot as getColor9/setColor9 (the focus frame of fields and table rows).
     */
    public int getFocusBorderColor() {
        return colors[9];
    }

    /**
     * Index 10, the same slot as getColor10/setColor10 (the text highlight of input fields).
     */
    public int getHighlightColor() {
        return colors[10];
    }

    /**
     * Index 13, the same slot as getColor13/setColor13 (button fill under the button text of index 14).
     */
    public int getButtonColor() {
        return colors[13];
    }

    /**
     * Returns the array's own instance, not a copy, so setFirst, setSecond or setAlpha on it
     * changes this theme and is saved by the next toBytes.
     */
    public RangeValue getGradient0() {
        return gradients[0];
    }

    public RangeValue getGradient1() {
        return gradients[1];
    }

}

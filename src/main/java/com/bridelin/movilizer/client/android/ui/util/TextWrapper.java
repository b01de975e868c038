/*
 * Breaks text into lines that fit a pixel width measured with a Paint. wrapText returns the lines
 * as strings. drawWrappedText draws them onto a Canvas one font line apart and stops after
 * maxLines, shortening the last line with " ..." when more text remains. trimToFit cuts a single
 * word that is wider than a line. The short overload draws one line at the given position.
 */
package com.bridelin.movilizer.client.android.ui.util;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.bridelin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class TextWrapper {

    /*
     * Halves the step on each pass to find a prefix of the text that fits into maxWidth;
     * returns the last prefix reached, shortened until it fits.
     */
    private static String trimToFit(String text, Paint paint, int maxWidth) {
        float textWidth = paint.measureText(text);

        // Text already narrower than maxWidth is returned untouched.
        if (textWidth < maxWidth) {
            return text;
        }

        text = text.trim();

        int j = text.length() / 2;
        int step = j;
        String trimmedText = null;

        // j starts at half the length, and step is halved, rounding up, on each pass. j drops by
        // step when the prefix is too wide and grows by step when one more character would still
        // fit. For 16 characters, steps of 4, 2 and 1 are taken before the loop ends.
        while (step > 1) {
            step = (int) Math.ceil(0.5 * step);

            trimmedText = text.substring(0, j);
            textWidth = (int) paint.measureText(trimmedText);

            if (textWidth >= maxWidth) {
                j -= step;
            } else if (textWidth < maxWidth) {
                // A prefix exactly one pixel short of maxWidth is taken as the best fit.
                if (textWidth == maxWidth - 1) {
                    break;
                } else {
                    String textThatMightFit = text.substring(0, j + 1);
                    float wouldFit = paint.measureText(textThatMightFit);

                    if (wouldFit < maxWidth) {
                        j += step;
                    }
                }
            }
        }

        // Walks back one character at a time, so the result is narrower than maxWidth or empty.
        while (j > 0 && paint.measureText(text.substring(0, j)) >= maxWidth) {
            j--;
        }
        trimmedText = text.substring(0, j);

        return trimmedText;
    }

    public static List wrapText(String text, int maxWidth, Paint paint) {
        List lines = new ArrayList();

        // Blank input gives an empty list.
        if (StringUtils.isBlank(text)) {
            return lines;
        }

        // Each line break, with or without a carriage return, starts a new line; an empty
        // paragraph adds no line.
        String[] paragraphs = text.split("\\r?\\n");

        for (int i = 0; i < paragraphs.length; i++) {
            StringBuffer line = new StringBuffer();

            for (StringTokenizer st = new StringTokenizer(paragraphs[i]); st.hasMoreTokens();) {
                String word = st.nextToken();
                // The current line already ends in a space, so this measures the line with the
                // word appended.
                float wordTestLength = paint.measureText(line.toString() + word);

                if (wordTestLength < maxWidth) {
                    line.append(word);
                    line.append(' ');
                } else {
                    // A word wider than maxWidth on an empty line is added whole and unbroken, and
                    // the line stays empty.
                    if (line.length() == 0) {
                        lines.add(word);
                    } else {
                        lines.add(line.toString());
                        // A word that did not fit starts the next line, even when that word alone
                        // is wider than maxWidth.
                        line = new StringBuffer(word + " ");
                    }
                }
            }

            if (line.length() > 0) {
                // Lines keep the trailing space added after each word.
                lines.add(line.toString());
            }
        }

        return lines;
    }

    public static void drawWrappedText(Canvas canvas, String text, float left, float top, int maxWidth, int maxLines, int count, Paint paint) {
        while (true) {
            // Each pass draws one line. count is that line's index, and its baseline is top plus
            // count times the font height.
            Paint.FontMetrics metrics = paint.getFontMetrics();
            text = text.trim();

            if (text.length() != 0) {
                // The added space lets indexOf find the end of the last word.
                text = text + " ";
                // ascent is negative, so this adds the heights above and below the baseline.
                float lineHeight = -metrics.ascent + metrics.descent;
                float wordTestLength = paint.measureText(text);

                if (wordTestLength < maxWidth) {
                    canvas.drawText(text, left, top + count * lineHeight, paint);
                    return;
                } else {
                    String toLineOff = null;
                    boolean isLastLine = false;

                    // The line at index maxLines − 1 is the last one allowed.
                    if (count + 1 >= maxLines) {
                        isLastLine = true;
                    }

                    int space = text.indexOf(' ');
                    int wordTest = 0;
                    String toDraw;
                    boolean noSpaceAvailable = false;
                    int oldSpace = -1;

                    // Scans space positions for the longest prefix that fits, with oldSpace
                    // holding the end of the last fitting prefix. The scan stops at the first
                    // prefix that is too wide or when no spaces remain.
                    do {
                        if (wordTest >= maxWidth) {
                            break;
                        } else if (space < 0) {
                            break;
                        }

                        toLineOff = space == -1 ? text : text.substring(0, space);
                        wordTest = (int) paint.measureText(toLineOff);

                        if (wordTest < maxWidth) {
                            oldSpace = space;
                            space = text.indexOf(' ', space + 1);
                        } else if (oldSpace == -1) {
                            noSpaceAvailable = true;
                        }
                    }
                    while (true);

                    // When even the first word is too wide, trimToFit cuts that word instead of
                    // breaking at a space.
                    if (noSpaceAvailable) {
                        toDraw = trimToFit(text.substring(0, space), paint, maxWidth);
                    } else if (isLastLine) {
                        // Drops four characters before the break and appends " ...": a break at
                        // index 10 keeps 6 characters. With fewer than four characters before the
                        // break, no ellipsis is added.
                        int usedSpace = oldSpace - 4;

                        if (usedSpace >= 0) {
                            toDraw = text.substring(0, usedSpace) + " ...";
                        } else {
                            toDraw = text.substring(0, oldSpace);
                        }
                    } else {
                        toDraw = text.substring(0, oldSpace);
                    }

                    canvas.drawText(toDraw, left, top + count * lineHeight, paint);

                    // Lines before the last one continue with the rest of the text, resuming
                    // inside a cut word when one was split. On the last line, anything left is not
                    // drawn.
                    if (!isLastLine) {
                        count++;
                        if (noSpaceAvailable) {
                            text = text.substring(toDraw.length());
                        } else {
                            text = text.substring(oldSpace + 1);
                        }
                    } else {
                        break;
                    }
                }
            } else {
                return;
            }
        }
    }

    public static void drawWrappedText(Canvas canvas, String text, float left, float top, int maxWidth, Paint paint) {
        // Draws at most one line, at index 0. Overlong text ends in " ..." unless its first word
        // alone is too wide.
        drawWrappedText(canvas, text, left, top, maxWidth, 1, 0, paint);
    }
}

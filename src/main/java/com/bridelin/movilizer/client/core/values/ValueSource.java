/*
 * Holds raw byte data set in one call and read back by a short key, and exposes a root plus many
 * named ImageSize groups such as titles, icons and styles.
 */
package com.bridelin.movilizer.client.core.values;

import com.bridelin.util.ImageSize;

public interface ValueSource {

	ImageSize getRoot();

	void setData(byte[] reply);

	byte[] getData(short local);

	ImageSize getTitles();

	ImageSize getDescriptions();

	ImageSize getIcons();

	ImageSize getImages();

	ImageSize getSounds();

	ImageSize getVideos();

	ImageSize getLinks();

	ImageSize getTags();

	ImageSize getSummaries();

	ImageSize getSources();

	ImageSize getTexts();

	ImageSize getThumbnails();

	ImageSize getLayouts();

	ImageSize getStyles();
}

/*
 * Immutable data for one MainMenuToolBar entry: the id it reports, its button label, and the
 * bitmaps for its normal and pressed states.
 */
package com.bridelin.movilizer.client.android.ui.mainmenucategory;

import android.graphics.Bitmap;

public final class MainMenuItem
{
  /**
   * The toolbar stores this id in the button tag and passes it to MainMenuToolBarListener on
   * click.
   */
  private final int id;
  private final String name;
  private final Bitmap icon;
  private final Bitmap pressedIcon;

  public MainMenuItem(int id, String name, Bitmap icon, Bitmap pressedIcon)
  {
    this.id = id;
    this.name = name;
    this.icon = icon;
    this.pressedIcon = pressedIcon;
  }

  public final int getId()
  {
    return this.id;
  }

  /**
   * @return the entry's word, shown on its button
   */
  public final String getName()
  {
    return this.name;
  }

  public final Bitmap getIcon()
  {
    return this.icon;
  }

  public final Bitmap getPressedIcon()
  {
    return this.pressedIcon;
  }
}

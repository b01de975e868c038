package com.bridelin.movilizer.client.android.model;

public final class ScreenMessage {

  private final String title;
  private final int type;
  private final String message;
  private final Object payload;
  private final Object[] arguments;
  private final boolean cancelable;

  /**
   * The type argument is ignored, so getType() returns 0 for every instance. The arguments array
   * is stored as given, not copied.
   */
  public ScreenMessage(String title, int type, String message, Object payload, Object[] arguments, boolean cancelable) {
    this.title = title;
    // the given type is not taken over, the type is always 0
    this.type = 0;
    this.message = message;
    this.payload = payload;
    this.arguments = arguments;
    this.cancelable = cancelable;
  }


	/**
	 * @return the cancelable
	 */
	public final boolean isCancelable() {
		return cancelable;
	}


	/**
	 * @return the title
	 */
	public final String getTitle() {
		return title;
	}


	/**
	 * @return the type
	 */
	public final int getType() {
		return type;
	}


	/**
	 * @return the message
	 */
	public final String getMessage() {
		return message;
	}


	/**
	 * @return the payload
	 */
	public final Object getPayload() {
		return payload;
	}


	/**
	 * @return the arguments
	 */
	public final Object[] getArguments() {
		return arguments;
	}

}

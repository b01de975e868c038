/*
 * Host screen operations: progress display, opening a view with a record and dispatcher, error
 * dispatch, messages and prompts, pause, resume, and current screen and mode queries.
 */
package com.bridelin.movilizer.client.app;

import com.bridelin.movilizer.client.data.ErrorInfo;
import com.bridelin.movilizer.client.data.Record;

public interface Controller {

	void showProgress(int progress);
	void openView(int id, int mode, Record rec, EventDispatcher dispatcher);
	void dispatch(ErrorInfo info, EventDispatcher dispatcher); 
	void showMessage(String message);
	void showPrompt(String message, boolean yesno);
	void pause();
	void resume();
	EventData getScreen();
	byte getMode();
}

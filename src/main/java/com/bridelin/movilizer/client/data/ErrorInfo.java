/*
 * Holds an error in Record form: a code, a message, optional info lines, a category, a detail and
 * a title that starts as "System Error". Built from a ProtocolException, it walks the cause chain
 * so the innermost protocol link supplies code and message while each outer link becomes an info
 * line. The other constructor sets code and message directly. Getters substitute fixed
 * placeholders for a missing code, message or info line, and the Record methods return null
 * values, a fresh default theme and spec, and false for isValid.
 */
package com.bridelin.movilizer.client.data;

import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.common.ProtocolException;

import java.util.Vector;

public final class ErrorInfo implements Record {
   private String code;
   private String message;
   private Vector infoLines;
   private String category;
   private String detail;
   /**
    * Replaced only by setTitle, which accepts null, so getTitle can return null afterwards.
    */
   private String title = "System Error";

   /**
    * The Throwable that unwrapCause returns is not needed here; only its effect on code, message
    * and info lines is kept.
    */
   public ErrorInfo(ProtocolException e) {
      this.unwrapCause(e);
   }

   public ErrorInfo(String theCode, String theType, String theMessage) {
      this.code = theCode;
      this.message = theMessage;
   }

   // Walks the chain of nested protocol exceptions, collecting their codes and messages as info lines.
   private Throwable unwrapCause(Throwable e) {
      Throwable t;
      for(t = e; t instanceof ProtocolException; t = t.getCause()) {
         ProtocolException pe = (ProtocolException)t;
         Throwable cause = pe.getCause();
         // The last protocol link in the chain supplies the code and message; for example, code 7
         // becomes the string "7".
         if (cause == null) {
            this.code = pe.getCode() + "";
            this.message = t.getMessage() + "";
            return t;
         }

         // Outer links become "code:message" info lines, outermost first; for example, code 5 with
         // message "timeout" adds "5:timeout".
         int theCode = pe.getCode();
         String theMessage = pe.getMessage();
         this.addInfo(theCode + ":" + theMessage);
      }

      // Reached when the chain ends in a non-protocol throwable: the code becomes "0" and that
      // throwable's message is used. Appending "" turns a null message into the text "null".
      this.code = 0 + "";
      this.message = t.getMessage() + "";
      return t;
   }

   @Override
   public final Object getValue(final int i) {
      return null;
   }

   public final String getCode() {
      // The code is null only after the three-argument constructor received a null code.
      return this.code != null ? this.code : "NON000";
   }

   /**
    * Null infos are ignored, and the vector is created on the first real add, so getInfoCount is 0
    * until then.
    */
   public final void addInfo(String info) {
      if (info != null) {
         if (this.infoLines == null) {
            this.infoLines = new Vector();
         }

         this.infoLines.addElement(info);
      }
   }

   public final void setCategoryAndDetail(String aCategory, String aDetail) {
      this.category = aCategory;
      this.detail = aDetail;
   }

   public final String getMessage() {
      return this.message != null ? this.message : "no msg";
   }

   public final String getInfo(final int i) {
      // An index at or beyond the line count returns "no info" instead of throwing.
      return this.infoLines != null && this.infoLines.size() > i ? (String)this.infoLines.elementAt(i) : "no info";
   }

   public final void setTitle(String newTitle) {
      this.title = newTitle;
   }

   public final int getInfoCount() {
      return this.infoLines != null ? this.infoLines.size() : 0;
   }

   public final String getCategory() {
      return this.category;
   }

   public final String getDetail() {
      return this.detail;
   }

   @Override
   public final Theme getKey() {
      // No stored theme and a resolver that overrides nothing: the built-in default colours.
      return new Theme(null, (template, options) -> options);
   }

   @Override
   public final PropertyAccessor getSpec() {
      return new PropertyAccessor(null, false);
   }

   @Override
   public final Object getExtra() {
      return null;
   }

   @Override
   public final String getTitle() {
      return this.title;
   }

   @Override
   public final boolean isValid() {
      return false;
   }
}

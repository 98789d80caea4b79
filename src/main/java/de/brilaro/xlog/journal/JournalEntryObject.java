/*
 * Adds the source of a log call to a journal entry: the class name, a tag for the object and a
 * method name, written as three extra attributes on the entry element.
 */
package de.brilaro.xlog.journal;

import de.brilaro.core.xml.XmlSerializer;

import java.io.IOException;

public abstract class JournalEntryObject extends JournalEntry
{
   private String sourceClass;

   private String sourceObject;

   private String methodName;

   public JournalEntryObject(String session, Class<?> sourceClass, Object sourceObject, String methodName, int priority)
   {
      super(session, priority);
      this.sourceClass = sourceClass != null ? sourceClass.getName() : "";
      // Only the object's hashCode is kept, so a hash of 1234 becomes "@1234"; a null class or
      // object becomes an empty string, while a null methodName stays null.
      this.sourceObject = sourceObject != null ? "@" + sourceObject.hashCode() : "";
      this.methodName = methodName;
   }

   public String getSourceClass()
   {
      return sourceClass;
   }

   public String getSourceObject()
   {
      return sourceObject;
   }

   public String getMethodName()
   {
      return methodName;
   }

   @Override
   public void writePayload(XmlSerializer serializer) throws IOException
   {
      serializer.attribute(null, "sourceClass", this.sourceClass);
      serializer.attribute(null, "sourceObject", this.sourceObject);
      serializer.attribute(null, "methodName", this.methodName);
   }
}

/*
 * A Flags subtype whose label is looked up by its handle in the application's shared labels table.
 */
package app.linkage;

public class LabelledField extends Flags{		public LabelledField(Object parent){		super(parent);	}		public String getLabel(){		return AppContext.getInstance().labels.labelOf(handle);	}}

/*
 * Holds one number, three optional Short values and a label.
 */
package app.linkage;

class EntryData
{
	private EntryData()
	{
	}
	
	EntryData(AccessMarker marker)
	{
		this();
	}
	
	int number;
	
	Short firstValue;
	
	Short secondValue;
	
	Short thirdValue;
	
	String label;
	
}

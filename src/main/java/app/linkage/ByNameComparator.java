/*
 * Orders ConstructorHandle objects alphabetically by their owner's name, using String.compareTo.
 */
package app.linkage;

import java.util.Comparator;

class ByNameComparator implements Comparator<app.linkage.ConstructorHandle>
{
	public int compare( ConstructorHandle m1 , ConstructorHandle m2 )
	{
		return m1.getOwner().getName().compareTo( m2.getOwner().getName() );
	}
}

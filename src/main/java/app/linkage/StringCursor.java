/*
 * Scans a string delimiter by delimiter, keeping the position between calls and throwing
 * ParseException when none remain.
 */
package app.linkage;

class StringCursor {
	int position=0;
	int nextIndexOf(final String symbolName,final int delimiter) throws ParseException{
        final int start=symbolName.indexOf(delimiter,this.position);
        if(start<0) {
            throw ErrorFactory.create(symbolName);
        }
        this.position=start+1;
        return start;		
	}
}

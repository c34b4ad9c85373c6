/*
 * Holds one char as a text element; DescriptorBuilder converts it to and from its text form, and
 * appendTo writes the raw char.
 */
package app.linkage;

public class CharLiteral extends TextElement2 {
    
    char value;
    
    CharLiteral(char value) {
        this.value = value;
    }
    
    public CharLiteral(String s) {
        // Only the first char of the parsed text is kept.
        this(DescriptorBuilder.parseText(s).charAt(0));
    }
    
    public String toString() {
        return DescriptorBuilder.formatText(Character.toString(value));
    }
    
    public Attribute4 asCharSymbol() {
        return DescriptorBuilder.symbolFor(value);
    }

    public char getValue() {
        return value;
    }

    @Override
    void appendTo(StringBuffer buffer) {
        buffer.append(value);
    }
    
}

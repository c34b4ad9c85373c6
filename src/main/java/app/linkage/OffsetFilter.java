/*
 * Moves 16-bit values at or above a threshold by a fixed offset when kind-8 events report them.
 */
package app.linkage;

class OffsetFilter extends RowVisitor
{
	int threshold, offset;
	
	public OffsetFilter(ByteSink sink, int threshold, int offset)
	{
		super(sink);
		this.threshold = threshold;
		this.offset = offset;
	}
	
	@Override
	public void onEvent(int kind, int value, int position)
	{
		if (kind == 8)
			if (threshold <= value) BytesUtil.writeShort(value + offset, bytes, position);
	}
}

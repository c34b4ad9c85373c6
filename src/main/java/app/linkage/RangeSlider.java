/*
 * Draws and drives a two-handle range slider bound to a RangeValue model, whose low and high ends
 * move when the user drags either handle. Each frame, start() applies any drag in progress,
 * renders the label rows, thumbs, track and handles, and rebuilds the hit boxes that stop(),
 * reset() and addListener() test on later events. layoutLabels() animates the handles toward
 * positions computed from the model's selection. The private static helpers at the bottom turn
 * encoded table entries into classes, fields, methods and method handles, and lazily link call
 * sites for the label strings. They cache results in two static arrays and an
 * AtomicReferenceArray, all filled by the static initializer before any lookup runs.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A slider widget holding the value span, the step and the current selection, plus animated handle
 * positions and sizes that are recomputed from the model.
 */
public class RangeSlider extends TextWidget2 
{
	/**
	 * Lower end of the scale; layoutLabels uses it as the origin when turning model values into
	 * fractions.
	 */
	private double minValue;
	private double maxValue;
	private double selectionStart;
	private double selectionEnd;
	private double step;    
	/**
	 * One hundredth of the span, set once in the constructor, e.g. min 0 and max 200 give 2;
	 * passed to snapToStep while dragging.
	 */
	private double unitPerPixel;
	
	/**
	 * Scale factor for the renderer that draws the label rows in start().
	 */
	private double labelRatio=.75;
	
	/**
	 * Assigned only by the RangeValue constructor; layoutLabels and applyDrag read it, so those
	 * paths need a slider built from a model.
	 */
	private RangeValue model;
		
	private EditableField minThumb;
	private EditableField maxThumb;
	
	/**
	 * Hover state: 0 none, 1 min handle, 2 max handle; set in stop() and cleared in reset().
	 */
	private int selectionState;
	
	/**
	 * Animated horizontal offset of each handle; layoutLabels replaces it with a new animation
	 * toward the target.
	 */
	private DoubleRange minLabelPos=new DoubleRange(0,0,0);
	private DoubleRange maxLabelPos=new DoubleRange(0,0,0);
	
	/**
	 * Animated handle size; start() uses its value as the text scale and its growth above getMin()
	 * to keep the track clear of the handle.
	 */
	private DoubleRange minLabelStyle=new DoubleRange(.15,8,9);
	private DoubleRange maxLabelStyle=new DoubleRange(.15,8,9);
	
	/**
	 * Model bounds recorded after the last drag write; -1 until a drag has happened, and used to
	 * skip writes when the snapped value is unchanged.
	 */
	private double lastMinValue=-1;
	private double lastMaxValue=-1;
	
	/**
	 * Hit boxes rebuilt in every start() call, so event handlers test against the previous frame's
	 * layout.
	 */
	private Rect3 minLabelBox=new Rect3(0,0,0,0);
	private Rect3 maxLabelBox=new Rect3(0,0,0,0);
	
	/**
	 * Extra width from multi-row labels, added to the value returned by getThrottle().
	 */
	private double labelWidth;
	
	/**
	 * Which handle is being dragged: 0 none, 1 min, 2 max; set on press in addListener and cleared
	 * in applyDrag on release.
	 */
	private int dragSide;
	
	private Color color10 = Palette2.baseColor;

	
	/**
	 * Takes bounds, step and selection from the model's range, then binds and listens. The model
	 * must be assigned before layoutLabels runs, because layoutLabels reads model.getMin() and
	 * getMax().
	 */
	public RangeSlider(RangeValue valueModel)
	{
		this(valueModel.getName(),valueModel.getRange().getLow(),valueModel.getRange().getHigh(),valueModel.getRange().getStep(),valueModel.getMin(),valueModel.getMax());
		
		this.model=valueModel;
		
		this.bindModel(valueModel);		
		this.model.addListener(new ModelListener2(this));
		
		this.layoutLabels();
	}
	
	/**
	 * Passes the pair (1,1), which the main constructor treats as "no selection given" and
	 * replaces with computeSelection().
	 */
	public RangeSlider(String label, double min, double max, double increment) 
	{ 
		this(label,min,max,increment,1,1);		
	}
	
	public RangeSlider(String label, double min, double max, double increment,double selectionStart, double selectionEnd) 
	{
		super(label);
		
		minValue = min;
		maxValue = max;
		this.step = increment;
		this.unitPerPixel=(max-min)/100d;
		
		String[] labelRows=label.split(decryptString0(187, 295810214114713L));
		
		// One row gives 0 plus 5; each extra row adds the full label text width, e.g. three rows
		// with width 40 give 85.
		labelWidth=(labelRows.length-1)*getRenderer().getTextWidth(label)+5;
		
		// An explicit selection of exactly 1 to 1 therefore cannot be requested; it is always
		// replaced by the computed one.
		if(selectionStart == 1 && selectionEnd == 1)
		{
			this.computeSelection();
		}
		else
		{
			this.selectionStart = selectionStart;
			this.selectionEnd = selectionEnd;
		}
		
		// Two editable thumb fields, one per bound, registered as children so the parent widget
		// manages them.
		this.minThumb = new EditableField(this,FieldMode.MINIMUM);
		this.maxThumb = new EditableField(this,FieldMode.MAXIMUM);

		this.addChildren(minThumb,maxThumb);		
	}
	
	public double getMinValue() { return minValue; }
	public double getMaxValue() { return maxValue; }
	
	public RangeValue getModel() { return model; }
	
	public void setMinValue(double min) { this.minValue = min; }
	public void setMaxValue(double max) { this.maxValue = max; }
	
	public double getSelectionStart() { return selectionStart; }
	public double getSelectionEnd() { return selectionEnd; }
	
	public void setSelectionStart(double start) { this.selectionStart = start; }
	public void setSelectionEnd(double end) { this.selectionEnd = end; }
	
	public double getStep() { return step; }
	public void setStep(double step) { this.step = step; }
	
	@Override
	public double getThrottle() { return 20+labelWidth; };
	
	@Override
	public double getSpeed() { return 110; }
	
	/**
	 * Drops the hover state once the mouse leaves the box of the hovered handle, restarting that
	 * handle's size animation; state 0 does nothing.
	 */
	@Override
	public void reset()
	{
		Size mouse;
		
		switch(selectionState)
		{
			case 1:
			{
				mouse = RenderUtil.getMousePosition();
				if(!minLabelBox.containsPoint(mouse))
				{
					selectionState = 0;
					minLabelStyle.reset();
				}
				
				break;
			}
			case 2:
			{
				mouse = RenderUtil.getMousePosition();
				if(!maxLabelBox.containsPoint(mouse))
				{
					selectionState = 0;
					maxLabelStyle.reset();
				}
				
				break;
			}
		}
	}

	@Override
	public void pause() {}

	/**
	 * The frame order matters: the drag is applied first so the model is current, then the base
	 * widget is drawn, then everything positioned relative to getGear() and getRpm() is laid out
	 * and drawn.
	 */
	@Override
	public void start()
	{
		this.applyDrag();
		
		this.draw();
		
		FontRenderer2 labelRenderer = createScaledRenderer(labelRatio);
		
		double scaledFontWidth = labelRenderer.getTextWidth(this.getText());
		// Vertical position of the track: getRpm() plus 12.5 plus the scaled label width.
		double maxLabelDrop = this.getRpm()+12.5+(float)scaledFontWidth;
		double fontSize = getRpm()+5;
		
		double rowHeight = getRpm()+5;
		
		// Each row is drawn at the current height, which then advances by that row's measured
		// width plus 3.
		for(String row : this.getText().split(decryptString1(188, 295810214114713L)))
		{
			labelRenderer.drawText(row, getGear()+5, rowHeight, color10);
			
			rowHeight += labelRenderer.getTextWidth(row) + 3;
		}
		
		// Extra height for rows beyond the first, as (rows − 1) × (text width + 3); a single-row
		// label adds 0.
		double descHeight = (this.getText().split(decryptString2(189, 295810214114713L)).length-1)*(labelRenderer.getTextWidth(this.getText())+3);
		
		fontSize+=descHeight;
		maxLabelDrop+=descHeight;
		
		// The max thumb is right-aligned 5 px from the widget edge, and the min thumb sits to its
		// left with a further 10 + 8 px gap.
		maxThumb.setX(getGear()+getWidth()-5-maxThumb.getWidth());
		maxThumb.setY(fontSize);
		
		// The texture is drawn 8 px left of the max thumb at a scale of 0.1.
		TextureRenderer.drawTextureAtScale(Palette2.trackColor, (int)(getGear()+getWidth()-5-maxThumb.getWidth()-8), (int)fontSize, decryptString3(190, 295810214114713L), 0.1f,false);
		
		minThumb.setX(getGear()+getWidth()-10-minThumb.getWidth()-maxThumb.getWidth()-8);
		minThumb.setY(fontSize);
		
		// The boxes are centred on each handle's animated offset, sized from half the handle's
		// current scale.
		minLabelBox=createRect(getGear()+minLabelPos.getValue(),maxLabelDrop+.5,minLabelStyle.getValue()/2);
		maxLabelBox=createRect(getGear()+maxLabelPos.getValue(),maxLabelDrop+.5,maxLabelStyle.getValue()/2);
		
		// Both widths are halved, and the max box is shifted right by its new width.
		minLabelBox.setWidth(minLabelBox.getWidth()/2);
		maxLabelBox.setWidth(maxLabelBox.getWidth()/2);
		
		maxLabelBox.setX(maxLabelBox.getX()+maxLabelBox.getWidth());
		
		// Lengths of the three track pieces: left of the min box, between the boxes, and right of
		// the max box; each piece is drawn only when its length is positive.
		double startDispDelta=(minLabelBox.getX()-(getGear())-5);
		double midDispDelta=(maxLabelBox.getX()-minLabelBox.getX());
		double endDispDelta=(getGear()+getWidth()-maxLabelBox.getX()-5);
		
		//start track
		if(startDispDelta>0) RenderUtil.drawDefaultShadowRect((getGear())+5, maxLabelDrop+.5, (startDispDelta-1.5), .5, Palette2.lineColor, false, .5f,1);
		//middle track
		if(midDispDelta>0) RenderUtil.drawDefaultShadowRect(minLabelBox.getX()+6+(minLabelStyle.getValue()-minLabelStyle.getMin())/2, maxLabelDrop+.5, (midDispDelta-1.5-6-(minLabelStyle.getValue()-minLabelStyle.getMin())/2), .5, Palette2.getHighlightColor(), false, .5f,1);
		//end track
		if(endDispDelta>0)RenderUtil.drawDefaultShadowRect(maxLabelBox.getX()+6+(maxLabelStyle.getValue()-maxLabelStyle.getMin())/2, maxLabelDrop+.5, (endDispDelta-6-(maxLabelStyle.getValue()-maxLabelStyle.getMin())/2), .5, Palette2.lineColor, false, .5f,1);
		//min handle
		RenderUtil.drawStringScaled(decryptString4(191, 295810214114713L), minLabelBox.getX()+minLabelBox.getWidth(), maxLabelDrop+.5, minLabelStyle.getValue(), minLabelStyle.getValue(),Palette2.getHighlightColor());
		
		//max handle
		RenderUtil.drawStringScaled(decryptString5(192, 295810214114713L), maxLabelBox.getX()+maxLabelBox.getWidth(), maxLabelDrop+.5, maxLabelStyle.getValue(), maxLabelStyle.getValue(),Palette2.getHighlightColor());
	}

	/**
	 * Hover entry: when the mouse enters a box that is not already selected, the other handle's
	 * animation is reset if it was selected, then this handle is selected and animated. The min
	 * box is tested first, so it wins where the boxes overlap.
	 */
	@Override
	public void stop()
	{
		Size mouse = RenderUtil.getMousePosition();
		
		if(minLabelBox.containsPoint(mouse)&&selectionState!=1)
		{
			if(selectionState==2)
				maxLabelStyle.reset();
			
			selectionState=1;
			minLabelStyle.reset();
		}
		
		else if(maxLabelBox.containsPoint(mouse)&&selectionState!=2)
		{
			if(selectionState==1)
				minLabelStyle.reset();
			
			selectionState=2;
			maxLabelStyle.reset();
		}
	}
	
	/**
	 * Static entry that reruns layoutLabels for the given slider.
	 */
	static void refreshLayout(RangeSlider slider)
	{
		slider.layoutLabels();
	}
	
	/**
	 * Computes target offsets from the model's selection. val1 is the fraction below the low end
	 * and val2 the fraction above the high end, each clamped to 0..1, and val3 is what remains.
	 * Example: width 110 (adjWidth 100, usable 100−9−5=86), scale 0..100, model 20..70: val1=.2,
	 * val2=.3, val3=.5, val4=.2·86+5+4.5=26.7, val5=26.7+5+.5·86=74.7.
	 */
	private void layoutLabels()
	{
		float pxWidth=(float) minLabelStyle.getMax();
		
		double adjWidth=getWidth()-10;
		
		double val1=(model.getMin()-minValue)/(maxValue-minValue);
		double val2=1-(model.getMax()-minValue)/(maxValue-minValue);
		
		if(val1>1)
			val1=1;
			
		else if(val1<0)
			val1=0;
		
		if(val2>1)
			val2=1;
			
		else if(val2<0)
			val2=0;
		
		double val3=1-(val1+val2);
		
		double val4=val1*((adjWidth-pxWidth-5))+5+pxWidth/2;
		double val5=val4+5+(val3*(adjWidth-pxWidth-5));
		
		// The new animations start from the current animated values, so the handles glide to their
		// targets instead of jumping.
		double currentMin=this.minLabelPos.getValue();
		double currentMax=this.maxLabelPos.getValue();
		
		this.minLabelPos=new DoubleRange(.05,currentMin,val4);
		this.minLabelPos.start();
		
		this.maxLabelPos=new DoubleRange(.05,currentMax,val5);
		this.maxLabelPos.start();
	}
	
	/**
	 * Centres the selection at the midpoint ± minValue, then truncates each end to a multiple of
	 * step with %. Example: 10..50 with step 3 gives 30−10=20→18 and 30+10=40→39; for negative
	 * values % keeps the sign, so truncation goes toward zero.
	 */
	private void computeSelection()
	{
		double rTo=(maxValue+minValue)/2;
		
		this.selectionStart = rTo-minValue;
		this.selectionEnd = rTo+minValue;
		
		double startOffset = this.selectionStart%step;
		double endOffset = this.selectionEnd%step;
		
		if(startOffset != 0)
		{
			this.selectionStart=this.selectionStart-startOffset; 
		}
		
		if(endOffset != 0)
		{
			this.selectionEnd=this.selectionEnd-endOffset; 
		}
	}
	
	/**
	 * While a handle is held and the left button is down, maps the mouse position to a snapped
	 * value and writes it to the model's range; releasing the button ends the drag.
	 */
	private void applyDrag()
	{
		//sliderDrag
		if(dragSide!=0)
		{
			if(InputState2.isButtonDown(MouseButton.LEFT_CLICK.ordinal()))
			{
				// Usable track length: the width minus 15 px of margins and both handle boxes.
				double length=this.getWidth()-15-minLabelBox.getWidth()-maxLabelBox.getWidth();
				double start=area.width-(this.getGear())+this.getOffsetX()-5;
				
				// The max side shifts the start position 12 px to the left.
				if(dragSide==2)
					start-=12;
					
				double delta=this.snapToStep(this.minValue,length,this.step,this.unitPerPixel,start);
				
				// Going through the string form avoids the binary expansion of the double; HALF_UP
				// to one decimal turns 3.45 into 3.5 and 3.44 into 3.4.
				double xValue= new BigDecimal(delta+"").setScale(1, RoundingMode.HALF_UP).doubleValue();
				
				if(dragSide==1)
				{
					// Skipping an unchanged value keeps a held but motionless drag from rewriting
					// the model on every frame.
					if(xValue==lastMinValue)
						return;
					
					model.getRange().setHigh(xValue);
					model.setSelection(model.getRange().getSelection());
				}
				else
				{
					if(xValue==lastMaxValue)
						return;
					
					model.getRange().setLow(xValue);
					model.setSelection(model.getRange().getSelection());
				}
				
				// Both bounds are recorded after the write for the next frame's comparison.
				lastMinValue=model.getMin();
				lastMaxValue=model.getMax();
			}
			else
				dragSide=0;
		}	
	}
	
	/**
	 * Handles a press: the widget is split at the midpoint between the two boxes, a press left of
	 * it starts dragging the min handle and one right of it the max handle, and the mouse position
	 * is saved in area for applyDrag.
	 */
	@Override
	public void addListener(DynamicLinker10 event)
	{
		
		// This local hides the field of the same name; here it is the distance between the two
		// boxes.
		double labelWidth=maxLabelBox.getX()-minLabelBox.getX();
		double labelLeft=minLabelBox.getX()-getGear()+labelWidth/2;
		
		Rect3 minLabelRect=new Rect3(getGear(),minLabelBox.getY(),labelLeft,minLabelBox.getHeight());
		Rect3 maxLabelRect=new Rect3(maxLabelBox.getX()-labelWidth/2,maxLabelBox.getY(),getWidth()-labelLeft,maxLabelBox.getHeight());
		
		//slider click
		if(minLabelRect.contains(event.getRow(),event.getColumn()))
		{
			dragSide=1;
		}
		else if(maxLabelRect.contains(event.getRow(),event.getColumn()))
		{
			dragSide=2;
		}
		
		if(dragSide!=0)
			area=RenderUtil.getMousePosition();
	}
	
	/**
	 * Per slot, either an encoded String awaiting resolution or the resolved Class, Field or
	 * Method; a String entry is replaced in place on first lookup.
	 */
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Decoded spec text per slot, filled once by decodeSlot.
	 */
	private static final String[] stringCache = new String[5];
	
	/**
	 * Reads a spec made of the owner key in base 36, char 8, the field name, char 8, and the type
	 * key in base 36. It searches the owner's declared fields, then its interfaces depth-first,
	 * then up the superclass chain to Object, caching the match. If nothing matches it throws a
	 * RuntimeException naming the owner, type and field.
	 */
	private static Field resolveField(long bits) {
		int slot = decodeSlot(bits);
		Object cached = resolvedCache[slot];
		if (cached instanceof String) {
			String spec = stringCache[slot];
			int pos = spec.indexOf((char)8);
			Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
			int end = spec.indexOf((char)8, ++pos);
			String fieldName = spec.substring(pos, end);
			pos = end + 1;
			Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(pos), 36));
			Class<?> cur = owner;
			for (;;) {
				Field f = findField(cur, fieldName, fieldType);
				if (f != null) { resolvedCache[slot] = f; return f; }
				Class<?>[] interfaces = cur.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						f = findFieldRecursive(interfaces[i], fieldName, fieldType);
						if (f != null) { resolvedCache[slot] = f; return f; }
					}
				}
				if (cur.getName().equals("java.lang.Object")) break;
				// When getSuperclass() returns null, the search continues from the class resolved
				// under a fixed key.
				if ((cur = cur.getSuperclass()) == null) cur = resolveClass(260832735599027L);
			}
			StringBuffer err = new StringBuffer();
			err.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
			throw new RuntimeException(err.toString());
		}
		return (Field)cached;
	}
	
	/**
	 * Requires an exact name and an identical type, searching only fields declared in that one
	 * class, of any access level.
	 */
	private static Field findField(Class<?> owner, String fieldName, Class<?> fieldType) {
		for (Field f : owner.getDeclaredFields()) {
			if (f.getName().equals(fieldName)
					&& f.getType() == fieldType) {
				return f;
			}
		}
		return null;
	}
	
	/**
	 * The loop body runs once; recursion walks the interface hierarchy depth-first.
	 */
	private static Field findFieldRecursive(Class<?> cur, String fieldName, Class<?> fieldType) {
		for (;;) {
			Field f = findField(cur, fieldName, fieldType);
			if (f != null) return f;
			Class<?>[] interfaces = cur.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					f = findFieldRecursive(interfaces[i],
							fieldName, fieldType);
					if (f != null) return f;
				}
			}
			return null;
		}
	}
	
	/**
	 * The first call loads the decoded name with Class.forName and caches the Class; a failure is
	 * rethrown as a RuntimeException carrying only the message. A non-String slot, such as slot 1
	 * holding int.class, is returned as is.
	 */
	private static Class<?> resolveClass(long bits) {
		Class<?> c;
		int slot = decodeSlot(bits);
		Object cached = resolvedCache[slot];
		try {
			if (cached instanceof String) {
				resolvedCache[slot] = c = Class.forName(stringCache[slot]);
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		c = (Class<?>)cached;
		return c;
	}
	
	/**
	 * Reads a spec of owner, char 8, name, char 8, then type keys each followed by char 8; the
	 * count of separators after the name is the number of types. The last type is the return type
	 * and the earlier ones are parameters, e.g. "P\bR\b" means one parameter P returning R.
	 */
	private static Method resolveMethod(long bits) {
		int slot = decodeSlot(bits);
		Object cached = resolvedCache[slot];
		if (cached instanceof String) {
			String spec = stringCache[slot];
			int pos = spec.indexOf((char)8);
			Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
			int end = spec.indexOf((char)8, ++pos);
			String methodName = spec.substring(pos, end);
			int i = -1, next = end;
			do ++i; while ((next = spec.indexOf((char)8, ++next)) > -1);
			int typeCount = i;
			int paramCount = i - 1;
			Class<?>[] paramTypes = new Class<?>[paramCount];
			pos = end + 1;
			Class<?> returnType = null;
			// the parameter types come first, the last listed type is the return type
			for (i = 0; i < typeCount; i++) {
				next = spec.indexOf((char)8, pos);
				returnType = resolveClass(Long.parseLong(spec.substring(pos, next), 36));
				if (i < paramCount) paramTypes[i] = returnType;
				pos = next + 1;
			}
			// First pass: methods declared on each class of the superclass chain.
			for (Class<?> cur = owner;;) {
				Method method = findMethod(cur, methodName, returnType, paramCount,
						paramTypes);
				if (method != null) {
					resolvedCache[slot] = method;
					return method;
				}
				if (cur.getName().equals("java.lang.Object")) break;
				// When the chain ends at null, the class under the fixed key is resolved and the
				// first pass stops.
				if ((cur = cur.getSuperclass()) == null) {
					resolveClass(260832735599027L);
					break;
				}
			}
			// Second pass: the interfaces of each class in the chain, searched depth-first.
			for (Class<?> cur = owner;;) {
				Class<?>[] interfaces;
				if ((interfaces = cur.getInterfaces()) != null) {
					for (i = 0; i < interfaces.length; i++) {
						Method method = findMethodRecursive(interfaces[i], methodName, returnType, paramCount,
								paramTypes);
						if (method != null) {
							resolvedCache[slot] = method;
							return method;
						}
					}
				}
				if (cur.getName().equals("java.lang.Object")) break;
				if ((cur = cur.getSuperclass()) == null) cur = resolveClass(260832735599027L);
			}
			StringBuffer err = new StringBuffer();
			err.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName);
			err.append('(');
			for (i = 0; i < paramCount; i++) {
				err.append(paramTypes[i].getName());
				if (i + 1 < paramCount) err.append(", ");
			}
			err.append(')');
			throw new RuntimeException(err.toString());
		}
		return (Method)cached;
	}
	
	/**
	 * Matches the name and return type by identity, then the parameter count and each parameter
	 * type by identity; no subtype matching is done.
	 */
	private static Method findMethod(Class<?> owner, String methodName, Class<?> returnType,
			int paramCount, Class<?>[] paramTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(methodName)
					&& method.getReturnType() == returnType) {
				Class<?>[] types = method.getParameterTypes();
				if (types.length == paramCount) {
					int i = 0;
					while (i < paramCount
							&& types[i] == paramTypes[i])
						i++;
					if (i == paramCount) return method;
				}
			}
		}
		return null;
	}
	
	private static Method findMethodRecursive(Class<?> cur, String methodName, Class<?> returnType,
			int paramCount, Class<?>[] paramTypes) {
		for (;;) {
			Method method = findMethod(cur, methodName, returnType, paramCount,
					paramTypes);
			if (method != null) return method;
			Class<?>[] interfaces = cur.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					method = findMethodRecursive(interfaces[i], methodName, returnType, paramCount,
							paramTypes);
					if (method != null) return method;
				}
			}
			return null;
		}
	}
	
	/**
	 * The first char of encoded picks the kind of handle: four codes give an instance getter,
	 * instance setter, static getter or static setter; 'µ' a virtual method; 'p' a static method;
	 * any other code a special call with the owner as caller.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String encoded,
			MethodType type, long bits) {
		char code = encoded.charAt(0);
		Field f = null;
		Method method = null;
		MethodHandle handle;
		try {
			if (code == 'ì' || code == 'Õ' || code == 'q' || code == 'O') {
				f = resolveField(bits);
				Class<?> owner = f.getDeclaringClass();
				String name = f.getName();
				Class<?> returnType = f.getType();
				if (code == 'ì') {
					handle = caller.findGetter(owner, name, returnType);
				} else if (code == 'Õ') {
					handle = caller.findSetter(owner, name, returnType);
				} else if (code == 'q') {
					handle = caller.findStaticGetter(owner, name, returnType);
				} else {
					handle = caller.findStaticSetter(owner, name, returnType);
				}
			} else {
				method = resolveMethod(bits);
				Class<?> owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(),
						method.getParameterTypes());
				if (code == 'µ') {
					handle = caller.findVirtual(owner, name, methodType);
				} else if (code == 'p') {
					handle = caller.findStatic(owner, name, methodType);
				} else {
					handle = caller.findSpecial(owner, name, methodType, owner);
				}
			}
			// Appends an ignored long at the last position so the handle fits the call site type,
			// whose last argument is the key, e.g. (Object,long)Object for a virtual getter taking
			// Object.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			StringBuilder err = new StringBuilder();
			err.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(err.toString());
		}
	}
	
	/**
	 * Runs on the first call through a site: the trailing long is taken as the key, the resolved
	 * handle is installed as the site target so later calls go straight to it, and this call is
	 * completed by spreading args back out.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site,
			String encoded, MethodType type, Object[] args) {
		try {
			long bits = (Long)args[args.length - 1];
			MethodHandle handle = resolveHandle(caller, site, encoded, type, bits);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	// Links a call site whose first call resolves and installs the real target.
	private static CallSite bootstrap(MethodHandles.Lookup caller, String encoded, MethodType type) {
		// The initial target is bootstrapInvoke with caller, site, encoded and type bound in front
		// and the real arguments collected into an Object[].
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, caller, site, encoded, type), type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(encoded).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}
	
	/**
	 * Looks up the static bootstrap handle once and stores either it or the LinkageError in cell
	 * 1; later calls return it or rethrow the same error.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage linkage;
		if ((linkage = CallLinkage.cells.get(1)) == null) try {
			linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(RangeSlider.class,
					"", bootstrapType()), null);
		} catch (ReflectiveOperationException e) {
			linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
		} catch (LinkageError e) {
			linkage = CallLinkage.keep(1, null, e);
		}
		return (MethodHandle)linkage.get();
	}
	
	/**
	 * Holds either a value or a LinkageError. The shared cells hold the call sites for
	 * decryptString0 to decryptString5 in cells 0 and 2–6, the bootstrap handle in cell 1 and the
	 * invoke handle in cell 7.
	 */
	private static final class CallLinkage {
		final Object value;
		final LinkageError error;
		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		Object get() {
			if (error != null) throw error;
			return value;
		}
		static final AtomicReferenceArray<CallLinkage> cells =
				new AtomicReferenceArray<CallLinkage>(8);
		/**
		 * compareAndSet makes the first stored result win; every caller then reads that same
		 * stored result.
		 */
		static CallLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}
		/**
		 * Invokes the bootstrap and accepts the result only if it is a CallSite whose target type
		 * equals args[2]. Errors pass through unchanged; any other throwable is wrapped in a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object ... args) {
			try {
				Object callSite = bootstrap.invokeWithArguments(args);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
		 * parameters, then passes its result through identity on the class in args[2].
		 */
		static Object constant(MethodHandle bootstrap, Object ... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * A cause that is already a LinkageError is returned as is; otherwise
		 * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to the
		 * matching Error, and anything else becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}
			LinkageError f = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				f = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				f = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				f = new NoSuchFieldError(e.getMessage());
			}
			f.initCause(e.getCause() == null ? e : e.getCause());
			return f;
		}
		/**
		 * Erasure turns the cast to T into a no-op, so a checked throwable leaves unwrapped; the
		 * return type lets callers write "throw pass(t)".
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}
	
	/**
	 * The (Lookup, String, MethodType)CallSite shape that bootstrap() has.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] args = new Class<?>[] {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
		};
		return MethodType.methodType(CallSite.class, args);
	}
	
	/**
	 * Must match the (int,long)String call in the decryptString methods exactly, because
	 * invokeExact rejects any other type.
	 */
	private static MethodType siteType() {
		Class<?>[] args = new Class<?>[] {
			int.class,
			long.class,
		};
		return MethodType.methodType(String.class, args);
	}
	
	/**
	 * Caches the handle to bootstrapInvoke, or its lookup failure, in cell 7, the same way
	 * bootstrapHandle does.
	 */
	private static MethodHandle invokeHandle() {
		CallLinkage linkage;
		if ((linkage = CallLinkage.cells.get(7)) == null) try {
			linkage = CallLinkage.keep(7, MethodHandles.lookup().findStatic(RangeSlider.class,
					"", invokeType()), null);
		} catch (ReflectiveOperationException e) {
			linkage = CallLinkage.keep(7, null, CallLinkage.failure(e));
		} catch (LinkageError e) {
			linkage = CallLinkage.keep(7, null, e);
		}
		return (MethodHandle)linkage.get();
	}
	
	/**
	 * Mirrors bootstrapInvoke's parameter list, which the collector in bootstrap() depends on.
	 */
	private static MethodType invokeType() {
		Class<?>[] args = new Class<?>[] {
			MethodHandles.Lookup.class,
			MutableCallSite.class,
			String.class,
			MethodType.class,
			Object[].class,
		};
		return MethodType.methodType(Object.class, args);
	}
	
	// The top bits of the key select the slot; the remaining bits hold the XOR key for its string.
	private static int decodeSlot(long bits) {
		// The top 18 bits select the slot index.
		int slot = (int)(bits >>> 46);
		if (stringCache[slot] != null) return slot;
		Object cached;
		// Non-String entries, whether resolved or preset, need no decoding.
		if (!((cached = resolvedCache[slot]) instanceof String))
			return slot;
		int masterKey;
		// Bits 42–47 select masterKey from a fixed table of 64 entries.
		switch ((int)((bits >>> 42) & 63L)) {
			case 0: masterKey = 21; break;
			case 1: masterKey = 41; break;
			case 2: masterKey = 20; break;
			case 3: masterKey = 30; break;
			case 4: masterKey = 17; break;
			case 5: masterKey = 6; break;
			case 6: masterKey = 39; break;
			case 7: masterKey = 19; break;
			case 8: masterKey = 44; break;
			case 9: masterKey = 57; break;
			case 10: masterKey = 1; break;
			case 11: masterKey = 18; break;
			case 12: masterKey = 24; break;
			case 13: masterKey = 31; break;
			case 14: masterKey = 11; break;
			case 15: masterKey = 34; break;
			case 16: masterKey = 16; break;
			case 17: masterKey = 40; break;
			case 18: masterKey = 13; break;
			case 19: masterKey = 52; break;
			case 20: masterKey = 42; break;
			case 21: masterKey = 50; break;
			case 22: masterKey = 48; break;
			case 23: masterKey = 55; break;
			case 24: masterKey = 51; break;
			case 25: masterKey = 46; break;
			case 26: masterKey = 32; break;
			case 27: masterKey = 58; break;
			case 28: masterKey = 4; break;
			case 29: masterKey = 0; break;
			case 30: masterKey = 43; break;
			case 31: masterKey = 14; break;
			case 32: masterKey = 37; break;
			case 33: masterKey = 38; break;
			case 34: masterKey = 35; break;
			case 35: masterKey = 28; break;
			case 36: masterKey = 22; break;
			case 37: masterKey = 27; break;
			case 38: masterKey = 5; break;
			case 39: masterKey = 54; break;
			case 40: masterKey = 49; break;
			case 41: masterKey = 56; break;
			case 42: masterKey = 10; break;
			case 43: masterKey = 60; break;
			case 44: masterKey = 2; break;
			case 45: masterKey = 9; break;
			case 46: masterKey = 36; break;
			case 47: masterKey = 3; break;
			case 48: masterKey = 45; break;
			case 49: masterKey = 12; break;
			case 50: masterKey = 61; break;
			case 51: masterKey = 29; break;
			case 52: masterKey = 33; break;
			case 53: masterKey = 23; break;
			case 54: masterKey = 53; break;
			case 55: masterKey = 26; break;
			case 56: masterKey = 62; break;
			case 57: masterKey = 15; break;
			case 58: masterKey = 25; break;
			case 59: masterKey = 7; break;
			case 60: masterKey = 63; break;
			case 61: masterKey = 47; break;
			case 62: masterKey = 59; break;
			default: masterKey = 8; break;
		}
		// Six 7-bit groups from bits 41..0 each have masterKey subtracted, wrapping mod 128, e.g.
		// group 5 with masterKey 21 gives 5−21+128=112.
		char[] decoded = new char[6];
		for (int j = 0; j < 6; j++) {
			int k = ((int)((bits >>> (7 * (5 - j))) & 127L)) - masterKey;
			if (k < 0) k += 128;
			decoded[j] = (char)(k);
		}
		char[] chars = ((String)cached).toCharArray();
		// XORs each char with the key, cycling every 6 chars, and stops at the first zero key
		// char, leaving the rest unchanged.
		for (int j = 0; j < chars.length; j++) {
			int k = decoded[(j % decoded.length)];
			if (k == 0) break;
			chars[j] ^= k;
		}
		stringCache[slot] = new String(chars);
		return slot;
	}
	
	/**
	 * The same unchecked rethrow as CallLinkage.pass, used by bootstrapInvoke.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}
	
	/**
	 * Links a call site of siteType in cell 0 on first use, caching a LinkageError if linking
	 * fails, then calls it with exactly (int,long).
	 */
	private static String decryptString0(int i, long s) {
		CallLinkage linkage;
		if ((linkage = CallLinkage.cells.get(0)) == null) try {
			linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup()
					, "", siteType()), null);
		} catch (LinkageError e) {
			linkage = CallLinkage.keep(0, null, e);
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, s);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Same as decryptString0 but uses cell 2.
	 */
	private static String decryptString1(int i, long s) {
		CallLinkage linkage;
		if ((linkage = CallLinkage.cells.get(2)) == null) try {
			linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup()
					, "", siteType()), null);
		} catch (LinkageError e) {
			linkage = CallLinkage.keep(2, null, e);
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, s);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Same as decryptString0 but uses cell 3.
	 */
	private static String decryptString2(int i, long s) {
		CallLinkage linkage;
		if ((linkage = CallLinkage.cells.get(3)) == null) try {
			linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup()
					, "", siteType()), null);
		} catch (LinkageError e) {
			linkage = CallLinkage.keep(3, null, e);
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, s);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Same as decryptString0 but uses cell 4.
	 */
	private static String decryptString3(int i, long s) {
		CallLinkage linkage;
		if ((linkage = CallLinkage.cells.get(4)) == null) try {
			linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup()
					, "", siteType()), null);
		} catch (LinkageError e) {
			linkage = CallLinkage.keep(4, null, e);
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, s);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Same as decryptString0 but uses cell 5.
	 */
	private static String decryptString4(int i, long s) {
		CallLinkage linkage;
		if ((linkage = CallLinkage.cells.get(5)) == null) try {
			linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup()
					, "", siteType()), null);
		} catch (LinkageError e) {
			linkage = CallLinkage.keep(5, null, e);
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, s);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Same as decryptString0 but uses cell 6.
	 */
	private static String decryptString5(int i, long s) {
		CallLinkage linkage;
		if ((linkage = CallLinkage.cells.get(6)) == null) try {
			linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup()
					, "", siteType()), null);
		} catch (LinkageError e) {
			linkage = CallLinkage.keep(6, null, e);
		}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, s);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}
	
	/**
	 * Slots 0 and 2–4 start as String entries for decodeSlot to decode; slot 1 starts resolved to
	 * int.class, with its name preset.
	 */
	private static void initTables() {
		Object[] cache = resolvedCache;
		cache[0] = "";
		cache[1] = int.class;
		stringCache[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}
	
	static {
		// Runs when the class initializes, before any static lookup can run, so every resolve sees
		// filled tables.
		initTables();
	}
}

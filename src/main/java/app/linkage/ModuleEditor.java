/*
 * Draws a ResizableWidget made of seven ToggleSwatch buttons and a CpsCounter panel, and updates
 * each button's selected state from mouse, key-binding and key events. The constructor builds the
 * buttons from the shared config and registers the panel as a child. getWidth, getHeight and
 * render branch on the same HudState settings (compact mode, side layout, expand row), so the
 * reported size matches the drawn layout. Texture names and text come from decodeString0 to
 * decodeString9, each of which links a MutableCallSite once and keeps it in a CallSiteLinkage
 * cell. On a site's first call, bootstrapInvoke resolves a field or method from the masked
 * descriptor tables lookupCache and lookupNames, installs a direct handle and invokes it. The
 * static initializer fills those tables before any lookup runs.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.input.Keyboard;

public class ModuleEditor extends ResizableWidget
{
    /**
     * The CpsCounter child. render moves and resizes it on each frame, and getPanel returns this
     * same instance.
     */
    public CpsCounter panel;
    /**
     * Config is read once, when the instance is built; the constructor takes each button's vector
     * from it.
     */
    private RenderStateProxy config = PlayerState.getConfig();
    /**
     * Holds all seven buttons in a fixed order: up, down, left, right, enable, disable, expand.
     * handleMouse and setKeyState scan only this list, so a button left out of it never reacts to
     * input.
     */
    private ArrayList<ToggleSwatch> buttons;
    private final ToggleSwatch upButton;
    private final ToggleSwatch downButton;
    private final ToggleSwatch leftButton;
    private final ToggleSwatch rightButton;
    private final ToggleSwatch enableButton;
    private final ToggleSwatch disableButton;
    private final ToggleSwatch expandButton;
    /**
     * The owning module, cast from getModule(). Every layout check treats a null value as all
     * options off.
     */
    private HudState hudState;
    /**
     * Five lookup slots. A String entry is still masked and unresolved; a Class, Method or Field
     * entry is the cached result of resolveClass, findMethod or resolveField.
     */
    private static final Object[] lookupCache = new Object[5];
    /**
     * Unmasked descriptor for each slot, written by resolveIndex. A non-null entry tells
     * resolveIndex that the slot needs no more work.
     */
    private static final String[] lookupNames = new String[5];

    static
    {
        // Runs at class load, before any decodeString or resolve call can index into the tables.
        initLookupTables();
    }

    public ModuleEditor()
    {
        // The class passed here decides what getModule returns, and the unchecked cast to HudState
        // below relies on it.
        super(HudState.class);
        this.buttons = new ArrayList();
        // The first four buttons are plain ToggleSwatch instances. The last three are BoundChild,
        // which must be a ToggleSwatch subtype because they share the same fields and list.
        this.upButton = new ToggleSwatch(this, this.config.getVectorE());
        this.downButton = new ToggleSwatch(this, this.config.getVectorValue());
        this.leftButton = new ToggleSwatch(this, this.config.getVectorH());
        this.rightButton = new ToggleSwatch(this, this.config.getVectorC());
        this.enableButton = new BoundChild(this, this.config.getVectorD());
        this.disableButton = new BoundChild(this, this.config.getVectorAlt());
        this.expandButton = new BoundChild(this, this.config.getVectorI());
        // getModule's result is cast without a check, so any other module type throws
        // ClassCastException here.
        this.hudState = (HudState) this.getModule();
        this.panel = new CpsCounter(this);
        // Adding the panel as a child is separate from the buttons list: render places the panel,
        // but it is never scanned for input.
        this.addChildren(new Widget3[] {this.panel});
        // Insertion order only sets the order in which the input handlers visit buttons. Drawing
        // uses the individual fields.
        this.buttons.add(this.upButton);
        this.buttons.add(this.downButton);
        this.buttons.add(this.leftButton);
        this.buttons.add(this.rightButton);
        this.buttons.add(this.enableButton);
        this.buttons.add(this.disableButton);
        this.buttons.add(this.expandButton);
    }

    @Override
    public void reset() {}

    /**
     * Used by the side layout in place of the enable and disable buttons. It draws three textures
     * in a row: two colored by those buttons' dark animations, 20 units apart at scale 0.75, and a
     * third with a fixed color at a much smaller scale.
     */
    private void drawBottomIcons(double x, double y)
    {
        TextureRenderer.drawTextureAtScale(dimColor(this.enableButton.getDarkAnim().getColor()), (float) x, (float) y, decodeString0(4209, 345437276914591L), 0.75F, false);
        TextureRenderer.drawTextureAtScale(dimColor(this.disableButton.getDarkAnim().getColor()), (float) (x + 20.0D), (float) y, decodeString1(4210, 345437276914591L), 0.75F, false);
        // Unlike the first two, this texture ignores button state. Its color is a constant (225,
        // 225, 225) before dimColor is applied, and it sits 21.5 right and 7 down.
        TextureRenderer.drawTextureAtScale(dimColor(new Color(225, 225, 225)), (float) (x + 21.5D), (float) (y + 7.0D), decodeString2(4211, 345437276914591L), 0.216F, false);
    }

    // Mouse bindings are stored as non-positive codes, offset by -100 from the button number.
    public void handleMouse(MouseButtonEvent event)
    {
        // Every button is checked, so two buttons bound to the same mouse button both update from
        // one event.
        Iterator iterator = this.buttons.iterator();

        while (iterator.hasNext())
        {
            ToggleSwatch button = (ToggleSwatch) iterator.next();
            int code = button.owner.getState();

            // Only non-positive codes are mouse bindings. Adding 100 turns -99 into button 1 and
            // -100 into button 0. A code of 0 also passes the non-negative check in setKeyState.
            if (code <= 0)
            {
                code += 100;

                if (code == event.getButton())
                {
                    // State changes only on an edge. A press calls deactivate. A release calls
                    // deactivate and then activate if isActive is false afterwards. A repeated
                    // event with the same state skips both.
                    if (event.getButtonState() != button.selected)
                    {
                        button.deactivate();

                        if (!event.getButtonState() && !button.isActive())
                        {
                            button.activate();
                        }
                    }

                    // Stored after the edge check, so the next event is compared against this one.
                    button.selected = event.getButtonState();
                }
            }
        }
    }

    /**
     * Draws one button: a shadowed rounded rectangle in the dimmed dark-animation color, then
     * either a texture label or text. Both are placed around 40% of the width (width / 2.5) rather
     * than the middle.
     */
    private void drawButton(ToggleSwatch button, double x, double y, double width, double height, String label)
    {
        FlagAccessor2 binding = button.owner;
        FontRenderer2 font = AppController2.instance.getFontManager().getFont(0.9D, false);
        // The rectangle starts half a unit higher and is half a unit taller, so its bottom edge
        // stays at y + height. The boolean argument is true while the button is not active.
        RenderUtil.drawRoundedRectShadowed(x, y - 0.5D, width, height + 0.5D, dimColor(button.getDarkAnim().getColor()), !button.isActive(), 1.0F, 1.0F, 3.0F, new Color(0, 0, 0, 152));

        // Only the expand button gets a centred 30-wide bar. For the width of 55.25 used by
        // render, the bar starts at x + 12.625.
        if (button.equals(this.expandButton))
        {
            double barWidth = 30.0D;
            RenderUtil.drawSolidRect(x + width / 2.0D - barWidth / 2.0D, y + 2.0D, barWidth, 1.5D, withOpacity(button.getLightAnim().getColor(), 10));
        }

        // A non-null label is drawn as a texture at scale 4.4, 4 units left of the 40% mark.
        // render passes one only for the four arrow buttons, and only when showsArrowLabels is
        // true.
        if (label != null)
        {
            float scale = 4.4F;
            TextureRenderer.drawTextureScaled(dimColor(button.getLightAnim().getColor()), (float) (x + width / 2.5D - 4.0D), (float) y + 2.0F, label, scale, scale, false);
        }
        else
        {
            String text;

            // Identity comparisons pick fixed text for the enable and disable buttons, no text for
            // expand, and the bound key's name for the four arrow buttons.
            if (button == this.enableButton)
            {
                text = decodeString3(4212, 345437276914591L);
            }
            else if (button == this.disableButton)
            {
                text = decodeString4(4213, 345437276914591L);
            }
            else if (button == this.expandButton)
            {
                text = "";
            }
            else
            {
                // Passes the stored binding code to LWJGL's Keyboard.getKeyName.
                text = Keyboard.getKeyName(binding.getState());
            }
            // Centres the text on x + width / 2.5. For a 17-wide button and text 8 wide, drawing
            // starts at x + 6.8 - 4 = x + 2.8.
            font.drawString(text, x + width / 2.5D - font.getStringWidth(text) / 2.0D, y + 3.0D, dimColor(button.getLightAnim().getColor()));
        }
    }

    /**
     * Both sides of the comparison are binding codes, so setKeyState is told not to convert.
     */
    public void handleKeyBinding(FlagAccessor2 binding, boolean down)
    {
        this.setKeyState(binding.getState(), down, false);
    }

    /**
     * The event's key is used as given. Each button's stored code goes through
     * KeyBindings.toVirtualKey before it is compared with that key.
     */
    public void handleKeyEvent(KeyEvent event)
    {
        this.setKeyState(event.getKey(), event.isDown(), true);
    }

    /**
     * Same edge logic as handleMouse, but for non-negative codes. With convert set, each button's
     * code is mapped before the comparison, while keyCode is never changed.
     */
    private void setKeyState(int keyCode, boolean down, boolean convert)
    {
        Iterator iterator = this.buttons.iterator();

        while (iterator.hasNext())
        {
            ToggleSwatch button = (ToggleSwatch) iterator.next();
            int code = button.owner.getState();

            // Negative codes are mouse bindings and are skipped here. Zero is checked both here
            // and in handleMouse.
            if (code >= 0)
            {
                if (convert)
                {
                    code = KeyBindings.toVirtualKey(code);
                }

                if (code == keyCode)
                {
                    if (down != button.selected)
                    {
                        button.deactivate();

                        if (!down && !button.isActive())
                        {
                            button.activate();
                        }
                    }

                    button.selected = down;
                }
            }
        }
    }

    @Override
    public boolean isDrawable2()
    {
        // Fails whenever secondaryToggle is on. In that mode render draws no buttons and only
        // positions the panel.
        return this.isSuperVisible() && !this.hudState.secondaryToggle.getValue();
    }

    @Override
    public String getDisplayName()
    {
        // Produced through decodeString5 on each call; only the linking of its call site is
        // cached.
        return decodeString5(4204, 345437276914591L);
    }

    private boolean isSideLayout()
    {
        // Side layout is on when secondaryBinding holds the very object in quaternaryValue. The
        // comparison is by reference, and a null hudState counts as off.
        return this.hudState == null ? false : (this.hudState.secondaryBinding.getValue() == this.hudState.quaternaryValue ? true : false);
    }

    public CpsCounter getPanel()
    {
        return this.panel;
    }

    @Override
    public double getWidth()
    {
        // Compact mode is a fixed 75 × 20, whatever the other settings are.
        if (this.hudState != null && this.hudState.secondaryToggle.getValue())
        {
            return 75.0D;
        }
        else
        {
            // The base of 54 covers the arrow row of 55. The side layout adds 48, for 102 in
            // total, because render then puts a 40-wide panel 61 units right of the widget,
            // reaching 101.
            double width = 54.0D;

            if (this.isSideLayout())
            {
                width += 48.0D;
            }

            return width;
        }
    }

    @Override
    public double getHeight()
    {
        if (this.hudState != null && this.hudState.secondaryToggle.getValue())
        {
            return 20.0D;
        }
        else
        {
            double height = 0.0D;

            // Side layout is 40 tall, or 54 with the expand row.
            if (this.isSideLayout())
            {
                height = height + 20.0D + 20.0D;

                if (this.isExpandShown())
                {
                    height += 14.0D;
                }
            }
            else
            {
                // Standard layout is 72 tall, or 86 with the expand row. The panel ends at y + 69
                // without the row and at y + 83 with it, so both fit.
                height += 36.0D + 36.0D;

                if (this.isExpandShown())
                {
                    height += 14.0D;
                }
            }

            return height;
        }
    }

    @Override
    public void render()
    {
        if (this.hudState != null && this.hudState.secondaryToggle.getValue())
        {
            // Compact mode locks the widget and only places the panel: at the widget's own corner,
            // 55 by 10, with a shadow. No buttons are drawn.
            this.setLocked2(true);
            this.panel.setShadow(true);
            this.panel.setX(this.getX());
            this.panel.setY(this.getY());
            this.panel.setWidth(55.0D);
            this.panel.setHeight(10.0D);
        }
        else
        {
            this.setLocked2(false);
            this.panel.setShadow(false);
            // Starts at 17, the arrow button size. Later it becomes the gap between panelY and the
            // panel's top, changed to 22 in the side layout.
            double buttonSize = 17.0D;
            double top;

            if (this.isSideLayout())
            {
                top = this.getY() + 4.0D;
            }
            else
            {
                top = this.getY() + 2.0D;
            }

            double panelX;
            double panelY;

            // Side layout puts the panel and icons 61 right of the widget and 6 above top. The
            // standard layout puts them under the arrows, at top + 40.
            if (this.isSideLayout())
            {
                panelX = this.getX() + 51.0D + 10.0D;
                panelY = top - 6.0D;
            }
            else
            {
                panelX = this.getX();
                panelY = top + 40.0D;
            }

            // One arrow button sits above at x + 19, and three sit in a row at x, x + 19 and x +
            // 38. Each is 17 wide with a gap of 2, so the row spans 55.
            this.drawButton(this.upButton, this.getX() + 19.0D, top - 2.0D, buttonSize, buttonSize, this.showsArrowLabels() ? decodeString6(4205, 345437276914591L) : null);
            this.drawButton(this.leftButton, this.getX(), top + 19.0D, buttonSize, buttonSize, this.showsArrowLabels() ? decodeString7(4206, 345437276914591L) : null);
            this.drawButton(this.downButton, this.getX() + 19.0D, top + 19.0D, buttonSize, buttonSize, this.showsArrowLabels() ? decodeString8(4207, 345437276914591L) : null);
            this.drawButton(this.rightButton, this.getX() + 38.0D, top + 19.0D, buttonSize, buttonSize, this.showsArrowLabels() ? decodeString9(4208, 345437276914591L) : null);

            // The expand bar sits at top + 39.5 across the row's width. Everything below shifts
            // down 14, which matches the 14 that getHeight adds.
            if (this.isExpandShown())
            {
                this.drawButton(this.expandButton, this.getX(), top + 39.5D, 55.25D, 11.0D, null);
                panelY += 14.0D;
            }

            // Side layout draws icons instead of the enable and disable buttons and narrows the
            // panel to 40.
            if (this.isSideLayout())
            {
                this.drawBottomIcons(panelX - 2.0D, panelY);
                this.panel.setWidth(40.0D);
            }
            else
            {
                // Two buttons of 26.35 with a gap of 2 cover 54.7, close to the 55 of the arrow
                // row.
                this.drawButton(this.enableButton, panelX, panelY, 26.35D, 16.0D, null);
                this.drawButton(this.disableButton, panelX + 26.35D + 2.0D, panelY, 26.35D, 16.0D, null);
                this.panel.setWidth(55.0D);
            }

            if (this.isSideLayout())
            {
                // In the side layout the panel sits 22 below panelY instead of 17.
                buttonSize = 22.0D;
            }

            this.panel.setX(panelX);
            this.panel.setY(panelY + buttonSize);
            this.panel.setHeight(10.0D);
            // Set again on every frame in the non-compact branch.
            this.enableButton.darkAnim.setSpeed(0.01D);
        }
    }

    private boolean isExpandShown()
    {
        // The expand row follows primaryToggle. A null hudState means no row.
        return this.hudState == null ? false : this.hudState.primaryToggle.getValue();
    }

    private boolean showsArrowLabels()
    {
        // Arrow labels show when primaryBinding holds the very object in secondaryValue, compared
        // by reference.
        return this.hudState == null ? false : (this.hudState.primaryBinding.getValue() == this.hudState.secondaryValue ? true : false);
    }

    public boolean isSuperVisible()
    {
        // Gives access to the parent's check, which isDrawable2 here extends with the compact-mode
        // test.
        return super.isDrawable2();
    }

    /**
     * resolveIndex unmasks the slot's name first. A String slot is then loaded with Class.forName
     * on that name and overwritten, so later calls return the cached Class.
     */
    private static Class resolveClass(long key)
    {
        Object resolved = null;
        int index = resolveIndex(key);
        Object cached = lookupCache[index];

        try
        {
            if (cached instanceof String)
            {
                Class loaded = Class.forName(lookupNames[index]);
                lookupCache[index] = loaded;
                return loaded;
            }
        }
        catch (Exception e)
        {
            // Any failure, including a class that cannot be found, is rethrown unchecked, carrying
            // only its text.
            throw new RuntimeException(e.toString());
        }

        // A slot that is not a String is returned as stored. For slot 1 that is the primitive int
        // class placed at start-up.
        return (Class) cached;
    }

    // Resolves a method described by the decoded entry, searching superclasses first and then interfaces.
    private static Method findMethod(long key)
    {
        int index = resolveIndex(key);
        Object cached = lookupCache[index];

        if (cached instanceof String)
        {
            // Fields are separated by char 8: the owner key in base 36, the method name, then each
            // parameter type key and finally the return type key, each followed by a separator.
            String descriptor = lookupNames[index];
            int ownerEnd = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            int nameStart = ownerEnd + 1;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String methodName = descriptor.substring(nameStart, nameEnd);
            // Counts the separators after the name. Each type part ends with one, so the count
            // equals the number of type parts. Example: two parts after the name give count 2,
            // meaning one parameter and a return type.
            int count = -1;
            int position = nameEnd;

            do
            {
                ++count;
                ++position;
            }
            while ((position = descriptor.indexOf(8, position)) > -1);

            // The last part is the return type, so at least one part must be present; with none,
            // the array size would be -1.
            Class[] paramTypes = new Class[count - 1];
            Class returnType = null;
            int partStart = nameEnd + 1;

            // Every part is resolved in order. The value left after the loop is the last part, the
            // return type.
            for (int i = 0; i < count; ++i)
            {
                int partEnd = descriptor.indexOf(8, partStart);
                returnType = resolveClass(Long.parseLong(descriptor.substring(partStart, partEnd), 36));

                if (i < paramTypes.length)
                {
                    paramTypes[i] = returnType;
                }

                partStart = partEnd + 1;
            }

            Class current = owner;
            Method found;

            // First pass: methods declared on the owner and then on each superclass, stopping
            // after java.lang.Object.
            while (true)
            {
                found = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);

                if (found != null)
                {
                    lookupCache[index] = found;
                    return found;
                }

                if (current.getName().equals("java.lang.Object"))
                {
                    break;
                }

                // A null superclass, as for an interface owner, resolves the class under a fixed
                // key and ends this pass.
                if ((current = current.getSuperclass()) == null)
                {
                    resolveClass(237057007201348L);
                    break;
                }
            }

            // Second pass: the interfaces of each class in the same chain, each searched together
            // with its own superinterfaces.
            current = owner;

            while (true)
            {
                Class[] interfaces = current.getInterfaces();

                if (interfaces != null)
                {
                    for (int i = 0; i < interfaces.length; ++i)
                    {
                        found = findInheritedMethod(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);

                        if (found != null)
                        {
                            lookupCache[index] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object"))
                {
                    break;
                }

                // Here a null superclass is replaced by the class under the fixed key, so the walk
                // goes on from it.
                if ((current = current.getSuperclass()) == null)
                {
                    current = resolveClass(237057007201348L);
                }
            }

            // Nothing matched. The message lists the owner, return type, name and parameter types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            int i = 0;

            while (i < paramTypes.length)
            {
                message.append(paramTypes[i].getName());

                if (++i < paramTypes.length)
                {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }
        else
        {
            return (Method) cached;
        }
    }

    /**
     * Returns a string for (id, key) through a call site cached in cell 1. The first call builds
     * the site with bootstrapHandle and stores either the site or the LinkageError. Each later
     * call reuses that outcome and rethrows a stored error every time. Used for the enable icon
     * texture.
     */
    private static String decodeString0(int id, long key)
    {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(1);

        if (linked == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                // keep stores a value only while the cell is empty, so when threads race, the
                // first stored result wins and every caller uses it.
                linked = CallSiteLinkage.keep(1, site, (LinkageError) null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(1, (Object) null, error);
            }
        }

        try
        {
            // invokeExact needs exactly the (int, long) String type. The call's argument and cast
            // types form it, stringSiteType declares it, and CallSiteLinkage.site checks the
            // target against it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            // pass rethrows any Throwable unchecked, so checked exceptions from the target escape
            // unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Fills the five slots in order. Slot 1 already holds a Class and has its name recorded, so
     * resolveIndex returns it without unmasking. The other slots hold String entries that are
     * unmasked on first use.
     */
    private static void initLookupTables()
    {
        Object[] cache = lookupCache;
        int slot = 0;
        cache[slot++] = "6?3";
        cache[slot++] = Integer.TYPE;
        lookupNames[1] = "java/lang/Integer";
        cache[slot++] = "";
        cache[slot++] = "";
        cache[slot++] = "";
    }

    // Resolves a field described by the decoded entry, walking superclasses and their interfaces.
    private static Field resolveField(long key)
    {
        int index = resolveIndex(key);
        Object cached = lookupCache[index];

        if (cached instanceof String)
        {
            // Field descriptors have three parts: the owner key, the name, then the type key,
            // which runs to the end of the string with no trailing separator.
            String descriptor = lookupNames[index];
            int ownerEnd = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            int nameStart = ownerEnd + 1;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String fieldName = descriptor.substring(nameStart, nameEnd);
            ++nameEnd;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;

            // At each class the search checks declared fields first, then the interfaces and their
            // superinterfaces, then moves to the superclass.
            while (current != null)
            {
                Field found = findDeclaredField(current, fieldName, fieldType);

                if (found != null)
                {
                    lookupCache[index] = found;
                    return found;
                }

                Class[] interfaces = current.getInterfaces();

                if (interfaces != null)
                {
                    for (int i = 0; i < interfaces.length; ++i)
                    {
                        found = findInheritedField(interfaces[i], fieldName, fieldType);

                        if (found != null)
                        {
                            lookupCache[index] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object"))
                {
                    break;
                }

                current = current.getSuperclass();

                // A null superclass is replaced by the class under the fixed key, so the walk
                // continues.
                if (current == null)
                {
                    current = resolveClass(237057007201348L);
                }
            }

            // Nothing matched. The message gives the owner, field type and name.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(message.toString());
        }
        else
        {
            return (Field) cached;
        }
    }

    /**
     * Looks only at fields declared directly on the class. The name must be equal and the type
     * must be the identical Class object, so a field whose type is a subtype does not match.
     */
    private static Field findDeclaredField(Class owner, String name, Class type)
    {
        Class current = owner;
        Field[] fields;
        int length = (fields = current.getDeclaredFields()).length;

        for (int i = 0; i < length; ++i)
        {
            Field field = fields[i];

            if (field.getName().equals(name) && field.getType() == type)
            {
                return field;
            }
        }

        return null;
    }

    /**
     * Looks only at methods declared directly on the class. It returns the first whose name,
     * return type and every parameter type match by identity; overloads with other parameters are
     * skipped.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount,
                                             Class[] paramTypes)
    {
        Class current = owner;
        Method[] methods;
        int length = (methods = current.getDeclaredMethods()).length;

        for (int i = 0; i < length; ++i)
        {
            Method method = methods[i];

            if (method.getName().equals(name) && method.getReturnType() == returnType)
            {
                Class[] parameters = method.getParameterTypes();

                if (parameters.length == paramCount)
                {
                    boolean matches = true;

                    for (int j = 0; j < paramCount; ++j)
                    {
                        if (parameters[j] != paramTypes[j])
                        {
                            matches = false;
                            break;
                        }
                    }

                    if (matches)
                    {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    // Unmasks the entry at the index carried in the key's top bits and caches the result.
    private static int resolveIndex(long key)
    {
        byte shift = 0;
        // The top 18 bits give the slot. A slot of 5 or more falls outside both tables and throws
        // ArrayIndexOutOfBoundsException.
        int index = (int) (key >>> 46);

        // A recorded name, or a slot already holding a resolved object, means the work was done
        // before, so unmasking is not repeated.
        if (lookupNames[index] != null)
        {
            return index;
        }
        else if (!((lookupCache[index]) instanceof String))
        {
            return index;
        }
        else
        {
			// Bits 42 to 47 choose an offset from this table. Values 0 to 62 have their own cases
			// and 63 takes the default.
			switch((int)(key>>>42&63L))
			{
			case 0:
				shift=45;
				break;
			case 1:
				shift=37;
				break;
			case 2:
				shift=23;
				break;
			case 3:
				shift=36;
				break;
			case 4:
				shift=24;
				break;
			case 5:
				shift=31;
				break;
			case 6:
				shift=26;
				break;
			case 7:
				shift=17;
				break;
			case 8:
				shift=55;
				break;
			case 9:
				shift=30;
				break;
			case 10:
				shift=42;
				break;
			case 11:
				shift=2;
				break;
			case 12:
				shift=15;
				break;
			case 13:
				shift=58;
				break;
			case 14:
				shift=27;
				break;
			case 15:
				shift=12;
				break;
			case 16:
				shift=1;
				break;
			case 17:
				shift=0;
				break;
			case 18:
				shift=5;
				break;
			case 19:
				shift=32;
				break;
			case 20:
				shift=39;
				break;
			case 21:
				shift=59;
				break;
			case 22:
				shift=8;
				break;
			case 23:
				shift=43;
				break;
			case 24:
				shift=19;
				break;
			case 25:
				shift=11;
				break;
			case 26:
				shift=38;
				break;
			case 27:
				shift=41;
				break;
			case 28:
				shift=29;
				break;
			case 29:
				shift=63;
				break;
			case 30:
				shift=56;
				break;
			case 31:
				shift=22;
				break;
			case 32:
				shift=3;
				break;
			case 33:
				shift=40;
				break;
			case 34:
				shift=60;
				break;
			case 35:
				shift=33;
				break;
			case 36:
				shift=18;
				break;
			case 37:
				shift=14;
				break;
			case 38:
				shift=62;
				break;
			case 39:
				shift=35;
				break;
			case 40:
				shift=50;
				break;
			case 41:
				shift=49;
				break;
			case 42:
				shift=20;
				break;
			case 43:
				shift=48;
				break;
			case 44:
				shift=44;
				break;
			case 45:
				shift=51;
				break;
			case 46:
				shift=61;
				break;
			case 47:
				shift=47;
				break;
			case 48:
				shift=9;
				break;
			case 49:
				shift=52;
				break;
			case 50:
				shift=53;
				break;
			case 51:
				shift=7;
				break;
			case 52:
				shift=46;
				break;
			case 53:
				shift=6;
				break;
			case 54:
				shift=16;
				break;
			case 55:
				shift=28;
				break;
			case 56:
				shift=54;
				break;
			case 57:
				shift=13;
				break;
			case 58:
				shift=21;
				break;
			case 59:
				shift=4;
				break;
			case 60:
				shift=57;
				break;
			case 61:
				shift=25;
				break;
			case 62:
				shift=10;
				break;
			default:
				shift=34;
				break;
			}
            int offset = shift;
            int[] mask = new int[6];

            // Splits the low 42 bits into six 7-bit groups, highest first, and subtracts the
            // offset modulo 128. Example: a group of 5 with an offset of 20 gives -15, which wraps
            // to 113.
            for (int i = 0; i < 6; ++i)
            {
                int part = (int) (key >>> 7 * (5 - i) & 127L);
                int value = part - offset;

                if (value < 0)
                {
                    value += 128;
                }

                mask[i] = value;
            }

            char[] chars = ((String) lookupCache[index]).toCharArray();

            // XORs each character with the six mask values in turn, repeating every six
            // characters. A zero value stops the loop and leaves the rest of the string as stored.
            for (int i = 0; i < chars.length; ++i)
            {
                int value = mask[i % mask.length];

                if (value == 0)
                {
                    break;
                }

                chars[i] ^= value;
            }

            // Stored in lookupNames, so later calls for this key return at the first check.
            lookupNames[index] = new String(chars);
            return index;
        }
    }

    /**
     * Same steps as decodeString0, using cell 3. Used for the disable icon texture.
     */
    private static String decodeString1(int id, long key)
    {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(3);

        if (linked == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinkage.keep(3, site, (LinkageError) null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(3, (Object) null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps, using cell 4. Used for the small fixed-color texture in drawBottomIcons.
     */
    private static String decodeString2(int id, long key)
    {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(4);

        if (linked == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinkage.keep(4, site, (LinkageError) null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(4, (Object) null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps, using cell 5. Used for the enable button's text.
     */
    private static String decodeString3(int id, long key)
    {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(5);

        if (linked == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinkage.keep(5, site, (LinkageError) null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(5, (Object) null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps, using cell 6. Used for the disable button's text.
     */
    private static String decodeString4(int id, long key)
    {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(6);

        if (linked == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinkage.keep(6, site, (LinkageError) null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(6, (Object) null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps, using cell 7. Used by getDisplayName.
     */
    private static String decodeString5(int id, long key)
    {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(7);

        if (linked == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinkage.keep(7, site, (LinkageError) null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(7, (Object) null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps, using cell 8. Used for the up button's label.
     */
    private static String decodeString6(int id, long key)
    {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(8);

        if (linked == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinkage.keep(8, site, (LinkageError) null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(8, (Object) null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps, using cell 9. Used for the left button's label.
     */
    private static String decodeString7(int id, long key)
    {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(9);

        if (linked == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinkage.keep(9, site, (LinkageError) null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(9, (Object) null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps, using cell 10. Used for the down button's label.
     */
    private static String decodeString8(int id, long key)
    {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(10);

        if (linked == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinkage.keep(10, site, (LinkageError) null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(10, (Object) null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps, using cell 11. Used for the right button's label.
     */
    private static String decodeString9(int id, long key)
    {
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(11);

        if (linked == null)
        {
            try
            {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallSiteLinkage.keep(11, site, (LinkageError) null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(11, (Object) null, error);
            }
        }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Searches depth-first: the type's own declared methods, then each superinterface in
     * getInterfaces order, recursing. The first match anywhere wins.
     */
    private static Method findInheritedMethod(Class owner, String name, Class returnType, int paramCount,
            Class[] paramTypes)
    {
        Method found = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);

        if (found != null)
        {
            return found;
        }
        else
        {
            Class[] interfaces = owner.getInterfaces();

            if (interfaces != null)
            {
                for (int i = 0; i < interfaces.length; ++i)
                {
                    found = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes);

                    if (found != null)
                    {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Searches depth-first in the same way as findInheritedMethod: the type's own declared fields,
     * then each superinterface recursively.
     */
    private static Field findInheritedField(Class owner, String name, Class type)
    {
        Field found = findDeclaredField(owner, name, type);

        if (found != null)
        {
            return found;
        }
        else
        {
            Class[] interfaces = owner.getInterfaces();

            if (interfaces != null)
            {
                for (int i = 0; i < interfaces.length; ++i)
                {
                    Field inherited = findInheritedField(interfaces[i], name, type);

                    if (inherited != null)
                    {
                        return inherited;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Builds a MutableCallSite whose first target collects the call's arguments into an Object[].
     * It passes them to the handle from invokeHandle, with lookup, site, name and type bound in
     * front. explicitCastArguments adapts that Object-returning handle to the site's exact type,
     * so invokeExact callers can reach it.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        MutableCallSite site = new MutableCallSite(type);

        try
        {
            MethodHandle invoker = invokeHandle();
            // asCollector takes every parameter of the site type, so bootstrapInvoke receives all
            // of the call's arguments, with the trailing long key last.
            MethodHandle bound = MethodHandles.insertArguments(invoker.asCollector(Object[].class, type.parameterCount()), 0, new Object[] {lookup, site, name, type});
            site.setTarget(MethodHandles.explicitCastArguments(bound, type));
            return site;
        }
        catch (Exception e)
        {
            // Any failure is wrapped together with the name and type, so the failing site can be
            // identified.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    // Links the call site on first use, then invokes the resolved target with the original arguments.
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site,
            String name, MethodType type, Object[] args)
    {
        try
        {
            // The key is always the last argument, boxed as a Long by the collector.
            long key = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = resolveHandle(lookup, site, name, type, key);
            // Replacing the target sends later calls on this site straight to the member handle,
            // skipping resolution.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still needs a result, so the handle is spread over the collected
            // arguments and invoked here.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown)
        {
            // rethrow passes the original Throwable on unchecked.
            throw rethrow(thrown);
        }
    }

    // The first character of the name selects the kind of handle: field access or method invocation.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site,
            String name, MethodType type, long key)
    {
        char kind = name.charAt(0);
        Object resolved = null;
        Field field = null;
        Method method = null;
        MethodHandle handle = null;
        Class owner;
        String memberName;

        try
        {
            // Codes 192, 104, 116 and 103 select field access. Any other first character resolves
            // a method.
            if (kind != 192 && kind != 104 && kind != 116 && kind != 103)
            {
                method = findMethod(key);
                owner = method.getDeclaringClass();
                memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                // 162 gives a virtual call and 114 a static one. Anything else uses findSpecial,
                // with the owner as the caller class.
                if (kind == 162)
                {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                }
                else if (kind == 114)
                {
                    handle = lookup.findStatic(owner, memberName, methodType);
                }
                else
                {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            }
            else
            {
                field = resolveField(key);
                owner = field.getDeclaringClass();
                memberName = field.getName();
                Class fieldType = field.getType();

                // 192 gives an instance getter, 104 an instance setter, 116 a static getter, and
                // otherwise (103) a static setter.
                if (kind == 192)
                {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                }
                else if (kind == 104)
                {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                }
                else if (kind == 116)
                {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                }
                else
                {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            // The member handle has no slot for the key, so a long parameter is inserted at the
            // last position and ignored. For a site typed (int, long) String, the member takes
            // only the int.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] {Long.TYPE});
        }
        catch (Exception e)
        {
            StringBuilder message = new StringBuilder();
            // The message names the field or method found before the failure, or null if the
            // lookup itself failed.
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * T is inferred as an unchecked type where this is called, so any Throwable, checked or not,
     * is thrown without being declared. The return type only lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    private static MethodHandle invokeHandle()
    {
        // Caches in cell 0 a static handle of the type invokeHandleType gives, which matches
        // bootstrapInvoke's parameters. A lookup failure is stored as a LinkageError and rethrown
        // by get on every call.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);

        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(ModuleEditor.class, "", invokeHandleType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                // failure maps reflective exceptions to a matching LinkageError, so only one error
                // type has to be stored.
                linked = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType invokeHandleType()
    {
        // Lookup, call site, name, type and the Object[] of arguments, returning Object: the shape
        // of bootstrapInvoke.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle bootstrapHandle()
    {
        // Same caching as invokeHandle, in cell 2, for a handle of bootstrapType.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);

        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ModuleEditor.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        // (Lookup, String, MethodType) returning CallSite: the shape of bootstrapSite and of a
        // standard call-site bootstrap method.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType()
    {
        // (int, long) returning String: the type every decodeString site is linked with and
        // invoked through.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Caches each linked handle or call site, or the error raised while linking it.
    private static final class CallSiteLinkage
    {
        /**
         * Twelve cells: 0 for invokeHandle, 2 for bootstrapHandle, and 1 and 3 to 11 for
         * decodeString0 to decodeString9.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        /**
         * When set, get throws it instead of returning value, so a failed link fails the same way
         * on every use.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps only the first stored outcome. The reread returns that
         * outcome, which may have come from another thread.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested one. Errors pass through; other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);

                if (!(made instanceof CallSite))
                {
                    throw new ClassCastException();
                }

                // arguments[2] is the MethodType the site was requested with.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. It runs the
         * bootstrap and passes the result through an identity handle for the Class in
         * arguments[2], which casts the value to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise it picks
         * NoSuchFieldError, NoSuchMethodError or IllegalAccessError by exception type, falling
         * back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            if (thrown.getCause() instanceof LinkageError)
            {
                return (LinkageError) thrown.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

            if (thrown instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error keeps the original cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked throw as rethrow, used by the decodeString methods to pass on failures
         * from a call site's target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }
}

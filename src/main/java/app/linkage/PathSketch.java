/*
 * Runs an interactive scene that places one of three shapes at a cursor position against a fixed
 * six-point polyline outline and draws the shapes a Solver returns. update reads keys and the
 * mouse, moves or swaps the current shape and calls refreshShapes, which empties the three point
 * lists and asks the solver for new results; the Positioner callbacks append points that render
 * then draws. The text labels come from linkSite methods that each build a call site once, cache
 * it in a LinkCell slot, and on first use resolve a target through the reflective lookups at the
 * bottom of the class. Those lookups decode and cache entries in the two static tables.
 */
package app.linkage;

import app.Point2;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PathSketch extends BaseScene implements Positioner {

    /**
     * Fixed polyline built in setupScene and passed as the first argument to every solve call.
     */
    private Shape2 outline;

    /**
     * Shape being placed; starts as one of the three stored shapes but becomes a transformed copy
     * after rotation in onFocusHook.
     */
    private Shape2 current;

    /**
     * Null until the first refreshShapes, which is why render guards on it before drawing.
     */
    private Shape2[] results;

    /**
     * Raw lists of Point2 filled by translate, setPosition and setSize respectively and emptied at
     * the start of every refreshShapes, so they only hold points from the latest solve.
     */
    private ArrayList ticks = new ArrayList();

    private ArrayList clicks = new ArrayList();

    private ArrayList markers = new ArrayList();

    /**
     * Toggled by a key in update; while true the cursor follows the mouse and the solver reruns on
     * every update.
     */
    private boolean dragging;

    private Solver solver = new Solver();

    private int cursorX;

    private int cursorY;

    private Circle circleShape;

    private Shape2 rectShape;

    private Polyline pathShape;

    /**
     * Chooses between solver.solveAlternate and solver.solve and picks which label render appends.
     */
    private boolean alternate;

    public PathSketch() {
        super(Strings.get(5321));
    }

    public static void main(String[] args) {
        try {
            GameWindow2 window = new GameWindow2(new PathSketch());

            window.setDisplayMode(800, 600, false);

            window.start();
        } catch (FlaggedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Positioner callback; each call appends one point to the list that render draws as 3x3 ovals.
     */
    @Override
    public void setPosition(float x, float y) {
        clicks.add(new Point2(x, y));
    }

    @Override
    public void translate(float x, float y) {
        ticks.add(new Point2(x, y));
    }

    /**
     * Positioner callback; these points are drawn as 7x7 squares rather than ovals.
     */
    @Override
    public void setSize(float x, float y) {
        markers.add(new Point2(x, y));
    }

    @Override
    public void render(GameContext context, Graphics graphics)
            throws FlaggedException {
        // Labels are stacked in a column at x=530, 20 pixels apart, with the mode label further
        // down at y=200.
        graphics.drawString(linkSite0(5322,326111964819639L), 530, 10);

        graphics.drawString(linkSite1(5323,326111964819639L), 530, 30);
        graphics.drawString(linkSite2(5324,326111964819639L), 530, 50);
        graphics.drawString(linkSite3(5325,326111964819639L), 530, 70);
        // The suffix follows the alternate flag, so the label changes in the same update that
        // switches the solver method.
        graphics.drawString(linkSite4(5326,326111964819639L)
                + (alternate ? linkSite5(5327,326111964819639L) : linkSite6(5328,326111964819639L)), 530, 200);

        graphics.setColor(Color2.OUTLINE);

        graphics.draw(outline);

        graphics.setColor(Color2.CURRENT);

        graphics.draw(current);

        graphics.setColor(Color2.POINT);

        for (int i = 0; i < markers.size(); i++) {
            Point2 point = (Point2) markers.get(i);

            // Offsets of 3 with size 7 centre the square on the point, covering x-3 through x+3.
            graphics.fillRect(point.x - 3, point.y - 3, 7, 7);
        }

        graphics.setColor(Color2.TICK);

        for (int i = 0; i < ticks.size(); i++) {
            Point2 point = (Point2) ticks.get(i);

            // Offsets of 1 with size 3 centre the oval on the point.
            graphics.fillOval(point.x - 1, point.y - 1, 3, 3);
        }

        graphics.setColor(Color2.POINT);

        for (int i = 0; i < clicks.size(); i++) {
            Point2 point = (Point2) clicks.get(i);

            graphics.fillOval(point.x - 1, point.y - 1, 3, 3);
        }

        // Shifts the remaining drawing 300 pixels down so the results sit below the outline and
        // markers.
        graphics.translate(0, 300);

        graphics.setColor(Color2.POINT);

        if (results != null) {
            for (int i = 0; i < results.length; i++) {
                graphics.draw(results[i]);
            }

            graphics.drawString(linkSite7(5329,326111964819639L) + results.length, 10, 100);
            graphics.drawString(linkSite8(5330,326111964819639L) + cursorX, 10, 120);
            graphics.drawString(linkSite9(5331,326111964819639L) + cursorY, 10, 130);
        }
    }

    @Override
    public void update(GameContext context, int i) throws FlaggedException {
        // Each toggle or shape selection below is followed by refreshShapes so results match the
        // new state within the same update.
        if (context.getInput().isKeyPressed(57)) {
            dragging = !dragging;
        }

        if (context.getInput().isKeyPressed(28)) {
            alternate = !alternate;
            refreshShapes();
        }

        if (context.getInput().isKeyPressed(2)) {
            // Selecting a shape restores the stored untransformed instance, which discards any
            // rotation applied through onFocusHook.
            current = circleShape;
            circleShape.setX(cursorX);
            circleShape.setY(cursorY);
            refreshShapes();
        }

        if (context.getInput().isKeyPressed(3)) {
            current = rectShape;
            rectShape.setX(cursorX);
            rectShape.setY(cursorY);
            refreshShapes();
        }

        if (context.getInput().isKeyPressed(4)) {
            current = pathShape;
            pathShape.setX(cursorX);
            pathShape.setY(cursorY);
            refreshShapes();
        }

        // While dragging, the solver reruns every update even if the mouse has not moved.
        if (dragging) {
            cursorX = context.getInput().getMouseX();
            cursorY = context.getInput().getMouseY();
            refreshShapes();
        }
    }

    @Override
    public void init(GameContext context) throws FlaggedException {
        // Attaching comes before setupScene because setupScene ends in refreshShapes, which
        // already calls the solver.
        solver.attach(this);

        setupScene();

        context.setReady(true);
    }

    /**
     * Builds the outline and the three candidate shapes, then places the circle and runs the first
     * solve; it must run before any render because render draws outline and current unguarded.
     */
    public void setupScene() {
        Polyline line = new Polyline();
        line.addPoint(100, 100);
        line.addPoint(150, 80);
        line.addPoint(210, 120);
        line.addPoint(340, 150);
        line.addPoint(150, 200);
        line.addPoint(120, 250);

        outline = line;

        circleShape = new Circle(0, 0, 50);
        rectShape = new Rectangle2(-100, -40, 200, 80);
        // Filled below with 12 vertices, one every 30 degrees, alternating radius 60 and 40 around
        // the origin.
        pathShape = new Polyline();

        float r = 40;

        for (int a = 0; a < 360; a += 30) {
            // r starts at 40 so the first vertex gets 60: a=0 gives (60, 0), a=30 gives about
            // (34.64, 20), a=60 gives (30, 51.96).
            r = r == 40 ? 60 : 40;

            double x = Math.cos(Math.toRadians(a)) * r;
            double y = Math.sin(Math.toRadians(a)) * r;

            pathShape.addPoint((float) x, (float) y);
        }

        current = circleShape;
        current.setPosition(203, 78);

        // Copying the position into the cursor, truncated to int, keeps refreshShapes from moving
        // the shape when it resets current to the cursor.
        cursorX = (int) current.getX();
        cursorY = (int) current.getY();

        refreshShapes();
    }


    /**
     * Only acts while dragging; a negative value rotates by +10 degrees and any other value by
     * -10, always about the shape's own position. The result is picked up by the refreshShapes
     * that the dragging branch of update runs every frame.
     */
    @Override
    public void onFocusHook(int i) {
        if (dragging) {
            if (i < 0) {
                current = current
                        .transform(AffineTransform.rotationAbout(
                                (float) Math.toRadians(10),
                                current.getX(), current.getY()));
            } else {
                current = current
                        .transform(AffineTransform.rotationAbout(
                                (float) Math.toRadians(-10),
                                current.getX(), current.getY()));
            }
        }
    }

    /**
     * Clearing first keeps points from earlier solves from piling up, since the Positioner
     * callbacks only append.
     */
    private void refreshShapes() {
        clicks.clear();
        ticks.clear();
        markers.clear();

        // The cursor is the single source of position, so every path that moves a shape goes
        // through cursorX and cursorY.
        current.setX(cursorX);
        current.setY(cursorY);

        if (alternate) {
            results = solver.solveAlternate(outline, current);
        } else {
            results = solver.solve(outline, current);
        }
    }

    
    /**
     * Each slot starts as an encoded String and is replaced by the resolved Class, Field or Method
     * on first lookup, so later lookups return the cached object.
     */
    private static final Object[] resolvedCells = new Object[5];
    /**
     * Decoded text for the matching resolvedCells slot; a non-null entry tells prepareCell the
     * slot is already decoded.
     */
    private static final String[] cellNames = new String[5];
    
    static {
      // Filling the tables here guarantees they are populated before any link method can run.
      initStringTable();
    }

    // Decodes the cell's name in place the first time it is asked for.
    private static int prepareCell(long seed) {
      // The top 18 bits select the slot, so this value must be 0 to 4 or the array access throws
      // ArrayIndexOutOfBoundsException.
      int cid = (int)(seed >>> 46);
      if(cellNames[cid] != null) {
        return cid;
      }
      Object cell = resolvedCells[cid];
      if(!(cell instanceof String)) {
        return cid;
      }
      int shift;
      // Bits 42 to 47 pick a shift from a fixed 64-entry table; the same shift is subtracted from
      // all six keys.
      switch ((int)(seed >>> 42 & 63))        {
        case 0 : shift = 2;break;case 1 : shift = 24;break;case 2 : shift = 45;break;case 3 : shift = 9;break;case 4 : shift = 32;break;case 5 : shift = 54;break;case 6 : shift = 58;break;case 7 : shift = 49;break;case 8 : shift = 46;break;case 9 : shift = 52;break;case 10 : shift = 11;break;case 11 : shift = 53;break;case 12 : shift = 16;break;case 13 : shift = 59;break;case 14 : shift = 12;break;case 15 : shift = 31;break;case 16 : shift = 1;break;case 17 : shift = 63;break;case 18 : shift = 13;break;case 19 : shift = 37;break;case 20 : shift = 28;break;case 21 : shift = 8;break;case 22 : shift = 56;break;case 23 : shift = 5;break;case 24 : shift = 38;break;case 25 : shift = 27;break;case 26 : shift = 15;break;case 27 : shift = 55;break;case 28 : shift = 35;break;case 29 : shift = 29;break;case 30 : shift = 33;break;case 31 : shift = 21;break;case 32 : shift = 48;break;case 33 : shift = 25;break;case 34 : shift = 14;break;case 35 : shift = 60;break;case 36 : shift = 26;break;case 37 : shift = 4;break;case 38 : shift = 42;break;case 39 : shift = 62;break;case 40 : shift = 18;break;case 41 : shift = 40;break;case 42 : shift = 39;break;case 43 : shift = 22;break;case 44 : shift = 51;break;case 45 : shift = 34;break;case 46 : shift = 47;break;case 47 : shift = 3;break;case 48 : shift = 41;break;case 49 : shift = 44;break;case 50 : shift = 17;break;case 51 : shift = 57;break;case 52 : shift = 7;break;case 53 : shift = 20;break;case 54 : shift = 6;break;case 55 : shift = 30;break;case 56 : shift = 43;break;case 57 : shift = 0;break;case 58 : shift = 36;break;case 59 : shift = 10;break;case 60 : shift = 19;break;case 61 : shift = 23;break;case 62 : shift = 61;break;default: shift = 50;break;      }
      int[] keys = new int[6];      for(int i=0; i<6; i++)      {
        // Six 7-bit groups are read from the low 42 bits, highest first, and shifted down modulo
        // 128: a group of 5 with a shift of 9 gives -4, wrapped to 124.
        int k = (int)(seed >>> 7*(5-i) & 127) - shift;
        if(k<0)        {
          k += 0x80;
        }        keys[i] = k;      }
      char[] bytes = ((String) cell).toCharArray();
      for(int j = 0; j < bytes.length; j++)      {
        // Keys are applied cyclically, so character 7 reuses key 1; a zero key stops decoding and
        // leaves the remaining characters unchanged.
        int k = keys[j % keys.length];
        if(k == 0)        {
          break;
        }        bytes[j] = (char)(bytes[j] ^ k);      }
      cellNames[cid] = new String(bytes);
      return cid;
    }
    /**
     * Throws any Throwable unchecked; the declared RuntimeException return type lets callers write
     * throw rethrow(t) so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
    }

    /**
     * Signature of invokeBootstrap, used to find the handle that bootstrap installs as each call
     * site's first target.
     */
    private static MethodType bootstrapType0() {
      Class<?>[] c = new Class<?>[5];      c[0] = MethodHandles.Lookup.class;      c[1] = MutableCallSite.class;      c[2] = String.class;      c[3] = MethodType.class;      c[4] = Object[].class;      return MethodType.methodType(Object.class, c);
    }
    /**
     * Type of every linkSite call; invokeExact below needs the call site target to match it
     * exactly.
     */
    private static MethodType siteType() {
      Class<?>[] c = new Class<?>[2];      c[0] = int.class;      c[1] = long.class;      return MethodType.methodType(String.class, c);
    }
    /**
     * Signature of bootstrap, the method that creates each MutableCallSite.
     */
    private static MethodType bootstrapType1() {
      Class<?>[] c = new Class<?>[3];      c[0] = MethodHandles.Lookup.class;      c[1] = String.class;      c[2] = MethodType.class;      return MethodType.methodType(CallSite.class, c);
    }
    private static void initStringTable() {
            resolvedCells[0] = "";;
            // Slot 1 is stored already decoded with int.class as its resolved value, so
            // prepareCell and resolveClass return it without any decoding or class loading.
            cellNames[1] = "java/lang/Integer";;
            resolvedCells[1] = int.class;;
            resolvedCells[2] = "";;
            resolvedCells[3] = "";;
            resolvedCells[4] = "";;
    }
    /**
     * Each linkSite method owns one LinkCell slot, 1 and 3 through 11, creates its call site on
     * first call and invokes that call site's current target on every call.
     */
    private static String linkSite0(int index, long key) {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(1);
      if(c == null) {
          try
          {
              // keep uses compareAndSet, so if two threads race, both continue with whichever cell
              // was stored first.
              c = LinkCell.keep(1, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch(LinkageError err)
          {
              // A linkage failure is cached too, so later calls rethrow the same error from get
              // instead of retrying.
              c = LinkCell.keep(1, null, err);
          }
      };
      try
      {
          return (String)((CallSite)c.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown)
      {
          // pass rethrows the original throwable unwrapped, including checked exceptions from the
          // target.
          throw LinkCell.pass(thrown);
      }
    }
    };
    private static String linkSite1(int index, long key) {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(3);
      if(c == null) {
          try
          {
              c = LinkCell.keep(3, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch(LinkageError err)
          {
              c = LinkCell.keep(3, null, err);
          }
      };
      try
      {
          return (String)((CallSite)c.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown)
      {
          throw LinkCell.pass(thrown);
      }
    }
    };
    private static String linkSite2(int index, long key) {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(4);
      if(c == null) {
          try
          {
              c = LinkCell.keep(4, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch(LinkageError err)
          {
              c = LinkCell.keep(4, null, err);
          }
      };
      try
      {
          return (String)((CallSite)c.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown)
      {
          throw LinkCell.pass(thrown);
      }
    }
    };
    private static String linkSite3(int index, long key) {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(5);
      if(c == null) {
          try
          {
              c = LinkCell.keep(5, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch(LinkageError err)
          {
              c = LinkCell.keep(5, null, err);
          }
      };
      try
      {
          return (String)((CallSite)c.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown)
      {
          throw LinkCell.pass(thrown);
      }
    }
    };
    private static String linkSite4(int index, long key) {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(6);
      if(c == null) {
          try
          {
              c = LinkCell.keep(6, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch(LinkageError err)
          {
              c = LinkCell.keep(6, null, err);
          }
      };
      try
      {
          return (String)((CallSite)c.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown)
      {
          throw LinkCell.pass(thrown);
      }
    }
    };
    private static String linkSite5(int index, long key) {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(7);
      if(c == null) {
          try
          {
              c = LinkCell.keep(7, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch(LinkageError err)
          {
              c = LinkCell.keep(7, null, err);
          }
      };
      try
      {
          return (String)((CallSite)c.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown)
      {
          throw LinkCell.pass(thrown);
      }
    }
    };
    private static String linkSite6(int index, long key) {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(8);
      if(c == null) {
          try
          {
              c = LinkCell.keep(8, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch(LinkageError err)
          {
              c = LinkCell.keep(8, null, err);
          }
      };
      try
      {
          return (String)((CallSite)c.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown)
      {
          throw LinkCell.pass(thrown);
      }
    }
    };
    private static String linkSite7(int index, long key) {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(9);
      if(c == null) {
          try
          {
              c = LinkCell.keep(9, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch(LinkageError err)
          {
              c = LinkCell.keep(9, null, err);
          }
      };
      try
      {
          return (String)((CallSite)c.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown)
      {
          throw LinkCell.pass(thrown);
      }
    }
    };
    private static String linkSite8(int index, long key) {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(10);
      if(c == null) {
          try
          {
              c = LinkCell.keep(10, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch(LinkageError err)
          {
              c = LinkCell.keep(10, null, err);
          }
      };
      try
      {
          return (String)((CallSite)c.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown)
      {
          throw LinkCell.pass(thrown);
      }
    }
    };
    private static String linkSite9(int index, long key) {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(11);
      if(c == null) {
          try
          {
              c = LinkCell.keep(11, LinkCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch(LinkageError err)
          {
              c = LinkCell.keep(11, null, err);
          }
      };
      try
      {
          return (String)((CallSite)c.get()).getTarget().invokeExact(index, key);
      }
      catch(Throwable thrown)
      {
          throw LinkCell.pass(thrown);
      }
    }
    };
    /**
     * Slot 0 caches the handle to invokeBootstrap; a reflective failure is converted to a
     * LinkageError and cached like any other failure.
     */
    private static MethodHandle bootstrapHandle0() {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(0);
      if(c == null) {
          try
          {
              c = LinkCell.keep(0, MethodHandles.lookup().findStatic(PathSketch.class, "", bootstrapType0()), null);
          }
          catch(ReflectiveOperationException err)
          {
              c = LinkCell.keep(0, null, LinkCell.failure(err));
          }
          catch(LinkageError err)
          {
              c = LinkCell.keep(0, null, err);
          }
      };
      Object v = c.get();
      return (MethodHandle)v;
    }
    };
    /**
     * Slot 2 caches the handle to bootstrap that every linkSite passes to LinkCell.site.
     */
    private static MethodHandle bootstrapHandle1() {;
    {
      LinkCell c = (LinkCell)LinkCell.cells.get(2);
      if(c == null) {
          try
          {
              c = LinkCell.keep(2, MethodHandles.lookup().findStatic(PathSketch.class, "", bootstrapType1()), null);
          }
          catch(ReflectiveOperationException err)
          {
              c = LinkCell.keep(2, null, LinkCell.failure(err));
          }
          catch(LinkageError err)
          {
              c = LinkCell.keep(2, null, err);
          }
      };
      Object v = c.get();
      return (MethodHandle)v;
    }
    };
    /**
     * Runs on the first call through a new call site: it links the real target from the key, which
     * is the last argument, installs it so later calls bypass this method, and then invokes it
     * with the current arguments.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {;
    try
    {
      MethodHandle target = linkMethodHandle(lookup,callSite,name,type, (long)args[args.length - 1]);;
      // The cast adapts the target to the call site's exact type, which invokeExact in the
      // linkSite methods requires.
      callSite.setTarget(MethodHandles.explicitCastArguments(target, type));;
      return target.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch(Throwable thrown)
    {
      throw rethrow(thrown);
    }
    };
    /**
     * Creates a call site whose first target collects all arguments into an Object[] and calls
     * invokeBootstrap with lookup, site, name and type bound in front.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {;
    MutableCallSite callSite = new MutableCallSite(type);
    try
    {
      MethodHandle mh = bootstrapHandle0().asCollector(Object[].class, type.parameterCount());;
      MethodHandle emh = MethodHandles.insertArguments(mh, 0, lookup, callSite, name, type);;
      // Without this cast the collector's Object-typed parameters would not match the site type
      // and invokeExact would fail.
      MethodHandle eemh = MethodHandles.explicitCastArguments(emh, type);;
      callSite.setTarget(eemh);;
      return callSite;
    }
    catch(Exception e){
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    };
    /**
     * The first character of the name picks the access kind: 164, 86, 102 and 251 are instance
     * getter, instance setter, static getter and static setter; for methods 249 is virtual, 225 is
     * static and anything else is special.
     */
    private static MethodHandle linkMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key)
    {
      char kind = name.charAt(0);
      Object unused = null;
      Field field = null;
      Method method = null;
      try
      {
        MethodHandle handle;
        if(kind != 164 && kind != 86 && kind != 102 && kind != 251)        {
          method = resolveMethodSite(key);
          Class<?> owner = method.getDeclaringClass();
          String memberName = method.getName();
          MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
          if(kind == 249)
          {
            handle = lookup.findVirtual(owner, memberName, methodType);
          }
          else if(kind == 225)
          {
            handle = lookup.findStatic(owner, memberName, methodType);
          } else
          {
            handle = lookup.findSpecial(owner, memberName, methodType, owner);
          }
        }
        else 
        {
          field = resolveFieldSite(key);
          Class<?> owner = field.getDeclaringClass();
          String memberName = field.getName();
          Class<?> fieldType = field.getType();
          if(kind == 164)
          {
            handle = lookup.findGetter(owner, memberName, fieldType);
          }
          else if(kind == 86)
          {
            handle = lookup.findSetter(owner, memberName, fieldType);
          }
          else if(kind == 102)
          {
            handle = lookup.findStaticGetter(owner, memberName, fieldType);
          } else
          {
            handle = lookup.findStaticSetter(owner, memberName, fieldType);
          }
        };
        // Drops the trailing long key so the target never receives it: a (int,long)String site
        // ends up calling a handle that takes only the int.
        return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);      }
      catch (Exception e) {
        StringBuilder message = new StringBuilder();
        message.append(e.getClass().getName())
          .append(" : ")
          .append(field!=null?(field.toString()):(method!=null?method.toString():" null "))
          .append(" : ").append(e.toString());
        throw new RuntimeException(message.toString());
      }
    };
    /**
     * Reads the decoded spec as owner id, field name and field type id separated by character 8,
     * with ids in base 36, so "1z" parses to 71.
     */
    private static Field resolveFieldSite(long key) {;
    { int cid = prepareCell(key);;
      Object linked = resolvedCells[cid];;
      if(!(linked instanceof String))
      {
        return (Field) linked;
      }
      String spec = cellNames[cid];
      int sep = spec.indexOf(8);
      Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
      int sep2 = spec.indexOf(8, ++sep);
      String fieldName = spec.substring(sep, sep2);
      Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(++sep2), 36));
      Class<?> cls = owner;
      // Checks the class's own fields, then its interfaces recursively, then moves to the
      // superclass until java.lang.Object has been searched.
      while(true)
      {
        Field f = findDeclaredField(cls, fieldName, fieldType);
        if(f != null)
        {
          resolvedCells[cid] = f;
          return f;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if(interfaces != null)
        {
          for(int n = 0; n < interfaces.length; n++)
          {
            Field found = findFieldInHierarchy(interfaces[n], fieldName, fieldType);
            if(found != null)
            {
              resolvedCells[cid] = found;
              return found;
            }
          }      
        }
        if(cls.getName().equals("java.lang.Object"))
        {
          break;
        }
        cls = cls.getSuperclass();
        if(cls == null)
        {
          // A null superclass moves the search to a fixed class resolved from its key instead of
          // ending the loop.
          cls = resolveClass(250137574106919L);
        }
      }
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ")
         .append(owner.getName())
         .append(' ')
         .append(fieldType.getName())
         .append(' ')
         .append(fieldName);
      throw new RuntimeException(sb.toString());    }

    };
    /**
     * Loads the class named by the decoded slot on first use and caches the Class object; later
     * calls return the cache.
     */
    private static Class resolveClass(long key) {;
    { Object unused = null;;
      int cid = prepareCell(key);      Object linked = resolvedCells[cid];;
      try
      {
        if(linked instanceof String)
        {
          Class c = Class.forName(cellNames[cid]);
          resolvedCells[cid] = c;
          return c;
        };
      }
      catch(Exception any)
      {
        // Any loading failure becomes a RuntimeException whose message is the failure's toString.
        throw new RuntimeException(any.toString());
      }
      return (Class) linked;
    }
    }
    /**
     * Returns the first declared method that matches name, return type, parameter count and each
     * parameter class by identity, so subtypes do not match.
     */
    private static Method findDeclaredMethod(Class cls, String nam, Class x, int cnt, Class[] args) {;
    Method[] methods = cls.getDeclaredMethods();;
    for(Method t : methods)
    {
      if(t.getName().equals(nam))
      {
        if(t.getReturnType() == x)
        {
          Class[] p = t.getParameterTypes();;
          if(p.length == cnt)
          {
            boolean matched=true;;
            for(int i = 0; i < cnt; i++)
            {
              if(p[i] != args[i])
              {
                matched=false;;
                break;
              }
            }            if(matched)
            {
              return t;
            }
          }
        }
      }
    }    return null;
    };
    /**
     * Depth-first search of a class and then each superinterface in declaration order, returning
     * the first match.
     */
    private static Method findMethodInHierarchy(Class cls, String nam, Class x, int d, Class[] arr) {;
    Method t = findDeclaredMethod(cls, nam, x, d, arr);;
    if(t != null)
    {
      return t;
    }
    Class<?>[] interfaces = cls.getInterfaces();;
    if(interfaces != null)
    {
      for(int i = 0; i < interfaces.length; i++)
      {
        t = findMethodInHierarchy(interfaces[i], nam, x, d, arr);;
        if(t != null)
        {
          return t;
        }
      }    }
    return null;
    };
    /**
     * Uses the same spec layout as resolveFieldSite, except that the name is followed by a list of
     * type ids, each ending in character 8.
     */
    private static Method resolveMethodSite(long key) {;
    { int cid = prepareCell(key);;
      Object linked = resolvedCells[cid];;
      if(!(linked instanceof String))
      {
        return (Method) linked;
      }
      String spec = cellNames[cid];
      int sep = spec.indexOf(8);
      Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
      int sep2 = spec.indexOf(8, ++sep);
      String methodName = spec.substring(sep, sep2);
      // Counts the type ids after the name; the last one is the return type.
      int count = -1;
      int pos = sep2;
      do
      {
        count++;
        pos++;
      }
      while((pos = spec.indexOf(8, pos)) > -1);
      // For "...name\bA\bB\bR\b" the loop counts three separators after the name, giving count 3
      // and paramCount 2, with A and B as parameters and R as return type.
      int paramCount = count - 1;
      Class[] paramTypes = new Class[paramCount];
      Class<?> returnType = null;
      int start = sep2 + 1;
      for(int n = 0; n < count; n++)
      {
        int end = spec.indexOf(8, start);
        // Every id is assigned here, so after the loop returnType holds the last one and the
        // earlier ones were copied into paramTypes.
        returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
        if(n < paramCount)
        {
          paramTypes[n] = returnType;
        }
        start = end + 1;
      }

      // The first pass checks declared methods up the superclass chain; only if none matches does
      // the second pass check interfaces at each level.
      Class<?> cls = owner;
      while(true)
      {
        Method p = findDeclaredMethod(cls, methodName, returnType, paramCount, paramTypes);
        if(p != null)
        {
          resolvedCells[cid] = p;
          return p;
        }
        if(cls.getName().equals("java.lang.Object"))
        {
          break;
        }
        cls = cls.getSuperclass();
        if(cls == null)
        {
          // A null superclass here ends the first pass, unlike the field search, which continues
          // with the fixed class.
          cls = resolveClass(250137574106919L);
          break;
        }
      }
      {
        cls = owner;
        while(true)
        {
          Class<?>[] interfaces = cls.getInterfaces();
          if(interfaces != null)
          {            
            for(int n = 0; n < interfaces.length; n++)
            {
              Method found = findMethodInHierarchy(interfaces[n], methodName, returnType, paramCount, paramTypes);
              if(found != null)
              {
                resolvedCells[cid] = found;
                return found;
              }
            }
          }            
          if(cls.getName().equals("java.lang.Object"))
          {
            break;
          }
          cls = cls.getSuperclass();
          if(cls == null)
          {
            cls = resolveClass(250137574106919L);
          }
        }
      }
      
      // The message lists owner, return type, name and parameter types comma-separated, such as
      // "int f(long, int)".
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ")
         .append(owner.getName())
         .append(' ')
         .append(returnType.getName())
         .append(' ')
         .append(methodName)
         .append('(');
      int i = 0;
      while(i < paramCount)
      {
        sb.append(paramTypes[i].getName());
        if(++i < paramCount)
        {
          sb.append(", ");
        }
      }      sb.append(')');
      throw new RuntimeException(sb.toString());    }

    };
    /**
     * Returns the first declared field whose name matches and whose type is the same Class object.
     */
    private static Field findDeclaredField(Class cls, String nam, Class x) {;
    Field[] fields = cls.getDeclaredFields();;
    for(Field t : fields)
    {
      if(t.getName().equals(nam))
      {
        if(t.getType() == x)
        {
          return t;
        }
      }
    }    
    return null;
    };
    /**
     * Searches a class's own fields and then its superinterfaces recursively, depth first.
     */
    private static Field findFieldInHierarchy(Class cls, String nam, Class x) {;
    Field t = findDeclaredField(cls, nam, x);;
    if(t != null)
    {
      return t;
    }
    Class<?>[] interfaces = cls.getInterfaces();;
    if(interfaces != null)
    {
      for(int i = 0; i < interfaces.length; i++)
      {
        t = findFieldInHierarchy(interfaces[i], nam, x);;
        if(t != null)
        {
          return t;
        }
      }    
    }
    return null;
    };
    /**
     * One entry per link slot in a shared 12-element array, holding either a resolved value or the
     * LinkageError from a failed resolution, never replaced once set.
     */
    private static final class LinkCell {
      static final AtomicReferenceArray cells=new AtomicReferenceArray(12);;
      final Object value ;
      final LinkageError error ;
      LinkCell(Object value,LinkageError error){
        this.value = value;
        this.error = error;
      }
      static LinkCell keep(int cid, Object value, LinkageError error)
      {
        cells.compareAndSet(cid, null,new LinkCell(value, error));;
        return (LinkCell)cells.get(cid);
      }      Object get() {;
        if(this.error != null)
        {
          throw this.error;
        }        return this.value;
      }      static Object site(MethodHandle bootstrap, Object... a) {;
        try
        {
          Object callSite = bootstrap.invokeWithArguments(a);
          if(!(callSite instanceof CallSite))
          {
            throw new ClassCastException();
          }          if(!((CallSite)callSite).getTarget().type().equals(a[2]))
          {
            throw new WrongMethodTypeException();
          }
          return callSite;      
        }        catch(Error e)
        {
          // Errors such as a cached LinkageError pass through unchanged; every other throwable is
          // wrapped in BootstrapMethodError.
          throw e;
        }        catch(Throwable t)
        {
          throw new BootstrapMethodError(t);
        }      };
      /**
       * Accepts only bootstrap handles with at least two parameters, the first a Lookup, and casts
       * their result to the class passed as the third argument.
       */
      static Object constant(MethodHandle bootstrap, Object... a) {;
        try
        {
          if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
          {
            return MethodHandles.identity((Class<?>) a[2]).invoke(bootstrap.invokeWithArguments(a));
          }
          throw new BootstrapMethodError();
        }
        catch(Error e)
        {
          throw e;
        }
        catch(Throwable t)
        {
          throw new BootstrapMethodError(t);
        }    
      };
      /**
       * Converts a reflective exception into the matching LinkageError so it can be stored in a
       * cell: access problems become IllegalAccessError, missing members NoSuchMethodError or
       * NoSuchFieldError, anything else IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException x)
      {
        if(x.getCause() instanceof LinkageError)
        {
          return (LinkageError) x.getCause();
        }
        LinkageError err = new IncompatibleClassChangeError(x.getMessage());
        if(x instanceof IllegalAccessException)
        {
          err = new IllegalAccessError(x.getMessage());
        }
        if(x instanceof NoSuchMethodException)
        {
          err = new NoSuchMethodError(x.getMessage());
        }
        if(x instanceof NoSuchFieldException)
        {
          err = new NoSuchFieldError(x.getMessage());
        }
        // The cause is the original cause when present, otherwise the exception itself.
        err.initCause(x.getCause() == null ? (Throwable) x : x.getCause());
        return err ;
      }      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
      {
        throw (T)throwable;
      }    };
}
